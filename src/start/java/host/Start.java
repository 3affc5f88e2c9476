/*
 * Runs the whole program in Robolectric from the command line and reports on it. A Host that
 * grants permissions drives the activity and service one real second at a time, while the
 * microphone source plays the WAV named by the wav property. After each second the loop reads the
 * Detector tab's chart label and texts. After the last second it prints the Signal tab's texts
 * and, when a shots directory is given, draws each tab of the pager into a PNG.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.microcadsystems.serge.infrasounddetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;

import chartlibrary.model.ColumnChartData;
import chartlibrary.view.ColumnChartView;
import microphone.Microphone;
import system.CViewPager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the program in its host: mvn -q test -Dtest=Start -Dwav=FILE -Dseconds=N -Dshots=DIR.
 * The microphone plays the WAV file (silence without one); each second it prints what the
 * Detector tab shows, at the end the Signal tab's texts, and it writes a PNG of each tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Start {

    @Test
    public void run() throws Exception {
        ShadowAudioRecord.setSourceProvider(Microphone.fromWav(System.getProperty("wav")));
        // Without the seconds property the run lasts 30 seconds; a value that is not an integer
        // makes parseInt throw before anything starts.
        int seconds = Integer.parseInt(System.getProperty("seconds", "30"));
        Host host = new Host(true);
        for (int s = 1; s <= seconds; ++s) {
            host.run(1000);
            // The activity finishes once the service broadcasts its finish action, so the run ends
            // there instead of reading the views of a finished activity.
            if (host.activity.isFinishing()) {
                System.out.println("The program has finished.");
                return;
            }
            // The chart has no data until the first level has been measured, which is printed as
            // "-".
            ColumnChartData column = ((ColumnChartView) host.activity.findViewById(R.id.chartUS)).getColumnChartData();
            System.out.println(s + " s | level: " + (column == null ? "-" : column.columns.get(0).values.get(0).label)
                    + " | alarm: " + text(host, R.id.textViewAlarmUS) + " | " + text(host, R.id.textSeek)
                    + " | scale: " + text(host, R.id.textScaleMin) + ".." + text(host, R.id.textScaleMax)
                    + " " + text(host, R.id.textViewOverloadUS));
        }
        View signal = host.activity.findViewById(R.id.textData0).getRootView();
        System.out.println("Signal tab: " + text(host, R.id.textData0) + " " + text(host, R.id.textData1) + " "
                + text(host, R.id.textData2) + " " + text(host, R.id.textData3));
        String shots = System.getProperty("shots");
        if (shots != null && signal != null) {
            new File(shots).mkdirs();
            CViewPager pager = (CViewPager) host.activity.findViewById(R.id.pager);
            String[] titles = host.activity.getResources().getStringArray(R.array.tab_titles);
            // The same titles array sets the adapter's page count, so this visits each tab exactly
            // once.
            for (int i = 0; i < titles.length; ++i) {
                pager.setCurrentItem(i);
                // Advances the looper clock by a second so the page switch and its layout are done
                // before the decor view is drawn.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                View root = host.activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File(shots, i + "-" + titles[i] + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("wrote " + file);
            }
        }
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private static String text(Host host, int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }
}
