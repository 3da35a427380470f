// Stand-in for the AutoLayout library: scales px sizes written in layouts from the design width to the screen width.
package com.zhy.autolayout;

import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zhy.autolayout.config.AutoLayoutConifg;

final class AutoInfo {
    interface Holder {
        AutoInfo autoInfo();
    }

    private static final String NS = "http://schemas.android.com/apk/res/android";
    private static final String[] NAMES = {"layout_width", "layout_height", "layout_margin", "layout_marginLeft",
            "layout_marginTop", "layout_marginRight", "layout_marginBottom", "padding", "paddingLeft", "paddingTop",
            "paddingRight", "paddingBottom", "textSize"};
    private final int[] values = new int[NAMES.length];
    private boolean applied;

    AutoInfo(AttributeSet attrs) {
        for (int i = 0; i < NAMES.length; i++) {
            values[i] = -1;
            String raw = attrs == null ? null : attrs.getAttributeValue(NS, NAMES[i]);
            if (raw != null && raw.endsWith("px")) {
                try {
                    values[i] = scale(Float.parseFloat(raw.substring(0, raw.length() - 2)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    /**
     * Every attribute scales by screen width over design width here; AutoLayout scales
     * height-related ones such as layout_height and vertical margins and paddings by screen height
     * over design height.
     */
    private static int scale(float px) {
        int scaled = Math.round(px * AutoLayoutConifg.getInstance().getScreenWidth() / AutoLayoutConifg.getInstance().getDesignWidth());
        return px > 0 && scaled == 0 ? 1 : scaled;
    }

    private int get(int index, int fallback) {
        return values[index] >= 0 ? values[index] : fallback;
    }

    static void applyAll(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof Holder) {
                ((Holder) lp).autoInfo().apply(child, lp);
            }
        }
    }

    private void apply(View view, ViewGroup.LayoutParams lp) {
        if (applied) {
            return;
        }
        applied = true;
        lp.width = get(0, lp.width);
        lp.height = get(1, lp.height);
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.leftMargin = get(3, get(2, mlp.leftMargin));
            mlp.topMargin = get(4, get(2, mlp.topMargin));
            mlp.rightMargin = get(5, get(2, mlp.rightMargin));
            mlp.bottomMargin = get(6, get(2, mlp.bottomMargin));
        }
        if (values[7] >= 0 || values[8] >= 0 || values[9] >= 0 || values[10] >= 0 || values[11] >= 0) {
            view.setPadding(get(8, get(7, view.getPaddingLeft())), get(9, get(7, view.getPaddingTop())),
                    get(10, get(7, view.getPaddingRight())), get(11, get(7, view.getPaddingBottom())));
        }
        if (view instanceof TextView && values[12] >= 0) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, values[12]);
        }
    }
}
