/*
 * Handles a scheduled alarm broadcast. When the RUNNING_ALARM preference is 3, it first schedules
 * the next alarm and then starts HeavyService with the background-start action. Any other value,
 * including a missing preference (read as 0), does nothing. With DEBUG_MODE above zero, it records
 * one debug event on receipt and another just before the service starts.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import service.HeavyService;

import system.AlarmScheduler;
import system.AppUtils;

public class CAlarmReceiver extends BroadcastReceiver {
    public CAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(sharedPreferences.getInt("DEBUG_MODE",0) > 0){
            AppUtils.recordEvent(context, AppUtils.debugEventNames[0]);
        }
        switch (sharedPreferences.getInt("RUNNING_ALARM",0)) {
            case 3:
                AlarmScheduler.scheduleAlarm(context);
                if(sharedPreferences.getInt("DEBUG_MODE",0) > 0){
                    AppUtils.recordEvent(context, AppUtils.debugEventNames[1]);
                }
                context.startService(new Intent(context, HeavyService.class).setAction("ACTION_START_SERVICE_BACKGROUND"));
                break;
            default:
                break;
        }


    }
}
