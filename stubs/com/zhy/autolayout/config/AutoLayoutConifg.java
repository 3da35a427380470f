// Stand-in for the AutoLayout library (its config class): called members only.
package com.zhy.autolayout.config;

import android.content.res.Resources;

public class AutoLayoutConifg {
    private static final int DESIGN_WIDTH = 750;
    private static final AutoLayoutConifg INSTANCE = new AutoLayoutConifg();

    public static AutoLayoutConifg getInstance() {
        return INSTANCE;
    }

    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Fixed here; AutoLayout reads it from manifest meta-data.
     */
    public int getDesignWidth() {
        return DESIGN_WIDTH;
    }
}
