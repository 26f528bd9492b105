/*
 * Runs a login screen where the user types a username and picks an email from the device's own
 * accounts. It then posts both, with the Android device ID, to the server's check-login endpoint.
 * onCreate sets up the toolbar, version label and a read-only email dropdown, then checks
 * GET_ACCOUNTS. The account list is loaded either right away or from onRequestPermissionsResult
 * once access is granted. Continue runs validateForm and then checkLogin. A response without an
 * "error" key stores the session, returns RESULT_OK and closes the screen. validateForm relies on
 * account_address having been filled by getAccounts first.
 */
package com.quanoren.empe;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.helpers.KeyboardOperation;
import com.quanoren.empe.helpers.Logger;
import com.quanoren.empe.helpers.PermissionHelper;
import com.quanoren.empe.helpers.ProgressDialogAsync;
import com.quanoren.empe.helpers.SFToast;
import com.quanoren.empe.helpers.SessionManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends AppCompatActivity implements View.OnClickListener {

    Context context;
    TextView all_tv_version;
    Toolbar toolbar;
    /**
     * These defaults are what gets shown if the package lookup fails, giving "Version  Build 0".
     */
    String versionName = "";
    int versionCode = 0;
    /**
     * Reset to "" in onStart for each request; after the response, an empty or null value means
     * the login succeeded.
     */
    String response_error;
    String user_id;
    String device_id;
    SessionManager sessionManager;

    EditText all_et_username;
    AutoCompleteTextView all_et_email;
    String username, email;
    /**
     * Distinct email-shaped account names from the device; they feed the dropdown and are the only
     * emails validateForm accepts.
     */
    String[] account_address;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_layout);
        // Declare Object
        context = this;
        sessionManager = new SessionManager(context);

        // Set Toolbar
        toolbar = (Toolbar) findViewById(R.id.all_toolbar);
        toolbar.setTitle(getString(R.string.login));
        toolbar.inflateMenu(R.menu.menu_login);
        // Skip and the back arrow both finish without setResult, so the caller receives
        // RESULT_CANCELED and keeps its logged-out state.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.ml_menu_skip)
                    finish();
                return true;
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_navigation_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Display App Version
        all_tv_version = (TextView) findViewById(R.id.all_tv_version);
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // For example, versionName "1.2" and versionCode 5 display as "Version 1.2 Build 5".
        all_tv_version.setText(String.format("Version %s Build %s", versionName, versionCode));
        // Android Device Id
        device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Set Listeners
        findViewById(R.id.all_bt_continue).setOnClickListener(this);

        all_et_username = (EditText) findViewById(R.id.all_et_username);
        all_et_email = (AutoCompleteTextView) findViewById(R.id.all_et_email);
        // With no key listener the field cannot be typed into, so the email can only come from the
        // account dropdown.
        all_et_email.setKeyListener(null);
        all_et_email.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN is consumed: it hides the keyboard and opens the dropdown if it
                // is closed. Other touch actions return false and fall through to default
                // handling.
                boolean isConsumed= false;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    KeyboardOperation.hideKeyboard(context);
                    if(!all_et_email.isPopupShowing()) {
                        all_et_email.showDropDown();
                    }
                    isConsumed = true;
                }
                return isConsumed;
            }
        });
        // Returning true marks the long press as handled, so the default long-press behaviour of
        // the text field does not run.
        all_et_email.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        checkForAccountPermission();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) { // Checking which listener called
            case R.id.all_bt_continue:
                username = all_et_username.getText().toString().trim();
                email = all_et_email.getText().toString().trim();

                // validateForm returns "" when both fields pass; any other value is the message to
                // show.
                String error_msg = validateForm();
                if (error_msg.equals("")) {
                    // Check if user exist
                    checkLogin();
                } else {
                    SFToast.createErrorToast(context, error_msg);
                }
                break;
        }
    }

    public void getAccounts() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        ArrayList<String> accountsList = new ArrayList<String>();
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                if (!accountsList.contains(account.name))
                    accountsList.add(account.name);
            }
        }
        account_address = new String[accountsList.size()];
        for (int i = 0 ; i < accountsList.size(); i++) {
            account_address[i] = accountsList.get(i);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, account_address);
        all_et_email.setAdapter(adapter);
    }

    private String validateForm() {
        return
                username.equals("") ? getString(R.string.enter_username) :
                        (email.equals("") || !isValidEmail(email) || !Arrays.asList(account_address).contains(email)) ? getString(R.string.enter_email) :
                                "";
    }

    private void checkLogin() {

        // Shown in onStart and cancelled in onFinish, so it stays up for exactly one request.
        final ProgressDialogAsync progressDialogAsync = new ProgressDialogAsync(context, getString(R.string.please_wait));
        RequestParams params = new RequestParams();
        params.add("username", username);
        params.add("email", email);
        params.add("device_id", device_id);
        EMPERestClient.post(context, EMPERestClient.checkLogin, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialogAsync.show();
                response_error = "";
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                String success_msg = "";
                Logger.log(response.toString());
                try {
                    if (response.has("error")) {
                        response_error = response.getString("error");
                    } else {
                        success_msg = response.getString("success");
                        JSONObject jo = response.getJSONObject("data");
                        user_id = jo.getString("user_id");
                    }
                } catch (JSONException e) {
                    response_error = e.getMessage();
                    e.printStackTrace();
                }
                if (response_error == null || response_error.isEmpty()) {
                    SFToast.createInfoToast(context, success_msg);
                    // The last argument is passed as an empty string; user_id comes from the
                    // response just parsed.
                    sessionManager.createLoginSession(user_id, username, email, "");
                    // RESULT_OK is what the caller checks to refresh its logged-in state.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    SFToast.createErrorToast(context, response_error);
                }
            }

            // This overload and the next cover non-JSON and JSON error bodies; both show the
            // generic message chosen by status code.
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

    private void checkForAccountPermission() {
        // Request code 2 must match the case handled in onRequestPermissionsResult.
        if (!PermissionHelper.hasPermissionToAccess(context, Manifest.permission.GET_ACCOUNTS)) {
            PermissionHelper.requestPermissions((Activity) context,
                    "This let's app to access your account for login & registration.",
                    2,
                    Manifest.permission.GET_ACCOUNTS);
            // Returning here leaves account_address unset until the permission callback loads it.
            return;
        } else {
            getAccounts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty grantResults, as when the request is interrupted, neither loads the
                // accounts nor closes the screen.
                if (grantResults.length > 0) {
                    // Iterate all permissions to check if the required permission was granted or not
                    boolean hasUserDeniedAnyOnePermission = false;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            hasUserDeniedAnyOnePermission = true;
                            break;
                        }
                    }
                    // A single denied entry is enough to close the screen, since the email field
                    // has no other source.
                    if (hasUserDeniedAnyOnePermission) {
                        // Permission not granted
                        SFToast.createErrorToast(context, "It looks like you turned off permissions required for this feature to work.");
                        finish();
                        return;
                    }
                    // The required permission was granted
                    getAccounts();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Requests were posted with this same context, which is what cancel receives here.
        EMPERestClient.cancel(context);
        super.onDestroy();
    }

    /**
     * Null-safe wrapper around the email pattern; a null target is simply invalid.
     */
    private boolean isValidEmail(CharSequence target) {
        return (target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }
}
