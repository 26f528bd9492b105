/*
 * Shows a paged, sortable list of items for one category and lets a logged-in user start a new
 * upload. The category key, title and color resource come from intent extras. Every list fetch
 * goes through reloadData, which calls EMPERestClient.cancel for this context and then posts the
 * current type, sort_by, order_by and page. The toolbar menu, pull-to-refresh and the scroll
 * listener all reset or advance shared fields (page, scroll, loading, response_error) that the
 * response handler reads back. The upload button leads through optional login, a rules dialog and
 * a server check before opening ActivityAddItem.
 */
package com.quanoren.empe;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanoren.empe.adapters.AdapterProfileList;
import com.quanoren.empe.helpers.AdsGenerator;
import com.quanoren.empe.helpers.ConnectionDetector;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.helpers.Logger;
import com.quanoren.empe.helpers.ProgressDialogAsync;
import com.quanoren.empe.helpers.SFDialogCallback;
import com.quanoren.empe.helpers.SFDialogSingleChoice;
import com.quanoren.empe.helpers.SFToast;
import com.quanoren.empe.helpers.SessionManager;
import com.quanoren.empe.helpers.Utils;
import com.quanoren.empe.models.ModelBaseList;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields below are shared between the UI callbacks set up in onCreate and the network handlers, so
 * a change to one field's meaning has to be followed through both sides.
 */
public class ActivityBaseLayout extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult for the login screen; onActivityResult
     * continues to the upload flow only when this code comes back with RESULT_OK.
     */
    static int REQUEST_LOGIN = 11;
    Context context;
    SessionManager sessionManager;

    LinearLayout abl_ll_adview;
    Toolbar toolbar;
    TextView fel_tv_errormsg;
    LinearLayoutManager layoutManager;
    SwipeRefreshLayout abl_srl_refresh;
    AdapterProfileList adapterBaseList;
    RecyclerView abl_rv_list;

    /**
     * An empty type means getAllItemList sends no type filter. sort_by is sent to the server
     * exactly as written and is also shown in the toolbar subtitle. An empty or null
     * response_error means the last response parsed without error.
     */
    String type, sort_by, order_by, category, response_error = "";
    /**
     * scroll 1 means a fresh load that clears the list first, and 2 means appending the next page.
     * page_count holds the last page number reported by the server and is 0 until one arrives.
     * sort_index is the option pre-selected in the filter dialog.
     */
    int scroll = 1, color_resource, sort_index, page_count;
    int page = 1;
    /**
     * Set while a list request is in flight so that repeated scroll events cannot queue a second
     * page request. It is cleared in onFinish and in both onFailure overloads.
     */
    boolean loading = false;
    ArrayList<ModelBaseList> modelBaseListArrayList;

    int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * The next page loads once the user is within this many rows of the end. For example, with 20
     * rows, 5 on screen and the first visible at 13: 20 - 5 = 15 <= 13 + 2 = 15, so a load fires.
     */
    int visibleThreshold = 2;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

//        Setting the user selected category and its assigned color from the intent
        type = getIntent().getExtras().getString("type");
        color_resource = getIntent().getExtras().getInt("color");
        category = getIntent().getExtras().getString("title");
        // Initial query: sort by "created", newest first, page 1. sort_index starts at 1 so the
        // filter dialog opens with that option marked.
        sort_by = "created";
        order_by = "desc";
        sort_index = 1;
        modelBaseListArrayList = new ArrayList<>();

        // setStatusBarColor exists only from Lollipop on. The window must draw system bar
        // backgrounds and must not be translucent for the color to show. The color is the category
        // color passed through Utils.darker with 0.8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Utils.darker(ContextCompat.getColor(this, color_resource), 0.8f));
        }

        // The layout must be set before any of the findViewById lookups below.
        setContentView(R.layout.activity_base_layout);

        context = this;

        sessionManager = new SessionManager(context);

