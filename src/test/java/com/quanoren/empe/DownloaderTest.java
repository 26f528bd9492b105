/*
 * Drives ActivityDownloader against the shared local server through unzipping, hand-off to an
 * external launcher, copying a skin into the newer game's folder, a back-press interruption and a
 * missing file. Each test writes its fixture under the per-test files folder with put or zip,
 * opens the downloader with start, and waits with done until the open button shows that the
 * download has ended. Files written under files_dir are what the server sends for a link, so a
 * link names a path relative to that folder. installedBy consumes the next started activity, so it
 * must run right after the download that launches the hand-off.
 */
package com.quanoren.empe;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.quanoren.empe.helpers.EMPERestClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloaderTest extends EmpeTestBase {

    // Map, mod and skin zips download with progress and unzip into their folders; an entry outside is refused
    @Test
    public void zipsUnzipIntoTheirFoldersAndEntriesOutsideAreRefused() throws Exception {
        // Each row pairs a two-letter item type with the folder its archive must unpack into;
        // seeds are left out here and used below for the refused archive.
        String[][] kinds = {{"MA", EMPERestClient.mapUnZipLocation}, {"MO", EMPERestClient.modsUnZipLocation},
                {"SK", EMPERestClient.skinsUnZipLocation}};
        for (String[] kind : kinds) {
            // The entry sits under a folder named after the type, e.g. "MAPack/level.dat", and zip
            // writes each entry's own name as its content.
            zip("z/" + kind[0] + ".zip", kind[0] + "Pack/level.dat");
            ActivityDownloader a = done(start(kind[0], "z/" + kind[0] + ".zip"));
            assertEquals("Done", a.toolbar.getSubtitle());
            // The progress text mentions Bytes only after the download has reported sizes, so this
            // shows that progress was really shown.
            assertTrue(a.ad_tv_progressText.getText().toString().contains("Bytes"));
            assertTrue(new File(kind[1], kind[0] + "Pack/level.dat").isFile());
        }
        // ok.txt comes before the climbing entry, so the last assertion shows that even an entry
        // written before the ../ one stopped the unzip does not stay behind.
        zip("z/evil.zip", "ok.txt", "../evil.txt");
        ActivityDownloader a = done(start("SE", "z/evil.zip"));
        assertEquals(a.getString(R.string.failed_unzipping), a.toolbar.getSubtitle());
        // Resolved against the seeds folder, this is the file in its parent folder, where the ../
        // entry would have landed.
        assertFalse(new File(EMPERestClient.seedsUnZipLocation, "../evil.txt").exists());
        assertFalse(new File(EMPERestClient.seedsUnZipLocation, "ok.txt").exists());
    }

    // Textures, scripts and skins (no newer Minecraft) go to BlockLauncher, else its store page; a kept file is not fetched
    @Test
    public void blockLauncherTakesTexturesScriptsAndSkins() throws Exception {
        // Kept so that the later start with this same link can delete the served file first and
        // still report it as already downloaded.
        File texture = zip("b/tex.zip", "pack.json");
        ActivityDownloader a = done(start("TE", "b/tex.zip"));
        assertEquals(a.getString(R.string.bl_title), dialog().getTitleView().getText().toString());
        // The launcher package is not installed yet, so the positive button opens the store page
        // for it.
        press(DialogAction.POSITIVE);
        assertEquals("market://details?id=net.zhuoweizhang.mcpelauncher", shadowOf(a).getNextStartedActivity().getDataString());
        // The open button also needs the launcher, so without it only a toast appears.
        a.ad_bt_open_minecraft.performClick();
        assertEquals(a.getString(R.string.app_not_installed), ShadowToast.getTextOfLatestToast());

        // A package info carrying just the launcher's package name is enough for the package
        // manager to report it as installed.
        PackageInfo bl = new PackageInfo();
        bl.packageName = "net.zhuoweizhang.mcpelauncher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(bl);
        assertTrue(texture.delete());
        // No done here: the kept copy is reused without a download, and installedBy reads the
        // activity started for it.
        a = start("TE", "b/tex.zip");
        assertEquals("Already Downloaded", a.toolbar.getSubtitle());
        // The hand-off points at the kept copy under texturesZipFilePath with the zip MIME type.
        installedBy(a, EMPERestClient.texturesZipFilePath + "tex.zip", "application/zip");
        put("b/run.js", "print()".getBytes());
        // A .js mod and a .png skin are not unzipped but handed over whole, each with the MIME
        // type matching its extension.
        installedBy(done(start("MO", "b/run.js")), EMPERestClient.modsZipFilePath + "run.js", "application/x-javascript");
        put("b/me.png", new byte[]{1, 2});
        installedBy(done(start("SK", "b/me.png")), EMPERestClient.skinsZipFilePath + "me.png", "image/png");
    }

    // With a newer Minecraft a skin is copied into its skin folder, and "open Minecraft" launches it
    @Test
    public void newerMinecraftTakesTheSkinAndOpens() throws Exception {
        // The game package is installed with this version code, which puts the app on the
        // newer-skin path, as the assertions below show.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo mc = new PackageInfo();
        mc.packageName = "com.mojang.minecraftpe";
        mc.versionCode = 740110001;
        pm.installPackage(mc);
        // A MAIN/LAUNCHER filter on this activity lets the app's launch intent for the package
        // resolve to it, which the last assertion compares.
        ComponentName main = new ComponentName(mc.packageName, "com.mojang.minecraftpe.MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        // The newer skin folder is made beforehand so the copy has somewhere to go.
        new File(EMPERestClient.skinsUnZipLocationNewer).mkdirs();
        byte[] png = {7, 8, 9};
        put("n/steve.png", png);

        // The skin's bytes must arrive unchanged in the newer folder instead of being handed to
        // the launcher.
        ActivityDownloader a = done(start("SK", "n/steve.png"));
        assertArrayEquals(png, Files.readAllBytes(new File(EMPERestClient.skinsUnZipLocationNewer, "steve.png").toPath()));
        a.ad_bt_open_minecraft.performClick();
        assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
    }

    // Back during a download asks, then cancels it and finishes without leaving a file
    @Test
    public void backDuringADownloadAsksThenCancelsIt() throws Exception {
        zip("s/slow.zip", "level.dat");
        CountDownLatch hold = new CountDownLatch(1);
        // The copy of data blocks in each optString call for up to 10 s, so any server answer that
        // reads a string waits for hold and the download stays in flight while back is pressed.
        server.data = new JSONObject(data.toString()) {
            @Override
            public String optString(String name, String fallback) {
                try {
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                return super.optString(name, fallback);
            }
        };
        try {
            ActivityDownloader a = start("MA", "s/slow.zip");
            // isDownloading turns true once the request starts, before any bytes arrive.
            waitFor(() -> a.isDownloading);
            a.onBackPressed();
            assertEquals("Interrupt Download", dialog().getTitleView().getText().toString());
            // Confirming finishes the activity while the held answer is still pending.
            press(DialogAction.POSITIVE);
            assertTrue(a.isFinishing());
            // The pause before release and the longer one after give the server time to answer and
            // the client time to post its callbacks, which idle then runs.
            Thread.sleep(300);
            hold.countDown();
            Thread.sleep(700);
            shadowOf(Looper.getMainLooper()).idle();
            // The cancelled download leaves no zip in the maps folder.
            assertFalse(new File(EMPERestClient.mapsZipFilePath, "slow.zip").exists());
            // The subtitle still reads connecting, so no callback of the cancelled request changed
            // the finished screen.
            assertEquals(a.getString(R.string.connecting_), a.toolbar.getSubtitle());
        } finally {
            // Released again in finally so a failing assertion never leaves the server blocked for
            // later tests; counting down an open latch has no further effect.
            hold.countDown();
        }
    }

    // A file missing on the server (404) fails the download and keeps nothing, so a retry fetches it once it is there
    @Test
    public void aMissingFileFails() throws Exception {
        // Nothing exists at m/gone.zip yet, so the server answers 404.
        ActivityDownloader a = start("MA", "m/gone.zip");
        waitFor(() -> !a.isDownloading && a.getString(R.string.failed_).equals(a.toolbar.getSubtitle()));
        assertEquals(a.getString(R.string.failed), a.ad_tv_finalText.getText().toString());
        // Writing the zip only now shows that the failed try kept no partial file that a retry
        // would treat as already downloaded.
        zip("m/gone.zip", "level.dat");
        assertEquals("Done", done(start("MA", "m/gone.zip")).toolbar.getSubtitle());
    }

    /**
     * The extras give the item title, the two-letter type and the link under the files folder;
     * open runs the activity through its full setup.
     */
    private ActivityDownloader start(String type, String link) {
        return open(ActivityDownloader.class, new Intent().putExtra("item_title", "Item")
                .putExtra("item_type", type).putExtra("zip_link", link));
    }

    /**
     * The open button is the common sign that a download ended, both on success and after an unzip
     * failure as in the first test; waitFor throws after 10 s.
     */
    private ActivityDownloader done(ActivityDownloader a) throws Exception {
        waitFor(() -> a.ad_bt_open_minecraft.getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * Checks the intent sent to the launcher package: a file Uri of the kept copy and the given
     * MIME type.
     */
    private void installedBy(ActivityDownloader a, String path, String type) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("net.zhuoweizhang.mcpelauncher", intent.getPackage());
        assertEquals(Uri.fromFile(new File(path)), intent.getData());
        assertEquals(type, intent.getType());
        // a file:// Uri may leave the app only below target 24 (FileUriExposedException)
        assertTrue(a.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N);
    }

    /**
     * Creates missing parent folders, so nested links such as "b/tex.zip" can be written in one
     * call.
     */
    private File put(String path, byte[] bytes) throws Exception {
        File file = new File(data.getString("files_dir"), path);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), bytes).toFile();
    }

    /**
     * Builds the archive in memory, each entry holding its own name as bytes, then writes it with
     * put; entry names are used as given, so a ../ entry goes in unchanged.
     */
    private File zip(String path, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
            }
        }
        return put(path, bytes.toByteArray());
    }
}
