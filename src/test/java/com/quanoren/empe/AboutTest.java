/*
 * Robolectric tests for the About screen: the version details, the store link, feedback and
 * support mail, and the update check with its download branch. Each test opens the activity
 * through the shared base class, clicks its text views and checks the intents it starts, the
 * toasts and the dialogs. The update tests edit the server's app record in data before clicking,
 * so the same button takes the up-to-date, store or download branch.
 */
package com.quanoren.empe;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.helpers.ProgressDialogSync;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutTest extends EmpeTestBase {

    // Version name, code and install date are shown; Google Play opens the app's store page
    @Test
    public void showsVersionAndOpensGooglePlay() throws Exception {
        ActivityAboutApp a = open(ActivityAboutApp.class, new Intent());
        PackageInfo info = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        assertEquals("1.0", a.aaa_tv_version_name.getText().toString());
        assertEquals("1", a.aaa_tv_version_code.getText().toString());
        // The expected date uses the same pattern and UK locale on the package's first install
        // time, so the check follows whatever time the test package reports.
        assertEquals(new SimpleDateFormat("E dd MMM yyyy", Locale.UK).format(new Date(info.firstInstallTime)),
                a.aaa_tv_installed_on.getText().toString());
        a.aaa_tv_google_play.performClick();
        // The market URI addresses the store app by package id.
        assertEquals("market://details?id=com.quanoren.empe", shadowOf(a).getNextStartedActivity().getDataString());
    }

    // Feedback and support mail: toasts without a mail app; with one, feedback lists it and support opens a chooser
    @Test
    public void feedbackAndSupportGoToAMailApp() throws Exception {
        ActivityAboutApp a = open(ActivityAboutApp.class, new Intent());
        a.aaa_tv_send_feedback.performClick();
        // With no activity resolving the mail intents, each button falls back to a toast, and the
        // two buttons use different messages.
        assertEquals("There are no apps installed to send this", ShadowToast.getTextOfLatestToast());
        a.aaa_tv_contact_support.performClick();
        assertEquals("There are no email clients installed", ShadowToast.getTextOfLatestToast());

        // Registering an activity that handles ACTION_SENDTO with the mailto scheme makes it
        // resolvable, so the next clicks find exactly one mail app.
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        ActivityInfo mail = new ActivityInfo();
        mail.packageName = "org.example.mail";
        mail.name = "org.example.mail.Compose";
        mail.nonLocalizedLabel = "Mail";
        pm.addOrUpdateActivity(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        pm.addIntentFilterForActivity(new ComponentName(mail.packageName, mail.name), filter);

        a.aaa_tv_send_feedback.performClick();
        // The dialog's list is measured and laid out by hand so its view holders exist; without a
        // layout pass findViewHolderForAdapterPosition finds nothing.
        RecyclerView list = dialog().getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Mail", ((TextView) row.itemView.findViewById(R.id.rsl_tv_name)).getText().toString());
        // Tapping the only row sends the mail straight to that component, with a subject built
        // from the version name 1.0 and code 1.
        row.itemView.performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(new ComponentName(mail.packageName, mail.name), sent.getComponent());
        assertEquals("EMPE Feedback, v1.0 (#1)", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{EMPERestClient.supportEmail}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Support targets no component; it wraps a mailto intent in a system chooser.
        a.aaa_tv_contact_support.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", inner.getDataString());
        assertArrayEquals(new String[]{EMPERestClient.supportEmail}, inner.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    // Check update: up to date shows the server's message; a newer version on the Play Store opens the store
    @Test
    public void updateCheckTellsUpToDateOrOpensTheStore() throws Exception {
        ActivityAboutApp a = open(ActivityAboutApp.class, new Intent());
        a.aaa_tv_check_update.performClick();
        waitForToast("You are using the latest version");

        // Raising version_code above the installed code 1, with the store flag set, turns the next
        // check into an update offer.
        data.getJSONObject("app").put("version_code", 2).put("isOnPlayStore", true);
        a.aaa_tv_check_update.performClick();
        // The answer arrives asynchronously, so the test waits until the showing dialog carries
        // the update title.
        waitFor(() -> dialog() != null && a.getString(R.string.update_title).equals(dialog().getTitleView().getText().toString()));
        press(DialogAction.POSITIVE);
        assertEquals("market://details?id=com.quanoren.empe", shadowOf(a).getNextStartedActivity().getDataString());
    }

    // A newer APK off the store is downloaded with the progress dialog and handed to the installer
    @Test
    public void updateDownloadsTheApkAndInstallsIt() throws Exception {
        // A 5000-byte file with a non-zero last byte lets the final comparison show that the whole
        // file was copied, not just its start.
        byte[] apk = new byte[5000];
        apk[4999] = 42;
        // The file's name carries version 2, matching the version_code set below.
        File served = new File(data.getString("files_dir"), "apk/empe-2.apk");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), apk);
        // isOnPlayStore is not set here, so the newer version takes the download branch instead of
        // the store.
        data.getJSONObject("app").put("version_code", 2);
        ActivityAboutApp a = open(ActivityAboutApp.class, new Intent());
        a.aaa_tv_check_update.performClick();
        waitFor(() -> dialog() != null && a.getString(R.string.update_title).equals(dialog().getTitleView().getText().toString()));
        press(DialogAction.POSITIVE);

        // The progress dialog is taken right after the press, while the download is still running.
        ProgressDialogSync progress = (ProgressDialogSync) ShadowDialog.getLatestDialog();
        // The install intent starts after the download ends, so once it appears the dialog must be
        // hidden and show 100 %.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertFalse(progress.isShowing());
        assertEquals("100 %", ((TextView) progress.findViewById(R.id.fwgps_tv_sub_message)).getText().toString());
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is read back from the intent's URI path, must match byte for byte, and must lie
        // in the client's temporary folder.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertTrue(install.getData().getPath().startsWith(EMPERestClient.tempFolder));
    }
}
