/*
 * Shows short text toasts: error toasts use the long duration and info toasts the short one.
 */
package com.quanoren.empe.helpers;

import android.content.Context;
import android.widget.Toast;

public class SFToast {

    public static void createErrorToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void createInfoToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
