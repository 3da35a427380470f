/*
 * Holds one popup menu entry: its text, plus an icon resolved from a drawable resource id when the
 * entry is built.
 */
package com.renreren.talker.view.popup;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class PopupItem {

    public CharSequence text;
    public Drawable icon;

    public PopupItem(Context mContext, CharSequence text, int iconId) {
        this.text = text;
        this.icon = mContext.getResources().getDrawable(iconId);
    }
}
