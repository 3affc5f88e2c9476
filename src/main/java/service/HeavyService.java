/*
 * Runs the detection loop as a started service. onStartCommand chooses foreground or background
 * mode, sets iTickSpeed from preferences and calls startMonitoring, which registers one local
 * receiver, builds the detector objects and restarts a repeating timer. Each tick updates the
 * reference curve and may start the detector. Each data-ready broadcast refreshes the spectrum
 * and, through checkSensorData and updateAlarmState, sets bits in the static iAlarmFlag and raises
 * a notification, vibration or sound. Background mode adds partial wake locks and a scheduled
 * alarm, and stopMonitoring undoes startMonitoring once per run.
 */
package service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.microcadsystems.serge.infrasounddetector.R;

import sensor.ReferenceCurve;

import zallano.ZallanoDetector;

import system.AlarmScheduler;
import system.AppUtils;
import system.CountDownTimer;
import system.EventLogHelper;

public class HeavyService extends Service {

    private final String logTag = "HEAVY_SERVICE";

    /**
     * Static, so these values belong to the class and outlive any one service instance.
     * updateAlarmState resets this to 0 on each check, and the last matching bit group wins: 1, 6,
     * 2, then 3.
     */
    public static int     iAlarmType = 0;
    public static int     iCntTick = 0;
    /**
     * Period handed to the tick timer when it is built. It comes from FOREGROUND2_SPEED or
     * BACKGROUND_SPEED, and in background mode a value of 240000 or more makes updateAlarmState
     * stop monitoring after one check.
     */
    public static int     iTickSpeed = 1000;
    /**
     * Bit field of alarm causes: the low four bits, bit 0x10 (the only bit this class sets or
     * clears), bit 0x20 and bits 0x1c0. Any bit set counts as an alarm in updateAlarmState.
     */
    public static int     iAlarmFlag = 0;
    public static int     iCntDebugTicks = 0;
    public static int     iCntZallanoCyclesPerTick = 0;
    public static int     iCntSampleIndexes = 0;
    public static int     iTotalNumSamples = 0;
    /**
     * Copied from bBackgroundMode on every tick, so its value can lag a mode change until the next
     * tick.
     */
    public static boolean bStartStopMode = true;


    /**
     * Two separate ids let the alarm notification be cancelled alone, by passing 0 as the
     * foreground id to cancelNotifications, while the foreground notification stays.
     */
    final int iNotificationID = 34512;
    final int iForegroundID = 65123;
    private final int cMaxRetries = 10;
    private final int cPriority = 4;
    final int cTickMillis = 1000;

    final byte cMagicByte1 = (byte) 0x43;
    final byte cMagicByte2 = (byte) 0xd0;
    final byte cMagicByte3 = (byte) 0xc2;
    final byte cMagicByte4 = (byte) 0x73;
    /**
     * Application context set in onCreate; every helper here relies on it being set before
     * onStartCommand runs.
     */
    private Context context;


    /**
     * Null whenever no timer runs. processTick checks this field, so a tick arriving after
     * cancellation does nothing.
     */
    private CountDownTimer  cTimerForegroundTicker = null;
    private ZallanoDetector     cSensorDetector = null;
    private ReferenceCurve cReferenceCurve;
    private PowerManager.WakeLock wakeLock;

    /**
     * Guards registration and teardown so that receivers are registered once and stopMonitoring
     * acts once. onStartCommand honours most actions only while this is true.
     */
    private boolean     bRunning = false;
    private int         iIntervalPassed = 0;
    private int         iIntervalFast = 0;
    private int         iRingBuffer = 0;
    private boolean     bForeground = false;
    /**
     * Cleared by ACTION_VIBRATION_OFF, which mutes vibration and sound. It is set again only when
     * a check finds no alarm bit.
     */
    private boolean     bVibrationAllowed = true;
    private boolean     bBackgroundMode = false;
    private byte[] arrBytes = new byte[1000];



