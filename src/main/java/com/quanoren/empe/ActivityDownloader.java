/*
 * Downloads one content item for another app on the device and installs it or passes it on.
 * onCreate reads the item's title, type code and zip link from the launching Intent and picks a
 * download folder and an extract folder by type code. If the file is already there it goes
 * straight to takeDecisions; otherwise it downloads the file while holding a partial wake lock.
 * takeDecisions branches on the file extension: it unzips archives, copies or forwards skin
 * images, and hands scripts to StalkerAPI. isDownloading makes the back button ask for
 * confirmation, so an active download can be cancelled and its partial file deleted.
 */
package com.quanoren.empe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.quanoren.empe.helpers.AdsGenerator;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.helpers.SFDialogCallback;
import com.quanoren.empe.helpers.SFToast;
import com.quanoren.empe.helpers.StalkerAPI;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;


public class ActivityDownloader extends AppCompatActivity {


    TextView ad_tv_initialText;
    RoundCornerProgressBar ad_rpb_progress;
    TextView ad_tv_progressText;
    TextView ad_tv_finalText;
    Button ad_bt_open_minecraft;

    /**
     * Type code from the Intent: MA, SE, MO and SK choose their own folders, and any other code
     * falls through to the texture folders.
     */
    String item_type;
    String item_title;

    Context context;
    Toolbar toolbar;
    PowerManager.WakeLock mWakeLock;
    PackageManager manager;

    String url;
    String filename;
    /**
     * Folder that the download is saved into; the file itself is zipFilePath + filename, so the
     * constant must end with a separator.
     */
    String zipFilePath;
    String unZipLocation;
    /**
     * True only when the com.mojang.minecraftpe package is installed with versionCode 740110001 or
     * higher. It is recomputed in onCreate, onResume and the open-button click, and stays false if
     * the package is missing.
     */
    boolean canSkinBeApplied = false;

    boolean isBLAvailable = false;
    StalkerAPI stalkerAPI;

