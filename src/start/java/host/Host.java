package host;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

import app.MainActivity;
import service.HeavyService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android does it for the program: it starts the launcher activity, answers
 * its permission requests as the given user does, hands every service intent to HeavyService
 * (creating it for the first, destroying it when it stops itself), fires due AlarmManager alarms,
 * and lets the main looper run in step with real time, so the recording thread keeps pace, and
 * plays sounds.
 */
public class Host {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public ServiceController<HeavyService> service;
    private final boolean grant;
    private int startId = 0;
    private ShadowActivity.PermissionsRequest asked, answered;
    private long askedAt;

    public Host(boolean grant) {
        this.grant = grant;
        // the device plays any sound it is given (the bundled ones last 200 ms)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // setup() runs onCreate through onResume; the service intent from onStart waits in the
        // shadow until pump.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pump();
    }

    /**
     * Grants (or denies) what the activity asked for, as the user answers the dialog once it has
     * been up for a second. For this app's target (below SDK 26) Android grants with a permission
     * the rest of its group that the manifest declares.
     */
    private void answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return;
        // A new request restarts the one-second wait.
        if (request != asked) {
            asked = request;
            askedAt = SystemClock.uptimeMillis();
        }
        if (SystemClock.uptimeMillis() - askedAt <= 1000) return;
        answered = request;
        if (grant) {
            // Granted before the callback, so a permission check made inside it sees the grant.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            if (Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION))
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Hands the service intents started since the last call to HeavyService, in order. */
    public void pump() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first intent creates the service; onStartCommand is called by hand with rising
            // start ids.
            if (service == null) service = Robolectric.buildService(HeavyService.class, intent).create();
            service.get().onStartCommand(intent, 0, ++startId);
            // A service that stopped itself is destroyed, and the next intent creates a fresh one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /** Runs the program for ms milliseconds of real time. */
    public void run(long ms) {
        // Steps of 100 ms, rounding up: run(150) takes two.
        for (long t = 0; t < ms; t += 100) {
            try {
                // Sleeping in real time lets the recording thread fill its buffers while the
                // looper clock moves the same 100 ms.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Alarms and permission answers come first, so the service intents they cause reach
            // the service in this same step.
            fireAlarms();
            answerPermissions();
            pump();
        }
    }

    private void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm != null && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
            // Removed before it is sent, so an alarm set again while it runs stays scheduled; at
            // most one fires per step.
            alarms.getNextScheduledAlarm();
            try {
                alarm.operation.send();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
