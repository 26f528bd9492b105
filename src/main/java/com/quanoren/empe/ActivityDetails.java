/*
 * Shows the details of one item, fetched from the server with the item_id passed in the intent
 * extras, and lets the user open its comments or images or download it. onCreate reads the extras,
 * tints the toolbar with base_color, wires the comments, images and download buttons, then calls
 * getItemDetails. getItemDetails fills the views and stores images_array, desc_array, item_type,
 * zip_link and comment_count, which the button handlers and startDownload read later. The comments
 * fly-up reports count changes back through changeCommentCount. A download without storage
 * permission goes through a permission request whose answer arrives in onRequestPermissionsResult
 * under request code 1.
 */
package com.quanoren.empe;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanoren.empe.fragments.FlyUpCommentList;
import com.quanoren.empe.fragments.FlyUpImagesList;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.helpers.Logger;
import com.quanoren.empe.helpers.PermissionHelper;
import com.quanoren.empe.helpers.ProgressDialogAsync;
import com.quanoren.empe.helpers.SFToast;
import com.quanoren.empe.helpers.SessionManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetails extends AppCompatActivity implements FlyUpCommentList.FlyUpCommentCallBack {

    Context context;
    SessionManager sessionManager;
    Toolbar toolbar;
    LinearLayout adt_ll_content;
    TextView adt_tv_description, adt_tv_created_by_date, adt_tv_views, adt_tv_likes, adt_tv_comments,
            adt_tv_credit, adt_tv_error;

    /**
     * item_type and zip_link stay null until a details response has been parsed, and startDownload
     * forwards whatever they hold at that moment.
     */
    String item_id, title, item_type, zip_link, response_error;
    /**
     * Both arrays start empty, so the images fly-up always receives non-null arrays even if it is
     * opened before the response arrives.
     */
    String[] images_array = new String[0], desc_array = new String[0];
    /**
     * base_color is a resource id, because it goes to setBackgroundResource. comment_count is kept
     * here and adjusted locally after the first load.
     */
    int base_color, comment_count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        context = this;
        sessionManager = new SessionManager(context);

        // getExtras() must return a bundle, so the launching intent has to carry these extras.
        // base_color is handed on to both fly-ups.
        base_color = getIntent().getExtras().getInt("base_color");
        item_id = getIntent().getExtras().getString("item_id");
        title = getIntent().getExtras().getString("title");

        toolbar = (Toolbar) findViewById(R.id.adt_toolbar);
        toolbar.setTitle(title);
        toolbar.setBackgroundResource(base_color);
        toolbar.setNavigationIcon(R.drawable.ic_navigation_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adt_ll_content = (LinearLayout) findViewById(R.id.adt_ll_content);
        adt_tv_description = (TextView) findViewById(R.id.adt_tv_description);
        adt_tv_created_by_date = (TextView) findViewById(R.id.adt_tv_created_by_date);
        adt_tv_views = (TextView) findViewById(R.id.adt_tv_views);
        adt_tv_likes = (TextView) findViewById(R.id.adt_tv_likes);
        adt_tv_comments = (TextView) findViewById(R.id.adt_tv_comments);
        adt_tv_credit = (TextView) findViewById(R.id.adt_tv_credit);
        adt_tv_error = (TextView) findViewById(R.id.adt_tv_error);

        findViewById(R.id.adt_tv_show_comments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", item_id);
                bundle.putInt("base_color", base_color);
                // The user id is read from the session at tap time and is null when nobody is
                // logged in.
                bundle.putString("user_id", sessionManager.getParticularField("userId"));
                FlyUpCommentList flyUpCommentList = new FlyUpCommentList();
                flyUpCommentList.setArguments(bundle);
                flyUpCommentList.show(getSupportFragmentManager(), "comments");
            }
        });

        findViewById(R.id.adt_tv_show_images).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("base_color", base_color);
                // Position 0 makes the images fly-up start at the first image.
                bundle.putInt("position", 0);
                bundle.putStringArray("images_array", images_array);
                bundle.putStringArray("desc_array", desc_array);
                FlyUpImagesList flyUpImagesList = new FlyUpImagesList();
                flyUpImagesList.setArguments(bundle);
                flyUpImagesList.show(getSupportFragmentManager(), "images");
            }
        });

        Button adt_bt_download = (Button) findViewById(R.id.adt_bt_download);
        adt_bt_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both storage permissions must already be granted to start at once. Otherwise the
                // request uses code 1, which onRequestPermissionsResult checks before downloading.
                if (PermissionHelper.hasPermissionToAccess(context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    startDownload();
                } else {
                    PermissionHelper.requestPermissions((Activity) context,
                            "This let's app to store and access information on your phone and it's SD card.",
                            1,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
        });

        // Runs on every onCreate, so a recreated activity fetches the details again.
        getItemDetails();
    }

    /**
     * Suppresses the warning for the single-argument Html.fromHtml used below.
     */
    @SuppressWarnings("deprecation")
    void getItemDetails() {

        final ProgressDialogAsync progressDialogAsync = new ProgressDialogAsync(context, getString(R.string.please_wait));

        RequestParams requestParams = new RequestParams();
        requestParams.add("item_id", item_id);
        EMPERestClient.post(context, EMPERestClient.getItemDetails, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Clears any earlier error text and hides both the content and the error view, so
                // only the progress dialog shows while the request runs.
                response_error = "";
                adt_ll_content.setVisibility(View.GONE);
                adt_tv_error.setVisibility(View.GONE);
                progressDialogAsync.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log(response.toString());
                try {
                    // The server can answer successfully with an "error" key. That text is then
                    // shown instead of the content.
                    if (response.has("error")) {
                        response_error = response.getString("error");
                    } else {
                        JSONObject jsonObject = response.getJSONObject("data");
                        JSONObject joItem = jsonObject.getJSONObject("Item");
                        JSONObject joCreatedBy = jsonObject.getJSONObject("CreatedBy");
                        JSONArray jaImages = jsonObject.getJSONArray("ItemImages");

                        item_type = joItem.getString("type");
                        zip_link = joItem.getString("zip_link");

                        // Reformats the server timestamp into the form "MMM dd, yyyy" in the UK
                        // locale. A value that does not match the input pattern is shown as "N/A"
                        // instead of failing the whole response.
                        SimpleDateFormat provide_format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.UK);
                        SimpleDateFormat new_format = new SimpleDateFormat("MMM dd, yyyy", Locale.UK);
                        String createdDate;
                        try {
                            createdDate = new_format.format(provide_format.parse(joItem.getString("created")));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            createdDate = "N/A";
                        }

                        // The arrays are reallocated to the exact image count. Index i of
                        // images_array is paired with index i of desc_array.
                        images_array = new String[jaImages.length()];
                        desc_array = new String[jaImages.length()];
                        for (int i = 0; i < jaImages.length(); i++) {
                            images_array[i] = jaImages.getJSONObject(i).getString("image");
                            desc_array[i] = jaImages.getJSONObject(i).getString("description");
                        }

                        // The comment count arrives as a string. Non-numeric text throws
                        // NumberFormatException, which the catch below turns into the error
                        // message.
                        comment_count = Integer.parseInt(joItem.getString("comments"));

                        adt_tv_description.setText(Html.fromHtml(joItem.getString("description")));
                        adt_tv_created_by_date.setText(Html.fromHtml("by <b>" + joCreatedBy.getString("username") +
                                "</b> on <b>" + createdDate + "</b>"));
                        adt_tv_views.setText(joItem.getString("views"));
                        adt_tv_likes.setText(joItem.getString("likes"));
                        adt_tv_comments.setText(String.valueOf(comment_count));
                        // The credit name is bold, and the credit link follows on a new line as
                        // plain text.
                        adt_tv_credit.setText(Html.fromHtml("Credit: <b>" + joItem.getString("credit") + "</b><br/>" +
                                joItem.getString("credit_link")));
                    }
                } catch (JSONException | NumberFormatException e) {
                    response_error = e.getMessage();
                    e.printStackTrace();
                }

                // The content is shown only when no error text was recorded. Otherwise the error
                // view shows that text.
                if (response_error == null || response_error.isEmpty()) {
                    adt_ll_content.setVisibility(View.VISIBLE);
                } else {
                    adt_tv_error.setText(response_error);
                    adt_tv_error.setVisibility(View.VISIBLE);
                }
            }

            // This overload handles failures whose body is plain text, and the JSON overload below
            // handles JSON bodies. Both put the generic message for the status code in the error
            // view and in a toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                adt_tv_error.setText(EMPERestClient.getGenericErrorMessage(statusCode));
                adt_tv_error.setVisibility(View.VISIBLE);
                SFToast.createErrorToast(context, EMPERestClient.getGenericErrorMessage(statusCode));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                adt_tv_error.setText(EMPERestClient.getGenericErrorMessage(statusCode));
                adt_tv_error.setVisibility(View.VISIBLE);
                SFToast.createErrorToast(context, EMPERestClient.getGenericErrorMessage(statusCode));
            }

            // onFinish follows both success and failure, so the progress dialog is always closed
            // after the request ends.
            @Override
            public void onFinish() {
                super.onFinish();
                progressDialogAsync.cancel();
            }
        });
    }

    /**
     * The downloader receives the title, type and zip link from the last details response.
     */
    void startDownload() {
        startActivity(new Intent(context, ActivityDownloader.class)
                .putExtra("item_title", title)
                .putExtra("item_type", item_type)
                .putExtra("zip_link", zip_link)
        );
    }

    /**
     * Called by the comments fly-up after a comment is added or deleted. The count is updated
     * locally without refetching, so 5 becomes 6 after an add.
     */
    @Override
    public void changeCommentCount(boolean increased) {
        if (increased)
            comment_count++;
        else
            comment_count--;
        adt_tv_comments.setText(String.valueOf(comment_count));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the download request, is handled. An empty result array is skipped,
        // which is how the platform reports an interrupted request.
        if (requestCode == 1 && grantResults.length > 0) {
            boolean hasUserDeniedAnyOnePermission = false;
            for (int permissionResult : grantResults) {
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    hasUserDeniedAnyOnePermission = true;
                    break;
                }
            }
            // A single denied permission blocks the download and shows a toast instead.
            if (hasUserDeniedAnyOnePermission)
                SFToast.createErrorToast(context, "It looks like you turned off permissions required for this feature to work.");
            else
                startDownload();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the requests registered under this activity's context, such as the details
        // fetch.
        EMPERestClient.cancel(context);
        super.onDestroy();
    }
}
