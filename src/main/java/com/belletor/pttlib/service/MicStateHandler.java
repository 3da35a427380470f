/*
 * Built with the no-argument Handler constructor, so messages are handled on the looper of the
 * thread that created it.
 */
package com.belletor.pttlib.service;

import android.os.Handler;
import android.os.Message;

/**
 * Shows the mic state (message what = MicState ordinal) on the float window.
 */
class MicStateHandler extends Handler {
    private final InterpttService service;

    MicStateHandler(InterpttService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        InterpttService.MicState[] states = InterpttService.MicState.values();
        // An out-of-range code or a missing float window leaves the icons unchanged; e.g. what =
        // -1 does nothing.
        if (service.floatWindow != null && msg.what >= 0 && msg.what < states.length) {
            service.floatWindow.updateMicIcons(states[msg.what]);
        }
    }
}
