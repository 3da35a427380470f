// Stand-in for the AutoLayout library (its config class): called members only.
package com.zhy.autolayout.b;

import android.content.res.Resources;

public class a_2 {
    private static final int DESIGN_WIDTH = 750;
    private static final a_2 INSTANCE = new a_2();

    public static a_2 b() {
        return INSTANCE;
    }

    public int c() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public int d() {
        return DESIGN_WIDTH;
    }
}
