/*
 * Sends a rejection with the caller to the service and closes the alert; it does not check whether
 * the order phase has started.
 */
package com.belletor.pttlib.view;

import android.view.View;

class RejectClickListener implements View.OnClickListener {
    final PhoneAlert alert;

    RejectClickListener(PhoneAlert p_alert) {
        alert = p_alert;
    }

    @Override
    public void onClick(View view) {
        alert.mService.acceptOrder(false, alert.phoneCaller);
        alert.finish();
    }
}
