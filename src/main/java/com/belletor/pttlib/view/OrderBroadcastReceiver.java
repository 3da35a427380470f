/*
 * Handles the two alert broadcasts: the close action finishes the alert, and the start-order
 * action enables accepting, shows the countdown and schedules its first tick.
 */
package com.belletor.pttlib.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.belletor.pttlib.R;

class OrderBroadcastReceiver extends BroadcastReceiver {
    final PhoneAlert alert;

    OrderBroadcastReceiver(PhoneAlert p_alert) {
        alert = p_alert;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String l_act = intent.getAction();
        if (l_act.equals("com.belletor.pttlib.broadcast_close_phonealert")) {
            alert.finish();
        } else if (l_act.equals("com.belletor.pttlib.broadcast_start_apply_order")) {
            // AcceptClickListener reads this flag to choose between accepting and playing the
            // denied sound.
            alert.isCanApplyOrder = true;
            alert.mIVAccept.setImageDrawable(alert.getResources().getDrawable(R.drawable.accept_call_pttlib));
            alert.mTVTimer.setText("抢单中" + alert.mTimer + "s");
            alert.mTVNowTalk.setVisibility(View.GONE);
            alert.mTVTimer.setVisibility(View.VISIBLE);
            alert.mLLstartOrder.setVisibility(View.VISIBLE);
            // Schedules alert.runnable one second from now as the first tick.
            alert.handler.postDelayed(alert.runnable, 1000); // 开始倒计时
        }
    }
}
