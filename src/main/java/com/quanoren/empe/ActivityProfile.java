/*
 * Shows the signed-in user's profile: a toolbar with the name, email, logout and back actions,
 * three tabs of FragmentProfile pages, and a button to upload a new item. onCreate builds the
 * views but attaches the pager adapter and loads user data only when the session reports a login.
 * On every resume, a logged-out user is sent to ActivityLogin for a result, and a logged-in one
 * gets setData. setData reads the user fields from the session and then calls getUserInfo, which
 * puts counts into the tab labels. The upload button goes through a notice dialog and then
 * checkAnyPendingUploads, and both server requests share the response_error field.
 */
package com.quanoren.empe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.quanoren.empe.fragments.FragmentProfile;
import com.quanoren.empe.helpers.AdsGenerator;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.helpers.Logger;
import com.quanoren.empe.helpers.ProgressDialogAsync;
import com.quanoren.empe.helpers.SFDialogCallback;
import com.quanoren.empe.helpers.SFToast;
import com.quanoren.empe.helpers.SessionManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityProfile extends AppCompatActivity {

    Toolbar toolbar;
    SessionManager sessionManager;
    Context context;
    /**
     * Request code for the login screen; onActivityResult compares against it to decide between
     * loading data and closing.
     */
    static int REQUEST_LOGIN = 11;
    /**
     * Filled from the session by setData; user_id is sent in both requests and copied into each
     * page's arguments, so it must be set before the adapter builds pages.
     */
    String email, username, user_id;
    FloatingActionButton apc_fab_upload;
    ViewPager apc_vp;
    TabLayout apc_sliding_tabs;
    AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    FragmentProfile fragmentProfile;
    /**
     * Shared by both request handlers; each handler's onStart resets it to an empty string so an
     * earlier error does not block the next update.
     */
    String response_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_container);
        context = this;
        sessionManager = new SessionManager(context);
        AdsGenerator.generateAd(this, (LinearLayout) findViewById(R.id.apc_ll_adview));
        toolbar = (Toolbar) findViewById(R.id.apc_toolbar);
        toolbar.inflateMenu(R.menu.menu_profile);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the logout item does anything, but every click returns true, so all items
                // count as handled.
                if (item.getItemId() == R.id.mp_menu_logout) {
                    // Clears the stored user data before showing the notice and closing the
                    // screen.
                    sessionManager.finish_all_data_of_user();
                    SFToast.createInfoToast(context, getString(R.string.log_out));
                    finish();
                }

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
        apc_fab_upload = (FloatingActionButton) findViewById(R.id.apc_fab_upload);
        apc_sliding_tabs = (TabLayout) findViewById(R.id.apc_sliding_tabs);
        apc_sliding_tabs.setTabMode(TabLayout.MODE_FIXED);
        apc_sliding_tabs.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.app_primary));
        apc_sliding_tabs.setTabTextColors(ContextCompat.getColor(context, R.color.app_divider), ContextCompat.getColor(context, R.color.app_primary));
        apc_vp = (ViewPager) findViewById(R.id.apc_vp);
        apc_vp.setPageMargin(10); // in pixels
        // With a limit of two and only three pages, all three fragments stay alive once created.
        apc_vp.setOffscreenPageLimit(2);

        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
        // When logged out, the adapter is attached later in onActivityResult after setData, so
        // pages are not built before user_id is known.
        if (sessionManager.isLoggedIn())
            apc_vp.setAdapter(mAppSectionsPagerAdapter);
        apc_vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any page change shows the button again; nothing in this class hides it.
                apc_fab_upload.show();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The tabs first take their titles from getPageTitle; getUserInfo later overwrites them
        // with counted labels.
        apc_sliding_tabs.setupWithViewPager(apc_vp);
        apc_fab_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "I Understand" continues to the server check; cancelling does nothing.
                SFDialogCallback.showDialog(context, "Note!", "1. Please search before uploading any new item, it'll save yours as well as our resources.<br/>2. Please upload only those items checked by you in working conditions.<br/>3. Please do not spam, repetitive violation may result in ban from the system.", "I Understand", "Cancel", R.color.app_primary, new SFDialogCallback.SFColoredCallbackDialogsIFace() {
                    @Override
                    public void onPositiveButtonClicked() {
                        checkAnyPendingUploads();
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
            }
        });
        apc_fab_upload.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SFToast.createInfoToast(context, getString(R.string.upload_new_item));
                return true;
            }
        });
        // onResume always follows onCreate and also calls setData, so a logged-in first launch
        // sets the data and sends the profile request twice.
        if (sessionManager.isLoggedIn())
            setData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen, so counts refresh after coming back from adding an
        // item.
        if (!sessionManager.isLoggedIn()) {
            startActivityForResult(new Intent(context, ActivityLogin.class), REQUEST_LOGIN);
        } else {
            setData();
        }
    }

    private void setData() {
        username = sessionManager.getParticularField("userName");
        email = sessionManager.getParticularField("userEmail");
        user_id = sessionManager.getParticularField("userId");

        // Capitalizes only the first character, e.g. "alice" becomes "Alice". It assumes a
        // non-empty name, because substring(0, 1) throws on an empty string.
        String usernameModified = username.substring(0, 1).toUpperCase() + username.substring(1);
        toolbar.setTitle(usernameModified);
        toolbar.setSubtitle(email);
        getUserInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as a cancelled login, closes the profile. On success, setData
        // runs before the adapter is attached, so getItem sees a filled user_id.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            setData();
            apc_vp.setAdapter(mAppSectionsPagerAdapter);
        } else {
            finish();
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private class AppSectionsPagerAdapter extends FragmentPagerAdapter {


        /**
         * Each of cases 0 to 2 replaces this with a fresh bundle.
         */
        android.os.Bundle bundle;

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // The pages differ only in the category argument: 0 is "List", 1 is "Likes" and 2 is
            // "Bookmarks". Each page also gets user_id.
            switch (i) {
                case 0:
                    bundle = new android.os.Bundle();
                    fragmentProfile = new FragmentProfile();
                    bundle.putString("user_id", user_id);
                    bundle.putString("category", "List");
                    fragmentProfile.setArguments(bundle);
                    return fragmentProfile;
                case 1:
                    bundle = new android.os.Bundle();
                    fragmentProfile = new FragmentProfile();
                    bundle.putString("user_id", user_id);
                    bundle.putString("category", "Likes");
                    fragmentProfile.setArguments(bundle);
                    return fragmentProfile;
                case 2:
                    bundle = new android.os.Bundle();
                    fragmentProfile = new FragmentProfile();
                    bundle.putString("user_id", user_id);
                    bundle.putString("category", "Bookmarks");
                    fragmentProfile.setArguments(bundle);
                    return fragmentProfile;
                // getCount returns 3, so the pager only requests positions 0 to 2.
                default:
                    fragmentProfile = new FragmentProfile();
                    bundle.putString("user_id", user_id);
                    bundle.putString("category", "Bookmarks");
                    fragmentProfile.setArguments(bundle);
                    return fragmentProfile;
            }
        }

        @Override
        public int getCount() {
            // Must match the positions handled in getItem and getPageTitle.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 2 get an empty title.
            String name = "";
            if (position == 0) {
                name = "Uploads";
            } else if (position == 1) {
                name = "Likes";
            } else if (position == 2) {
                name = "Bookmarks";
            }

            //Generate title based on item position
            return name;
        }
    }

    private void getUserInfo() {
        RequestParams requestParams = new RequestParams();
        requestParams.add("user_id", user_id);
        EMPERestClient.post(context, EMPERestClient.getUserInfo, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                response_error = "";
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The counts start at zero, and a missing key stops parsing. response_error stays
                // empty, so the tabs still update. Example: if like_count is 5 and bookmarks_count
                // is missing, the tabs read "Upload (0)", "Like (5)" and "Bookmark (0)".
                int uploads = 0, likes = 0, bookmarks = 0;
                Logger.log(response.toString());
                try {
                    // When the server returns an "error" key, its text is stored and the tab
                    // labels are left unchanged.
                    if (response.has("error")) {
                        response_error = response.getString("error");
                    } else {
                        JSONObject jo = response.getJSONObject("data");

                        likes = jo.getInt("like_count");
                        jo.getInt("comment_count");
                        bookmarks = jo.getInt("bookmarks_count");
                        uploads = jo.getInt("item_count");

                    }
                } catch (JSONException e) {
                    SFToast.createErrorToast(context, e.getMessage());
                    e.printStackTrace();
                }
                // This handler overrides no failure callback, so a failed request leaves the tab
                // text as it was.
                if (response_error == null || response_error.isEmpty()) {
                    TabLayout.Tab tab = apc_sliding_tabs.getTabAt(0);
                    if (tab != null)
                        tab.setText(String.format("%s", "Upload (" + uploads + ")"));
                    tab = apc_sliding_tabs.getTabAt(1);
                    if (tab != null)
                        tab.setText(String.format("%s", "Like (" + likes + ")"));
                    tab = apc_sliding_tabs.getTabAt(2);
                    if (tab != null)
                        tab.setText(String.format("%s", "Bookmark (" + bookmarks + ")"));
                }
            }
        });
    }

    private void checkAnyPendingUploads() {
        // The dialog is shown in onStart and cancelled in onFinish, which the loopj handler calls
        // after either success or failure.
        final ProgressDialogAsync progressDialogAsync = new ProgressDialogAsync(context, getString(R.string.please_wait));
        RequestParams requestParams = new RequestParams();
        requestParams.add("user_id", user_id);
        EMPERestClient.post(context, EMPERestClient.checkAnyPendingUploads, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                response_error = "";
                progressDialogAsync.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log(response.toString());
                try {
                    // An "error" key means the upload is refused. A JSON parse failure is handled
                    // the same way, with the exception message shown as the toast text.
                    if (response.has("error")) {
                        response_error = response.getString("error");
                    } else response_error = "";
                } catch (JSONException e) {
                    response_error = e.getMessage();
                    e.printStackTrace();
                }
                if (response_error == null || response_error.isEmpty()) {
                    // Reads the user id again from the session under the same key that setData
                    // uses.
                    startActivity(new Intent(context, ActivityAddItem.class).putExtra("user_id", sessionManager.getParticularField("userId")));
                } else {
                    SFToast.createErrorToast(context, response_error);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // The two onFailure overloads cover plain-text and JSON error bodies. Both show a
                // message chosen by status code alone.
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
}