    /**
     * Tears down what startMonitoring set up, but only if monitoring is running. In background
     * mode, the scheduled alarm and the notifications are left in place, so only foreground mode
     * stops the alarm.
     */
    private void stopMonitoring() {
        if (bRunning) {
            bRunning = false;
            // One receiver object was registered under two filters, and a single unregister
            // removes it for both.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);

            if (cTimerForegroundTicker != null) {
                cTimerForegroundTicker.cancel();
                cTimerForegroundTicker = null;
            }
            if (cSensorDetector != null) {
                cSensorDetector.release();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (!bBackgroundMode) {
                AlarmScheduler.stopAlarm(context);
                cancelNotifications(iNotificationID, iForegroundID);
            }
            releaseWakeLock();
            if(cReferenceCurve != null) {
                cReferenceCurve.release();
            }
            if(prefs.getInt("DEBUG_MODE",0) > 0) {
                AppUtils.recordEvent(context, AppUtils.debugEventNames[2]);
            }
        }
    }

    /**
     * Any id of zero or below is skipped, so a caller passes 0 to cancel just one of the two
     * notifications.
     */
    private void cancelNotifications(int iNotificationID, int iForegroundID){
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(nm != null) {
            if(iNotificationID > 0) {
                nm.cancel(iNotificationID);
            }
            if(iForegroundID > 0) {
                nm.cancel(iForegroundID);
            }
        }
    }

    /**
     * A positive type posts the ongoing foreground notification with a stop action through
     * startForeground. Zero or below posts the alarm notification, with vibration-off and clear
     * actions and the ic_alarm icon, under iNotificationID.
     */
    private void showNotification(int iType, String strWarning){
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping the notification body opens the app's launch activity.
        PendingIntent pendingButton = PendingIntent.getActivity(context, 0, intent, 0);



        PendingIntent pendingIntent1 = null;
        PendingIntent pendingIntent2 = null;
        String strLogo = "ic_launcher";

        if( iType > 0) {
            Intent intentButton = new Intent(this, HeavyService.class).setAction("ACTION_STOP_SERVICE");
            pendingIntent1 = PendingIntent.getService(this, 0, intentButton, 0);
        }else{
            Intent intentButton = new Intent(this, HeavyService.class).setAction("ACTION_VIBRATION_OFF");
            pendingIntent1 = PendingIntent.getService(this, 0, intentButton, 0);
            // Both PendingIntents use request code 0, but their intents differ in action, so they
            // stay distinct and do not replace each other.
            intentButton = new Intent(this, HeavyService.class).setAction("ACTION_NOTIFICATION_CLEAR");
            pendingIntent2 = PendingIntent.getService(this, 0, intentButton, 0);
            strLogo = "ic_alarm";
        }

        // The icon is looked up by name in the mipmap resources, so the name must match a mipmap
        // in this package.
        int icon = context.getResources().getIdentifier(strLogo,"mipmap",context.getPackageName());

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),icon);

        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(icon).setLargeIcon(Bitmap.createScaledBitmap(largeIcon, 128, 128, false))
                .setOngoing(true).setContentText(strWarning).setContentIntent(pendingButton);

