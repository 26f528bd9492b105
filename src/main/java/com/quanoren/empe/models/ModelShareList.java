/*
 * Pairs a Drawable with a display name for one entry of a share list; both are set in the
 * constructor and can be replaced through setters, with no other behaviour.
 */
package com.quanoren.empe.models;

import android.graphics.drawable.Drawable;

public class ModelShareList {

    Drawable drawablePath;
    String sharerName;

    public Drawable getDrawablePath() {
        return drawablePath;
    }

    public void setDrawablePath(Drawable drawablePath) {
        this.drawablePath = drawablePath;
    }

    public String getSharerName() {
        return sharerName;
    }

    public void setSharerName(String sharerName) {
        this.sharerName = sharerName;
    }

    public ModelShareList(Drawable drawablePath, String sharerName) {
        this.drawablePath = drawablePath;
        this.sharerName = sharerName;
    }

}
