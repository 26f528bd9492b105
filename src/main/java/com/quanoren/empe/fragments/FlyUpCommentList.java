/*
 * Shows a full-screen dialog that lists the comments on one item, fetched from the server, and
 * lets a logged-in user post a new comment or delete one from the list. onCreateDialog reads the
 * item id, user id and color resource from the arguments, tints the views, links the adapter to
 * the shared modelCommentList and starts getComments. Posting needs a session and deleting needs a
 * confirmation, and both then send a POST through EMPERestClient. On success the host activity is
 * told through FlyUpCommentCallBack so it can adjust its comment count, and the list is either
 * fetched again or trimmed in place. Login is started with startActivityForResult and its outcome
 * is handled in onActivityResult.
 */
package com.quanoren.empe.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanoren.empe.ActivityLogin;
import com.quanoren.empe.R;
import com.quanoren.empe.adapters.AdapterCommentList;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.helpers.KeyboardOperation;
import com.quanoren.empe.helpers.Logger;
import com.quanoren.empe.helpers.ProgressDialogAsync;
import com.quanoren.empe.helpers.SFDialogCallback;
import com.quanoren.empe.helpers.SFToast;
import com.quanoren.empe.helpers.SessionManager;
import com.quanoren.empe.models.ModelCommentList;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pnikosis.materialishprogress.ProgressWheel;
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
 * A simple {@link AppCompatDialogFragment} subclass.
 */
public class FlyUpCommentList extends AppCompatDialogFragment {

    ImageView fcl_iv_close;
    RecyclerView fcl_rv_list;
    TextView fcl_tv_title, fcl_tv_error;
    EditText fcl_et_comment;
    LinearLayout fcl_ll_content, fcl_ll_comment_content;
    ProgressWheel fpi_pb_progress;

    SessionManager sessionManager;
    /**
     * c_response_error is shared by the post and delete handlers, and response_error is used by
     * the list fetch. Each is reset to empty in its request's onStart, so a non-empty value after
     * parsing means the server sent an "error" key.
     */
    String user_id, item_id, comment, c_response_error, response_error;
    /**
     * This is a color resource id, not a color value. It is resolved with ContextCompat.getColor
     * for tints, passed as is to setBackgroundResource, and stored in each ModelCommentList.
     */
    int base_color;
    Context context;

    /**
     * The fragment owns this list and hands it to the adapter by reference. Every change here must
     * be followed by the matching notify call, as getComments and deleteUserComment do.
     */
    ArrayList<ModelCommentList> modelCommentList = new ArrayList<>();
    AdapterCommentList adapterCommentList;


    /**
     * Set in onAttach. A successful post calls changeCommentCount(true) on it and a successful
     * delete calls changeCommentCount(false).
     */
    FlyUpCommentCallBack mCallBack;
    /**
     * onActivityResult matches this request code to tell that a result came from the login screen
     * opened by loginAlertDialog.
     */
    static int REQUEST_LOGIN = 11;
    static int RESULT_OK = Activity.RESULT_OK;

