package com.belletor.pttlib.view;

import android.view.View;

class AcceptClickListener implements View.OnClickListener {
    final PhoneAlert alert;

    AcceptClickListener(PhoneAlert p_alert) {
        alert = p_alert;
    }

    @Override
    public void onClick(View view) {
        // Accepting is possible only once the order phase has started. Before that, the click only
        // plays the denied sound.
        if (alert.isCanApplyOrder) {
            alert.mService.acceptOrder(true, alert.phoneCaller);
        } else {
            alert.mService.playDeniedSound();
        }
        alert.finish();
    }
}
