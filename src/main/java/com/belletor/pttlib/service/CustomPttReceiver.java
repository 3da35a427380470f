/*
 * Receiver that compares each intent's action with the service's down and up actions, read afresh
 * on every broadcast, and drives the talk key from them.
 */
package com.belletor.pttlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Presses and releases the talk key on the broadcast pair set with setBroadcastDown/Up.
 */
class CustomPttReceiver extends BroadcastReceiver {
    private final InterpttService service;

    CustomPttReceiver(InterpttService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals(service.getBroadcastDown())) {
            // A down broadcast during an active call is ignored; the up branch has no such check,
            // so a release still goes through.
            if (!service.callActive) {
                service.pttKeyDown(1, "23");
            }
        } else if (action.equals(service.getBroadcastUp())) {
            service.appendDebugLog("userPressUp", "23");
            service.userPressUp();
        }
    }
}
