/*
 * Tests the item details screen: the fields shown from the server record, the view count
 * increment, the storage permission gate before the download, and the images list. details opens
 * an item and waits for its content to turn visible, click idles the main looper after a tap so
 * posted work runs, and assertDownloadStarted checks the downloader intent's title, type and zip
 * link.
 */
package com.quanoren.empe;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DetailsTest extends EmpeTestBase {

    /**
     * Order matters, since assertArrayEquals compares it with the screen's request: write first,
     * then read.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private ActivityDetails details(String id, String title) throws Exception {
        ActivityDetails a = open(ActivityDetails.class, new Intent().putExtra("base_color", R.color.app_blue)
                .putExtra("item_id", id).putExtra("title", title));
        waitFor(() -> a.findViewById(R.id.adt_ll_content).getVisibility() == View.VISIBLE);
        return a;
    }

    private String text(View v, int id) {
        // Trimmed so whitespace around the shown texts doesn't affect the comparisons.
        return ((TextView) v.findViewById(id)).getText().toString().trim();
    }

    private void click(ActivityDetails a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertDownloadStarted(ActivityDetails a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityDownloader.class.getName(), intent.getComponent().getClassName());
        // The three extras are joined with spaces so one assertion checks all of them.
        assertEquals("Castle Adventure MA items/1/castle.zip", intent.getStringExtra("item_title") + " "
                + intent.getStringExtra("item_type") + " " + intent.getStringExtra("zip_link"));
    }

    // The item as the server gives it (counting a view); with storage permission the download starts
    @Test
    public void showsItemAndDownloads() throws Exception {
        ActivityDetails a = details("1", "Castle Adventure");
        View v = a.getWindow().getDecorView();
        assertEquals("Castle Adventure for Minecraft PE. Download, unzip and play.", text(v, R.id.adt_tv_description));
        assertEquals("by steve on Apr 02, 2017", text(v, R.id.adt_tv_created_by_date));
        assertEquals("43 1 3 Credit: steve", text(v, R.id.adt_tv_views) + " " + text(v, R.id.adt_tv_likes) + " "
                + text(v, R.id.adt_tv_comments) + " " + text(v, R.id.adt_tv_credit));
        // Opening counted one view, so the server record now holds 43, the same number shown.
        assertEquals(43, server.data.getJSONArray("items").getJSONObject(0).getInt("views"));
        // With both permissions granted up front, the download starts at once.
        shadowOf(a.getApplication()).grantPermissions(STORAGE);
        click(a, R.id.adt_bt_download);
        assertDownloadStarted(a);
    }

    // Without storage permission the download asks for it, and starts once it is granted
    @Test
    public void downloadAsksStoragePermission() throws Exception {
        ActivityDetails a = details("1", "Castle Adventure");
        click(a, R.id.adt_bt_download);
        assertArrayEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Under Robolectric the request shows up as a started permissions activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
        // Permissions are granted before the result is delivered, so the download starts from the
        // callback.
        shadowOf(a.getApplication()).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(1, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertDownloadStarted(a);
    }

    // The item's images load from the server with their descriptions; an item without images is refused and the list closes
    @Test
    public void imagesListedOrRefused() throws Exception {
        // A small valid PNG is written where the server serves item 1's image from, so the image
        // view can get a drawable.
        File png = new File(data.getString("files_dir"), "items/1/castle_1.png");
        png.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        ActivityDetails a = details("1", "Castle Adventure");
        click(a, R.id.adt_tv_show_images);
        RecyclerView list = a.getSupportFragmentManager().findFragmentByTag("images").getView().findViewById(R.id.fil_rv_list);
        list.measure(0, 0);
        // Laid out tall so both rows get view holders.
        list.layout(0, 0, 480, 8000);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("The gate The throne room", text(first, R.id.ril_tv_desc) + " "
                + text(list.findViewHolderForAdapterPosition(1).itemView, R.id.ril_tv_desc));
        // Images load asynchronously, so the test waits for the first row's drawable.
        waitFor(() -> ((ImageView) first.findViewById(R.id.ril_iv_image)).getDrawable() != null);

        // Item 2 has no images, so the list is refused with a toast and its fragment is never left
        // in place.
        ActivityDetails b = details("2", "Parkour Tower");
        click(b, R.id.adt_tv_show_images);
        assertEquals(b.getString(R.string.failed_get_images), ShadowToast.getTextOfLatestToast());
        assertNull(b.getSupportFragmentManager().findFragmentByTag("images"));
    }
}
