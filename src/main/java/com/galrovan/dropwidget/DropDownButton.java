/*
 * A horizontal title-plus-arrow control that opens a DropDownMenu with its items. init() must run
 * before a tap does anything; it stores the activity, items, height ratio, mask and listener and
 * sets the first title. A tap calls DropDownMenu.show with this button and then
 * setDropState(true), which flips the arrow, shows the mask and tells the listener. A tap on the
 * mask dismisses the open menu. The checked position is only stored here and read back through
 * getCurrCheckPos.
 */
package com.galrovan.dropwidget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A title with an arrow. Once given its items it opens DropDownMenu below itself on a tap, dims
 * the page with the mask while open, and shows the picked item's name.
 */
public class DropDownButton extends LinearLayout {

    public interface OnDropStateChangeListener {
        void onDropStateChanged(View v, boolean isExpand);
    }

    private final TextView titleView;
    private final TextView arrowView;
    private Activity activity;
    private List<DropItem> items;
    /**
     * Passed unchanged to DropDownMenu.show.
     */
    private float heightRatio;
    private FrameLayout mask;
    private OnDropStateChangeListener listener;
    /**
     * Stays -1 until init() or setCurrCheckPos gives a position; this class never checks it
     * against the item list.
     */
    private int currCheckPos = -1;

    public DropDownButton(Context context) {
        this(context, null);
    }

    public DropDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setSingleLine(true);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        arrowView = new TextView(context);
        arrowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        arrowView.setText("▼");
        // Puts 6 dp of space before the arrow, converted to pixels; at density 2.0 that is 12 px.
        arrowView.setPadding(Math.round(6 * getResources().getDisplayMetrics().density), 0, 0, 0);
        addView(arrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(v -> open());
    }

    /**
     * Gives the button its items; checkedPos is shown as the title. A tap on the mask closes the
     * list.
     */
    public void init(Activity activity, List<DropItem> items, int checkedPos, float heightRatio, FrameLayout mask, OnDropStateChangeListener listener) {
        this.activity = activity;
        this.items = items;
        this.heightRatio = heightRatio;
        this.mask = mask;
        this.listener = listener;
        // With a null mask, nothing is dimmed, and setDropState skips it.
        if (mask != null) {
            mask.setOnClickListener(v -> DropDownMenu.dismissCurrent());
        }
        setCurrCheckPos(checkedPos);
        // An out-of-range checkedPos is still stored but leaves the title unchanged.
        if (items != null && checkedPos >= 0 && checkedPos < items.size()) {
            setTitle(items.get(checkedPos).getDropName());
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public int getCurrCheckPos() {
        return currCheckPos;
    }

    public void setCurrCheckPos(int pos) {
        currCheckPos = pos;
    }

    /**
     * Open (true) or closed: turns the arrow, shows or hides the mask and tells the listener.
     */
    public void setDropState(boolean expanded) {
        arrowView.setText(expanded ? "▲" : "▼");
        if (mask != null) {
            mask.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
        if (listener != null) {
            listener.onDropStateChanged(this, expanded);
        }
    }

    private void open() {
        // Taps before init(), or with an empty item list, are ignored.
        if (activity == null || items == null || items.isEmpty()) {
            return;
        }
        DropDownMenu.show(activity, items, heightRatio, this);
        setDropState(true);
    }
}
