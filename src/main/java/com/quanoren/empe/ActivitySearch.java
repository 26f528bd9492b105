/*
 * Shows a searchable, sortable and filterable list of posts fetched page by page from the server,
 * and opens a post's details on tap. Search submit, the sort-field dialog, the order toggle, the
 * type dialog and pull-to-refresh each update the query fields, reset scroll and page to 1 and
 * call reloadData. reloadData cancels any running request and sends a new one through
 * getAllItemList. Scrolling near the end of the list sets scroll to 2 and increments page, so that
 * response is appended instead of replacing the list. The shared fields loading, page, page_count
 * and response_error coordinate these paths, and page is stepped back when a page fails.
 */
package com.quanoren.empe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.quanoren.empe.adapters.AdapterProfileList;
import com.quanoren.empe.helpers.ConnectionDetector;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.helpers.Logger;
import com.quanoren.empe.helpers.SFDialogSingleChoice;
import com.quanoren.empe.helpers.SFToast;
import com.quanoren.empe.helpers.TinyDB;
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

public class ActivitySearch extends AppCompatActivity {

    Context context;
    Toolbar toolbar;
    SearchView mSearchView;
    RecyclerView as_rv_list;
    LinearLayoutManager layoutManager;
    TextView fel_tv_errormsg;
    SwipeRefreshLayout as_srl_refresh;
    AdapterProfileList adapterBaseList;
    /**
     * Backing list shared with the adapter; fresh loads clear it and page loads append to it, so
     * every adapter notification must match the change made here.
     */
    ArrayList<ModelBaseList> modelBaseListArrayList = new ArrayList<>();
    /**
     * Load mode: 1 replaces the list on the next request, 2 appends the next page and scrolls to
     * reveal it; every reset path sets it back to 1.
     */
    int scroll = 1;
    /**
     * Page number sent with the request; incremented before a scroll load and stepped back by one
     * when that page fails, so the same page is requested again.
     */
    int page = 1;
    MenuItem searchItem;
    TinyDB tinyDB;
    int color_resource;
    /**
     * Total pages reported by the server; stays 0 until a response includes page_count, and the
     * scroll listener stops loading once page equals it.
     */
    int page_count;
    /**
     * Dialog positions to preselect, so reopening the sort-field or type dialog shows the current
     * choice.
     */
    int sort_index = 1;
    int type_sort_index = 0;
    /**
     * Empty means the search_title parameter is left out of the request.
     */
    String search_title = "";
    /**
     * Either empty (no type filter) or the first two characters of the chosen type entry.
     */
    String selected_type = "";
    String sort_by = "created";
    String order_by = "desc";
    /**
     * Null until the first request starts, then reset to an empty string in each onStart and set
     * to a message when a response fails; the scroll listener only loads more once it is non-null.
     */
    String response_error;
    int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * True while a request runs; keeps the scroll listener from starting overlapping page loads.
     */
    boolean loading = false;
    int visibleThreshold = 2;// Items left before the end at which the next page is loaded
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        context = this;
        tinyDB = new TinyDB(context);
        // Activity-wide colour passed to the dialogs and to the details screen; per-row colours
        // are computed separately in the response handler.
        color_resource = R.color.app_primary;

