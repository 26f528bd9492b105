/*
 * Uploads queued items to the server, one per run. ItemAlarmReceiver starts it under a wake lock,
 * and onHandleIntent opens DataBaseHandler. performUpload checks connectivity, the pending list
 * and whether an upload is already running before calling uploadData. uploadData posts the last
 * pending entry as a multipart request through a blocking SyncHttpClient, so every response
 * callback finishes before the wake lock is released. Any parsed reply or a missing file deletes
 * the entry, an HTTP failure writes it back as not uploaded, and each outcome is shown in a
 * notification keyed by the entry's _id.
 */
package com.quanoren.empe.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.quanoren.empe.R;
import com.quanoren.empe.database.DataBaseHandler;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.helpers.Logger;
import com.quanoren.empe.helpers.ConnectionDetector;
import com.quanoren.empe.models.ModelPendingUploads;
import com.quanoren.empe.receivers.ItemAlarmReceiver;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONObject;

public class ItemUploadService extends IntentService {

    String TAG = "ItemUploadService";

    /**
     * Filled from getAllPendingUploads on each run, and only its last element is sent. With three
     * pending entries, one run sends details.get(2) and the other two wait for later alarm ticks.
     */
    List<ModelPendingUploads> details;
    DataBaseHandler dataBaseHandler;
    ItemAlarmReceiver itemAlarmReceiver;

    public ItemUploadService() {
        super("ItemUploadService");
    }

    public ItemUploadService(String name) {
        super(name);
    }

    /**
     * Returning null means clients cannot bind; the service is only started through intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the IntentService worker thread, which is why the blocking network call in
     * uploadData can run here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.i(TAG, "Started");

        dataBaseHandler = new DataBaseHandler(this);
        itemAlarmReceiver = new ItemAlarmReceiver();

        performUpload();
        // Releases the wake lock taken by ItemAlarmReceiver.startWakefulService. It must come
        // after performUpload, which is synchronous, so the device stays awake for the whole
        // upload.
        ItemAlarmReceiver.completeWakefulIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void performUpload() {

        // Every branch calls stopService except the upload path, where onFinish or the
        // file-not-found handler calls it instead.
        if (ConnectionDetector.isConnectingToInternet(this)) {
            details = dataBaseHandler.getAllPendingUploads();

            if (details.size() > 0) {

                // Skips this run when the database reports an upload already in progress, so two
                // runs do not post at the same time.
                if (dataBaseHandler.isAnyFileUploading()) {
                    Logger.log("Already Running Async Task");
                    stopService();
                } else {
                    Logger.log("Starting Async Task");
                    uploadData();
                }
            } else {
                // An empty queue also cancels the repeating alarm, so no further runs happen until
                // the alarm is set again.
                Logger.log("No Items to upload");
                itemAlarmReceiver.cancelAlarm(this);
                stopService();
            }
        } else {
            stopService();
        }
    }

    /**
     * Logs the finish time in milliseconds and asks the service to stop itself.
     */
    public void stopService() {
        Logger.log("Finished at " + System.currentTimeMillis());
        stopSelf();
    }

