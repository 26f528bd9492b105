/*
 * Colour helpers: darker scales each RGB channel and keeps alpha, so red 200 with factor 0.5
 * becomes 100, while a factor above 1 brightens with each channel capped at 255.
 */
package com.quanoren.empe.helpers;

import android.graphics.Color;

public class Utils {

    /* darker shade of a colour, factor < 1 darkens */
    public static int darker(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }
}
