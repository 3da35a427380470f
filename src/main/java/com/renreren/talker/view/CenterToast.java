/*
 * Builds a short-duration toast, inflates ui_toast as its content view, puts the text into the
 * view's message TextView and centres it on screen. show passes through makeToast to buildToast
 * and skips showing when no toast comes back.
 */
package com.renreren.talker.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renreren.talker.R;

/**
 * Shows short toasts with the ui_toast layout, centred on the screen.
 */
public class CenterToast {
    //显示
    public static void show(final Context context,final CharSequence text) {
        Toast toast = makeToast(context,text);
        if (toast != null) {
            toast.show();
        }
    }

    private static Toast makeToast(Context context, CharSequence text) {
        return buildToast(context, text, Toast.LENGTH_SHORT);
    }

    private static Toast buildToast(Context context, CharSequence text, int duration) {
        // Null or empty text builds no toast, so show() does nothing.
        if(TextUtils.isEmpty(text))
            return null;
        Toast result = new Toast(context);
        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the layout_ attributes on ui_toast's root view are not applied, so
        // the toast window decides the view's size.
        View v = inflate.inflate(R.layout.ui_toast, null);
        result.setView(v);
        // ui_toast must contain a TextView with id android.R.id.message, or setText throws.
        TextView tv = (TextView)v.findViewById(android.R.id.message);
        tv.setText(text);
        // Zero x and y offsets keep the toast exactly at the centre.
        result.setGravity(Gravity.CENTER, 0, 0);
        result.setDuration(duration);
        return result;
    }
}