    void uploadData() {

        // Takes the last element; the size check in performUpload ensures the list is not empty
        // here.
        final ModelPendingUploads modelPendingUploads = details.get(details.size() - 1);

        try {
            RequestParams requestParams = new RequestParams();

            requestParams.add("data[Item][user_id]", modelPendingUploads.getUser_id());
            Logger.log("data[Item][user_id]=" + modelPendingUploads.getUser_id());

            requestParams.add("data[Item][title]", modelPendingUploads.getTitle());
            Logger.log("data[Item][title]=" + modelPendingUploads.getTitle());

            requestParams.add("data[Item][type]", modelPendingUploads.getType());
            Logger.log("data[Item][type]=" + modelPendingUploads.getType());

            requestParams.add("data[Item][description]", modelPendingUploads.getDescription());
            Logger.log("data[Item][description]=" + modelPendingUploads.getDescription());

            requestParams.add("data[Item][credit]", modelPendingUploads.getCredits());
            Logger.log("data[Item][credit]=" + modelPendingUploads.getCredits());

            requestParams.add("data[Item][credit_link]", modelPendingUploads.getCredit_link());
            Logger.log("data[Item][credit_link]=" + modelPendingUploads.getCredit_link());

            requestParams.add("data[Item][video_id]", modelPendingUploads.getVideo_id());
            Logger.log("data[Item][video_id]=" + modelPendingUploads.getVideo_id());

            requestParams.add("data[Item][type_id]", modelPendingUploads.getType_id());
            Logger.log("data[Item][type_id]=" + modelPendingUploads.getType_id());

            requestParams.add("data[Item][version_id]", modelPendingUploads.getVersion_id());
            Logger.log("data[Item][version_id]=" + modelPendingUploads.getVersion_id());

            // A null or empty image_path sends no image part. For example, "a.png,b.png" becomes
            // two File objects sent together under data[ItemImages][] with content type image/png.
            if (modelPendingUploads.getImage_path() != null && !modelPendingUploads.getImage_path().isEmpty()) {

                String[] images = modelPendingUploads.getImage_path().split(",");
                File[] files = new File[images.length];

                for (int i = 0; i < images.length; i++) {
                    Logger.log("data[ItemImages][]=" + images[i]);
                    files[i] = new File(images[i]);
                }

                // RequestParams.put throws FileNotFoundException for a file that does not exist,
                // which jumps to the catch below before any request is sent.
                requestParams.put("data[ItemImages][]", files, "image/png", null);
            }

            if (modelPendingUploads.getZip_path() != null && !modelPendingUploads.getZip_path().isEmpty()) {

                Logger.log("data[ItemZip]=" + modelPendingUploads.getZip_path());
                File file = new File(modelPendingUploads.getZip_path());
                requestParams.put("data[ItemZip]", file);
            }

            // SyncHttpClient runs the request and all callbacks on this thread, so post returns
            // only after onFinish has run.
            SyncHttpClient syncHttpClient = new SyncHttpClient();

            syncHttpClient.post(
                    EMPERestClient.allBaseURL + EMPERestClient.postItemData,
                    requestParams,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();

                            // Marks the entry as uploading and saves it before the body is sent.
                            modelPendingUploads.setUploaded("1");
                            dataBaseHandler.updateUploadDetails(modelPendingUploads);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            Logger.log(response.toString());
                            try {
                                // A reply parsed as a JSON object lands here. A "success" key
                                // means accepted; otherwise the server's "error" text is shown. If
                                // "error" is missing, getString throws and the catch reports a
                                // failure instead. Every branch deletes the entry, so it is not
                                // sent again.
                                if (response.has("success")) {
                                    generateNotification(
                                            "Last Upload Successful",
                                            "Last upload <b>" + modelPendingUploads.getTitle() + "</b> uploaded successfully & will be reviewed shortly.",
                                            modelPendingUploads.get_id());
                                    dataBaseHandler.deletePendingUpload(modelPendingUploads.get_id());
                                } else {
                                    generateNotification(
                                            "Last Upload Rejected",
                                            "Last upload <b>" + modelPendingUploads.getTitle() + "</b> rejected due to <b>" + response.getString("error") + "</b>",
                                            modelPendingUploads.get_id());
                                    dataBaseHandler.deletePendingUpload(modelPendingUploads.get_id());
                                }
                            } catch (Exception e) {
                                generateNotification(
                                        "Last Upload Failed",
                                        "Last upload <b>" + modelPendingUploads.getTitle() + "</b> failed to upload due to <b>" + e.getMessage(),
                                        modelPendingUploads.get_id());
                                dataBaseHandler.deletePendingUpload(modelPendingUploads.get_id());
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // Resets uploaded to "0" and saves without deleting, so the entry
                            // stays in the database. This overload covers replies whose body is
                            // not JSON.
                            super.onFailure(statusCode, headers, responseString, throwable);
                            modelPendingUploads.setUploaded("0");
                            dataBaseHandler.updateUploadDetails(modelPendingUploads);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // Same reset for failures that carry a JSON error body.
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            modelPendingUploads.setUploaded("0");
                            dataBaseHandler.updateUploadDetails(modelPendingUploads);
                        }

                        // Called after both success and failure, so the service stops on either
                        // path.
                        @Override
                        public void onFinish() {
                            super.onFinish();
                            stopService();
                        }
                    }
            );

        } catch (FileNotFoundException e) {
            // A missing image or zip file ends the run here: no request is sent, the entry is
            // deleted and a failure notification is shown.
            generateNotification(
                    "Last Upload Failed",
                    "Last upload <b>" + modelPendingUploads.getTitle() + "</b> failed to upload due to <b>" + e.getMessage(),
                    modelPendingUploads.get_id());
            dataBaseHandler.deletePendingUpload(modelPendingUploads.get_id());
            e.printStackTrace();
            stopService();
        }
    }

    /**
     * Builds the same style of notification as GcmIntentService but without a tap action. Because
     * the entry's _id is the notification id, each upload gets its own notification, and a second
     * result for the same entry replaces the first.
     */
    private void generateNotification(String title, String message,int id) {

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(Html.fromHtml(message))
                        .setSound(alarmSound)
                        .setVibrate(new long[]{0, 100, 200, 300})
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(Html.fromHtml(message))
                        )
                        .setLights(
                                Color.GREEN,
                                500,
                                500
                        );

        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(id, notification);
    }
}
