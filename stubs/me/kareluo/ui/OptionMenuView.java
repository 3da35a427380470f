// Stand-in for the kareluo PopupMenu library (option menu view): called members only.
package me.kareluo.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class OptionMenuView extends LinearLayout {
    public interface OnOptionMenuClickListener {
        boolean onOptionMenuClick(int index, OptionMenu menu);
    }

    public OptionMenuView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#E6222222"));
        background.setCornerRadius(6 * getResources().getDisplayMetrics().density);
        setBackground(background);
    }

    void setMenus(final List<OptionMenu> menus, final OnOptionMenuClickListener listener, final Runnable dismiss) {
        removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menus.size(); i++) {
            final int index = i;
            TextView item = new TextView(getContext());
            item.setText(menus.get(i).title);
            item.setTextColor(Color.WHITE);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding * 2 / 3, padding, padding * 2 / 3);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null || listener.onOptionMenuClick(index, menus.get(index))) {
                        dismiss.run();
                    }
                }
            });
            addView(item);
        }
    }
}
