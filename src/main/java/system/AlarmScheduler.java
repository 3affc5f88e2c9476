/*
 * Schedules, re-arms and cancels a wake-up alarm that broadcasts to CAlarmReceiver, and keeps the
 * interval and a running flag in int preferences. startAlarm stores the interval under ALARM_TIME
 * before calling scheduleAlarm, which reads it back, so the preference must be written first.
 * stopAlarm clears the flag and cancels the alarm by rebuilding an equal PendingIntent.
 */
package system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import receiver.CAlarmReceiver;

public class AlarmScheduler {
    public static void stopAlarm(Context mContext){
        AppUtils.storeIntPref(mContext,"RUNNING_ALARM",0);
        Log.i("ALARM_MANAGER_STARTSTOP", "stop: ");
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // Cancel matches only a PendingIntent with the same request code and an equal Intent, so
        // this must stay in step with the one built in scheduleAlarm.
        if (alarmManager != null) alarmManager.cancel(
                PendingIntent.getBroadcast(mContext,
                        mContext.getResources().getIdentifier("ALARM_MANAGER_REQUEST_CODE","integer",mContext.getPackageName()),
                        new Intent(mContext, CAlarmReceiver.class),0));
    }

    public static void startAlarm(Context mContext,int interval){
        Log.i("ALARM_MANAGER_STARTSTOP", "start: " + interval);
        AppUtils.storeIntPref(mContext,"RUNNING_ALARM",3);
        AppUtils.storeIntPref(mContext,"ALARM_TIME",interval);
        scheduleAlarm(mContext);
    }

    public static void scheduleAlarm(Context mContext) {
        PendingIntent pendingAlarm = PendingIntent.getBroadcast(mContext,
                mContext.getResources().getIdentifier("ALARM_MANAGER_REQUEST_CODE", "integer", mContext.getPackageName()),
                new Intent(mContext, CAlarmReceiver.class), 0);

        // schedule alarm
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            // Delay in milliseconds from now, so 60000 fires one minute later. On API 19 and up
            // the alarm fires once, and a further alarm needs another scheduleAlarm call. Older
            // releases repeat every alarmtime.
            int alarmtime = AppUtils.getIntPrefOrZero(mContext, "ALARM_TIME");
            // trigger time is measured from boot, including sleep
            if (Build.VERSION.SDK_INT >= 23)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + alarmtime, pendingAlarm);
            else if (Build.VERSION.SDK_INT >= 19)
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + alarmtime, pendingAlarm);
            else
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + alarmtime, alarmtime, pendingAlarm);
        }
    }
}
