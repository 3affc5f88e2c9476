/*
 * Checks the program's monitoring with the microphone playing chosen signals. It covers the
 * measured sine and what the Detector tab shows, silence and clipping, the threshold bar and a
 * failed recorder. It also covers the first-run sensitivity optimisation, and an alarm's
 * vibration, sound, log entry and notification, together with their clearing. The last tests cover
 * the switch to background cycles with wake-up alarms and back, and the stop button. Each test
 * advances the host in real time and reads results from static fields of HeavyService and
 * ZallanoDetector, from preferences and from the views.
 */
package app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.SeekBar;
import android.widget.TextView;

import com.microcadsystems.serge.infrasounddetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import chartlibrary.view.ColumnChartView;
import host.HostTest;
import service.HeavyService;
import system.AppUtils;
import zallano.ZallanoDetector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitoringJobsTest extends HostTest {

    /**
     * Unlike the loop in Start, this assumes the chart already has data; it is called only after
     * the program has run for seconds.
     */
    private String columnLabel() {
        return ((ColumnChartView) host.activity.findViewById(R.id.chartUS)).getColumnChartData()
                .columns.get(0).values.get(0).label;
    }

    @Test
    public void sineIsMeasuredAndTheDetectorTabShowsLevelAlarmAndScale() {
        // 18 Hz lies between the bins of 17.19 and 18.75 Hz
        microphone.play(sine(18, 16000));
        start(true).run(5000);
        // 18 Hz falls between bins 11 and 12 of 1.5625 Hz each (17.1875 and 18.75 Hz), and the
        // lower bin, 17.19, is the one reported.
        assertEquals(17.19, ZallanoDetector.peakFrequency, 0.01);
        assertTrue(ZallanoDetector.noiseLevel < ZallanoDetector.peakLevel - 10);
        // The label holds a whole number of dB SPL, the frequency to one decimal, and a trailing
        // space.
        assertTrue(columnLabel(), columnLabel().matches("\\d+dB SPL 17.2Hz "));
        assertEquals("17.2 Hz", text(R.id.textViewAlarmUS));
        assertEquals(Color.RED, ((ColorDrawable) host.activity.findViewById(R.id.textViewAlarmUS).getBackground()).getColor());
        assertEquals("Threshold: 78dB SPL", text(R.id.textSeek));
        assertEquals("48", text(R.id.textScaleMin));
        assertEquals("108", text(R.id.textScaleMax));
        assertEquals("", text(R.id.textViewOverloadUS));
    }

    @Test
    public void silenceShowsNoSignalAndAClippedSignalOverload() {
        start(true).run(3000);
        assertEquals("no signal", columnLabel());
        assertEquals("", text(R.id.textViewAlarmUS));
        // A square wave at ±32000, close to the 16-bit limit of ±32767, which the tab has to
        // report as overload.
        short[] clipped = new short[800];
        for (int i = 0; i < clipped.length; ++i) clipped[i] = (short) (i < 400 ? 32000 : -32000);
        microphone.play(clipped);
        host.run(2500);
        assertEquals("OVERLOAD", text(R.id.textViewOverloadUS));
    }

    @Test
    public void thresholdSeekBarIsStoredOnReleaseAndLogButtonFollowsTheLog() {
        start(true).run(2500);
        SeekBar bar = (SeekBar) host.activity.findViewById(R.id.seekBarUS);
        bar.setProgress(30);
        // setProgress alone does not store the value; the threshold is written when the touch
        // ends, so the listener is called directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(30, AppUtils.getIntPref(context, "THRESHOLD_US", 0));
        assertEquals("Threshold: 66dB SPL", text(R.id.textSeek));
        assertFalse(host.activity.findViewById(R.id.buttonLog).isEnabled());
        AppUtils.storeIntPref(context, "EVENT_LOG_SIZE", 1);
        // The button's state follows EVENT_LOG_SIZE only after a refresh, so the program runs for
        // a second before the check.
        host.run(1000);
        assertTrue(host.activity.findViewById(R.id.buttonLog).isEnabled());
    }

    @Test
    public void failedRecorderReportsTheErrorOnTheDetectorTab() {
        // Set before the start so that the recorder's error appears as a debug dialog;
        // start(false) denies the microphone, which makes the recorder fail.
        AppUtils.storeIntPref(context, "DEBUG_MODE", 0x80);
        start(false).run(3000);
        java.util.List<String> messages = new java.util.ArrayList<>();
        // Gathers the messages of every dialog shown, in order, so the error can be found among
        // them and the last one checked.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            messages.add(shadowOf((android.app.AlertDialog) dialog).getMessage().toString());
        assertTrue(messages.toString(), messages.contains("Debug Audio error: 31"));
        // the denied microphone's own dialog follows
        assertTrue(messages.get(messages.size() - 1).endsWith("needs the Microphone permission. Enable it in the settings."));
    }

    @Test
    public void firstRunOptimisesSensitivityAndTheOptimizeButtonStartsAgain() {
        // A plain Host built here shows a progress dialog within 3 s of the first run while
        // sensitivity is optimised.
        host = new host.Host(true);
        host.run(3000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.run(10500);
        // After 13.5 s in all, the optimisation has stored a negative default sensitivity, reset
        // the adjustment to 0 and written DYNAMIC_RANGE.
        assertTrue(AppUtils.getIntPref(context, "DEFAULT_SENSITIVITY", 999) < 0);
        assertEquals(0, AppUtils.getIntPref(context, "SENSITIVITY_ADJUSTMENT", 9));
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(context).contains("DYNAMIC_RANGE"));
        click(R.id.buttonOptimize);
        host.run(1000);
        assertTrue(app.detect.DetectFragment.optimizeStepsLeft > 0);
    }

    @Test
    public void alarmVibratesLogsNotifiesAndClearsWhenTheLevelFalls() {
        microphone.play(sine(12, 16000));
        start(true);
        AppUtils.storeIntPref(context, "VIBRATION", 1);
        AppUtils.storeIntPref(context, "SOUND", 1);
        AppUtils.storeIntPref(context, "BACKGROUND", 1);
        final int[] sounds = {0};
        // Counts the MediaPlayers created, one for each sound played.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds[0]++);
        host.run(4000);
        assertTrue(sounds[0] > 0);
        assertTrue((HeavyService.iAlarmFlag & 0x10) > 0);
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);
        assertEquals(1, AppUtils.getIntPrefOrZero(context, "EVENT_LOG_SIZE"));
        // The entry stays open for as long as the sine plays.
        assertEquals(0, AppUtils.getIntPrefOrZero(context, "EVENT_LOG_FINISHED100000"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alarm = shadowOf(nm).getNotification(34512);
        // Action 0 turns vibration off; action 1 is the clear action that the next test fires.
        assertEquals(2, alarm.actions.length);
        assertEquals("Vibration off", alarm.actions[0].title.toString());

        microphone.play(null);
        host.run(3000);
        assertEquals(0, HeavyService.iAlarmFlag & 0x10);
        assertEquals(1, AppUtils.getIntPrefOrZero(context, "EVENT_LOG_FINISHED100000"));
    }

    @Test
    public void alarmNotificationClearActionRemovesIt() throws Exception {
        microphone.play(sine(12, 16000));
        start(true);
        AppUtils.storeIntPref(context, "BACKGROUND", 1);
        host.run(4000);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The clear action starts a service intent, which pump hands to the service before the
        // check.
        shadowOf(nm).getNotification(34512).actions[1].actionIntent.send();
        host.pump();
        assertNull(shadowOf(nm).getNotification(34512));
    }

    @Test
    public void leavingTheAppWithTheBackgroundBoxGivesBackgroundCyclesWithAlarmWakeUpsAndComingBackForeground() throws Exception {
        start(true).run(2500);
        // The click stores the background choice that MainActivity.onStop reads, and the service
        // then runs in the foreground with a notification.
        click(R.id.checkBackground);
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
        int ticks = HeavyService.iCntTick;
        host.run(2000);
        assertFalse("shown: foreground cycles", HeavyService.bStartStopMode);
        assertTrue(HeavyService.iCntTick >= ticks + 2);
        ((android.widget.Spinner) host.activity.findViewById(R.id.spinnerBackgroundSpeed)).setSelection(4);

        // The activity is not finishing and BACKGROUND is on, so onStop sends
        // ACTION_RESTART_TIMER_BACKGROUND, which pump delivers.
        host.controller.pause().stop();
        host.pump();
        assertEquals(3, AppUtils.getIntPrefOrZero(context, "RUNNING_ALARM"));
        ticks = HeavyService.iCntTick;
        host.run(3000);
        assertTrue(HeavyService.bStartStopMode);
        // With alarm wake-ups, only one tick comes in these 3 s until the alarm fires.
        assertEquals("one check, then it waits for the alarm", ticks + 1, HeavyService.iCntTick);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires the scheduled alarm by hand; idle delivers its intent, and pump hands the
        // resulting service intent over.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        host.pump();
        host.run(1500);
        assertEquals(ticks + 2, HeavyService.iCntTick);

        // onStart sends the plain start intent, which returns the service to foreground cycles and
        // clears RUNNING_ALARM.
        host.controller.restart().start().resume();
        host.pump();
        host.run(2500);
        assertFalse(HeavyService.bStartStopMode);
        assertTrue(HeavyService.iCntTick >= ticks + 4);
        assertEquals(0, AppUtils.getIntPrefOrZero(context, "RUNNING_ALARM"));
    }

    @Test
    public void stopButtonEndsServiceNotificationsAndActivity() {
        start(true);
        AppUtils.storeIntPref(context, "BACKGROUND", 1);
        host.run(1500);
        click(R.id.buttonStop);
        // Host sets this field to null once it finds that the service stopped itself.
        assertNull(host.service);
        // The finish broadcast reaches MainActivity's receiver only when the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.activity.isFinishing());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, AppUtils.getIntPrefOrZero(context, "RUNNING_ALARM"));
    }
}
