/*
 * Turns incoming GCM push messages into a system notification. onMessageReceived takes the
 * "message" string from the payload, and sendNotification parses it as JSON. generateNotification
 * then reads push_title and push_desc to build a notification that opens ActivityMain with both
 * values as extras. Null, empty or malformed messages produce no notification, and parse errors
 * are only printed.
 */
package com.quanoren.empe.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.quanoren.empe.ActivityMain;
import com.quanoren.empe.R;
import com.quanoren.empe.helpers.Logger;
import com.quanoren.empe.helpers.TinyDB;
import com.google.android.gms.gcm.GcmListenerService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends GcmListenerService {

    ImageLoader imageLoader = ImageLoader.getInstance();
    TinyDB tinyDB;

    public GcmIntentService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // TinyDB needs a Context, so it is created here once the service exists rather than at
        // field initialisation.
        tinyDB = new TinyDB(this);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        // The payload must carry the JSON text under the key "message"; if it is absent, getString
        // returns null and sendNotification does nothing.
        Logger.log(data.getString("message"));
        sendNotification(data.getString("message"));
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, String error) {
        super.onSendError(msgId, error);
        Logger.log(error);
    }

    private void sendNotification(String msg) {

        if (msg != null && !msg.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(msg);
                generateNotification(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void generateNotification(JSONObject jsonObject) throws JSONException {

        String item_title = jsonObject.getString("push_title");
        String item_desc = jsonObject.getString("push_desc");

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, ActivityMain.class);
        intent.putExtra("item_title", item_title);
        intent.putExtra("item_desc", item_desc);
        // With CLEAR_TOP and SINGLE_TOP, an ActivityMain already on top receives this intent
        // through onNewIntent instead of a new instance being created; NEW_TASK lets the start
        // come from outside an activity.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK
        );

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so tapping the notification opens with the latest title and description.
        PendingIntent pIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // push_desc is parsed as HTML for both the collapsed and expanded text. The vibration
        // pattern is 0 ms wait, 100 on, 200 off, 300 on, and the LED blinks green 500 ms on, 500
        // ms off.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentIntent(pIntent)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setContentTitle(item_title)
                        .setContentText(Html.fromHtml(item_desc))
                        .setSound(alarmSound)
                        .setVibrate(new long[]{0, 100, 200, 300})
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(Html.fromHtml(item_desc))
                        )
                        .setLights(
                                Color.GREEN,
                                500,
                                500
                        );

        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 1 means each new push replaces the previous notification instead of adding
        // another.
        mNotificationManager.notify(1, notification);
    }
}
