/*
 * Exercises the event log end to end. A simulated GPS fix and a 12 Hz sine make the program raise
 * an alarm, which it stores under EVENT_LOG_ preference keys whose suffix 100000 is the first
 * slot. The test then opens the log dialog, an entry's details, its map and its spectrum. It
 * shares the log as HTML and CSV files through the chooser that ShareUtil posts, then clears the
 * log, and checks that a new entry made after location is denied carries no place. The second test
 * writes 501 entries directly and checks the CSV caps.
 */
package app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.microcadsystems.serge.infrasounddetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import app.location.LocationTracker;
import chartlibrary.view.LineChartView;
import host.HostTest;
import system.AppUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventLogJobTest extends HostTest {

    private AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * ShareUtil starts its chooser from a post to the main looper, so this polls up to 100 times
     * at 100 ms intervals (10 s), skipping other started activities. When time runs out it returns
     * the last intent it saw, which may be null or not a chooser.
     */
    private Intent nextChooser() throws InterruptedException {
        Intent chooser = null;
        for (int t = 0; t < 100 && (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())); ++t) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        }
        return chooser;
    }

    @Test
    public void alarmsAreLoggedWithLocationAndSpectrumShownInTheLogAndShared() throws Exception {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.25);
        fix.setLongitude(21.0);
        fix.setAccuracy(12);
        // The fix is in place before the program starts, so the first location request can get it
        // at once.
        shadowOf(lm).simulateLocation(fix);
        start(true).run(1500);
        // the location box asks for fine location, which the user grants
        click(R.id.checkLocation);
        AppUtils.storeIntPref(context, "GET_LOCATION", 1);
        AppUtils.storeIntPref(context, "GET_SPECTRUM", 1);
        host.run(1500);
        microphone.play(sine(12, 16000));
        host.run(4000);
        assertEquals(1, AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SIZE"));
        assertEquals(6, AppUtils.getIntPrefOrZero(context, "EVENT_LOG_TYPE100000"));
        // Frequencies are stored in tenths of a hertz: 125 is the 12.5 Hz that the list and the
        // details show below.
        assertEquals(125, AppUtils.getIntPrefOrZero(context, "EVENT_LOG_FREQ100000"));
        // 2 here, against 1 for the entry made once location is denied at the end.
        assertEquals(2, AppUtils.getIntPrefOrZero(context, "EVENT_LOG_IS_LOCATION100000"));
        assertEquals(52.25f, AppUtils.getFloatPref(context, "EVENT_LOG_LATITUDE100000"), 1e-4);
        assertEquals(2, AppUtils.getIntPrefOrZero(context, "EVENT_LOG_IS_SPECTRUM100000"));
        // The stop time moves on while the sine lasts, so after 4 s of sine it lies more than a
        // second past the start.
        assertTrue("extended", AppUtils.getLongPref(context, "EVENT_LOG_TIME_STOP100000")
                > AppUtils.getLongPref(context, "EVENT_LOG_TIME_START100000") + 1000);
        microphone.play(null);
        host.run(3000);
        // Silence closes the entry without starting another, so the size stays 1.
        assertEquals(1, AppUtils.getIntPrefOrZero(context, "EVENT_LOG_FINISHED100000"));
        assertEquals(1, AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SIZE"));

        click(R.id.buttonLog);
        AlertDialog log = latest();
        ListView list = (ListView) log.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        TextView level = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textViewFreq);
        assertEquals("12.5", level.getText().toString());

        shadowOf(list).performItemClick(0);
        AlertDialog item = latest();
        assertEquals("12.5", ((TextView) item.findViewById(R.id.textViewParam2)).getText().toString());
        assertTrue(((TextView) item.findViewById(R.id.textViewMap)).getText().toString().startsWith("Lat= 52.25"));
        item.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("1", ((TextView) item.findViewById(R.id.textViewNumber)).getText().toString());
        item.findViewById(R.id.buttonMap).performClick();
        // The coordinates go into the geo URI with six decimals each.
        assertEquals(Uri.parse("geo:52.250000,21.000000"), shadowOf(host.activity.getApplication()).getNextStartedActivity().getData());
        item.findViewById(R.id.buttonSpectrum).performClick();
        AlertDialog chart = latest();
        assertTrue(((LineChartView) chart.findViewById(R.id.chartSA)).getLineChartData().lines.get(0).points.size() > 10);

        log.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Choice 2 gives both files. ShareUtil adds the HTML before the CSV and, with two URIs,
        // sends ACTION_SEND_MULTIPLE, so index 0 is the HTML and index 1 the CSV. Choice 1 in the
        // second test gives the CSV alone as a single stream.
        shadowOf(latest()).clickOnItem(2);
        Intent chooser = nextChooser();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URIs come from Uri.fromFile, so their path names a local file that can be read
        // directly.
        String html = new String(Files.readAllBytes(Paths.get(files.get(0).getPath())), "UTF-8");
        String csv = new String(Files.readAllBytes(Paths.get(files.get(1).getPath())), "UTF-8");
        assertTrue(html.startsWith("<html><table>") && html.contains("geo") == false && html.contains("52.25"));
        String[] rows = csv.split("\r\n");
        // Rows are separated by CRLF: the header, the entry, then the entry's frequency and level
        // spectrum rows.
        assertEquals(4, rows.length);
        assertTrue(rows[0].contains("Location"));
        assertTrue(rows[1].startsWith(";1;") && rows[1].contains(";52.25;21.0;12;"));
        assertTrue(rows[2].startsWith("Spectrum: Frequency (Hz);"));

        log.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The log's negative button opens a confirmation whose positive button clears the log.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SIZE"));

        LocationTracker tracker = new LocationTracker(context);
        assertTrue(tracker.startLocationUpdates());
        tracker.stopLocationUpdates();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping right after starting must still leave no listener registered with the location
        // manager.
        assertTrue("stopped before it connected", shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // location withdrawn: the slot's new entry keeps none of the cleared entry's place
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        microphone.play(sine(12, 16000));
        host.run(3000);
        // The cleared log's slot 100000 is used again, so the size is back to 1.
        assertEquals(1, AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SIZE"));
        assertEquals(1, AppUtils.getIntPrefOrZero(context, "EVENT_LOG_IS_LOCATION100000"));
    }

    @Test
    public void csvExportWithoutLocationIsCappedAt500EntriesAnd20Spectra() throws Exception {
        start(true).run(1500);
        // Entries 100000 to 100500, each marked finished and given a spectrum of two values.
        AppUtils.storeIntPref(context, "EVENT_LOG_SIZE", 501);
        for (int k = 0; k < 501; ++k) {
            AppUtils.storeIntPref(context, "EVENT_LOG_FINISHED" + (100000 + k), 1);
            AppUtils.storeIntPref(context, "EVENT_LOG_IS_SPECTRUM" + (100000 + k), 2);
            AppUtils.saveIntArray(context, "EVENT_LOG_SPECTRUM" + (100000 + k), new int[]{500, 600});
        }
        click(R.id.buttonLog);
        latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(latest()).clickOnItem(1);
        Intent send = nextChooser().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String[] rows = new String(Files.readAllBytes(Paths.get(file.getPath())), "UTF-8").split("\r\n");
        assertFalse(rows[0].contains("Location"));
        // One header row, 500 entry rows and two spectrum rows for each of 20 entries make 541
        // rows; the 501st entry is left out.
        assertEquals(1 + 500 + 2 * 20, rows.length);
        // Each entry's spectrum rows follow it, so rows[3] is the first entry's level row; the
        // stored tenths 500 and 600 print as 50.0 and 60.0.
        assertEquals("Spectrum: Level (dBFS);50.0;60.0;", rows[3]);
    }
}
