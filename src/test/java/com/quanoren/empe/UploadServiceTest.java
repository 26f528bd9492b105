/*
 * Runs the upload service against successive states of the pending-upload table. Each upload()
 * builds and starts ItemUploadService under Robolectric and waits until the service stops itself,
 * so every check sees its finished work. queue() adds a pending row with a fresh temp file as its
 * zip, and the shared db field reads back what the service left behind. The steps build on each
 * other, so a row kept by one run is still there for the next.
 */
package com.quanoren.empe;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.quanoren.empe.database.DataBaseHandler;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.models.ModelPendingUploads;
import com.quanoren.empe.receivers.ItemAlarmReceiver;
import com.quanoren.empe.services.ItemUploadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UploadServiceTest extends EmpeTestBase {

    Application app = RuntimeEnvironment.getApplication();
    DataBaseHandler db = new DataBaseHandler(app);

    // Empty, refused, unreachable and busy queues: alarm cancelled, Rejected notice, row kept pending, nothing posted
    @Test
    public void serviceHandlesEveryStateOfTheQueue() throws Exception {
        // An alarm is set first so that the run on the empty queue can be seen clearing it.
        new ItemAlarmReceiver().setAlarm(app);
        upload();
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // The server's item count is taken before any upload so the last step can show that no
        // item was added.
        int items = data.getJSONArray("items").length();
        // User 99 leads to the rejected notice checked next, and the row is gone from the table
        // afterwards.
        queue("99");
        upload();
        assertEquals("Last Upload Rejected", notices().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, db.getRecordsCount());

        queue("1");
        String url = EMPERestClient.allBaseURL;
        // Points the shared static client URL at an address where nothing is expected to answer;
        // the finally puts it back even if the run throws, or later tests would inherit it.
        EMPERestClient.allBaseURL = "http://127.0.0.1:1/api/";
        try {
            upload();
        } finally {
            EMPERestClient.allBaseURL = url;
        }
        List<ModelPendingUploads> pending = db.getAllPendingUploads();
        assertEquals(1, pending.size());

        // Marking the kept row as uploaded and queueing another must still leave exactly one
        // pending row, add no server item and post no notice beyond the earlier one.
        pending.get(0).setUploaded("1");
        db.updateUploadDetails(pending.get(0));
        queue("1");
        upload();
        assertEquals(1, db.getAllPendingUploads().size());
        assertEquals(items, data.getJSONArray("items").length());
        assertEquals(1, notices().size());
    }

    private List<Notification> notices() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void queue(String userId) throws Exception {
        // Each queued row gets its own new file from the temp folder as its zip path, so no two
        // rows share a file.
        String zip = temp.newFile().getPath();
        db.addInfo(new ModelPendingUploads(userId, "Sky Tower", "MA", "A tower", "steve", "", "", "1", "1", zip, "", "0"));
    }

    private void upload() throws Exception {
        // Passes flags 0 and start id 1; the wait follows the service's own stopSelf, not the
        // return of startCommand.
        ServiceController<ItemUploadService> service = Robolectric.buildService(ItemUploadService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }
}
