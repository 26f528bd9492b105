/*
 * Drives periodic upload runs. setAlarm schedules a repeating wake-up broadcast back to this
 * receiver, and onReceive forwards each broadcast to ItemUploadService under a wake lock.
 * cancelAlarm stops the schedule.
 */
package com.quanoren.empe.receivers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.quanoren.empe.services.ItemUploadService;

public class ItemAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Retargets the received intent to ItemUploadService; startWakefulService holds a wake
        // lock until the service calls completeWakefulIntent with the same intent.
        ComponentName compItemUploadService = new ComponentName(context.getPackageName(), ItemUploadService.class.getName());
        startWakefulService(context, (intent.setComponent(compItemUploadService)));
        setResultCode(Activity.RESULT_OK);
    }

    public void setAlarm(Context context) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ItemAlarmReceiver.class);
        // Request code 0 and flags 0 must match the PendingIntent in cancelAlarm for the cancel to
        // find it. The interval below works out to 900000 ms / 15 = 60000 ms, with the first
        // broadcast due at once.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Repeats every minute
        am.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15,
                pi);
    }

    public void cancelAlarm(Context context) {

        // Rebuilds a PendingIntent equal to the one in setAlarm (same target class, request code
        // 0), which AlarmManager.cancel matches in order to drop the repeating alarm.
        Intent intent = new Intent(context, ItemAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
