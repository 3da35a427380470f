// Stand-in for the AlertView dialog library: called members only.
package com.widget.alert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertPopup {
    private static final int CANCEL_POSITION = -1;

    public enum Style {
        ActionSheet, Alert
    }

    private static final int DESTRUCTIVE_COLOR = Color.parseColor("#FF3B30");
    private static final int DEFAULT_COLOR = Color.parseColor("#007AFF");

    private final Context context;
    private final Dialog dialog;
    private final FrameLayout customContainer;

    public AlertPopup(String title, String msg, String cancel, String[] destructive, String[] others, Context context,
                      Style style, OnAlertItemClickListener listener) {
        this(title, msg, cancel, destructive, others, context, style, listener, 0, 0);
    }

    public AlertPopup(String title, String msg, String cancel, String[] destructive, String[] others, Context context,
                      Style style, final OnAlertItemClickListener listener, int cancelColorRes, int otherColorRes) {
        this.context = context;
        // Unlike the AlertView library, which adds its view on top of the activity's content view,
        // this stub shows the panel in a platform Dialog window.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout body = panel();
        if (title != null) {
            TextView titleView = text(title, Color.BLACK, 17);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            body.addView(titleView);
        }
        if (msg != null) {
            body.addView(text(msg, Color.DKGRAY, 14));
        }
        customContainer = new FrameLayout(context);
        body.addView(customContainer);

        int cancelColor = cancelColorRes != 0 ? context.getColor(cancelColorRes) : DEFAULT_COLOR;
        int otherColor = otherColorRes != 0 ? context.getColor(otherColorRes) : DEFAULT_COLOR;
        int destructiveCount = destructive == null ? 0 : destructive.length;
        int otherCount = others == null ? 0 : others.length;
        int total = destructiveCount + otherCount + (cancel == null ? 0 : 1);

        LinearLayout buttons = new LinearLayout(context);
        boolean row = style == Style.Alert && total == 2;
        buttons.setOrientation(row ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (row && cancel != null) {
            buttons.addView(button(cancel, cancelColor, CANCEL_POSITION, listener), weighted());
        }
        for (int i = 0; i < destructiveCount; i++) {
            buttons.addView(button(destructive[i], DESTRUCTIVE_COLOR, i, listener), row ? weighted() : fullWidth());
        }
        for (int i = 0; i < otherCount; i++) {
            buttons.addView(button(others[i], otherColor, destructiveCount + i, listener), row ? weighted() : fullWidth());
        }
        body.addView(buttons);

        View content = body;
        if (!row && cancel != null) {
            if (style == Style.ActionSheet) {
                LinearLayout sheet = new LinearLayout(context);
                sheet.setOrientation(LinearLayout.VERTICAL);
                sheet.addView(body);
                LinearLayout cancelPanel = panel();
                cancelPanel.addView(button(cancel, cancelColor, CANCEL_POSITION, listener), fullWidth());
                LinearLayout.LayoutParams lp = fullWidth();
                lp.topMargin = dp(8);
                sheet.addView(cancelPanel, lp);
                content = sheet;
            } else {
                buttons.addView(button(cancel, cancelColor, CANCEL_POSITION, listener), fullWidth());
            }
        }
        dialog.setContentView(content);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams attributes = window.getAttributes();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (style == Style.ActionSheet) {
            attributes.width = screenWidth - dp(16);
            attributes.gravity = Gravity.BOTTOM;
            attributes.y = dp(8);
        } else {
            attributes.width = screenWidth * 4 / 5;
            attributes.gravity = Gravity.CENTER;
        }
        window.setAttributes(attributes);
    }

    public void addCustomView(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        customContainer.addView(view);
    }

    public void show() {
        dialog.show();
    }

    private LinearLayout panel() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(10));
        layout.setBackground(background);
        return layout;
    }

    private TextView text(String value, int color, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), dp(12), dp(16), dp(4));
        return view;
    }

    private TextView button(String label, int color, final int position, final OnAlertItemClickListener listener) {
        TextView view = text(label, color, 17);
        view.setPadding(dp(8), dp(12), dp(8), dp(12));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemClick(AlertPopup.this, position);
                }
            }
        });
        return view;
    }

    private LinearLayout.LayoutParams weighted() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    private LinearLayout.LayoutParams fullWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
