// Stand-in for the JPTabBar library: called members only.
package com.jpeng.jptabbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class JPTabBar extends LinearLayout {
    private int normalColor = Color.GRAY;
    private int selectedColor = Color.BLACK;
    private OnTabSelectListener listener;
    private int[] normalIcons;
    private int[] selectedIcons;
    private ImageView[] icons = new ImageView[0];
    private TextView[] titles = new TextView[0];
    private TextView[] badges = new TextView[0];
    private int selected;

    public JPTabBar(Context context) {
        this(context, null);
    }

    public JPTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public BarBuilder setTitles(String[] titles) {
        return new BarBuilder(this, titles);
    }

    void build(String[] texts, int[] normal, int[] chosen) {
        removeAllViews();
        normalIcons = normal;
        selectedIcons = chosen;
        int count = texts.length;
        icons = new ImageView[count];
        titles = new TextView[count];
        badges = new TextView[count];
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < count; i++) {
            final int index = i;
            FrameLayout tab = new FrameLayout(getContext());
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER);
            icons[i] = new ImageView(getContext());
            int iconSize = (int) (24 * density);
            column.addView(icons[i], new LayoutParams(iconSize, iconSize));
            titles[i] = new TextView(getContext());
            titles[i].setText(texts[i]);
            titles[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            column.addView(titles[i]);
            tab.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            badges[i] = new TextView(getContext());
            badges[i].setTextColor(Color.WHITE);
            badges[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badges[i].setGravity(Gravity.CENTER);
            badges[i].setPadding((int) (4 * density), 0, (int) (4 * density), 0);
            badges[i].setMinWidth((int) (16 * density));
            GradientDrawable badgeBackground = new GradientDrawable();
            badgeBackground.setColor(Color.RED);
            badgeBackground.setCornerRadius(8 * density);
            badges[i].setBackground(badgeBackground);
            badges[i].setVisibility(View.GONE);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    (int) (16 * density), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            badgeParams.leftMargin = (int) (20 * density);
            badgeParams.topMargin = (int) (2 * density);
            tab.addView(badges[i], badgeParams);

            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(index);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        select(0);
    }

    private void onTabClick(int index) {
        if (listener != null && listener.onInterruptSelect(index)) {
            return;
        }
        select(index);
        if (listener != null) {
            listener.onTabSelect(index);
        }
    }

    private void select(int index) {
        selected = index;
        for (int i = 0; i < icons.length; i++) {
            boolean on = i == index;
            int[] set = on && selectedIcons != null ? selectedIcons : normalIcons;
            if (set != null && i < set.length) {
                icons[i].setImageResource(set[i]);
            }
            titles[i].setTextColor(on ? selectedColor : normalColor);
        }
    }

    public void setNormalColor(int color) {
        normalColor = color;
        select(selected);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        select(selected);
    }

    public void setTabListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public void showBadge(int index, String text) {
        if (index >= 0 && index < badges.length) {
            badges[index].setText(text);
            badges[index].setVisibility(View.VISIBLE);
        }
    }

    public void hideBadge(int index) {
        if (index >= 0 && index < badges.length) {
            badges[index].setVisibility(View.GONE);
        }
    }
}