    /**
     * Fails at once with a ClassCastException naming the activity if the host does not implement
     * FlyUpCommentCallBack, so mCallBack is set before any network callback uses it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallBack = (FlyUpCommentCallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FlyUpCommentCallBack");
        }
    }

    /**
     * Runs after onCreateDialog has built the dialog, so getDialog returns it here. The window is
     * pinned to the bottom, a tap outside dismisses it, the screen behind is dimmed by half (0.5
     * together with FLAG_DIM_BEHIND), and the soft keyboard stays hidden when the window opens.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        getDialog().setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.5f;
        windowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.getAttributes().windowAnimations = R.style.dialog_animation_fade1;
        // Writes the edited attributes back to the window so the dim and keyboard settings are
        // applied.
        window.setAttributes(windowParams);
    }

    /**
     * getArguments must carry item_id, base_color and user_id, and base_color must be a valid
     * color resource id. The first load starts before the dialog object is created, which is fine
     * because its handler only touches views found here. The dialog is a plain Dialog with no
     * title, white, and sized to match the parent in both directions.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.flyup_comments_layout, null);
        // Stored before any helper or adapter is built, because all of them and every later
        // network callback use it.
        context = getActivity();
        sessionManager = new SessionManager(context);

        item_id = getArguments().getString("item_id");
        base_color = getArguments().getInt("base_color");
        user_id = getArguments().getString("user_id");

        content.findViewById(R.id.fcl_view).setBackgroundColor(ContextCompat.getColor(context, base_color));

        fcl_tv_error = (TextView) content.findViewById(R.id.fcl_tv_error);
        fcl_et_comment = (EditText) content.findViewById(R.id.fcl_et_comment);
        fcl_ll_content = (LinearLayout) content.findViewById(R.id.fcl_ll_content);
        fcl_ll_comment_content = (LinearLayout) content.findViewById(R.id.fcl_ll_comment_content);

        fpi_pb_progress = (ProgressWheel) content.findViewById(R.id.fpi_pb_progress);
        fpi_pb_progress.setBarColor(ContextCompat.getColor(context, base_color));

        fcl_ll_comment_content.setBackgroundResource(base_color);
        fcl_tv_error.setTextColor(ContextCompat.getColor(context, base_color));

        fcl_iv_close = (ImageView) content.findViewById(R.id.fcl_iv_close);
        Drawable mDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_navigation_back));
        mDrawable.setColorFilter(ContextCompat.getColor(context, base_color), PorterDuff.Mode.SRC_ATOP);
        fcl_iv_close.setImageDrawable(mDrawable);
        fcl_iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        fcl_tv_title = (TextView) content.findViewById(R.id.fcl_tv_title);
        fcl_tv_title.setText(getString(R.string.comments));
        fcl_tv_title.setTextColor(ContextCompat.getColor(context, base_color));

        // Posting requires a session, so a logged-out user gets the login prompt instead. The text
        // is trimmed, so input made only of spaces counts as blank and is rejected with a toast
        // without sending a request. The keyboard is hidden in both branches.
        content.findViewById(R.id.fcl_tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sessionManager.isLoggedIn()) {
                    comment = fcl_et_comment.getText().toString().trim();
                    if (comment.equalsIgnoreCase("")) {
                        KeyboardOperation.hideKeyboard(context, fcl_et_comment);
                        SFToast.createErrorToast(context, getString(R.string.comment_blank));
                    } else {
                        KeyboardOperation.hideKeyboard(context, fcl_et_comment);
                        postComment();
                    }
                } else {
                    loginAlertDialog();
                }
            }
        });


        // The adapter reports a delete tap by row position. The comment id is read from the same
        // position before the confirmation, and the position is carried through to
        // deleteUserComment so that row can be removed.
        adapterCommentList = new AdapterCommentList(context, modelCommentList, new AdapterCommentList.RecyclerViewClickListener() {
            @Override
            public void onDeleteClickListener(View v, int position) {
                deleteConfirmDialog(modelCommentList.get(position).getComment_id(), position);
            }
        });

        fcl_rv_list = (RecyclerView) content.findViewById(R.id.fcl_rv_list);
        // Draws a one-pixel light-gray line between rows, inset by a margin of 10.
        fcl_rv_list.addItemDecoration(new HorizontalDividerItemDecoration.Builder(context)
                .color(Color.LTGRAY)
                .margin(10)
                .size(1)
                .build());
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        fcl_rv_list.setLayoutManager(layoutManager);
        fcl_rv_list.setAdapter(adapterCommentList);

        getComments();

        Dialog builder = new Dialog(getActivity());
        // requestWindowFeature must be called before setContentView, so the title bar is removed
        // first.
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(content);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        builder.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return builder;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Drawable mDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_navigation_back));
        mDrawable.setColorFilter(ContextCompat.getColor(context, R.color.app_white), PorterDuff.Mode.SRC_ATOP);
        super.onDismiss(dialog);
    }

    /**
     * Sends the trimmed text held in comment, together with item_id and user_id, to the create
     * endpoint. If the response has a non-empty "error" value, that message is shown as a toast
     * and the typed text is kept. Otherwise the input is cleared, the host count goes up by one,
     * and the whole list is fetched again so the new comment appears with its server id and date.
     */
    void postComment() {
        final ProgressDialogAsync progressDialogAsync = new ProgressDialogAsync(context, getString(R.string.posting_comment1));
        RequestParams requestParams = new RequestParams();
        requestParams.add("item_id", item_id);
        requestParams.add("user_id", user_id);
        requestParams.add("comment", comment);

        EMPERestClient.post(context, EMPERestClient.createComment, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Cleared at the start so that an error left by an earlier post or delete cannot
                // be taken as this response's error.
                c_response_error = "";
                progressDialogAsync.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log(response.toString());
                // A JSONException here only shows its message as a toast. c_response_error then
                // stays empty, so the success branch below still runs.
                try {
                    if (response.has("error"))
                        c_response_error = response.getString("error");
                } catch (JSONException e) {
                    SFToast.createErrorToast(context, e.getMessage());
                    e.printStackTrace();
                }

                if (c_response_error != null && !c_response_error.isEmpty()) {
                    SFToast.createErrorToast(context, c_response_error);
                } else {
                    fcl_et_comment.setText("");
                    mCallBack.changeCommentCount(true);
                    getComments();
                }
            }

            // Both failure overloads, one for a non-JSON body and one for a JSON error body, show
            // the same message derived from the HTTP status code.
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
                // The progress dialog is cancelled only while the fragment is still attached,
                // because the request can finish after the dialog was dismissed.
                if (isAdded()) {
                    progressDialogAsync.cancel();
                }
            }
        });
    }

    /**
     * Sends the comment id with item_id and user_id to the delete endpoint after the user has
     * confirmed. If there is no "error" key, the server's "success" text is shown, the host count
     * drops by one and the row is removed in place without a reload. For example, deleting
     * position 2 of five rows removes index 2, and notifyItemRemoved(2) shifts the last two rows
     * up. position must still point to the same comment when the response arrives.
     */
    void deleteUserComment(final int position, String comment_id) {
        final ProgressDialogAsync progressDialogAsync = new ProgressDialogAsync(context, getString(R.string.posting_comment1));
        RequestParams requestParams = new RequestParams();
        requestParams.add("item_id", item_id);
        requestParams.add("user_id", user_id);
        requestParams.add("comment_id", comment_id);

        EMPERestClient.post(context, EMPERestClient.deleteComment, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                c_response_error = "";
                progressDialogAsync.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log(response.toString());
                try {
                    if (response.has("error")) {
                        c_response_error = response.getString("error");
                    } else {
                        // If the "success" key is missing, reading it throws. The catch shows the
                        // exception text, but the row is still removed below because no error was
                        // recorded.
                        SFToast.createInfoToast(context, response.getString("success"));
                    }
                } catch (JSONException e) {
                    SFToast.createErrorToast(context, e.getMessage());
                    e.printStackTrace();
                }

                if (c_response_error != null && !c_response_error.isEmpty()) {
                    SFToast.createErrorToast(context, c_response_error);
                } else {
                    mCallBack.changeCommentCount(false);
                    modelCommentList.remove(position);
                    adapterCommentList.notifyItemRemoved(position);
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
                if (isAdded()) {
                    progressDialogAsync.cancel();
                }
            }
        });
    }

    /**
     * Fetches every comment of item_id and rebuilds modelCommentList from scratch. onStart empties
     * the list and shows only the progress wheel. onSuccess parses data.comments and then shows
     * either the server's error or the content, with a "no comments" message when nothing was
     * added. It runs when the dialog is created and after each successful post.
     */
    void getComments() {
        RequestParams requestParams = new RequestParams();
        requestParams.add("item_id", item_id);

        EMPERestClient.post(context, EMPERestClient.getItemComment, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Clearing and notifying first keeps the adapter in step with the emptied list
                // before the new rows are inserted.
                modelCommentList.clear();
                adapterCommentList.notifyDataSetChanged();
                fcl_ll_content.setVisibility(View.GONE);
                fcl_tv_error.setVisibility(View.GONE);
                fpi_pb_progress.setVisibility(View.VISIBLE);
                fpi_pb_progress.spin();
                response_error = "";
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                String message = "";
                Logger.log(response.toString());
                try {
                    if (response.has("error")) {
                        response_error = response.getString("error");
                    } else {

                        // Each array entry holds an ItemComment object and a User object. A
                        // missing key throws JSONException, which ends the loop early but keeps
                        // the entries already added, and those are still shown below.
                        JSONArray jsonArray = response.getJSONObject("data").getJSONArray("comments");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject commentObject = jsonArray.getJSONObject(i).getJSONObject("ItemComment");
                                JSONObject userObject = jsonArray.getJSONObject(i).getJSONObject("User");

                                // The server's created value is parsed with the pattern yyyy-MM-dd
                                // hh:mm:ss and shown as month abbreviation, day and year in the UK
                                // locale. A value that does not parse is shown as N/A instead of
                                // dropping the comment.
                                SimpleDateFormat provide_format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.UK);
                                SimpleDateFormat new_format = new SimpleDateFormat("MMM dd yyyy", Locale.UK);
                                String createdDate;
                                try {
                                    createdDate = new_format.format(provide_format.parse(commentObject.getString("created")));
                                } catch (ParseException e) {
                                    createdDate = "N/A";
                                    e.printStackTrace();
                                }

                                // Entries whose user has a null username are skipped, so the list
                                // can end up shorter than the array. For example, four entries
                                // with one null username add three rows.
                                if (!userObject.isNull("username")) {
                                    ModelCommentList singleModelCommentList = new ModelCommentList(
                                            base_color,
                                            commentObject.getString("id"),
                                            userObject.getString("id"),
                                            userObject.getString("username"),
                                            createdDate,
                                            commentObject.getString("comment")
                                    );
                                    modelCommentList.add(singleModelCommentList);
                                }
                            }

                            // If every entry was skipped, the result is treated the same as an
                            // empty array.
                            if (!(modelCommentList.size() > 0)) {
                                message = context.getString(R.string.no_comments);
                            }

                        } else {
                            message = context.getString(R.string.no_comments);
                        }
                    }
                } catch (JSONException e) {
                    SFToast.createErrorToast(context, e.getMessage());
                    e.printStackTrace();
                }
                // A server error shows the error text and keeps the content hidden. Otherwise the
                // content is shown and the rows added above are announced as one range from 0;
                // three kept comments give notifyItemRangeInserted(0, 3). The no-comments message
                // reuses the error TextView.
                if (response_error != null && !response_error.isEmpty()) {
                    fcl_tv_error.setText(response_error);
                    fcl_tv_error.setVisibility(View.VISIBLE);
                } else {
                    fcl_ll_content.setVisibility(View.VISIBLE);
                    adapterCommentList.notifyItemRangeInserted(0, modelCommentList.size());
                    if (!message.isEmpty()) {
                        fcl_tv_error.setText(message);
                        fcl_tv_error.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Network or HTTP failures show a status-based message in the error TextView, and the
            // content stays hidden as onStart left it.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                fcl_tv_error.setText(EMPERestClient.getGenericErrorMessage(statusCode));
                fcl_tv_error.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                fcl_tv_error.setText(EMPERestClient.getGenericErrorMessage(statusCode));
                fcl_tv_error.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after both success and failure, so the wheel does not stay visible once the
                // request ends.
                fpi_pb_progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only a successful return from the login screen picks up the new user id from the session and
     * lets the comment box take focus by touch. Any other request code or result, including a
     * cancelled login, makes the box unfocusable by touch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            user_id = sessionManager.getParticularField("userId");
            fcl_et_comment.setFocusableInTouchMode(true);
        } else {
            fcl_et_comment.setFocusableInTouchMode(false);
        }
    }


    /**
     * Shown when submit is pressed without a session. The positive button opens ActivityLogin for
     * a result under REQUEST_LOGIN, and the negative button does nothing.
     */
    public void loginAlertDialog() {
        SFDialogCallback.showDialog(context,
                getString(R.string.title),
                getString(R.string.content),
                getString(R.string.positive_button),
                getString(R.string.negative_button),
                base_color,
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

    /**
     * The host activity implements this. increased is true after a successful post and false after
     * a successful delete, with one call per request.
     */
    public interface FlyUpCommentCallBack {
        void changeCommentCount(boolean increased);
    }

    /**
     * Asks for confirmation before any request is sent. Only the positive button calls
     * deleteUserComment, with the id and position captured from the tapped row.
     */
    public void deleteConfirmDialog(final String comment_id, final int position) {
        SFDialogCallback.showDialog(context,
                getString(R.string.dialog_title),
                getString(R.string.dialog_content),
                getString(R.string.dialog_p_button),
                getString(R.string.dialog_n_button),
                base_color,
                new SFDialogCallback.SFColoredCallbackDialogsIFace() {
                    @Override
                    public void onPositiveButtonClicked() {
                        deleteUserComment(position, comment_id);
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
    }
}
