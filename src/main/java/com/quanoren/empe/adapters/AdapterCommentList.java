/*
 * Binds comment models into row_comment_layout rows for a RecyclerView. Each row shows the
 * username tinted with the row's color resource, the creation text and the comment. The delete
 * icon appears only on rows whose user id matches the logged-in user. A tap on it is reported with
 * the row's position through RecyclerViewClickListener, so the owner performs the deletion. The
 * adapter keeps the caller's list by reference, so the owner edits that list and then notifies the
 * adapter.
 */
package com.quanoren.empe.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanoren.empe.R;
import com.quanoren.empe.helpers.SessionManager;
import com.quanoren.empe.models.ModelCommentList;

import java.util.List;

/*
 * Custom adapter for RecyclerView for showing the comments of an item
 * */

public class AdapterCommentList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Called for every delete tap without a null check, so it must be set whenever a delete icon
     * can be shown.
     */
    RecyclerViewClickListener itemListener;
    List<ModelCommentList> modelCommentList;
    Context mContext;
    SessionManager sessionManager;

    public AdapterCommentList(Context context, List<ModelCommentList> modelCommentList, RecyclerViewClickListener itemListener) {
        this.modelCommentList = modelCommentList;
        this.mContext = context;
        this.itemListener = itemListener;
        // The session is read during each bind, so a login change shows up the next time rows are
        // bound.
        this.sessionManager = new SessionManager(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommentListHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.row_comment_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CommentListHolder) {
            ModelCommentList singleModelCommentList = modelCommentList.get(position);
            CommentListHolder commentListHolder = (CommentListHolder) holder;

            commentListHolder.rcl_tv_username.setText(singleModelCommentList.getUsername());
            // getBase_color returns a color resource id, which ContextCompat resolves to the
            // actual color.
            commentListHolder.rcl_tv_username.setTextColor(ContextCompat.getColor(mContext, singleModelCommentList.getBase_color()));
            commentListHolder.rcl_tv_created.setText(singleModelCommentList.getCreated());
            commentListHolder.rcl_tv_comment.setText(singleModelCommentList.getComment());

//            Only the user's own comments can be deleted
            String user_id = sessionManager.getParticularField("userId");
            // With no logged-in user the id is null, and every row hides its delete icon. The ids
            // are compared as strings.
            if (user_id != null && user_id.equals(singleModelCommentList.getUser_id()))
                commentListHolder.rcl_iv_delete.setVisibility(View.VISIBLE);
            else
                commentListHolder.rcl_iv_delete.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows.
        return modelCommentList != null && modelCommentList.size() > 0 ? modelCommentList.size() : 0;
    }

    public class CommentListHolder extends RecyclerView.ViewHolder {

        protected TextView rcl_tv_username, rcl_tv_created, rcl_tv_comment;
        protected ImageView rcl_iv_delete;

        public CommentListHolder(View convertView) {
            super(convertView);

            this.rcl_tv_username = (TextView) convertView.findViewById(R.id.rcl_tv_username);
            this.rcl_tv_created = (TextView) convertView.findViewById(R.id.rcl_tv_created);
            this.rcl_tv_comment = (TextView) convertView.findViewById(R.id.rcl_tv_comment);
            this.rcl_iv_delete = (ImageView) convertView.findViewById(R.id.rcl_iv_delete);

            // The listener is attached once per holder. getLayoutPosition is read at tap time, so
            // a recycled holder reports the row it currently shows.
            rcl_iv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemListener.onDeleteClickListener(view, getLayoutPosition());
                }
            });
        }
    }

    /*
     * Listener for ViewHolder listeners like click listeners
     * */

    public interface RecyclerViewClickListener {
        /**
         * position is the layout position of the tapped row in the adapter's list.
         */
        void onDeleteClickListener(View view, int position);
    }
}
