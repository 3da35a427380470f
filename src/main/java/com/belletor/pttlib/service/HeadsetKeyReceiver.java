/*
 * Turns headset key broadcasts into push-to-talk actions. Toggle presses when no mic is requested
 * and releases otherwise. Down always presses and up always releases. Toggle and down are ignored
 * during an active call.
 */
package com.belletor.pttlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HeadsetKeyReceiver extends BroadcastReceiver {
    private final InterpttService service;

    HeadsetKeyReceiver(InterpttService ptt) {
        service = ptt;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each branch passes its own tag ("4" or "5") so the debug log shows which key action
        // caused the press or release.
        if (action.equals("com.belletor.pttlib.headset.key.toggle")) {
            if (service.callActive) {
                return;
            }
            if (!service.micRequested) {
                service.pttKeyDown(1, "4");
            } else {
                service.appendDebugLog("userPressUp", "4");
                service.userPressUp();
            }
        } else if (action.equals("com.belletor.pttlib.headset.key.down")) {
            if (service.callActive) {
                return;
            }
            service.pttKeyDown(1, "5");
        } else if (action.equals("com.belletor.pttlib.headset.key.up")) {
            service.appendDebugLog("userPressUp", "5");
            service.userPressUp();
        }
    }
}
