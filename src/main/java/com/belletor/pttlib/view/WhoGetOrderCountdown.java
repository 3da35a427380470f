/*
 * Counts alert.mTimer down once a second on the given handler and finishes the alert at zero. E.g.
 * a value of 1 closes it on the first run.
 */
package com.belletor.pttlib.view;

import android.os.Handler;

class WhoGetOrderCountdown implements Runnable {
    final WhoGetOrderAlert alert;
    final Handler handler;

    WhoGetOrderCountdown(WhoGetOrderAlert p_alert, Handler p_handler) {
        alert = p_alert;
        handler = p_handler;
    }

    @Override
    public void run() {
        alert.mTimer--;
        if (alert.mTimer > 0) {
            handler.postDelayed(this, 1000);
        } else {
            alert.finish();
        }
    }
}
