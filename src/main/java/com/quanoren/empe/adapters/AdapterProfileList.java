/*
 * Binds a list of feed items to RecyclerView rows that each show a title, excerpt, like, comment
 * and view counts, an author-and-date line and a round letter badge. onCreateViewHolder inflates
 * one row layout and looks up its views once, and onBindViewHolder fills that holder from the list
 * entry at the given position. Each row tap is forwarded with its position to the listener given
 * to the constructor.
 */
package com.quanoren.empe.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.quanoren.empe.R;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.models.ModelBaseList;

import java.util.List;

/*
 * Custom adapter for RecyclerView for showing Profile Feed list
 * */

public class AdapterProfileList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives every row tap and must be non-null by then, since the holder calls it without a
     * check.
     */
    RecyclerViewClickListener itemListener;
    /**
     * Holds the caller's list itself, so later edits to that list are what the next bind and count
     * read.
     */
    List<ModelBaseList> modelBaseList;
    /**
     * Used to load the badge font from assets and to resolve colour resource ids.
     */
    Context mContext;

    public AdapterProfileList(Context context, List<ModelBaseList> modelBaseList, RecyclerViewClickListener itemListener) {
        this.modelBaseList = modelBaseList;
        this.mContext = context;
        this.itemListener = itemListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout whatever the viewType, and attachToRoot is false because
        // the RecyclerView adds the view itself.
        return new BaseListHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.row_base_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof BaseListHolder) {
            ModelBaseList singleModelBaseList = modelBaseList.get(position);
            BaseListHolder baseListHolder = (BaseListHolder) holder;

            String id = singleModelBaseList.getId();
            String title = singleModelBaseList.getTitle();
            String excerpt = singleModelBaseList.getExcerpt();
            String likes = singleModelBaseList.getLikes();
            String comments = singleModelBaseList.getComments();
            String views = singleModelBaseList.getViews();
            String username = singleModelBaseList.getUsername();
            String created = singleModelBaseList.getCreated();

            baseListHolder.rbil_tv_title.setText(title);
            // The item id is kept as the title view's tag, so code holding that view can read
            // which item it shows.
            baseListHolder.rbil_tv_title.setTag(id);
            baseListHolder.rbil_tv_excerpt.setText(excerpt);
            baseListHolder.rbil_tv_likes.setText(likes);
            baseListHolder.rbil_tv_comments.setText(comments);
            baseListHolder.rbil_tv_views.setText(views);
            // Builds "<b>username</b> on <b>created</b>" and renders it as HTML so both values
            // appear bold; the "%s" format returns the string unchanged.
            baseListHolder.rbil_tv_created_by_date.setText(Html.fromHtml(String.format("%s", "<b>" + username +
                    "</b>" + " on " + "<b>" + created + "</b>")));

            Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Minecraft_fill.ttf");
            // getColor_res is resolved as a colour resource id, and the same colour fills both the
            // badge and the tag strip so they match.
            int color = ContextCompat.getColor(mContext, singleModelBaseList.getColor_res());
            // A round badge with a 4-pixel border, its letter drawn in the asset font at a size of
            // 18 passed through dpToPx.
            TextDrawable.IBuilder builder = TextDrawable.builder().beginConfig()
                    .withBorder(4).fontSize(EMPERestClient.dpToPx(18)).useFont(typeface)
                    .endConfig().round();

            // The badge letter is the title's first character upper-cased, e.g. "quarry" gives
            // "Q"; an empty or null title throws here.
            TextDrawable drawable = builder.build(title.substring(0, 1).
                    toUpperCase(), color);
            baseListHolder.rbil_iv_image.setImageDrawable(drawable);
            baseListHolder.rbil_ll_tag.setBackgroundColor(color);

        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null or empty list and the size otherwise, e.g. 3 entries give 3 rows.
        return modelBaseList != null && modelBaseList.size() > 0 ? modelBaseList.size() : 0;
    }

    /**
     * An inner, non-static class so its click handler can reach the adapter's itemListener.
     */
    public class BaseListHolder extends RecyclerView.ViewHolder {

        protected TextView rbil_tv_title, rbil_tv_created_by_date, rbil_tv_excerpt, rbil_tv_likes,
                rbil_tv_comments, rbil_tv_views;
        protected ImageView rbil_iv_image;
        protected LinearLayout rbil_ll_tag;

        public BaseListHolder(View convertView) {
            super(convertView);

            this.rbil_tv_title = (TextView) convertView.findViewById(R.id.rbil_tv_title);
            this.rbil_tv_created_by_date = (TextView) convertView.findViewById(R.id.rbil_tv_created_by_date);
            this.rbil_tv_excerpt = (TextView) convertView.findViewById(R.id.rbil_tv_excerpt);
            this.rbil_tv_likes = (TextView) convertView.findViewById(R.id.rbil_tv_likes);
            this.rbil_tv_comments = (TextView) convertView.findViewById(R.id.rbil_tv_comments);
            this.rbil_tv_views = (TextView) convertView.findViewById(R.id.rbil_tv_views);
            this.rbil_iv_image = (ImageView) convertView.findViewById(R.id.rbil_iv_image);
            this.rbil_ll_tag = (LinearLayout) convertView.findViewById(R.id.rbil_ll_tag);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getLayoutPosition gives the row's position as of the last layout pass,
                    // passed along with the tapped row's root view.
                    itemListener.onItemClickListener(view, getLayoutPosition());
                }
            });
        }
    }

    /*
     * Listener for ViewHolder listeners like click listeners
     * */

    public interface RecyclerViewClickListener {
        void onItemClickListener(View view, int position);
    }
}
