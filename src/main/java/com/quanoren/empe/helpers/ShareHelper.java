/*
 * Builds a feedback email intent, lists every installed app that can handle it in a
 * MaterialDialog, and sends the intent to the app the user taps. AdapterShareList shows one row
 * per ResolveInfo, and each row is tagged with its adapter position. The click listener reads that
 * tag to index back into resolveInfos, which only works because shareList is built from
 * resolveInfos in the same order. Only ShareType.FEEDBACK_APP produces anything; any other type
 * returns silently.
 */
package com.quanoren.empe.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quanoren.empe.R;
import com.quanoren.empe.models.ModelShareList;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

    /**
     * The title labels the dialog, while subject and text become the email's subject and body
     * extras.
     */
    public static void starSharing(final Context context, String title, String subject, String text, ShareType type) {
        final Intent intent;
        if (type == ShareType.FEEDBACK_APP) {
            intent = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a bare "mailto:" URI narrows the matching activities to email
            // handlers.
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{EMPERestClient.supportEmail});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
        } else {
            // Any type other than FEEDBACK_APP shows nothing, so there is no dialog and no toast.
            return;
        }

        PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        // With no matching activity, an error toast is shown and no dialog is built.
        if (resolveInfos.size() == 0) {
            SFToast.createErrorToast(context, "There are no apps installed to send this");
            return;
        }

        // Rows are added in resolveInfos order, so adapter position i always refers to
        // resolveInfos.get(i).
        List<ModelShareList> shareList = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfos) {
            shareList.add(new ModelShareList(resolveInfo.loadIcon(pm), resolveInfo.loadLabel(pm).toString()));
        }

        final AdapterShareList adapter = new AdapterShareList(shareList);
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(title)
                .adapter(adapter, new LinearLayoutManager(context))
                .build();
        // The listener must be set before dialog.show(), because rows only pick it up when they
        // are bound.
        adapter.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the position stored in onBindViewHolder; for example, tapping the
                // third row gives 2, which selects resolveInfos.get(2).
                ResolveInfo picked = resolveInfos.get((Integer) view.getTag());
                // Pinning the component sends the intent straight to the chosen activity, with no
                // system chooser.
                intent.setClassName(picked.activityInfo.packageName, picked.activityInfo.name);
                dialog.dismiss();
                context.startActivity(intent);
            }
        };
        dialog.show();
    }

    /* rows of row_share_layout: app icon and name */
    static class AdapterShareList extends RecyclerView.Adapter<AdapterShareList.ViewHolder> {

        List<ModelShareList> list;
        /**
         * This single listener is shared by every row and stays null until starSharing assigns it.
         */
        View.OnClickListener listener;

        AdapterShareList(List<ModelShareList> list) {
            this.list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_share_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.rsl_iv_icon.setImageDrawable(list.get(position).getDrawablePath());
            holder.rsl_tv_name.setText(list.get(position).getSharerName());
            // The click handler uses this position to find the matching ResolveInfo.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(listener);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView rsl_iv_icon;
            TextView rsl_tv_name;

            ViewHolder(View itemView) {
                super(itemView);
                rsl_iv_icon = (ImageView) itemView.findViewById(R.id.rsl_iv_icon);
                rsl_tv_name = (TextView) itemView.findViewById(R.id.rsl_tv_name);
            }
        }
    }
}
