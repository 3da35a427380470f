/*
 * Builds and shows an alert popup whose body is the alert_message layout holding the given text.
 * It has a 取消 button and a single 确定 button, and only 确定 runs the callback, which may be null.
 */
package com.renreren.talker.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreren.talker.R;
import com.widget.alert.AlertPopup;
import com.widget.alert.OnAlertItemClickListener;

public class AlertDialogHelper {

    public interface ConfirmCallback {
        void onConfirm();
    }

    public static void showAlert(Context context, String message, ConfirmCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the popup receives it through addCustomView instead.
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.alert_message, null);

        AlertPopup dialog = new AlertPopup(
            null,
            null,
            "取消",
            null,
            new String[]{"确定"},
            context,
            AlertPopup.Style.Alert,
            new OnAlertItemClickListener() {
                @Override
                public void onItemClick(Object item, int position) {
                    // 位置 0 为“确定”按钮
                    if (position == 0 && callback != null) {
                        callback.onConfirm();
                    }
                }
            },
            R.color.kColorButtonCancel,
            R.color.kColorButtonOther
        );

        // alert_message must contain tv_message, otherwise findViewById returns null and setText
        // throws.
        TextView messageView = contentView.findViewById(R.id.tv_message);
        messageView.setText(message);

        // The body is attached before show() so it is already present when the popup first
        // appears.
        dialog.addCustomView(contentView);
        dialog.show();
    }
}