        // Toolbar and its respective events
        toolbar = (Toolbar) findViewById(R.id.as_toolbar);
        toolbar.setTitle("Search");
        // Subtitle shows the current sort field and is refreshed whenever the filter dialog
        // changes it.
        toolbar.setSubtitle(getString(R.string.filter) + sort_by);
        toolbar.inflateMenu(R.menu.menu_search);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.ms_menu_filter:
                        // The chosen text is sent as sort_by and its position is kept for the
                        // dialog; paging resets so results restart from page 1.
                        SFDialogSingleChoice.showDialog(context, getString(R.string.filter_title), color_resource, sort_index, new SFDialogSingleChoice.SFDialogSingleChoiceIFace() {
                                    @Override
                                    public void onItemSelected(int position, String selectedText) {
                                        sort_by = selectedText;
                                        sort_index = position;
                                        scroll = 1;
                                        page = 1;
                                        toolbar.setSubtitle(getString(R.string.filter) + sort_by);
                                        reloadData();
                                    }
                                }
                                , getResources().getStringArray(R.array.filter_array));
                        break;
                    case R.id.ms_menu_sort:
                        // Flips between descending and ascending, then updates the menu icon and
                        // reloads from page 1.
                        if (order_by.equals("desc")) {
                            order_by = "asc";
                        } else {
                            order_by = "desc";
                        }
                        scroll = 1;
                        page = 1;
                        onPrepareMenu();
                        reloadData();
                        break;
                    case R.id.ms_menu_type:
                        SFDialogSingleChoice.showDialog(context, getString(R.string.filter_type), color_resource, type_sort_index, new SFDialogSingleChoice.SFDialogSingleChoiceIFace() {
                                    @Override
                                    public void onItemSelected(int position, String selectedText) {
                                        // Position 0 clears the type filter; any other entry
                                        // contributes its first two characters as the type code
                                        // sent to the server.
                                        selected_type = (position == 0) ? "" : selectedText.substring(0, 2);
                                        type_sort_index = position;
                                        scroll = 1;
                                        page = 1;
                                        reloadData();
                                    }
                                }
                                , getResources().getStringArray(R.array.type_array));
                        break;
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
        // Search widget
        searchItem = toolbar.getMenu().findItem(R.id.ms_menu_search);
        // The search view lives in the toolbar's menu item, so the menu must be inflated above
        // before it can be found here.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setQueryHint(getString(R.string.action_search_hint));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submission only shows a toast; a non-empty query becomes the search
                // title, appears in the toolbar title and restarts paging. Returning true marks
                // the submit as handled.
                if (query.length() > 0) {
                    page = 1;
                    scroll = 1;
                    search_title = query;
                    toolbar.setTitle(getString(R.string.search) + query);
                    reloadData();
                } else {
                    SFToast.createErrorToast(context, getString(R.string.error_search_empty));
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typing to the default behaviour; searching only happens
                // on submit.
                return false;
            }
        });
        // Starts with the search field open so the user can type at once.
        MenuItemCompat.expandActionView(searchItem);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // When the field reopens, the last submitted query is put back; posting defers
                // setQuery until the current expand handling has finished.
                if (!search_title.isEmpty()) {
                    mSearchView.post(new Runnable() {
                        @Override
                        public void run() {
                            mSearchView.setQuery(search_title, false);
                        }
                    });
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });

        // Search Result listing
        fel_tv_errormsg = (TextView) findViewById(R.id.fel_tv_errormsg);
        as_srl_refresh = (SwipeRefreshLayout) findViewById(R.id.as_srl_refresh);
        as_srl_refresh.setColorSchemeColors(ContextCompat.getColor(context, R.color.app_primary), ContextCompat.getColor(context, R.color.app_primary_light));
        as_srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh reloads page 1 and replaces the list using the current query,
                // sort and type.
                page = 1;
                scroll = 1;
                reloadData();

            }
        });

        // Adpater required for list item
        adapterBaseList = new AdapterProfileList(context, modelBaseListArrayList, new AdapterProfileList.RecyclerViewClickListener() {
            @Override
            public void onItemClickListener(View v, int position) {
                // Position indexes the same list the adapter shows; the details screen receives
                // the item's id and title.
                ModelBaseList singleModelBaseList = modelBaseListArrayList.get(position);
                startActivity(new Intent(context, ActivityDetails.class).putExtra("base_color", color_resource).putExtra("item_id", singleModelBaseList.getId()).putExtra("title", singleModelBaseList.getTitle()));
            }
        });

        // Recyclerview and its properties
        as_rv_list = (RecyclerView) findViewById(R.id.as_rv_list);
        // A transparent divider of size 10 leaves a gap between rows without drawing a line.
        as_rv_list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context).color(Color.TRANSPARENT).size(10).build());
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        as_rv_list.setLayoutManager(layoutManager);
        as_rv_list.setAdapter(adapterBaseList);
        as_rv_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Counts are re-read on every scroll event: children on screen, total adapter
                // items and the first visible position.
                visibleItemCount = as_rv_list.getChildCount();
                totalItemCount = layoutManager.getItemCount() ;
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // Loads more when the rows not yet reached are within visibleThreshold of the
                // first visible position, no load is running and page has not reached page_count.
                // Example: 20 items, 5 visible, first visible 13 gives 15 <= 15, so the next page
                // is requested.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && page != page_count) {
                    scroll = 2;
                    // End has been reached
                    if (!ConnectionDetector.isConnectingToInternet(context)) {
                        // Offline, the error is only reported; page is left unchanged, so a later
                        // scroll retries the same page.
                        SFToast.createErrorToast(context, getString(R.string.no_post_failed));
                        response_error = getString(R.string.no_post_failed);
                    } else if (response_error != null && !loading) {
                        // loading is set before reloadData so further scroll events are ignored
                        // until the request finishes.
                        page++;
                        loading = true;
                        reloadData();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Asks the REST client to cancel requests for this context before the activity is torn
        // down.
        cancelAsyncTask();
        super.onDestroy();
    }

    /**
     * Shows the order the toggle will switch to: while descending, the icon and title offer
     * ascending, and the reverse.
     */
    public boolean onPrepareMenu() {
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.ms_menu_sort);
        if (order_by.equals("desc")) {
            menuItem.setIcon(R.drawable.ic_sort_asc);
            menuItem.setTitle(R.string.action_order_asc);
        } else {
            menuItem.setIcon(R.drawable.ic_sort_desc);
            menuItem.setTitle(R.string.action_order_desc);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Collapsing the search field on pause drops its focus; expanding it again restores the
        // last query through the expand listener.
        if (mSearchView != null && searchItem != null) {
            mSearchView.clearFocus();
            MenuItemCompat.collapseActionView(searchItem);
        }
    }

    // Get All posts by according page number and search title
    void getAllItemList() {
        // type and search_title are sent only when set; sort_by, order_by and page are always
        // sent, so each request reflects every control's current state.
        final RequestParams requestParams = new RequestParams();
        if (!selected_type.isEmpty())
            requestParams.add("type", selected_type);
        if (!search_title.isEmpty())
            requestParams.add("search_title", search_title);
        requestParams.add("sort_by", sort_by);
        requestParams.add("order_by", order_by);
        requestParams.add("page", String.valueOf(page));
        EMPERestClient.post(context, EMPERestClient.getAllPosts, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                loading = true;
                // A fresh load empties the list and notifies the adapter before any data arrives,
                // so a reset shows an empty list with the spinner.
                if (scroll == 1) {
                    modelBaseListArrayList.clear();
                    adapterBaseList.notifyDataSetChanged();
                }
                // Reset to empty so the success handler can tell whether this response produced an
                // error.
                response_error = "";
                fel_tv_errormsg.setVisibility(View.GONE);
                as_srl_refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        as_srl_refresh.setRefreshing(true);
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log(response.toString());
                // Size before appending; together with the final size it gives the inserted range.
                // Example: 20 rows plus 10 new gives start 20, count 10.
                int start_position = modelBaseListArrayList.size();
                try {
                    // A top-level error key wins over any data; otherwise data.page_count updates
                    // the total and data.items holds the posts.
                    if (response.has("error")) {
                        response_error = response.getString("error");
                    } else {
                        JSONObject jsonObject = response.getJSONObject("data");
                        if (jsonObject.has("page_count"))
                            page_count = Integer.parseInt(jsonObject.getString("page_count"));
                        JSONArray ja = jsonObject.getJSONArray("items");
                        // An empty items array sets the no-post message as the error instead of
                        // adding rows.
                        if (ja.length() > 0) {
                            for (int i = 0; i < ja.length(); i++) {
                                // Each entry carries an Item object with the post fields and a
                                // CreatedBy object holding the author's username.
                                JSONObject joItems = ja.getJSONObject(i).getJSONObject("Item");
                                JSONObject joCreatedBy = ja.getJSONObject(i).getJSONObject("CreatedBy");
                                SimpleDateFormat provide_format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.UK);
                                SimpleDateFormat new_format = new SimpleDateFormat("MMM dd, yyyy", Locale.UK);
                                String createdDate;
                                try {
                                    // Converts the server's date-time text into a month, day and
                                    // year label; an unparsable value shows N/A rather than
                                    // failing the whole page.
                                    createdDate = new_format.format(provide_format.parse(joItems.getString("created")));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    createdDate = "N/A";
                                }
                                // Colour depends on the post type
                                int color_resource = R.color.app_primary;
                                // The local colour above shadows the field, so only the row gets
                                // the per-type colour; an unmatched type keeps the primary colour.
                                if (joItems.getString("type").equalsIgnoreCase("MA"))
                                    color_resource = R.color.app_blue;
                                else if (joItems.getString("type").equalsIgnoreCase("SE"))
                                    color_resource = R.color.app_green;
                                else if (joItems.getString("type").equalsIgnoreCase("MO"))
                                    color_resource = R.color.app_red;
                                else if (joItems.getString("type").equalsIgnoreCase("TE"))
                                    color_resource = R.color.app_blue_dark;
                                else if (joItems.getString("type").equalsIgnoreCase("SK"))
                                    color_resource = R.color.app_red_dark;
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
                                        true);
                                modelBaseListArrayList.add(modelBaseList);
                            }
                        } else
                            response_error = getString(R.string.no_post);
                    }
                } catch (JSONException e) {
                    // Rows added before the exception stay in the list; the message is then
                    // handled like a server error.
                    response_error = e.getMessage();
                    e.printStackTrace();
                }

                // With an error and an empty list the message takes the list's place; otherwise
                // existing rows stay, a toast is shown and page steps back unless it is 1.
                // Example: page 4 fails, page becomes 3 and the next scroll requests 4 again.
                if (response_error != null && !response_error.isEmpty()) {
                    if (modelBaseListArrayList.size() <= 0) {
                        fel_tv_errormsg.setText(response_error);
                        fel_tv_errormsg.setVisibility(View.VISIBLE);
                    } else {
                        if (page != 1) page--;
                        SFToast.createErrorToast(context, response_error);
                    }
                } else {
                    // Both modes notify only the newly appended range; after a fresh load
                    // start_position is 0 because onStart cleared the list.
                    if (scroll == 1)
                        adapterBaseList.notifyItemRangeInserted(start_position, modelBaseListArrayList.size() - start_position);
                    else {
                        adapterBaseList.notifyItemRangeInserted(start_position, modelBaseListArrayList.size() - start_position);
                        // In append mode the list then scrolls by the top offset of the last
                        // visible row, bringing that row to the top and exposing the new rows
                        // beneath it.
                        int current_position = layoutManager.findLastVisibleItemPosition();
                        if (scroll != 1) {
                            if (current_position != RecyclerView.NO_POSITION) {
                                as_rv_list.smoothScrollBy(0, calculateGridOffset(as_rv_list));
                            }
                        }
                    }
                }
            }

            // Failure with a text body gets the same handling as a server error, using a generic
            // message for the status code.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (modelBaseListArrayList.size() <= 0) {
                    fel_tv_errormsg.setText(EMPERestClient.getGenericErrorMessage(statusCode));
                    fel_tv_errormsg.setVisibility(View.VISIBLE);
                } else {
                    if (page != 1) page--;
                    SFToast.createErrorToast(context, EMPERestClient.getGenericErrorMessage(statusCode));
                }
                loading = false;
            }

            // Failure with a JSON body is handled exactly like the text-body variant.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (modelBaseListArrayList.size() <= 0) {
                    fel_tv_errormsg.setText(EMPERestClient.getGenericErrorMessage(statusCode));
                    fel_tv_errormsg.setVisibility(View.VISIBLE);
                } else {
                    if (page != 1) page--;
                    SFToast.createErrorToast(context, EMPERestClient.getGenericErrorMessage(statusCode));
                }
                loading = false;
            }

            // Runs after success or failure: hides the spinner and clears the loading guard so
            // scroll loads can start again.
            @Override
            public void onFinish() {
                super.onFinish();
                as_srl_refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        as_srl_refresh.setRefreshing(false);
                    }
                });
                loading = false;
            }
        });

    }

    public void reloadData() {
        // Cancelling first keeps an older request from appending stale rows after the list has
        // been reset; the new request is then built from the current fields.
        cancelAsyncTask();
        getAllItemList();
        if (mSearchView != null) {
            // Drops focus from the search field after every reload.
            mSearchView.clearFocus();
        }
    }

    private void cancelAsyncTask() {
        EMPERestClient.cancel(context);
    }

    /**
     * Returns the distance to scroll: the top of the last visible row when it is laid out,
     * otherwise the display density cast to int, for example 2 on a 2.0 density screen.
     */
    private int calculateGridOffset(RecyclerView recyclerView) {
        int offset = (int)getResources().getDisplayMetrics().density;
        View view = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
        if (view != null) {
            offset = view.getTop();
        }
        return offset;
    }

}