//        Catching the Adview layout and generating the ad in it
        abl_ll_adview = (LinearLayout) findViewById(R.id.abl_ll_adview);

//        Passing the context, inorder to generate the Ad
        AdsGenerator.generateAd(this, abl_ll_adview);

//        Implementing the Toolbar
        toolbar = (Toolbar) findViewById(R.id.abl_toolbar);
        toolbar.setTitle(category);
        // The subtitle is the filter label followed by the raw sort_by text, so it changes
        // whenever a filter option is picked.
        toolbar.setSubtitle(getString(R.string.filter) + sort_by);
        toolbar.setBackgroundResource(color_resource);
        toolbar.inflateMenu(R.menu.menu_base);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mb_menu_search:
                        // Search always opens with the app's primary color, not the category
                        // color.
                        startActivity(new Intent(context, ActivitySearch.class)
                                .putExtra("color", R.color.app_primary));
                        break;
                    case R.id.mb_menu_filter:
                        // The picked text becomes sort_by directly, so the filter_array entries
                        // must match what the server accepts. Page and scroll are reset to 1 so
                        // the reload replaces the list instead of appending to it.
                        SFDialogSingleChoice.showDialog(context,
                                getString(R.string.filter_title),
                                color_resource,
                                sort_index,
                                new SFDialogSingleChoice.SFDialogSingleChoiceIFace() {
                                    @Override
                                    public void onItemSelected(int position, String selectedText) {
                                        sort_by = selectedText;
                                        sort_index = position;
                                        scroll = 1;
                                        page = 1;
                                        toolbar.setSubtitle(getString(R.string.filter) + sort_by);
                                        reloadData();
                                    }
                                },
                                getResources().getStringArray(R.array.filter_array));
                        break;
                    case R.id.mb_menu_sort:
                        // Toggles between "desc" and "asc". It then resets to page 1 with a fresh
                        // load and updates the menu icon before refetching.
                        if (order_by.equals("desc"))
                            order_by = "asc";
                        else
                            order_by = "desc";
                        scroll = 1;
                        page = 1;
                        onPrepareMenu();
                        reloadData();
                        break;
                }
                // Returns true for every id, including ids not handled above.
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

        fel_tv_errormsg = (TextView) findViewById(R.id.fel_tv_errormsg);
        abl_srl_refresh = (SwipeRefreshLayout) findViewById(R.id.abl_srl_refresh);
        abl_srl_refresh.setColorSchemeColors(
                ContextCompat.getColor(context, color_resource),
                Utils.darker(ContextCompat.getColor(context, color_resource), 0.8f)
        );
        // Pull-to-refresh restarts from page 1 as a fresh load and keeps the current sort field
        // and order.
        abl_srl_refresh.setOnRefreshListener
                (
                        new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                page = 1;
                                scroll = 1;
                                reloadData();
                            }
                        }
                );

//        Building the adapter for a Post
        adapterBaseList = new AdapterProfileList(
                context,
                modelBaseListArrayList,
                new AdapterProfileList.RecyclerViewClickListener() {
                    @Override
                    public void onItemClickListener(View v, final int position) {
                        // The adapter was given this same ArrayList, so the clicked position
                        // indexes the rows exactly as displayed.
                        final ModelBaseList singleModelBaseList = modelBaseListArrayList.get(position);
                        startActivity(new Intent(context, ActivityDetails.class)
                                .putExtra("base_color", color_resource)
                                .putExtra("item_id", singleModelBaseList.getId())
                                .putExtra("title", singleModelBaseList.getTitle())
                        );
                    }
                }
        );

