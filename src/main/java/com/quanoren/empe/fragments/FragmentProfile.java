/*
 * Shows one user's items as a paged list, fetched from one of three endpoints chosen by the
 * "category" argument: Likes, Bookmarks, or the user's own items. onCreateView wires the views and
 * starts the first load. Swipe-to-refresh resets to page 1 and reloads, and the scroll listener
 * moves to the next page and reloads when the user nears the end. Every load runs through
 * getAllItemList, whose response handler shares state with those listeners: loading blocks
 * overlapping page requests, scroll decides whether the list is replaced or appended to, and
 * response_error carries a failure message to the display step.
 */
package com.quanoren.empe.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanoren.empe.ActivityDetails;
import com.quanoren.empe.R;
import com.quanoren.empe.adapters.AdapterProfileList;
import com.quanoren.empe.helpers.ConnectionDetector;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.helpers.Logger;
import com.quanoren.empe.helpers.SFToast;
import com.quanoren.empe.helpers.Utils;
import com.quanoren.empe.models.ModelBaseList;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfile extends Fragment {
    RecyclerView fbll_rv_list;
    LinearLayoutManager layoutManager;
    /**
     * Load mode: 1 means a full reload that clears the list and shows errors in the error text
     * view; 2 means an appended page, where errors are toasted and the page number is rolled back.
     */
    int scroll = 1;
    /**
     * page_count stays 0 until a response reports it, and the scroll listener stops requesting
     * pages once page equals it.
     */
    int page = 1, page_count;
    Context context;
    boolean loading = false;
    AdapterProfileList adapterProfileList;
    ArrayList<ModelBaseList> modelBaseListArrayList = new ArrayList<>();
    String user_id, category;
    String sort_by = "created";
    String order_by = "asc";
    TextView fel_tv_errormsg;
    SwipeRefreshLayout fbll_srl_refresh;

    int visibleItemCount, totalItemCount, firstVisibleItem;
    /**
     * Number of rows left below the visible ones at which the next page is requested.
     */
    int visibleThreshold = 2;
    /**
     * Null until the first request starts, then reset to "" by each request's onStart; a non-empty
     * value marks that request as failed and holds the message to show.
     */
    String response_error;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_list_layout, container, false);
        context = getActivity();

        // Both arguments are expected to be present, since getAllItemList calls equalsIgnoreCase
        // on category and sends user_id as a request parameter.
        user_id = getArguments().getString("user_id");
        category = getArguments().getString("category");

        fel_tv_errormsg = (TextView) view.findViewById(R.id.fel_tv_errormsg);

        fbll_srl_refresh = (SwipeRefreshLayout) view.findViewById(R.id.fbll_srl_refresh);
        // The refresh spinner alternates between the primary color and a darker shade from
        // Utils.darker with factor 0.8.
        fbll_srl_refresh.setColorSchemeColors(ContextCompat.getColor(context, R.color.app_primary), Utils.darker(ContextCompat.getColor(context, R.color.app_primary), 0.8f));
        fbll_srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting scroll to 1 makes the next onStart clear the list, so the refresh
                // replaces the rows instead of appending page 1 again.
                page = 1;
                scroll = 1;
                reloadData();
            }
        });

        adapterProfileList = new AdapterProfileList(context, modelBaseListArrayList, new AdapterProfileList.RecyclerViewClickListener() {
            @Override
            public void onItemClickListener(View view, int position) {
                // The clicked row's color resource, id and title go to ActivityDetails as intent
                // extras.
                ModelBaseList singleModelBaseList = modelBaseListArrayList.get(position);
                startActivity(new Intent(context, ActivityDetails.class).putExtra("base_color", singleModelBaseList.getColor_res()).putExtra("item_id", singleModelBaseList.getId()).putExtra("title", singleModelBaseList.getTitle()));
            }
        });

        fbll_rv_list = (RecyclerView) view.findViewById(R.id.fbll_rv_list);
        // A transparent divider of size 10 acts only as spacing between rows.
        fbll_rv_list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context).color(Color.TRANSPARENT).size(10).build());
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        fbll_rv_list.setLayoutManager(layoutManager);
        fbll_rv_list.setAdapter(adapterProfileList);


        fbll_rv_list.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = fbll_rv_list.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Example: with 20 items loaded, 5 attached child views and the first visible row
                // at 13, 20 - 5 = 15 <= 13 + 2, so the next page is requested.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && page != page_count) {
                    // End has been reached
                    scroll = 2;
                    // When offline, the user gets a toast and response_error is set to that
                    // message, and the page number is left unchanged.
                    if (!ConnectionDetector.isConnectingToInternet(context)) {
                        SFToast.createErrorToast(context, getString(R.string.no_post_failed));
                        response_error = getString(R.string.no_post_failed);
                    } else {
                        // Increasing page number
                        if (response_error != null && !loading) {
                            page = page + 1;
                            loading = true;
                            reloadData();
                        }
                    }
                }

            }
        });

        getAllItemList();


        return view;
    }

    /**
     * Posts user_id, sort order and the current page to the endpoint chosen by category, then
     * fills modelBaseListArrayList from the response and reports the outcome according to scroll.
     */
    void getAllItemList() {

        RequestParams requestParams = new RequestParams();
        requestParams.add("user_id", user_id);
        requestParams.add("sort_by", sort_by);
        requestParams.add("order_by", order_by);
        requestParams.add("page", String.valueOf(page));

        String url;
        if (category.equalsIgnoreCase("Likes"))
            url = EMPERestClient.getUserLikedItems;
        else if (category.equalsIgnoreCase("Bookmarks"))
            url = EMPERestClient.getUserBookmarkedItems;
        else
            url = EMPERestClient.getUserItems;
        // The handler's callbacks run in the order onStart, then onSuccess or one of the onFailure
        // variants, then onFinish, which is where the loading flag is finally cleared.
        EMPERestClient.post(context, url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                loading = true;
                // Only a full reload empties the list, and it notifies the adapter at once so the
                // RecyclerView never keeps rows for items that were removed.
                if (scroll == 1) {
                    modelBaseListArrayList.clear();
                    adapterProfileList.notifyDataSetChanged();
                }
                response_error = "";
                fel_tv_errormsg.setVisibility(View.GONE);
                // setRefreshing is queued on the view's message queue so that it runs after the
                // current layout pass instead of immediately.
                fbll_srl_refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        fbll_srl_refresh.setRefreshing(true);
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log(response.toString());
                // The size is captured before any row is added so that the inserted range covers
                // only this page; with 10 rows already shown and 10 new ones, the range is
                // positions 10 to 19.
                int start_position = modelBaseListArrayList.size();

                try {
                    JSONObject joItems, joData;
                    String created_by;
                    // A top-level "error" key means the server rejected the request, and its
                    // message becomes response_error.
                    if (response.has("error")) {
                        response_error = response.getString("error");
                    } else {
                        joData = response.getJSONObject("data");

                        if (joData.has("page_count")) {
                            // page_count arrives as a string and is parsed into an int.
                            page_count = Integer.parseInt(joData.getString("page_count"));
                        }

                        JSONArray ja = joData.getJSONArray("items");
                        if (ja.length() > 0) {
                            for (int i = 0; i < ja.length(); i++) {
                                // Each array entry holds an "Item" object with the item fields and
                                // a "CreatedBy" object whose username is shown as the author.
                                joItems = ja.getJSONObject(i).getJSONObject("Item");
                                created_by = ja.getJSONObject(i).getJSONObject("CreatedBy").getString("username");
                                // The server's "created" timestamp is reformatted into a short
                                // month, day and year form; if it cannot be parsed, the row shows
                                // "N/A" instead.
                                SimpleDateFormat provide_format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.UK);
                                SimpleDateFormat new_format = new SimpleDateFormat("MMM dd, yyyy", Locale.UK);

                                String createdDate = "";
                                try {
                                    Date date = provide_format.parse(joItems.getString("created"));
                                    createdDate = new_format.format(date);
                                } catch (ParseException e) {
                                    createdDate = "N/A";
                                    e.printStackTrace();
                                }
                                // The type code, matched without regard to case, picks the row
                                // color; any code other than the five listed keeps the primary
                                // color.
                                int color_resource = R.color.app_primary;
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

                                ModelBaseList singleModelBaseList = new ModelBaseList(created_by, joItems.getString("excerpt"), createdDate, joItems.getString("views"), joItems.getString("comments"), joItems.getString("likes"), joItems.getString("type"), joItems.getString("title"), joItems.getString("id"), color_resource, true);
                                modelBaseListArrayList.add(singleModelBaseList);
                            }
                        } else {
                            // An empty items array is treated as an error, so a page with nothing
                            // in it shows the "no post" message.
                            response_error = getString(R.string.no_post);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response shows the exception message as its error.
                    response_error = e.getMessage();
                    e.printStackTrace();
                }

                // A null or empty response_error means the page loaded cleanly.
                if (response_error == null || response_error.isEmpty()) {
                    if (scroll == 1) {
                        adapterProfileList.notifyItemRangeInserted(start_position, modelBaseListArrayList.size() - start_position);
                    } else {
                        adapterProfileList.notifyItemRangeInserted(start_position, modelBaseListArrayList.size() - start_position);
                        // After appending a page, the list scrolls by the offset from
                        // calculateGridOffset so the newly loaded rows come into view, but only
                        // when a last visible position exists.
                        int current_position = layoutManager.findLastVisibleItemPosition();
                        if (scroll != 1 && current_position != RecyclerView.NO_POSITION) {
                            fbll_rv_list.smoothScrollBy(0, calculateGridOffset(fbll_rv_list));
                        }
                    }
                } else {
                    if (scroll == 1) {
                        fel_tv_errormsg.setText(response_error);
                        fel_tv_errormsg.setVisibility(View.VISIBLE);
                    } else {
                        // The page number is rolled back so the next scroll to the end asks for
                        // the same page again; the guard keeps it from dropping below 1.
                        if (page != 1) {
                            page = page - 1;
                        }
                        SFToast.createErrorToast(context, response_error);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Plain-text and non-JSON failures are shown with a generic message for the status
                // code, following the same full-reload versus appended-page split as a server
                // error.
                super.onFailure(statusCode, headers, responseString, throwable);
                if (scroll == 1) {
                    fel_tv_errormsg.setText(EMPERestClient.getGenericErrorMessage(statusCode));
                    fel_tv_errormsg.setVisibility(View.VISIBLE);
                } else {
                    if (page != 1) {
                        page = page - 1;
                    }
                    SFToast.createErrorToast(context, EMPERestClient.getGenericErrorMessage(statusCode));
                }
                // loading is cleared here as well as in onFinish, so the scroll listener can retry
                // as soon as the failure is handled.
                loading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (scroll == 1) {
                    fel_tv_errormsg.setText(EMPERestClient.getGenericErrorMessage(statusCode));
                    fel_tv_errormsg.setVisibility(View.VISIBLE);
                } else {
                    if (page != 1) {
                        page = page - 1;
                    }
                    SFToast.createErrorToast(context, EMPERestClient.getGenericErrorMessage(statusCode));
                }
                loading = false;
            }

            @Override
            public void onFinish() {
                super.onFinish();
                fbll_srl_refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner is stopped on every outcome, whether the request succeeded
                        // or failed.
                        fbll_srl_refresh.setRefreshing(false);
                    }
                });
                // Clearing loading lets the scroll listener request the next page.
                loading = false;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Requests tied to this context are cancelled before the fragment is torn down.
        cancelAsyncTask();
        super.onDestroy();
    }

    public void reloadData() {

        // Any request still in flight is cancelled first, so a refresh or a new page does not run
        // alongside an older load.
        cancelAsyncTask();

        getAllItemList();

    }

    private void cancelAsyncTask() {
        EMPERestClient.cancel(context);
    }

    // Scroll offset: the top of the view at the last visible position, or the display density if there is none.
    private int calculateGridOffset(RecyclerView recyclerView) {
        // The display density is truncated to an int here, so a density of 1.5 gives a fallback
        // offset of 1.
        int offset = (int) getResources().getDisplayMetrics().density;
        View view = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
        if (view != null) {
            // Scrolling by the top of the last visible row moves that row to the top of the list;
            // for example, a top of 900 px scrolls the list up by 900 px.
            offset = view.getTop();
        }
        return offset;
    }
}
