/*
 * Builds and shows a material dialog with a title, a message parsed from HTML and a positive
 * button, plus a negative button when its label is not empty. Both buttons use the same color
 * resource, and each tap is forwarded to the matching method of the callback.
 */
package com.quanoren.empe.helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class SFDialogCallback {

    public interface SFColoredCallbackDialogsIFace {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }

    /**
     * negative must not be null because equals is called on it, and callback must not be null once
     * a button is tapped. colorRes is a color resource id.
     */
    public static void showDialog(Context context, String title, String htmlMessage, String positive, String negative,
                                  int colorRes, final SFColoredCallbackDialogsIFace callback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .content(Html.fromHtml(htmlMessage))
                .positiveText(positive)
                .positiveColorRes(colorRes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        callback.onPositiveButtonClicked();
                    }
                });

        // "" = no negative button
        if (!negative.equals("")) {
            builder.negativeText(negative)
                    .negativeColorRes(colorRes)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            callback.onNegativeButtonClicked();
                        }
                    });
        }

        // Each call builds and shows a new dialog. No reference is returned, so callers can't
        // dismiss it from code.
        builder.show();
    }
}