//        Initialising the Recycler view and assigning adapter
        abl_rv_list = (RecyclerView) findViewById(R.id.abl_rv_list);
        // Transparent divider of size 10 used only as spacing between rows.
        abl_rv_list.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(context)
                        .color(Color.TRANSPARENT)
                        .size(10)
                        .build()
        );
        // Kept in a field because the scroll listener and calculateGridOffset query visible
        // positions from it.
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        abl_rv_list.setLayoutManager(layoutManager);
        abl_rv_list.setAdapter(adapterBaseList);
        abl_rv_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // These three values drive the threshold test below. page != page_count stops
                // paging once the last reported page has been requested.
                visibleItemCount = abl_rv_list.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold) && page != page_count) {
                    // Marks the next response as an append, so its onStart does not clear the
                    // existing rows.
                    scroll = 2;
                    if (ConnectionDetector.isConnectingToInternet(context)) {
                        // When offline, no request is sent. response_error is set to the offline
                        // message instead and an error toast is shown.
                        if (response_error != null && !loading) {
                            // page is advanced before the request. If the response fails or
                            // reports an error, the handlers step page back, so the next scroll
                            // asks for the same page again. loading is set here as well as in
                            // onStart, to block scroll events that arrive before the request
                            // starts.
                            page++;
                            loading = true;
                            reloadData();
                        }
                    } else {
                        SFToast.createErrorToast(context, getString(R.string.no_post_failed));
                        response_error = getString(R.string.no_post_failed);
                    }
                }
            }
        });

