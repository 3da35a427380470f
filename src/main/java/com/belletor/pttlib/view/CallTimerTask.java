/*
 * One countdown tick: decrements the alert's timer, shows it as for example "9s", reposts itself
 * after a second while time remains, and finishes the alert at zero.
 */
package com.belletor.pttlib.view;

import android.os.Handler;

class CallTimerTask implements Runnable{
    final CallPassengerAlert alert;
    final Handler handler;

    CallTimerTask(CallPassengerAlert alert, Handler handler){
        this.alert = alert;
        this.handler = handler;
    }

    public void run(){alert.mTimer--;
        alert.mTVTimer.setText(alert.mTimer+"s");
        if(alert.mTimer > 0) {
            handler.postDelayed(this, 1000L);
            return;
        }
        alert.finish();
    }
}
