/*
 * Writes debug log lines under one tag, replacing a null message with the text "null".
 */
package com.quanoren.empe.helpers;

import android.util.Log;

public class Logger {

    private static final String TAG = "EMPE";

    public static void log(String msg) {
        Log.d(TAG, msg == null ? "null" : msg);
    }
}
