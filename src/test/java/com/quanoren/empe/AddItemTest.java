/*
 * Drives the three-step add-item screen end to end: a validation toast on each Next press, the
 * category, type and version pickers, the album and file pickers, the storage permission request,
 * and finally the queued upload that the alarm's service sends to the test server. Helpers cover
 * the repeated parts: next presses the toolbar's Next item and asserts the toast it gives, pick
 * opens a multi-choice dialog and taps rows, and read and rows turn server files and list rows
 * into strings.
 */
package com.quanoren.empe;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;
import com.quanoren.empe.database.DataBaseHandler;
import com.quanoren.empe.services.ItemUploadService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddItemTest extends EmpeTestBase {

    /**
     * Set once the screen opens; view and next read it, so they need it set first.
     */
    ActivityAddItem activity;

    // An item typed into the three steps (each refusal on the way) is queued, and the alarm's service uploads it
    @Test
    public void itemTypedIntoTheThreeStepsReachesTheServer() throws Exception {
        // Real files give both pickers content: two images and a text file in DCIM, and a zip and
        // a text file in Maps. Each file holds its own path as bytes, which read later compares
        // against.
        File root = Environment.getExternalStorageDirectory();
        for (String name : new String[]{"DCIM/a.png", "DCIM/b.jpg", "DCIM/notes.txt", "Maps/tower.zip", "Maps/read.txt"}) {
            new File(root, name).getParentFile().mkdirs();
            Files.write(new File(root, name).toPath(), name.getBytes());
        }
        // The user is logged in before the screen opens, and the same id goes in as user_id, which
        // the server later records.
        login("1", "steve", "steve@example.com");
        activity = open(ActivityAddItem.class, new Intent().putExtra("user_id", "1"));
        TextView category = view(R.id.fa1l_tv_type), type = view(R.id.fa1l_tv_item_type), versions = view(R.id.fa1l_tv_item_version_support);
        // The category view is filled asynchronously with its default, so the test waits for Map
        // before pressing Next.
        waitFor(() -> "Map".contentEquals(category.getText()));
        // Fields are filled one at a time so each validation message is seen in order.
        next("Title can't be empty");
        type(R.id.fa1l_et_title, "Sky Tower");
        next("Please enter some description");
        type(R.id.fa1l_et_description, "A tall tower");
        next("Credit/Creator can't be empty");
        type(R.id.fa1l_et_credit, "steve");
        type(R.id.fa1l_et_credit_link, "example.com/?from=http://tower");
        next("credit link must start with http://");
        type(R.id.fa1l_et_credit_link, "https://example.com/tower");
        next("Select an item type");
        pick(type, new Integer[]{0}, "[Adventure, Parkour]", "Adventure");
        // Switching the category to index 2, Mod, clears the chosen type, so Next refuses again.
        category.performClick();
        dialog().setSelectedIndex(2);
        press(DialogAction.POSITIVE);
        assertEquals("Mod", category.getText().toString());
        assertEquals("", type.getText().toString());
        next("Select an item type");
        // Two picks are joined with a comma and no space.
        pick(type, new Integer[]{0, 1}, "[Tools, Mobs]", "Tools,Mobs");
        next("Select an item version");
        // Rows 1 and 2 are picked, leaving All Versions at row 0 unchosen.
        pick(versions, new Integer[]{1, 2}, "[All Versions, 1.0, 1.1]", "1.0,1.1");
        // A null toast means Next advanced without complaint.
        next(null);

        // step 2: images picked in the album, one removed from the grid
        next("Select at least 1 image");
        activity.findViewById(R.id.fa2l_fab_upload).performClick();
        // The upload button starts the album picker for result with request code 2000, and the
        // test then runs that picker as a real activity.
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2000, pick.requestCode);
        AlbumSelectActivity album = Robolectric.buildActivity(AlbumSelectActivity.class, pick.intent).setup().get();
        // Only the two image files are listed; the text file in DCIM is left out.
        assertEquals(2, album.asa_lv_images.getCount());
        album.asa_lv_images.performItemClick(null, 0, 0);
        album.asa_lv_images.performItemClick(null, 1, 1);
        album.asa_btn_done.performClick();
        // The album's result is fed back to the add screen, as the system would do when the picker
        // finishes.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        GridView grid = view(R.id.fa2l_gv_grid);
        assertEquals(2, grid.getAdapter().getCount());
        coversStep1((View) grid.getParent());
        // Tapping the first image and confirming removes it, leaving b.jpg as the one image
        // uploaded later.
        grid.performItemClick(null, 0, 0);
        press(DialogAction.POSITIVE);
        assertEquals(1, grid.getAdapter().getCount());
        next(null);

        // step 3: the file picked once storage is allowed, then the confirmed upload is queued and the alarm set
        next("Please select .zip|.js|.png|.modpkg file");
        coversStep1((View) view(R.id.fa3l_ll_msg).getParent());
        activity.findViewById(R.id.fa3l_fab_upload).performClick();
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(perms, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // One denied permission out of two is enough for the turned-off toast; only the second
        // result, with both granted, opens the file picker.
        activity.onRequestPermissionsResult(1, perms, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals("It looks like you turned off permissions required for this feature to work.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1, perms, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, pick.requestCode);
        ListView files = Robolectric.buildActivity(FilePickerActivity.class, pick.intent).setup().get().fpa_lv_files;
        // The picker starts at the storage root with its two folders; tapping row 1 enters Maps,
        // where .. leads back and only the zip is offered, so read.txt is filtered out.
        assertEquals("[DCIM, Maps]", rows(files));
        files.performItemClick(null, 1, 1);
        assertEquals("[.., tower.zip]", rows(files));
        // The zip, now at row 1, is picked.
        files.performItemClick(null, 1, 1);
        FilePickerActivity picker = (FilePickerActivity) files.getContext();
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Next on the last step asks for confirmation; confirming queues the item, thanks the user
        // and closes the screen.
        next(null);
        press(DialogAction.POSITIVE);
        assertEquals("Thank you for adding item. It will be available after reviewing.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        // The item is stored in the local database as pending, and an alarm repeating every 60000
        // ms, one minute, is set to process it.
        assertEquals(1, new DataBaseHandler(app).getAllPendingUploads().size());
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(60000, alarm.interval);

        // the alarm fires: its service posts the item, which the server keeps pending with its files
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ItemUploadService.class.getName(), started.getComponent().getClassName());
        ServiceController<ItemUploadService> service = Robolectric.buildService(ItemUploadService.class, started).create().startCommand(0, 1);
        // The upload runs off the main thread, so the test waits until the service stops itself
        // and its wake lock is released.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        JSONArray items = data.getJSONArray("items");
        JSONObject item = items.getJSONObject(items.length() - 1);
        // Each key is replaced in place by its stored value, so one array string checks all nine
        // fields; type and versions come back as ids, not the labels shown.
        String[] keys = {"user_id", "title", "type", "description", "credit", "credit_link", "type_id", "version_id", "status"};
        for (int i = 0; i < keys.length; i++)
            keys[i] = item.getString(keys[i]);
        assertEquals("[1, Sky Tower, MO, A tall tower, steve, https://example.com/tower, 5,6, 2,3, pending]", Arrays.toString(keys));
        // The stored zip and image are read back from the server's files and must hold the paths
        // written into them at the start.
        assertEquals("Maps/tower.zip", read(item.getString("zip_link")));
        assertEquals(1, item.getJSONArray("images").length());
        assertEquals("DCIM/b.jpg", read(item.getJSONArray("images").getJSONObject(0).getString("image")));
        // A success notification is posted, and the local queue is then empty.
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Last Upload Successful", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, new DataBaseHandler(app).getRecordsCount());
    }

    /**
     * Resolves a server-relative path under files_dir and returns the file's content as a string.
     */
    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(data.getString("files_dir"), path).toPath()));
    }

    /**
     * Joins each row's toString in list order, giving for example [DCIM, Maps].
     */
    private String rows(ListView list) {
        String[] rows = new String[list.getCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = list.getItemAtPosition(i).toString();
        return Arrays.toString(rows);
    }

    private void next(String toast) {
        // Toasts are reset first so a press that shows none yields null rather than an older
        // toast.
        ShadowToast.reset();
        menu(view(R.id.aaicl_toolbar), R.id.ma_menu_next);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    // A later step is drawn over step 1 in the same container: it hides it and takes its taps
    private void coversStep1(View step) {
        assertTrue(step.getBackground() != null && step.isClickable());
    }

    /**
     * The caller's expected type drives the cast, so a wrong type fails with ClassCastException at
     * the assignment.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * Checks the dialog's item labels, lays out its list so view holders exist, taps each picked
     * row, confirms, and checks the text the view then shows.
     */
    private void pick(TextView view, Integer[] picked, String items, String shown) {
        view.performClick();
        assertEquals(items, Arrays.toString(dialog().getItems().toArray()));
        RecyclerView rows = dialog().getRecyclerView();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        for (int i : picked)
            rows.findViewHolderForAdapterPosition(i).itemView.performClick();
        press(DialogAction.POSITIVE);
        assertEquals(shown, view.getText().toString());
    }
}
