/*
 * Hides the soft keyboard, either for the currently focused view of an activity or for a given
 * view's window.
 */
package com.quanoren.empe.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardOperation {

    public static void hideKeyboard(Context context) {
        // Does nothing for a context that is not an activity or when no view has focus.
        if (context instanceof Activity) {
            View view = ((Activity) context).getCurrentFocus();
            if (view != null)
                hideKeyboard(context, view);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token identifies which window's keyboard to hide. Flag 0 requests no special
        // hide behaviour.
        if (inputMethodManager != null && view != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