//        Implementing the FAB
        FloatingActionButton abl_fab_upload = (FloatingActionButton) findViewById(R.id.abl_fab_upload);
        // The upload button is tinted with the category color, and its ripple uses the same darker
        // shade as the status bar.
        abl_fab_upload.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, color_resource)));
        abl_fab_upload.setRippleColor(Utils.darker(ContextCompat.getColor(context, color_resource), 0.8f));
        abl_fab_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logged-in user goes straight to the rules dialog. Otherwise the login dialog
                // is shown, and after a successful login onActivityResult resumes at
                // continueToUpload.
                if (sessionManager.isLoggedIn()) {
                    continueToUpload();
                } else {
                    loginDialog();
                }
            }
        });
        abl_fab_upload.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SFToast.createInfoToast(context, getString(R.string.upload_new_item));
                return true;
            }
        });
        // First fetch, with page 1 and scroll 1 as set above.
        reloadData();
    }

    @Override
    protected void onDestroy() {
        // Calls EMPERestClient.cancel for this context before the activity is torn down.
        cancelAsyncTask();
        super.onDestroy();
    }

    /**
     * This is not the framework's menu callback; it is called by hand after each order toggle. The
     * icon and title show the order a tap will switch to: while the list is "desc", the "asc"
     * action is shown. It always returns true.
     */
    public boolean onPrepareMenu() {
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.mb_menu_sort);
        if (order_by.equals("desc")) {
            menuItem.setIcon(R.drawable.ic_sort_asc);
            menuItem.setTitle(R.string.action_order_asc);
        } else {
            menuItem.setIcon(R.drawable.ic_sort_desc);
            menuItem.setTitle(R.string.action_order_desc);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    void getAllItemList() {

        // type must be non-null here. An empty string sends no "type" field, so the server is
        // queried without a type filter.
        RequestParams requestParams = new RequestParams();
        if (!type.isEmpty())
            requestParams.add("type", type);
        requestParams.add("sort_by", sort_by);
        requestParams.add("order_by", order_by);
        requestParams.add("page", String.valueOf(page));
        EMPERestClient.post(context, EMPERestClient.getAllPosts, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                loading = true;
                // On a fresh load, old rows are removed and the adapter is notified before any new
                // rows are added. This keeps start_position in onSuccess at 0.
                if (scroll == 1) {
                    modelBaseListArrayList.clear();
                    adapterBaseList.notifyDataSetChanged();
                }
                // Clears any earlier error and hides the error text. The refresh spinner is
                // started through post on the view's queue.
                response_error = "";
                fel_tv_errormsg.setVisibility(View.GONE);
                abl_srl_refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        abl_srl_refresh.setRefreshing(true);
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log(response.toString());
                // The list size before parsing, so only the newly added rows are reported to the
                // adapter. For example, with 10 rows and 10 parsed, notifyItemRangeInserted(10,
                // 10) is called.
                int start_position = modelBaseListArrayList.size();
                try {
                    // Expected response: a top-level "error" string on failure. Otherwise "data"
                    // holds "page_count" as a string and "items", an array of objects each with
                    // "Item" and "CreatedBy".
                    if (response.has("error")) {
                        response_error = response.getString("error");
                    } else {
                        JSONObject jsonObject = response.getJSONObject("data");
                        if (jsonObject.has("page_count")) {
                            page_count = Integer.parseInt(jsonObject.getString("page_count"));
                        }
                        JSONArray ja = jsonObject.getJSONArray("items");
                        if (ja.length() > 0) {
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject joItems = ja.getJSONObject(i).getJSONObject("Item");
                                JSONObject joCreatedBy = ja.getJSONObject(i).getJSONObject("CreatedBy");

                                // Each "created" value is reparsed from this server pattern into a
                                // month-name form. A parse failure gives "N/A" instead of dropping
                                // the item.
                                SimpleDateFormat provide_format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.UK);
                                SimpleDateFormat new_format = new SimpleDateFormat("MMM dd yyyy", Locale.UK);

                                String createdDate = "";
                                try {
                                    createdDate = new_format.format(provide_format.parse(joItems.getString("created")));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    createdDate = "N/A";
                                }

                                // Counts (views, comments, likes) and the id are kept as strings
                                // exactly as the server sent them. Each row also carries the
                                // category color.
                                ModelBaseList modelBaseList = new ModelBaseList(
                                        joCreatedBy.getString("username"),
                                        joItems.getString("excerpt"),
                                        createdDate,
                                        joItems.getString("views"),
                                        joItems.getString("comments"),
                                        joItems.getString("likes"),
                                        joItems.getString("type"),
                                        joItems.getString("title"),
                                        joItems.getString("id"),
                                        color_resource,
                                        false
                                );
                                modelBaseListArrayList.add(modelBaseList);
                            }
                        } else
                            response_error = getString(R.string.no_post);
                    }
                } catch (JSONException e) {
                    // Any missing key or wrong JSON type stops parsing and puts the exception
                    // message into response_error.
                    response_error = e.getMessage();
                    e.printStackTrace();
                }

                // On success the new rows are reported as inserted. When appending, the list also
                // scrolls by the top offset of the last visible row so that the newly added rows
                // come into view.
                if (response_error == null || response_error.isEmpty()) {
                    if (scroll == 1)
                        adapterBaseList.notifyItemRangeInserted(start_position, modelBaseListArrayList.size() - start_position);
                    else {
                        adapterBaseList.notifyItemRangeInserted(start_position, modelBaseListArrayList.size() - start_position);
                        int current_position = layoutManager.findLastVisibleItemPosition();
                        if (scroll != 1 && current_position != RecyclerView.NO_POSITION)
                            abl_rv_list.smoothScrollBy(0, calculateGridOffset(abl_rv_list));
                    }
                } else {
                    // With nothing in the list, the error is shown in place of the list. Otherwise
                    // the rows stay, the error is toasted, and page is stepped back. For example,
                    // if page 3 fails, page returns to 2 and the next scroll requests 3 again.
                    if (modelBaseListArrayList.size() <= 0) {
                        fel_tv_errormsg.setText(response_error);
                        fel_tv_errormsg.setVisibility(View.VISIBLE);
                    } else {
                        if (page != 1)
                            page--;
                        SFToast.createErrorToast(context, response_error);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Transport failure with a plain-text body. A fresh load shows the generic message
                // in the error view, while an append toasts it and steps page back. The JSON-body
                // overload below does the same.
                if (scroll == 1) {
                    fel_tv_errormsg.setText(EMPERestClient.getGenericErrorMessage(statusCode));
                    fel_tv_errormsg.setVisibility(View.VISIBLE);
                } else {
                    if (page != 1)
                        page--;
                    SFToast.createErrorToast(context, EMPERestClient.getGenericErrorMessage(statusCode));
                }
                loading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (scroll == 1) {
                    fel_tv_errormsg.setText(EMPERestClient.getGenericErrorMessage(statusCode));
                    fel_tv_errormsg.setVisibility(View.VISIBLE);
                } else {
                    if (page != 1)
                        page--;
                    SFToast.createErrorToast(context, EMPERestClient.getGenericErrorMessage(statusCode));
                }
                loading = false;
            }

            @Override
            public void onFinish() {
                // Runs after success or failure. It stops the spinner through post and releases
                // the loading guard so that paging can continue.
                super.onFinish();
                abl_srl_refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        abl_srl_refresh.setRefreshing(false);
                    }
                });
                loading = false;
            }
        });
    }

    /**
     * The single entry point for list fetches. It calls EMPERestClient.cancel for this context,
     * then posts a new request built from the current fields.
     */
    public void reloadData() {
        cancelAsyncTask();
        getAllItemList();
    }

    private void cancelAsyncTask() {
        EMPERestClient.cancel(context);
    }

    /**
     * Returns the top of the last visible row in pixels, which onSuccess passes to smoothScrollBy.
     * If that view cannot be found, it falls back to the display density cast to int, for example
     * 2.75 becomes 2.
     */
    private int calculateGridOffset(RecyclerView recyclerView) {
        int offset;
        int density = (int) getResources().getDisplayMetrics().density;
        offset = 1 * density;
        View view = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
        if (view != null) {
            offset = view.getTop();
        }
        return offset;
    }

    /**
     * Positive button opens the login screen for a result under REQUEST_LOGIN. The negative button
     * does nothing.
     */
    private void loginDialog() {
        SFDialogCallback.showDialog(
                context,
                getString(R.string.title),
                getString(R.string.content),
                getString(R.string.positive_button),
                getString(R.string.negative_button),
                color_resource,
                new SFDialogCallback.SFColoredCallbackDialogsIFace() {
                    @Override
                    public void onPositiveButtonClicked() {
                        startActivityForResult(new Intent(context, ActivityLogin.class), REQUEST_LOGIN);
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK)
            continueToUpload();
    }

    /**
     * Rules dialog with three points separated by <br/> markup. Only "I Understand" moves on to
     * the server check.
     */
    private void continueToUpload() {
        SFDialogCallback.showDialog(
                context,
                "Note!",
                "1. Please search before uploading any new item, it'll save yours as well as our resources." +
                        "<br/>2. Please upload only those items checked by you in working conditions." +
                        "<br/>3. Please do not spam, repetitive violation may result in ban from the system.",
                "I Understand",
                "Cancel",
                color_resource,
                new SFDialogCallback.SFColoredCallbackDialogsIFace() {
                    @Override
                    public void onPositiveButtonClicked() {
                        checkAnyPendingUploads();
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
    }

    @SuppressWarnings("deprecation")
    private void checkAnyPendingUploads() {

        final ProgressDialogAsync progressDialogAsync = new ProgressDialogAsync(context, getString(R.string.please_wait));

        RequestParams requestParams = new RequestParams();
        requestParams.add("user_id", sessionManager.getParticularField("userId"));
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
                    if (response.has("error")) {
                        response_error = response.getString("error");
                    } else
                        response_error = "";
                } catch (JSONException e) {
                    response_error = e.getMessage();
                    e.printStackTrace();
                }

                if (response_error != null && !response_error.isEmpty()) {
                    SFToast.createErrorToast(context, response_error);
                } else {
                    startActivity(new Intent(context, ActivityAddItem.class)
                            .putExtra("user_id", sessionManager.getParticularField("userId"))
                    );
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


}