        if( iType > 0) {
            builder.setContentTitle(AppUtils.getAppName(this));

            if(pendingIntent1 != null) {
                Notification.Action action = new Notification.Action(android.R.drawable.ic_dialog_alert,
                        context.getString(R.string.text_jammer_exit),
                        pendingIntent1);
                builder.addAction(action);
            }

            final Notification notification = builder.build();
            startForeground(iForegroundID, notification);
        }else{
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if(nm != null) {
                Notification.Action action;
                if(pendingIntent1 != null) {
                    action = new Notification.Action(android.R.drawable.ic_dialog_info,
                            context.getString(R.string.text_detector_vibration_off),
                            pendingIntent1);
                    builder.addAction(action);
                }
                if(pendingIntent2 != null) {
                    action = new Notification.Action(android.R.drawable.ic_dialog_info,
                            context.getString(R.string.text_detector_notification_clear),
                            pendingIntent2);
                    builder.addAction(action);
                }
                nm.notify(iNotificationID, builder.build());
            }

        }
    }
    /**
     * Picks a timeout rather than holding the lock open-ended. The base is 10000 ms, raised to
     * 240000 ms when the interval is below 240000; for example, an interval of 10000 gives a
     * 240000 ms lock, while 300000 keeps 10000 ms.
     */
    private void acquireWakeLock(long iInterval){
        long iLockTime = 10000;
        if( iInterval < iLockTime * 24 )
        {
            iLockTime = iLockTime * 24; // 4 minutes per lock
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if(pm != null) {
            // One WakeLock object is kept, so a lock still held is not taken again.
            if (wakeLock == null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
            if (!wakeLock.isHeld()) {
                // The timeout lets the system drop the lock by itself if releaseWakeLock is never
                // reached.
                wakeLock.acquire(iLockTime);
                if (AppUtils.getIntPrefOrZero(context, "DEBUG_MODE") > 0) {
                    AppUtils.recordEvent(context, AppUtils.debugEventNames[4]);
                }
            }
        }
    }
    /**
     * Passing true reuses an existing timer and only starts it, so the period is still the one
     * from when it was built. Callers pass false and then true to pick up a new iTickSpeed.
     */
    private void setTimerRunning(boolean bRunning){
        if(bRunning) {
            if (cTimerForegroundTicker == null) {
                cTimerForegroundTicker = new CountDownTimer(iTickSpeed, cTickMillis) {
                    @Override
                    public void onTick() {
                        //Do your repeating action
                        iCntTick++;
                        bStartStopMode = bBackgroundMode;
                        Log.i(logTag, "iCntTick: " + iCntTick + " bStartStopMode: " + bStartStopMode);

                        processTick();
                        if((AppUtils.getIntPrefOrZero(context, "DEBUG_MODE") > 0) && bBackgroundMode){
                            AppUtils.recordEvent(context, AppUtils.debugEventNames[3]);
                        }
                        // In background mode, each tick renews the wake lock, but only if the
                        // previous timed lock has lapsed.
                        if(bBackgroundMode) {
                            acquireWakeLock(iTickSpeed); // lock CPU on
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Not used
                    }
                };
            }
            cTimerForegroundTicker.start();
        }
        else
        {
            if(cTimerForegroundTicker != null) {
                cTimerForegroundTicker.cancel();
                cTimerForegroundTicker = null;
            }
        }
    }
    private void releaseWakeLock(){
        // Stop lock
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if(pm != null) {
            // The lock that acquireWakeLock keeps, released if it is still held.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                if (AppUtils.getIntPrefOrZero(context, "DEBUG_MODE") > 0) {
                    AppUtils.recordEvent(context, AppUtils.debugEventNames[5]);
                }
            }
        }
    }
    /**
     * In background mode, locks the CPU and schedules the alarm, while in foreground mode it
     * cancels the alarm. The receivers and detector are set up only on the first call of a run,
     * but the timer is rebuilt on every call.
     */
    private void startMonitoring() {
        Log.i(logTag, "START_SERVICE: bRunning - " + bRunning);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if (bBackgroundMode) {
            int iSpeed = AppUtils.getIntArrayChoice(context, "BACKGROUND_SPEED", R.array.integer_background_speed, 10000);
            acquireWakeLock(iSpeed); // lock CPU on

            int iInterval = iSpeed; // adjust interval
            // Short speeds are replaced by a 30-minute alarm interval. For example, a speed of
            // 10000 gives 1800000, while 300000 is kept as it is.
            if (iSpeed < 240000)
                iInterval = 1800000; // at least 30 minutes between alarms
            AlarmScheduler.startAlarm(context, iInterval);
        }
        else
        {
            AlarmScheduler.stopAlarm(context);
        }

        if (!bRunning) {
            bRunning = true;

            // Both actions go to the same receiver object, which tells them apart by action
            // string.
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter("HeavyService.AUDIO_DATA_READY"));
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter("HeavyService.SENSOR_DATA_READY"));

            int prefBackground = pref.getInt("BACKGROUND", 0);

            // The foreground notification appears at start only when the BACKGROUND preference is
            // positive.
            if (prefBackground > 0) {
                showNotification(1, context.getString(R.string.text_jammer_foreground));
            }

            restartDetector();
        }

        // Cancel first so that the timer is rebuilt with the iTickSpeed just chosen by
        // onStartCommand.
        setTimerRunning(false);
        setTimerRunning(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is used only through start
        // commands.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(logTag, "The new HeavyService was Created");
        context = getApplicationContext();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "HeavyService Destroyed: bRunning - " + bRunning);
        // Runs the same teardown as a stop, so receivers, timer, detector and wake lock are freed
        // when the system destroys the service.
        stopMonitoring();
    }


    /**
     * Releases the old objects, then builds new ones from SOURCE2. For index 0, or any index
     * outside 0 to 2, there is no cReferenceCurve.
     */
    private void restartDetector() {
        if (cSensorDetector != null) {
            cSensorDetector.release();
        }
        if (cReferenceCurve != null) {
            cReferenceCurve.release();
            cReferenceCurve = null;
        }
            // SOURCE2 decides which ZallanoDetector constructor is used and whether a
            // ReferenceCurve is built.
            switch (AppUtils.getChoiceIndex(context, "SOURCE2", R.array.source2)) {
                case 0:
                    cSensorDetector = new ZallanoDetector(context, true);
                    break;
                case 1:
                    cSensorDetector = new ZallanoDetector(context);
                    cReferenceCurve = new ReferenceCurve(context, 5, 4, 512);
                    break;
                case 2:
                    cSensorDetector = new ZallanoDetector(context, true);
                    cReferenceCurve = new ReferenceCurve(context, 5, 4, 512);
                    break;
            }
    }

    /**
     * Does nothing once the timer is gone. The detector is started only while its status field
     * equals 1.
     */
    private void processTick() {
        if (cTimerForegroundTicker != null) {
            if(cReferenceCurve != null) {
                cReferenceCurve.update();
            }

            if (cSensorDetector != null && cSensorDetector.status == 1) {
                cSensorDetector.start();
            }
        }
    }

    /**
     * Removes the foreground notification, stops the alarm, asks MainActivity to finish, and
     * cancels both notifications. stopSelf then leads to onDestroy, which runs stopMonitoring.
     */
    private void stopService(){
        stopForeground(true);
        AlarmScheduler.stopAlarm(context);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.FINISH_ACTIVITY"));
        cancelNotifications(iNotificationID, iForegroundID);
        stopSelf();
    }
    /**
     * Builds the warning text by appending one part per matching bit group. For example,
     * iAlarmFlag 0x11 gives the RF text followed by the ultrasound text, with iAlarmType 6.
     */
    private void updateAlarmState() {
        String strWarning = "";
        iAlarmType = 0;

        if( (iAlarmFlag & 0x0000000f) > 0 ){
            strWarning = context.getString(R.string.text_jammer_rf_detector) + " - " + context.getString(R.string.text_jammer_alarm);
            iAlarmType = 1;
        }
        if( (iAlarmFlag & 0x00000010) > 0 ) {
            strWarning = strWarning + context.getString(R.string.text_jammer_us_detector) + " - " + context.getString(R.string.text_jammer_alarm);
            iAlarmType = 6;
        }
        if ((iAlarmFlag & 0x00000020) > 0) {
            strWarning = strWarning + context.getString(R.string.text_jammer_lost_connection) + " - " + context.getString(R.string.text_jammer_alarm);
            iAlarmType = 2;
        }
        // The mask 0x1c0 covers bits 0x40, 0x80 and 0x100, and any of them adds the generic alarm
        // text.
        if((iAlarmFlag & 0x000001c0) > 0) {
            strWarning = strWarning + context.getString(R.string.text_jammer_alarm);
            iAlarmType = 3;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if(iAlarmFlag > 0) {
            Log.i(logTag, "iAlarm: " + iAlarmFlag);

            if (prefs.getInt("BACKGROUND", 0) > 0) {
                // The alarm notification is posted only when the BACKGROUND preference is
                // positive, and it is re-posted on every check that still finds an alarm.
                showNotification(0, strWarning);
            }

            // Three 100 ms pulses separated by two 100 ms sleeps, so the calling thread waits
            // about 200 ms.
            if (prefs.getInt("VIBRATION", 0) != 0 && bVibrationAllowed) {
                AppUtils.vibrate(context, 100);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AppUtils.vibrate(context, 100);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AppUtils.vibrate(context, 100);
            }

            if (prefs.getInt("SOUND", 0) != 0 && bVibrationAllowed) {
                AppUtils.playSelectedSound(context);
            }
        }
        else
        {
            // A check with no alarm bits, after the user muted vibration, removes the alarm
            // notification and unmutes, so the next alarm vibrates again.
            if(!bVibrationAllowed)
            {
                cancelNotifications(iNotificationID, 0);
                bVibrationAllowed = true;
            }
        }

        // With EVENT_LOG on, one entry is logged per check, whether or not an alarm is set.
        if(prefs.getInt("EVENT_LOG", 0) > 0){
            EventLogHelper.logEvent(context,1);
        }

        // Long background speeds mean one check per service start. stopMonitoring then skips
        // stopAlarm in background mode, so the scheduled alarm keeps running.
        if(bBackgroundMode) {
            if (iTickSpeed >= 240000) {
                stopMonitoring();
            }
        }
    }
    /**
     * Chooses among three paths. In background mode, only the entry at historyIndex sets or clears
     * bit 0x10. In foreground mode with the bit already set, it clears only when every history
     * value is at or below the threshold. With the bit clear, it sets only when every value is
     * above the threshold and the frequency check passes.
     */
    private void checkSensorData() {
        boolean bBothAlarm = false;


        // Falls back to a threshold of 50 and a frequency limit of 2 when the preferences are
        // unset.
        int iThresholdUS = AppUtils.getIntPref(context,"THRESHOLD_US", 50);
        float fltFreqAlarm = AppUtils.getIntArrayChoice(context, "FREQ_MATCHING", R.array.integer_freq_hz_matching, 2);

        // alarm
        if (bBackgroundMode) {
            if (ZallanoDetector.alarmHistory[ZallanoDetector.historyIndex] > iThresholdUS) {
                iAlarmFlag = iAlarmFlag | 0x00000010;
            } else {
                // The mask 0xffffffef clears bit 0x10 and keeps all the other bits.
                iAlarmFlag = iAlarmFlag & 0xffffffef;
            }
        } else if ((iAlarmFlag & 0x00000010) > 0) { // clear when every value is at or below the threshold

            boolean allBelow = true;
            for (int value : ZallanoDetector.alarmHistory) {
                if (value > iThresholdUS) {
                    allBelow = false;
                    break;
                }
            }
            if (allBelow) {
                iAlarmFlag = iAlarmFlag & 0xffffffef;
            }
        } else {
            // With threshold 50, a history of 60, 70 and 55 keeps allAbove true, while a single 50
            // makes it false.
            boolean allAbove = true;
            for (int value : ZallanoDetector.alarmHistory) {
                if (value <= iThresholdUS) {
                    allAbove = false;
                }
            }
            if (allAbove) {
                // With a single history entry, or a frequency limit of zero or below, the spread
                // check is skipped and the alarm is set directly.
                if (ZallanoDetector.alarmHistory.length > 1 && fltFreqAlarm > 0) {
                    double fFreqMax = ZallanoDetector.frequencyHistory[0];
                    double fFreqMin = fFreqMax;
                    for (double i : ZallanoDetector.frequencyHistory) {
                        if (i > fFreqMax) {
                            fFreqMax = i;
                        }
                        if (i < fFreqMin) {
                            fFreqMin = i;
                        }
                    }
                    // A narrow spread confirms the alarm. For example, peak frequencies 3.0 to
                    // 4.5 Hz give a spread of 1.5, which with a limit of 2 Hz sets the bit.
                    bBothAlarm = !((fFreqMax - fFreqMin) > fltFreqAlarm);
                }
                else
                {
                    bBothAlarm = true;
                }
                if(bBothAlarm) {
                    iAlarmFlag = iAlarmFlag | 0x00000010;
                }
            }
        }
        // Runs after every data event, so notification, vibration and logging follow each check.
        updateAlarmState();

        // The UI is told to refresh after every check, even when the alarm state did not change.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MainActivity.DATA_READY")); // tell MainActivity to update UI
    }

    /**
     * Both actions refresh the spectrum. When useFft is set, the alarm check is skipped.
     * SENSOR_DATA_READY is handled only when SOURCE2 index is 1.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null) {
                if (action.equals("HeavyService.AUDIO_DATA_READY"))
                {
                    if(cSensorDetector != null) {
                        cSensorDetector.updateSpectrum();
                    }
                    if(ZallanoDetector.useFft){
                        return;
                    }
                    checkSensorData();
                }
                if (action.equals("HeavyService.SENSOR_DATA_READY"))
                {
                    // SOURCE2 is read again on each broadcast, so a preference change takes effect
                    // without re-registering.
                    if( AppUtils.getChoiceIndex(HeavyService.this.context, "SOURCE2", R.array.source2) == 1) {
                        if(cSensorDetector != null) {
                            cSensorDetector.updateSpectrum();
                        }
                        if(ZallanoDetector.useFft){
                            return;
                        }
                        checkSensorData();
                    }
                }
            }
        }
    };

    /**
     * A null intent or a missing action means foreground mode, and ACTION_START_SERVICE_BACKGROUND
     * means background mode; both go through startMonitoring. Any other action is handled only
     * while monitoring runs, and otherwise the service stops itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            bBackgroundMode = false;
            iTickSpeed = AppUtils.getIntArrayChoice(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 1);
            Log.i(logTag, "START_FOREGROUND: " + iTickSpeed);
            if (cSensorDetector != null) {
                // Stops recording on any existing detector. startMonitoring builds a new detector
                // only when monitoring was not yet running.
                cSensorDetector.stopRecording();
            }

            startMonitoring();
        } else if (intent.getAction().equals("ACTION_START_SERVICE_BACKGROUND")) {
            Log.i(logTag, "ACTION_START_SERVICE_BACKGROUND");

            bBackgroundMode = true;
            iTickSpeed = AppUtils.getIntArrayChoice(context, "BACKGROUND_SPEED", R.array.integer_background_speed, 10000);
            // Locks before startMonitoring, which tries again and skips the lock if it is still
            // held.
            acquireWakeLock(iTickSpeed); // lock CPU on
            if (cSensorDetector != null) {
                cSensorDetector.stopRecording();
            }
            startMonitoring(); //this will handle background or foreground
        } else if (bRunning) {
            final String action = intent.getAction();

            switch (action) {
                // Changes only the timer speed and the mode flag. Unlike startMonitoring, it
                // leaves the scheduled alarm and the wake lock as they are.
                case "ACTION_RESTART_TIMER_FOREGROUND": {
                    bBackgroundMode = false;
                    iTickSpeed = AppUtils.getIntArrayChoice(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 1);
                    setTimerRunning(false);
                    setTimerRunning(true);
                    Log.i(logTag, "ACTION_RESTART_TIMER_FOREGROUND: " + iTickSpeed);
                    break;
                }
                case "ACTION_RESTART_TIMER_BACKGROUND": {
                    bBackgroundMode = true;
                    iTickSpeed = AppUtils.getIntArrayChoice(context, "BACKGROUND_SPEED", R.array.integer_background_speed, 10000);
                    int iInterval = iTickSpeed;
                    // The lock uses the raw speed, and only the alarm interval is raised to 30
                    // minutes. For example, a speed of 10000 gives a 240000 ms lock and an 1800000
                    // ms alarm.
                    acquireWakeLock(iInterval); // lock CPU on
                    if (iTickSpeed < 240000)
                        iInterval = 1800000; // at least 30 minutes between alarms
                    AlarmScheduler.startAlarm(context, iInterval);

                    setTimerRunning(false);
                    setTimerRunning(true);
                    Log.i(logTag, "ACTION_RESTART_TIMER_BACKGROUND: " + iTickSpeed);
                    if (cSensorDetector != null) {
                        cSensorDetector.stopRecording();
                    }
                    break;
                }
                case "ACTION_STOP_SERVICE": {
                    Log.i(logTag, "ACTION_STOP_SERVICE");

                    stopService();
                    break;
                }
                case "ACTION_RESTART_AUDIO": {
                    Log.i(logTag, "ACTION_RESTART_AUDIO");
                    Log.i(logTag, "ACTION_RESTART_AUDIO: ");

                    restartDetector();
                    break;

                }
                case "ACTION_VIBRATION_OFF":
                    Log.i(logTag, "ACTION_VIBRATION_OFF");
                    // Mutes vibration and sound until a check finds no alarm bit.
                    bVibrationAllowed = false;
                    break;
                case "ACTION_NOTIFICATION_CLEAR": {
                    Log.i(logTag, "ACTION_NOTOFICATION_CLEAR");
                    // Passing 0 as the foreground id leaves the foreground notification in place.
                    cancelNotifications(iNotificationID, 0);
                    break;
                }
                case "ACTION_BACKGROUND_ON":
                    Log.i(logTag, "ACTION_BACKGROUND_ON");
                    // Shows the foreground notification regardless of the BACKGROUND preference.
                    showNotification(1, context.getString(R.string.text_jammer_foreground));

                    break;
                case "ACTION_BACKGROUND_OFF":
                    Log.i(logTag, "ACTION_BACKGROUND_OFF");
                    // Only the mode flag and the foreground notification change here; the running
                    // timer keeps its current speed.
                    bBackgroundMode = false;
                    stopForeground(true);

                    break;
                case "ACTION_RESTART": {
                    Log.i(logTag, "ACTION_RESTART");

                    // While running, this only redoes the alarm scheduling for the current mode
                    // and rebuilds the timer.
                    startMonitoring();

                    break;
                }
            }
        } else {
            Log.i(logTag, "stopSelf ACTION: " + intent.getAction());
            // Any other action that arrives while monitoring is not running ends the service.
            stopSelf();
        }

        // START_STICKY lets the system recreate the service with a null intent, which takes the
        // foreground path above.
        return START_STICKY;
    }
}
