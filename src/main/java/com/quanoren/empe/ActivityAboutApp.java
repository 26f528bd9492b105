/*
 * Shows the app's version name, version code and first install date, and wires four actions: open
 * the store listing, send feedback with device details, pick an email client to write to support,
 * and ask the server whether an update exists. The update check posts the current version code;
 * when the reply marks an update, a dialog either opens the store or downloads the APK into a temp
 * folder on an AsyncTask and then hands it to the package installer. The TinyDB flag
 * "LAST_DOWNLOAD_SUCCEED" is shared by the dialog and the task: it is cleared when a download
 * starts and set only after one completes, so a file already on disk is reused only when the last
 * download finished. Pressing back cancels both the pending request and a running download.
 */
package com.quanoren.empe;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.helpers.Logger;
import com.quanoren.empe.helpers.ProgressDialogAsync;
import com.quanoren.empe.helpers.ProgressDialogSync;
import com.quanoren.empe.helpers.SFDialogCallback;
import com.quanoren.empe.helpers.SFToast;
import com.quanoren.empe.helpers.SessionManager;
import com.quanoren.empe.helpers.ShareHelper;
import com.quanoren.empe.helpers.ShareType;
import com.quanoren.empe.helpers.TinyDB;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAboutApp extends AppCompatActivity {

    Toolbar toolbar;
    Context context;

    TinyDB tinyDB;

    /**
     * The market: scheme is tried first and the http URL is the fallback when nothing handles it;
     * onCreate appends the package name to both.
     */
    String marketURI = "market://details?id=";
    public String currentPackageName, marketURL = "http://play.google.com/store/apps/details?id=";

    /**
     * Filled in onCreate; versionCode is the value checkUpdate sends to the server and stays 0 if
     * the package lookup fails.
     */
    String versionName = "";
    int versionCode = 0;

    TextView aaa_tv_version_name, aaa_tv_version_code, aaa_tv_installed_on,
            aaa_tv_google_play, aaa_tv_send_feedback, aaa_tv_contact_support,
            aaa_tv_check_update;

    SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        context = this;

        sessionManager = new SessionManager(context);

        tinyDB = new TinyDB(context);

        toolbar = (Toolbar) findViewById(R.id.aab_toolbar);
        toolbar.setTitle("About App");
        toolbar.setBackgroundResource(R.color.app_primary);
        toolbar.setNavigationIcon(R.drawable.ic_navigation_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        try {
            currentPackageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Must run after the package name lookup, since both store links end with it.
        marketURI += currentPackageName;
        marketURL += currentPackageName;

        aaa_tv_version_name = (TextView) findViewById(R.id.aaa_tv_version_name);
        aaa_tv_version_code = (TextView) findViewById(R.id.aaa_tv_version_code);
        aaa_tv_installed_on = (TextView) findViewById(R.id.aaa_tv_installed_on);

        aaa_tv_google_play = (TextView) findViewById(R.id.aaa_tv_google_play);
        aaa_tv_send_feedback = (TextView) findViewById(R.id.aaa_tv_send_feedback);
        aaa_tv_contact_support = (TextView) findViewById(R.id.aaa_tv_contact_support);
        aaa_tv_check_update = (TextView) findViewById(R.id.aaa_tv_check_update);

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the lookup above failed, an empty name and "0" are shown.
        aaa_tv_version_name.setText(versionName);
        aaa_tv_version_code.setText(String.valueOf(versionCode));

        try {
            long firstInstallTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;

            // Locale.UK fixes the weekday and month abbreviations to English whatever the device
            // language; the pattern gives abbreviated weekday, two-digit day, abbreviated month
            // and four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("E dd MMM yyyy", Locale.UK);
            aaa_tv_installed_on.setText(sdf.format(new Date(firstInstallTime)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        aaa_tv_google_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore();
            }
        });

        aaa_tv_send_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();

                // These locals shadow the fields and re-read the package info at click time for
                // the feedback subject.
                String versionName = null;
                int versionCode = 0;

                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String model = android.os.Build.MANUFACTURER;
                String model2 = android.os.Build.MODEL;
                String AndroidVersion = Build.VERSION.RELEASE;
                String AndroidVersion_api = String.valueOf(Build.VERSION.SDK_INT);

                // Both branches share the subject "<app name> Feedback, v<name> (#<code>)";
                // logged-in users also get username and email lines ahead of the model and OS
                // lines.
                if (sessionManager.isLoggedIn()) {
                    ShareHelper.starSharing(context, getString(R.string.send_feedback),
                            getString(R.string.app_name) + " Feedback, v" + versionName + " (#" + versionCode + ")",
                            "Username: " + sessionManager.getParticularField("userName") +
                                    "\nEmail: " + sessionManager.getParticularField("userEmail") +
                                    "\nModel: " + model + " " + model2 + "\nOS: Android " + AndroidVersion + " (API Level " + AndroidVersion_api + ")\n\n",
                            ShareType.FEEDBACK_APP);
                } else {
                    ShareHelper.starSharing(context, getString(R.string.send_feedback),
                            getString(R.string.app_name) + " Feedback, v" + versionName + " (#" + versionCode + ")",
                            "\nModel: " + model + " " + model2 + "\nOS: Android " + AndroidVersion + " (API Level " + AndroidVersion_api + ")\n\n",
                            ShareType.FEEDBACK_APP);
                }
            }
        });

        aaa_tv_contact_support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initShareIntent();
            }
        });

        aaa_tv_check_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });
    }

    /**
     * Queries for activities that accept a mailto SENDTO intent before adding the recipient; with
     * none, an error toast is shown instead of the chooser, otherwise the chooser opens with the
     * support address prefilled.
     */
    private void initShareIntent() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        PackageManager pm = getPackageManager();
        List<ResolveInfo> emailsClients = pm.queryIntentActivities(emailIntent, 0);

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{EMPERestClient.supportEmail});

        if (emailsClients.size() == 0) {
            SFToast.createErrorToast(context, "There are no email clients installed");
        } else {
            startActivity(Intent.createChooser(emailIntent, "Select Email Client"));
        }
    }

    /**
     * Cancels requests started with this context and any running download before the activity
     * finishes.
     */
    @Override
    public void onBackPressed() {
        cancelAsyncTask();
        cancelDownloadTask();
        super.onBackPressed();
    }

    /**
     * Posts the current version code to the update endpoint; the progress dialog is shown in
     * onStart and cancelled in onFinish, which runs after either the success or a failure
     * callback.
     */
    void checkUpdate() {
        final ProgressDialogAsync progressDialogAsync = new ProgressDialogAsync(context, getString(R.string.please_wait));

        RequestParams requestParams = new RequestParams();
        requestParams.add("version_code", String.valueOf(versionCode));

        EMPERestClient.post(context, EMPERestClient.checkUpdate, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialogAsync.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log(response.toString());

                try {
                    // An "error" key wins; otherwise "data" must be present, and any missing key
                    // lands in the catch, whose message is toasted.
                    if (response.has("error"))
                        SFToast.createErrorToast(context, response.getString("error"));
                    else {
                        JSONObject rootJsonObject = response.getJSONObject("data");
                        // A missing updateAvailable key counts as no update, and the server's
                        // "message" is shown instead.
                        if (rootJsonObject.has("updateAvailable") && rootJsonObject.getBoolean("updateAvailable")) {

                            // When the APK is not on the store, the link is appended to serverURL
                            // with spaces encoded, e.g. "apk/app v2.apk" becomes
                            // "apk/app%20v2.apk".
                            if (rootJsonObject.getBoolean("isOnPlayStore"))
                                updateAvailable(response.getJSONObject("data").getBoolean("isOnPlayStore"), "");
                            else
                                updateAvailable(response.getJSONObject("data").getBoolean("isOnPlayStore"), EMPERestClient.serverURL +
                                        (response.getJSONObject("data").getString("link").contains(" ") ? response.getJSONObject("data").getString("link").replace(" ", "%20") :
                                                response.getJSONObject("data").getString("link")));
                        } else {
                            SFToast.createInfoToast(context, rootJsonObject.getString("message"));
                        }
                    }
                } catch (JSONException e) {
                    SFToast.createErrorToast(context, e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SFToast.createErrorToast(context, EMPERestClient.getGenericErrorMessage(statusCode));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SFToast.createErrorToast(context, EMPERestClient.getGenericErrorMessage(statusCode));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progressDialogAsync.cancel();
            }
        });
    }

    /**
     * Asks EMPERestClient to cancel requests tied to this context.
     */
    private void cancelAsyncTask() {
        EMPERestClient.cancel(context);
    }

    private void cancelDownloadTask() {
        // Only a task in the RUNNING state is cancelled, with interruption; a null, pending or
        // finished task is left alone.
        if (downloadAPKFromURL != null && downloadAPKFromURL.getStatus() == AsyncTask.Status.RUNNING)
            downloadAPKFromURL.cancel(true);
    }

    /**
     * ActivityNotFoundException means no app handles market: links, so the http store page is
     * opened instead.
     */
    private void openPlayStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketURI)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL)));
        }
    }

    /**
     * Confirmation dialog for an update; the negative button does nothing. For a direct download
     * the filename is the text after the last "/", e.g. ".../files/app.apk" gives "app.apk", and
     * that name is looked up in the temp folder.
     */
    public void updateAvailable(final boolean isOnPlayStore, final String fileURL) {
        SFDialogCallback.showDialog(context,
                getString(R.string.update_title),
                getString(R.string.update_content),
                getString(R.string.positive_button),
                getString(R.string.update_negative_button),
                R.color.app_primary, new SFDialogCallback.SFColoredCallbackDialogsIFace() {
                    @Override
                    public void onPositiveButtonClicked() {
                        if (isOnPlayStore) {
                            openPlayStore();
                        } else {
                            String filename = fileURL.substring(fileURL.lastIndexOf("/") + 1);
                            // The flag alone is not enough: the file must also still exist, so a
                            // deleted file causes a fresh download.
                            if (tinyDB.getBoolean("LAST_DOWNLOAD_SUCCEED")) {
                                if (new File(EMPERestClient.tempFolder + filename).exists()) {
                                    installApp(new File(EMPERestClient.tempFolder + filename));
                                } else {
                                    downloadAPKFromURL = new DownloadAPKFromURL();
                                    downloadAPKFromURL.execute(fileURL);
                                }
                            } else {
                                downloadAPKFromURL = new DownloadAPKFromURL();
                                downloadAPKFromURL.execute(fileURL);
                            }
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
    }

    /**
     * Holds the last started download so cancelDownloadTask can stop it; null until the first
     * download.
     */
    DownloadAPKFromURL downloadAPKFromURL;

    /**
     * Takes the URL, publishes the percentage as a string, and returns "SUCCESS" or a message to
     * show the user.
     */
    class DownloadAPKFromURL extends AsyncTask<String, String, String> {

        String filename = "";

        ProgressDialogSync progressDialogSync;
        RoundCornerProgressBar fwgps_rpb_progress;
        TextView fwgps_tv_sub_message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before any bytes are written, so an interrupted or failed download never
            // counts as complete.
            tinyDB.putBoolean("LAST_DOWNLOAD_SUCCEED", false);

            // Dismissing the dialog cancels the download through cancelDownloadTask.
            progressDialogSync = new ProgressDialogSync(context, "Downloading, Please wait...", new ProgressDialogSync.DialogCancelListener() {
                @Override
                public void onDismiss() {
                    cancelDownloadTask();
                }
            });
            // These views live in the dialog's layout and are updated from onProgressUpdate.
            fwgps_rpb_progress = progressDialogSync.findViewById(R.id.fwgps_rpb_progress);
            fwgps_tv_sub_message = progressDialogSync.findViewById(R.id.fwgps_tv_sub_message);
            progressDialogSync.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            InputStream input = null;
            OutputStream output = null;
            try {
                String fileURL = f_url[0];
                URL url = new URL(fileURL);
                filename = fileURL.substring(fileURL.lastIndexOf("/") + 1);

                // This connection is used only to read the content length, which is -1 when the
                // server does not send it; the bytes are read from a second stream opened below.
                URLConnection connection = url.openConnection();
                connection.connect();

                int lengthOfFile = connection.getContentLength();

                input = new BufferedInputStream(url.openStream(), 8192);

                File folderCreateCheck = new File(EMPERestClient.tempFolder);
                // mkdirs also creates any missing parent folders.
                if (!folderCreateCheck.exists() && !folderCreateCheck.isDirectory()) {
                    folderCreateCheck.mkdirs();
                }

                // The path is tempFolder followed directly by the filename; no separator is added
                // here.
                output = new FileOutputStream(EMPERestClient.tempFolder + filename);

                byte[] data = new byte[1024];

                long total = 0;

                int count;
                // Percent is computed in long arithmetic, e.g. 512000 of 2048000 bytes gives 25;
                // with an unknown or zero length no progress is published.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    if (lengthOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    output.write(data, 0, count);
                }

                output.flush();

                output.close();
                input.close();

                return "SUCCESS";
            } catch (Exception e) {
                // MalformedURLException, FileNotFoundException and SocketException are all
                // IOException subclasses, so they must be tested before the general IOException
                // branch or their messages would never be returned; anything else gets the generic
                // error string.
                if (e instanceof MalformedURLException)
                    return "The link for download is corrupted. Contact Support";
                else if (e instanceof FileNotFoundException)
                    return "Couldn't find APK file for download. Contact Support";
                else if (e instanceof SocketException)
                    return "An active connection is lost during the process, Please Retry";
                else if (e instanceof IOException)
                    return "Couldn't download APK file, Please Retry";
                return getString(R.string.error_msg);
            } finally {
                // Runs on every path, so the streams are also closed when an exception skipped the
                // closes above.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The string is the integer percentage produced in doInBackground, parsed back for the
         * bar.
         */
        protected void onProgressUpdate(String... progress) {
            fwgps_rpb_progress.setProgress(Integer.parseInt(progress[0]));
            fwgps_tv_sub_message.setText((progress[0]) + " %");
        }

        protected void onPostExecute(String result) {
            progressDialogSync.dismiss();

            // Only the exact word "SUCCESS" (any case) starts the installer and sets the flag;
            // every other result is a message and is toasted.
            if (result.equalsIgnoreCase("SUCCESS")) {
                installApp(new File(EMPERestClient.tempFolder + filename));
                tinyDB.putBoolean("LAST_DOWNLOAD_SUCCEED", true);
            } else {
                SFToast.createErrorToast(context, result);
            }
        }
    }

    private void installApp(File file) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
