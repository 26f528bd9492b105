/*
 * Finds which of two known launcher packages is installed and hands local files to it as
 * ACTION_VIEW intents, with a MIME type chosen by the kind of content. If neither package is
 * present, callers can use isAPIAvailable to detect that and openPlayStore to show the store page
 * for the first package.
 */
package com.quanoren.empe.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/* hands downloaded content to BlockLauncher, the launcher app that installs it into Minecraft PE */
public class StalkerAPI {

    /**
     * Order matters: the first entry wins when both are installed, and index 0 is the package
     * whose store page is opened.
     */
    private static final String[] BL_PACKAGES = {"net.zhuoweizhang.mcpelauncher", "net.zhuoweizhang.mcpelauncher.pro"};

    Context context;

    public StalkerAPI(Context context) {
        this.context = context;
    }

    /* the installed BlockLauncher package, or null */
    private String getInstalledPackage() {
        // getPackageInfo throws NameNotFoundException for a package that is missing, so the first
        // package that doesn't throw is returned.
        for (String pkg : BL_PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }

    public boolean isAPIAvailable() {
        return getInstalledPackage() != null;
    }

    public void installTexturepack(File file) {
        install(file, "application/zip");
    }

    public void installSkin(File file) {
        install(file, "image/png");
    }

    public void installScript(File file) {
        install(file, "application/x-javascript");
    }

    /**
     * The installed package is looked up again on every call. FLAG_ACTIVITY_NEW_TASK lets this
     * start from a context that is not an Activity.
     */
    private void install(File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        intent.setPackage(getInstalledPackage());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The market: URI needs a store app; if none handles it, ActivityNotFoundException triggers
     * the web URL fallback.
     */
    public void openPlayStore() {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BL_PACKAGES[0]))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + BL_PACKAGES[0]))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
