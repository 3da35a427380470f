/*
 * Shows or hides the service's float window, depending on the broadcast action; other actions are
 * ignored.
 */
package com.belletor.pttlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FloatWindowReceiver extends BroadcastReceiver {
    final InterpttService service;

    FloatWindowReceiver(InterpttService interpttService) {
        this.service = interpttService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Matching is case-sensitive and the two actions differ in case (HIDE, show), so senders
        // must use them exactly; the action must be non-null.
        if (action.equals("com.belletor.pttlib.FloatWindow_HIDE")) {
            this.service.updateFloatWindow(false);
        } else if (action.equals("com.belletor.pttlib.FloatWindow_show")) {
            this.service.updateFloatWindow(true);
        }
    }
}
