/*
 * Runs once a second: decrements mTimer and shows it; at zero it clears the service flag and
 * finishes the alert. E.g. 3 shows 2, 1, 0, then closes.
 */
package com.belletor.pttlib.view;

class OrderCountdownTask implements Runnable {
    final PhoneAlert alert;

    OrderCountdownTask(PhoneAlert p_alert) {
        alert = p_alert;
    }

    @Override
    public void run() {
        alert.mTimer--;
        alert.mTVTimer.setText("抢单中" + alert.mTimer + "s");
        if (alert.mTimer > 0) {
            alert.handler.postDelayed(this, 1000);
            return;
        }
        if (alert.mService != null) {
            alert.mService.setOaFlag(false);
        }
        alert.finish();
    }
}