    /**
     * Set in the handler's onStart and cleared in onSuccess or onFailure; onBackPressed reads it
     * to decide whether to show the interrupt dialog.
     */
    boolean isDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);


        context = this;
        AdsGenerator.generateAd(this, (LinearLayout) findViewById(R.id.ad_ll_adview));

        Intent intent = getIntent();
        item_title = intent.getStringExtra("item_title");
        item_type = intent.getStringExtra("item_type");

        stalkerAPI = new StalkerAPI(context);

        toolbar = (Toolbar) findViewById(R.id.ad_toolbar);
        toolbar.setTitle(item_title);
        setSubTitle(getString(R.string.connecting_));

        toolbar.setNavigationIcon(R.drawable.ic_navigation_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();

            }
        });


        // Read before the already-downloaded branch below, because that branch calls takeDecisions
        // synchronously and needs the flag.
        isBLAvailable = stalkerAPI.isAPIAvailable();

        // getting package manager to get info from android
        try {
            manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo("com.mojang.minecraftpe", 0);
            canSkinBeApplied = (info.versionCode >= 740110001);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Example: "SK" selects the skins paths, while an unknown code such as "XY" gets the
        // texture paths and later matches no branch in the message blocks.
        if (item_type.equalsIgnoreCase("MA")) {
            zipFilePath = EMPERestClient.mapsZipFilePath;
            unZipLocation = EMPERestClient.mapUnZipLocation;
        } else if (item_type.equalsIgnoreCase("SE")) {
            zipFilePath = EMPERestClient.seedsZipFilePath;
            unZipLocation = EMPERestClient.seedsUnZipLocation;
        } else if (item_type.equalsIgnoreCase("MO")) {
            zipFilePath = EMPERestClient.modsZipFilePath;
            unZipLocation = EMPERestClient.modsUnZipLocation;
        } else if (item_type.equalsIgnoreCase("SK")) {
            zipFilePath = EMPERestClient.skinsZipFilePath;
            unZipLocation = EMPERestClient.skinsUnZipLocation;
        } else {
            zipFilePath = EMPERestClient.texturesZipFilePath;
            unZipLocation = EMPERestClient.texturesUnZipLocation;
        }


        ad_tv_initialText = (TextView) findViewById(R.id.ad_tv_initialText);
        ad_rpb_progress = (RoundCornerProgressBar) findViewById(R.id.ad_rpb_progress);
        ad_tv_progressText = (TextView) findViewById(R.id.ad_tv_progressText);
        ad_tv_finalText = (TextView) findViewById(R.id.ad_tv_finalText);

        ad_bt_open_minecraft = (Button) findViewById(R.id.ad_bt_open_minecraft);
        ad_bt_open_minecraft.setVisibility(View.INVISIBLE);
        ad_bt_open_minecraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {


                try {
                    Intent i = manager.getLaunchIntentForPackage("com.mojang.minecraftpe");
                    // A null launch intent is turned into NameNotFoundException so that it shows
                    // the same not-installed toast as a missing package.
                    if (i == null) {
                        throw new PackageManager.NameNotFoundException();
                    }
                    // getting package manager to get info from android
                    PackageInfo info = manager.getPackageInfo("com.mojang.minecraftpe", 0);
                    canSkinBeApplied = (info.versionCode >= 740110001);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(i);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    SFToast.createErrorToast(context, getString(R.string.app_not_installed));
                }

            }
        });

        // The filename is everything after the last slash. For example, ".../files/abc.zip" gives
        // "abc.zip"; with no slash, lastIndexOf returns -1, so the whole URL is kept.
        url = EMPERestClient.imageBaseURL + intent.getStringExtra("zip_link");
        filename = url.substring(url.lastIndexOf("/") + 1);


        // Any file already at the target path counts as downloaded and goes to takeDecisions with
        // no network call. Partial files are deleted on failure and on cancel so that they don't
        // pass this check later.
        if (new File(zipFilePath + filename).exists()) {
            setSubTitle("Already Downloaded");
            ad_rpb_progress.setVisibility(View.GONE);
            ad_tv_progressText.setText("");
            ad_tv_finalText.setText("");
            if (item_type.equalsIgnoreCase("MA")) {
                ad_tv_initialText.setText(Html.fromHtml(String.format("%s", "Map already downloaded to <b>" + zipFilePath + filename + "</b>")));
            } else if (item_type.equalsIgnoreCase("SE")) {
                ad_tv_initialText.setText(Html.fromHtml(String.format("%s", "Seed already downloaded to <b>" + zipFilePath + filename + "</b>")));
            } else if (item_type.equalsIgnoreCase("MO")) {
                ad_tv_initialText.setText(Html.fromHtml(String.format("%s", "Mod already downloaded to <b>" + zipFilePath + filename + "</b>")));
            } else if (item_type.equalsIgnoreCase("SK")) {
                ad_tv_initialText.setText(Html.fromHtml(String.format("%s", "Skin already downloaded to <b>" + zipFilePath + filename + "</b>")));
            } else if (item_type.equalsIgnoreCase("TE")) {
                ad_tv_initialText.setText(Html.fromHtml(String.format("%s", "Texture already downloaded to <b>" + zipFilePath + filename + "</b>")));
            }
            takeDecisions();
        } else {

            // Prevent the CPU from sleeping while we are downloading
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The wake lock is created only on this branch, so mWakeLock stays null when the file
            // already existed; onDestroy checks for null before releasing it.
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wake Lock");
            mWakeLock.acquire();
            downloadFileFromServer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are recomputed on every resume, so changes made in another app, such as after
        // the Play Store dialog, are picked up when the user comes back.
        isBLAvailable = stalkerAPI.isAPIAvailable();
        // getting package manager to get info from android
        try {
            manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo("com.mojang.minecraftpe", 0);
            canSkinBeApplied = (info.versionCode >= 740110001);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs once a file is present, either right away from onCreate or from the download's
     * onSuccess. A filename that doesn't end in .zip, .png, .js or .modpkg matches no branch, so
     * nothing is installed and the open button stays hidden.
     */
    private void takeDecisions() {
        if (filename.endsWith(".zip")) {

            // Texture archives are not extracted; the whole zip is passed to installTexturepack,
            // or the user is asked to install the StalkerAPI app.
            if (item_type.equalsIgnoreCase("TE")) {
                ad_tv_finalText.setText(Html.fromHtml(String.format("%s", "Please install yourself using BlockLauncher.")));
                if (isBLAvailable)
                    stalkerAPI.installTexturepack(new File(zipFilePath + filename));
                else {
                    installBLDialog();
                }
            } else {

                unzip();

            }

            // The open button is shown even when unzip failed, because unzip reports its failure
            // only through the texts.
            ad_bt_open_minecraft.setVisibility(View.VISIBLE);

        } else if (filename.endsWith(".png")) {

            if (canSkinBeApplied) {
                try {
                    // Newer game versions load the png straight from this folder, and the copy
                    // overwrites any existing file of the same name.
                    copyFileFromDirToDir(zipFilePath + filename, EMPERestClient.skinsUnZipLocationNewer + filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setSubTitle(getString(R.string.failed_));
                    ad_tv_finalText.setText(String.format("%s", "Skin couldn't be applied: " + e.getMessage()));
                }
            } else {
                ad_tv_finalText.setText(Html.fromHtml(String.format("%s", "Please install yourself using BlockLauncher.")));
                if (isBLAvailable)
                    stalkerAPI.installSkin(new File(zipFilePath + filename));
                else
                    installBLDialog();
            }


            ad_bt_open_minecraft.setVisibility(View.VISIBLE);

        } else if (filename.endsWith(".js") || filename.endsWith(".modpkg")) {

            ad_tv_finalText.setText(Html.fromHtml(String.format("%s", "Please install yourself using BlockLauncher.")));
            if (isBLAvailable)
                stalkerAPI.installScript(new File(zipFilePath + filename));
            else
                installBLDialog();

            ad_bt_open_minecraft.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Copies the file in 1024-byte chunks and sets the success text only after both streams have
     * closed without an exception; the caller's catch shows the failure text instead.
     */
    void copyFileFromDirToDir(String srFile, String dtFile) throws IOException {
        File f1 = new File(srFile);
        File f2 = new File(dtFile);
        InputStream in = new FileInputStream(f1);
        OutputStream out = null;
        try {
            //For Overwrite the file.
            out = new FileOutputStream(f2);

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, so the loop ends there; a zero-length read can't
            // happen with this non-empty buffer.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // in is opened before the try, so it is always closed here; out may still be null if
            // opening the target file threw.
            in.close();
            if (out != null)
                out.close();
        }
        ad_tv_finalText.setText(String.format("%s", "Skin has been successfully applied, Enjoy new Skin."));
    }

    void installBLDialog() {

        // The positive button opens the Play Store through stalkerAPI; the negative button only
        // closes the dialog.
        SFDialogCallback.showDialog(context, getString(R.string.bl_title), getString(R.string.bl_content), getString(R.string.bl_positive_button), getString(R.string.bl_negative_button), R.color.app_primary, new SFDialogCallback.SFColoredCallbackDialogsIFace() {
            @Override
            public void onPositiveButtonClicked() {
                stalkerAPI.openPlayStore();
            }

            @Override
            public void onNegativeButtonClicked() {
            }
        });
    }

    /**
     * Creates the extract folder if needed, checks every entry's path, and then extracts
     * everything. Any ZipException, including one from the path check, shows the unzip-failed
     * texts.
     */
    public void unzip() {


        String zipFilePathString = zipFilePath + filename;

        _dirChecker(unZipLocation);

        try {

            ZipFile zipFile = new ZipFile(zipFilePathString);
            // The check runs before extractAll, so an archive with even one escaping entry writes
            // nothing.
            checkEntriesInsideDir(zipFile, unZipLocation);
            zipFile.extractAll(unZipLocation);

            setSubTitle(getString(R.string.done));
            if (item_type.equalsIgnoreCase("MA")) {
                ad_tv_finalText.setText(Html.fromHtml(String.format("%s", "Map installed to <b>" + unZipLocation + "</b>. Enjoy new Map.")));
            } else if (item_type.equalsIgnoreCase("SE")) {
                ad_tv_finalText.setText(Html.fromHtml(String.format("%s", "Seed installed to <b>" + unZipLocation + "</b>. Enjoy new Seed.")));
            } else if (item_type.equalsIgnoreCase("MO")) {
                ad_tv_finalText.setText(Html.fromHtml(String.format("%s", "Mod extracted to <b>" + unZipLocation + "</b>. Please install yourself using BlockLauncher.")));
            } else if (item_type.equalsIgnoreCase("SK")) {
                ad_tv_finalText.setText(Html.fromHtml(String.format("%s", "Skin extracted to <b>" + unZipLocation + "</b>. Please install yourself using BlockLauncher.")));
            } else if (item_type.equalsIgnoreCase("TE")) {
                ad_tv_finalText.setText(Html.fromHtml(String.format("%s", "Texture extracted to <b>" + unZipLocation + "</b>. Please install yourself using BlockLauncher.")));
            }


        } catch (ZipException e) {
            e.printStackTrace();

            setSubTitle(getString(R.string.failed_unzipping));
            ad_tv_finalText.setText(String.format("%s", getString(R.string.unzipping_failed)));
        }

    }

    /**
     * Resolves each entry against the canonical target folder and rejects any entry that lands
     * outside it. For example, with base /sdcard/x, the entry "../y" resolves to /sdcard/y, which
     * doesn't start with "/sdcard/x/", so it throws. The trailing separator stops a sibling such
     * as /sdcard/xy from matching as a prefix.
     */
    private void checkEntriesInsideDir(ZipFile zipFile, String dir) throws ZipException {
        try {
            File baseDir = new File(dir).getCanonicalFile();
            String basePath = baseDir.getPath() + File.separator;
            for (Object header : zipFile.getFileHeaders()) {
                String name = ((FileHeader) header).getFileName();
                String entryPath = new File(baseDir, name).getCanonicalPath();
                // The equality test allows an entry that resolves to the base folder itself, such
                // as "./".
                if (!entryPath.startsWith(basePath) && !entryPath.equals(baseDir.getPath())) {
                    throw new ZipException("Zip entry is outside of the target directory: " + name);
                }
            }
        } catch (IOException e) {
            // IOException from getCanonicalFile is wrapped so that unzip needs only its single
            // ZipException catch.
            throw new ZipException(e);
        }
    }

    private void _dirChecker(String dir) {
        File f = new File(dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }


    private void downloadFileFromServer() {

        // Makes sure the download folder exists before the handler opens its target file inside
        // it.
        File file = new File(zipFilePath);

        if (!file.exists() && !file.isDirectory()) {
            file.mkdirs();
        }

        // The handler writes the response body to zipFilePath + filename, the same path that
        // onCreate checks and that onFailure and the cancel dialog delete.
        EMPERestClient.get(context, url, null, new FileAsyncHttpResponseHandler(new File(zipFilePath + filename)) {

            @Override
            public void onStart() {
                super.onStart();
                ad_tv_initialText.setText(getString(R.string.connecting));
                isDownloading = true;
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);

                setSubTitle(getString(R.string.downloading));
                ad_tv_initialText.setText(String.format("%s\n%s", getString(R.string.connected), "Downloading"));
                String progressMbOrPercent = "";
                // Example: 512 gives "512 Bytes", 1536 gives "1.50 KB" and 5242880 gives "5.00
                // MB". At 1 GiB or more no branch matches, so the text is empty.
                if (bytesWritten < 1024) {
                    progressMbOrPercent = String.valueOf(bytesWritten) + " Bytes";
                } else if (bytesWritten < 1024 * 1024) {
                    progressMbOrPercent = String.format("%.2f", (float) bytesWritten / 1024) + " KB";
                } else if (bytesWritten < 1024 * 1024 * 1024) {
                    progressMbOrPercent = String.format("%.2f", (float) bytesWritten / (1024 * 1024)) + " MB";
                }


                // The bar is hidden because only the byte count is shown; the total size is not
                // used.
                ad_rpb_progress.setVisibility(View.INVISIBLE);
                ad_tv_progressText.setText(Html.fromHtml("<big>" + progressMbOrPercent + "</big><br/><small>Downloaded<small>"));

            }

            @Override
            public void onSuccess(int i, Header[] headers, File file) {

                setSubTitle("Downloaded");

                // takeDecisions runs before isDownloading is cleared, so the back button still
                // asks for confirmation during installation.
                takeDecisions();
                isDownloading = false;
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                // The partial file is deleted so that the exists check in onCreate won't treat it
                // as a finished download next time.
                file.delete();
                setSubTitle(getString(R.string.failed_));
                ad_tv_finalText.setText(getString(R.string.failed));
                isDownloading = false;
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish follows both success and failure, so the wake lock is released here in
                // either case; onDestroy covers an activity that closes first.
                if (mWakeLock.isHeld())
                    mWakeLock.release();
            }
        });

    }

    void setSubTitle(String subTitle) {
        toolbar.setSubtitle(subTitle);
    }


    @Override
    protected void onDestroy() {
        // Make sure we release our wake lock when we finish
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // The dialog appears only while the handler is between onStart and its success or failure
        // callback.
        if (isDownloading) {

            SFDialogCallback.showDialog(context, "Interrupt Download", "An active download is in progress! Do you want to interrupt it?", "Yes", "No", R.color.app_primary, new SFDialogCallback.SFColoredCallbackDialogsIFace() {
                @Override
                public void onPositiveButtonClicked() {
                    // cancel the download
                    EMPERestClient.cancel(context);

                    // delete the file
                    File file = new File(zipFilePath + filename);
                    // The activity closes only if no file remains; if the delete fails, it stays
                    // open and shows a toast.
                    if (file.exists()) {
                        // delete the file
                        boolean deleted = file.delete();
                        if (deleted) {
                            // return to previous activity
                            finish();
                        } else {
                            SFToast.createErrorToast(context, "Unable to cancel the download!");
                        }
                    } else {
                        // return to previous activity
                        finish();
                    }
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
        } else {
            // With no active download, back behaves normally and closes the activity.
            super.onBackPressed();
        }

    }
}
