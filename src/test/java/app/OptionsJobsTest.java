/*
 * Robolectric tests that drive the options page (pager item 2) of the running program by editing
 * its widgets. Switching to another tab makes the page save, and the tests then check stored
 * preferences, dialogs, toasts, the window flags and the services started. openOptions starts the
 * host with the permission granted and keeps the page's root view in the options field. It also
 * empties the queue of started services, so later checks see only intents caused by the test's own
 * edits. startedActions consumes that queue, so each call returns only the intents started since
 * the previous call.
 */
package app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.microcadsystems.serge.infrasounddetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import host.HostTest;
import system.AppUtils;
import system.CViewPager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsJobsTest extends HostTest {

    /**
     * Root view of the options layout, found through spinnerSource2; set by openOptions and read
     * by find, so find works only after openOptions.
     */
    private View options;

    /**
     * Jumps to the tab without animation, then idles the main looper so the page-change callbacks,
     * including the save on leaving the options page, finish before the next assertion.
     */
    private void showTab(int tab) {
        ((CViewPager) host.activity.findViewById(R.id.pager)).setCurrentItem(tab, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(int id) {
        return options.findViewById(id);
    }

    /**
     * Each getNextStartedService call removes one intent from the shadow queue, so a second call
     * right after returns an empty list.
     */
    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(host.activity.getApplication()).getNextStartedService()) != null; )
            actions.add(i.getAction());
        return actions;
    }

    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The order matters: views exist only after start has run, and the final startedActions call
     * throws away the intents started during launch.
     */
    private void openOptions() {
        start(true).run(1500);
        options = host.activity.findViewById(R.id.spinnerSource2).getRootView();
        showTab(2);
        startedActions();
    }

    /**
     * One pass edits four settings and then leaves the page. The checks are: 500 is stored and
     * shown as 400, the empty low field gives LOW_FREQ_IS 2, the audio warning dialog appears, and
     * exactly one ACTION_RESTART_AUDIO is started for all the changes.
     */
    @Test
    public void settingsSaveOnLeavingWithFrequenciesClampedAndOneAudioRestart() {
        openOptions();
        ((EditText) find(R.id.editTextFreq)).setText("500");
        ((EditText) find(R.id.editTextFreqLow)).setText("");
        ((CheckBox) find(R.id.checkSound)).setChecked(true);
        ((Spinner) find(R.id.spinnerFftSize)).setSelection(2);
        showTab(0);
        assertEquals(400, AppUtils.getIntPref(context, "LOW_FREQ", 0));
        assertEquals(2, AppUtils.getIntPref(context, "LOW_FREQ_IS", 0));
        assertEquals(1, AppUtils.getIntPref(context, "SOUND", 0));
        assertEquals(2, AppUtils.getIntPref(context, "FFT_SIZE", 0));
        assertEquals("400", ((EditText) find(R.id.editTextFreq)).getText().toString());
        assertEquals(context.getString(R.string.text_audio_wrong), latestMessage());
        List<String> actions = startedActions();
        assertEquals(1, actions.stream().filter("ACTION_RESTART_AUDIO"::equals).count());

        // This round leaves towards tab 3 rather than tab 0, and the page still saves: 300 and 299
        // give LOW_FREQ_IS 296.
        showTab(2);
        ((EditText) find(R.id.editTextFreq)).setText("300");
        ((EditText) find(R.id.editTextFreqLow)).setText("299");
        showTab(3);
        assertEquals(296, AppUtils.getIntPref(context, "LOW_FREQ_IS", 0));
        assertTrue(startedActions().contains("ACTION_RESTART_AUDIO"));
        // A round trip with no edits must start no restart, so a restart depends on a changed
        // value, not on leaving the page.
        showTab(2);
        showTab(3);
        assertFalse("nothing changed, no restart", startedActions().contains("ACTION_RESTART_AUDIO"));
    }

    /**
     * With JAMMER_US_DETECTOR_BLUETOOTH stored as 1 before launch, the microphone calibration edit
     * is still loaded and saved.
     */
    @Test
    public void optionsLoadAndSaveWhenTheDetectorKeyIsStored() {
        AppUtils.storeIntPref(context, "JAMMER_US_DETECTOR_BLUETOOTH", 1);
        openOptions();
        ((EditText) find(R.id.editCalibrationMic)).setText("3");
        showTab(0);
        assertEquals(3, AppUtils.getIntPref(context, "DBSPL_CALIBRATION", 0));
    }

    /**
     * Two decrements show -12dB and thirteen increments stop at +60dB. Foreground speed index 2 is
     * stored, read back through integer_foreground2_speed as 2000, and restarts the foreground
     * timer.
     */
    @Test
    public void sensitivityStepsAreCappedAndForegroundSpeedRestartsTheTimer() {
        openOptions();
        find(R.id.buttonDec0).performClick();
        find(R.id.buttonDec0).performClick();
        assertEquals("-12dB", ((android.widget.TextView) find(R.id.textSensitivity)).getText().toString());
        for (int k = 0; k < 13; ++k) find(R.id.buttonInc0).performClick();
        assertEquals("+60dB", ((android.widget.TextView) find(R.id.textSensitivity)).getText().toString());
        ((Spinner) find(R.id.spinnerForegroundSpeed)).setSelection(2);
        showTab(0);
        assertTrue(startedActions().contains("ACTION_RESTART_TIMER_FOREGROUND"));
        assertEquals(2000, AppUtils.getIntArrayChoice(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed));
    }

    @Test
    public void boxesWarnRequestAndApplyAndSoundPreviewPlays() {
        openOptions();
        // The vibrator is reported as missing, so ticking the box must be undone and the error
        // dialog must appear.
        shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        find(R.id.checkVibration).performClick();
        assertFalse(((CheckBox) find(R.id.checkVibration)).isChecked());
        assertEquals(context.getString(R.string.text_vibration_error), latestMessage());

        find(R.id.checkKeepAwake).performClick();
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        find(R.id.checkLocation).performClick();
        assertArrayEquals(new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);

        // A one-element array lets the lambda count creations, because a captured local must be
        // effectively final.
        final int[] played = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0]++);
        ((Spinner) find(R.id.spinnerSound)).setSelection(3);
        // Spinner selection callbacks are posted to the main looper, so the looper is idled before
        // SOUND_TYPE is read and the preview player is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, AppUtils.getIntPref(context, "SOUND_TYPE", 0));
        assertEquals(1, played[0]);
    }

    /**
     * Choosing source 1, which needs the accelerometer, is refused with a dialog. With the
     * microphone source the level unit stays enabled, while the conjunction spinner and the
     * accelerometer calibration are disabled.
     */
    @Test
    public void sourceNeedingAMissingAccelerometerIsRefusedAndSourcesEnableTheirControls() {
        openOptions();
        ((Spinner) find(R.id.spinnerSource2)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.text_accelerometer_error), latestMessage());
        // The fallback 9 makes the check fail if SOURCE2 was never written, so 0 must really be
        // stored.
        assertEquals(0, AppUtils.getIntPref(context, "SOURCE2", 9));
        assertTrue(find(R.id.spinnerLevelUnit).isEnabled());
        assertFalse(find(R.id.spinnerSourceConjunction).isEnabled());
        assertFalse(find(R.id.editCalibrationAcc).isEnabled());
        ((Spinner) find(R.id.spinnerLevelUnit)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppUtils.getIntPref(context, "LEVEL_UNIT", 9));
        assertFalse(find(R.id.editCalibrationMic).isEnabled());
    }

    /**
     * Answering No three times sets DEBUG_MODE to 0x80 with a toast. Answering Yes then resets the
     * defaults: DEBUG_MODE becomes 0, LOW_FREQ goes back to 30, and both audio and foreground
     * timer restarts are started.
     */
    @Test
    public void defaultDialogYesResetsAndNoThreeTimesTogglesDebugMode() {
        openOptions();
        // 20 is stored first so the reset to 30 can be seen.
        AppUtils.storeIntPref(context, "LOW_FREQ", 20);
        for (int k = 0; k < 3; ++k) {
            find(R.id.buttonDefault).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Each dialog's callback runs before the next click opens a new dialog.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0x80, AppUtils.getIntPref(context, "DEBUG_MODE", 0));
        assertEquals("Debug mode is ON", ShadowToast.getTextOfLatestToast());
        find(R.id.buttonDefault).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppUtils.getIntPref(context, "DEBUG_MODE", 0));
        assertEquals(30, AppUtils.getIntPref(context, "LOW_FREQ", 0));
        List<String> actions = startedActions();
        assertTrue(actions.contains("ACTION_RESTART_AUDIO"));
        assertTrue(actions.contains("ACTION_RESTART_TIMER_FOREGROUND"));
    }

    /**
     * Starts the host directly, without openOptions, because only the help buttons of other pages
     * are used.
     */
    @Test
    public void helpButtonsShowHelpAndInDebugModeCountersAndReset() {
        start(true).run(1500);
        ((View) host.activity.findViewById(R.id.buttonShare).getParent()).findViewById(R.id.button1).performClick();
        assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(latestMessage().startsWith("Share sends the current spectrum"));

        AppUtils.storeIntPref(context, "DEBUG_MODE", 0x80);
        // One recorded event, so the counter shown in the debug help reads 1.
        AppUtils.recordEvent(context, AppUtils.debugEventNames[0]);
        View detectorHelp = (View) host.activity.findViewById(R.id.textViewAlarmUS).getParent();
        detectorHelp.findViewById(R.id.button0).performClick();
        assertTrue(latestMessage().contains("EnterAlarmReceiver_CNT: 1"));
        detectorHelp.findViewById(R.id.button1).performClick();
        assertEquals("Reset Debug Values", latestMessage());
        // The fallback 9 shows that the reset stores 0 rather than removing the key.
        assertEquals(0, AppUtils.getIntPref(context, "EnterAlarmReceiver_CNT", 9));
    }
}
