/*
 * Shows a single-choice list dialog and reports the picked row to the caller's callback as soon as
 * a row is selected. The same colour resource tints the Choose button and the widgets, and
 * showDialogSecond simply forwards to showDialog with the same arguments.
 */
package com.quanoren.empe.helpers;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

public class SFDialogSingleChoice {

    /**
     * Receives the chosen row's index and its label.
     */
    public interface SFDialogSingleChoiceIFace {
        void onItemSelected(int position, String text);
    }

    public static void showDialog(Context context, String title, int colorRes, int selectedIndex,
                                  final SFDialogSingleChoiceIFace callback, String[] items) {
        new MaterialDialog.Builder(context)
                .title(title)
                .items(items)
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The guard keeps a negative index from ever reaching the callback.
                        if (which >= 0)
                            callback.onItemSelected(which, text.toString());
                        // Returning true lets the new selection stand in the list.
                        return true;
                    }
                })
                .positiveText("Choose")
                .positiveColorRes(colorRes)
                .widgetColorRes(colorRes)
                .show();
    }

    public static void showDialogSecond(Context context, String title, int colorRes, int selectedIndex,
                                        SFDialogSingleChoiceIFace callback, String[] items) {
        showDialog(context, title, colorRes, selectedIndex, callback, items);
    }
}
