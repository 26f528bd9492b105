/*
 * A progress dialog built on ProgressDialogCustom with the given message and an empty string as
 * the remaining argument.
 */
package com.quanoren.empe.helpers;

import android.content.Context;

import com.quanoren.empe.widgets.ProgressDialogCustom;

public class ProgressDialogAsync extends ProgressDialogCustom {

    public ProgressDialogAsync(Context context, String message) {
        super(context, message, "");
    }
}
