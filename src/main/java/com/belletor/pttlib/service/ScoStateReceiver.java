/*
 * Tracks SCO audio state broadcasts and drives talking from them. The state is stored in the
 * service's scoState first. Connecting with a mic request marks SCO opened and starts talking. A
 * connect without a mic request but with SCO wanted, or a disconnect with SCO wanted, releases
 * talk. A disconnect without SCO wanted is reported 200 ms later through ScoStopTask; every other
 * case is reported at once.
 */
package com.belletor.pttlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

/**
 * SCO状态监听器
 */
class ScoStateReceiver extends BroadcastReceiver {

    final InterpttService service;

    ScoStateReceiver(InterpttService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the default when the extra is missing; it matches neither branch and is reported
        // straight away.
        service.scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        service.logAudioBle("sco receiver, mScoState " + service.scoState + " wantUseSco " + service.scoPending + "  iOpenSco " + service.scoOpened);
        // Connected: start talking if micRequested is set; otherwise release when SCO was wanted.
        if (service.scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            if (service.micRequested) {
                // scoOpened is set only on this path, just before talking starts.
                service.scoOpened = true;
                service.startTalking();
            } else if (service.scoPending) {
                service.appendDebugLog("userPressUp", "21");
                service.userPressUp();
            }
        } else if (service.scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            // After this release, the disconnected state is still reported at once below.
            if (service.scoPending) {
                service.appendDebugLog("userPressUp", "22");
                service.userPressUp();
            } else {
                // Disconnect without scoPending: ScoStopTask posts the state 200 ms later and
                // reads scoState at that point. The return skips the immediate post.
                if (service.scoOpened) {
                    service.scoOpened = false;
                }
                //延迟通知SCO状态
                Handler handler = new Handler(Looper.getMainLooper());
                ScoStopTask runnable = new ScoStopTask(this);
                handler.postDelayed(runnable, 200);
                return;
            }
        }
        if (service.uiDispatcher != null) {
            service.uiDispatcher.onScoState(service.scoState);
        }
    }
}
