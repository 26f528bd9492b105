/*
 * Tests push handling and app-wide screen parts: GcmIntentService turning a message into a
 * notification, ActivityMain showing that notification's content in a dialog, storing the
 * registration id, and the ad banners. push starts the service with a RECEIVE intent carrying the
 * message and returns the notification manager's shadow, so tests count what was posted. A push
 * with a title and text opens ActivityMain through the notification's intent, which shows the
 * dialog both on start and on a new intent.
 */
package com.quanoren.empe;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quanoren.empe.helpers.TinyDB;
import com.quanoren.empe.services.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends EmpeTestBase {

    /**
     * Taken when each test instance is built, once Robolectric has set up the application.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    // A push posts a notification whose intent shows it in ActivityMain's dialog, on start and on a new intent
    @Test
    public void pushIsNotifiedAndShownInMain() {
        ShadowNotificationManager notifications = push("{\"push_title\": \"New maps\", \"push_desc\": \"Ten <b>castles</b>\"}");
        assertEquals(1, notifications.getAllNotifications().size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("New maps", shadowOf(notification).getContentTitle().toString());
        // The HTML tags are stripped, so "Ten <b>castles</b>" becomes "Ten castles".
        assertEquals("Ten castles", shadowOf(notification).getContentText().toString());
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());

        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, new Intent()).setup();
        // A plain start shows no dialog.
        assertNull(dialog());
        // newIntent hands the push intent to the running activity through onNewIntent.
        main.newIntent(intent);
        MaterialDialog shown = assertDialog();
        open(ActivityMain.class, intent);
        // A second activity opened with the intent shows its own dialog, so the latest dialog
        // differs from the first.
        assertNotSame(shown, assertDialog());
    }

    // A message that isn't JSON, is empty, or lacks the title posts nothing
    @Test
    public void badPushesPostNothing() {
        // The message doubles as the assertion label, naming the case that failed.
        for (String message : new String[]{"not json", "", "{\"push_desc\": \"x\"}"})
            assertEquals(message, 0, push(message).getAllNotifications().size());
    }

    // ActivityMain's start keeps the GCM registration id in TinyDB, off the main thread
    @Test
    public void startKeepsRegistrationId() throws Exception {
        open(ActivityMain.class, new Intent());
        TinyDB tinyDB = new TinyDB(app);
        // Registration runs on a background thread; until it ends the stored string stays empty.
        waitFor(() -> !tinyDB.getString("registration_id").isEmpty());
        // The stored id must equal the one GoogleCloudMessaging returns for the same sender
        // argument.
        assertEquals(GoogleCloudMessaging.getInstance(app).register("000000000000"), tinyDB.getString("registration_id"));
    }

    // The ad banner goes into the containers of the list, the downloader and the profile
    @Test
    public void adBannersAreShown() {
        // Logged in so that ActivityProfile shows its layout instead of asking for login.
        login("1", "steve", "steve@example.com");
        assertAd(open(ActivityBaseLayout.class, new Intent().putExtra("type", "MA")
                .putExtra("color", R.color.app_blue).putExtra("title", "Maps")), R.id.abl_ll_adview);
        assertAd(open(ActivityDownloader.class, new Intent().putExtra("item_title", "Castle Adventure")
                .putExtra("item_type", "MA").putExtra("zip_link", "items/1/castle.zip")), R.id.ad_ll_adview);
        assertAd(open(ActivityProfile.class, new Intent()), R.id.apc_ll_adview);
    }

    private ShadowNotificationManager push(String message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
        // Runs the service's create and one start command with flags 0 and start id 1.
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private MaterialDialog assertDialog() {
        assertEquals("New maps", dialog().getTitleView().getText().toString());
        assertEquals("Ten castles", dialog().getContentView().getText().toString());
        return dialog();
    }

    private void assertAd(android.app.Activity activity, int containerId) {
        LinearLayout container = (LinearLayout) activity.findViewById(containerId);
        // The container must hold exactly one child, and that child must be the AdView.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
    }
}
