/*
 * Long-press timer for the floating PTT view; only its end matters, as onTick does nothing.
 */
package com.belletor.pttlib.view;

import android.content.Intent;
import android.os.CountDownTimer;

class PttCountDownTimer extends CountDownTimer{
    final FloatPttView controller;

    PttCountDownTimer(FloatPttView controller, long millisInFuture, long countDownInterval){
        super(millisInFuture, countDownInterval);
        this.controller = controller;
    }

    /**
     * At the end: still pressed and not dragged starts talking via userPressDown; released and not
     * dragged opens the cached notification intent as a new task; any drag does nothing.
     */
    public void onFinish(){
        Intent intent;
        if(controller.pressing) {
            if (!controller.dragged){
                controller.service.userPressDown();
            }
        } else if(!controller.dragged && controller.context != null) {
            intent = controller.service.getNotifIntentCache();
            if(intent != null){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                controller.context.startActivity(intent);
            }
        }
    }

    public void onTick(long millisUntilFinished)
    {
    }
}
