package host;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import app.detect.DetectFragment;
import com.microcadsystems.serge.infrasounddetector.R;
import microphone.Microphone;
import service.HeavyService;
import system.AppUtils;
import zallano.ZallanoDetector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test's program in the host, with a microphone the test plays into. */
public abstract class HostTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every AudioRecord reads from this microphone at 8000 Hz (see resetProgramState).
     */
    protected final Microphone microphone = new Microphone(null, 8000);
    protected Host host;

    /**
     * These statics would otherwise carry over from an earlier test.
     */
    @Before
    public void resetProgramState() {
        HeavyService.iAlarmFlag = 0;
        DetectFragment.optimizeStepsLeft = 0;
        ZallanoDetector.useFft = false;
        ShadowAudioRecord.setSourceProvider(microphone);
    }

    /** ends the service and the activity, so no receiver of this test outlives it */
    @After
    public void stopProgram() {
        // A test may never have called start.
        if (host == null) return;
        if (host.service != null) host.service.destroy();
        // A test may already have destroyed the activity.
        if (!host.activity.isDestroyed()) host.controller.pause().stop().destroy();
    }

    /** one second of a sine of the given frequency and amplitude at 8000 Hz */
    protected static short[] sine(double hz, int amplitude) {
        // 8000 samples is one second at 8000 Hz.
        short[] s = new short[8000];
        for (int i = 0; i < s.length; ++i) s[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 8000));
        return s;
    }

    /** starts the program with stored sensitivity, so no optimisation runs */
    protected Host start(boolean grant) {
        AppUtils.storeIntPref(context, "DEFAULT_SENSITIVITY", -50);
        AppUtils.storeIntPref(context, "DEFAULT_SENSITIVITY_ACC", -50);
        host = new Host(grant);
        return host;
    }

    protected String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        View view = host.activity.findViewById(id);
        view.performClick();
        host.pump();
    }

    /** shares the Signal tab's spectra and returns the CSV text handed to the chooser */
    protected String sharedSpectra() throws InterruptedException {
        click(R.id.buttonShare);
        Intent chooser = null;
        // Polls up to 50 times at 100 ms. If no chooser arrives, chooser stays null and the
        // assertion below throws.
        for (int t = 0; t < 50 && chooser == null; ++t) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The CSV is the EXTRA_TEXT of the intent wrapped in the chooser.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
