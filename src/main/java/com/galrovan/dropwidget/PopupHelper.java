/*
 * Creates a focusable pop-up window that spans the full width and takes a fraction of the display
 * height, then shows it below an anchor view with the given offsets. For a 1920 px tall display
 * and heightRatio 0.5, the height is (int)(1920 * 0.5) = 960 px.
 */
package com.galrovan.dropwidget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupHelper {

    public static PopupWindow showPopup(Activity activity, View view, float heightRatio, View parent) {
        return showPopupWithOffset(activity, view, heightRatio, parent, 0, 0);
    }

    public static PopupWindow showPopupWithOffset(Activity activity, View view, float heightRatio, View parent,
                                                  int xOffset, int yOffset) {
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int height = metric.heightPixels;
        PopupWindow popupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,
                (int) (height * heightRatio), true);
        popupWindow.setTouchable(true);
        // A background drawable is set along with outside touchable, so touches outside the window
        // can dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(parent, xOffset, yOffset);

        return popupWindow;
    }

}
