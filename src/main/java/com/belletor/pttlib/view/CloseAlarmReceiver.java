/*
 * A broadcast receiver bound to one AlarmAlert. It finishes that alert only for the
 * BROADCAST_CLOSE_ALARMALERT action and ignores any other intent.
 */
package com.belletor.pttlib.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belletor.pttlib.LibConstants;

/**
 * Closes the invitation alert when the service broadcasts that the invitation is settled.
 */
class CloseAlarmReceiver extends BroadcastReceiver {
    private final AlarmAlert alert;

    CloseAlarmReceiver(AlarmAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LibConstants.BROADCAST_CLOSE_ALARMALERT.equals(intent.getAction())) {
            alert.finish();
        }
    }
}
