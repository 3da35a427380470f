/*
 * Handles each talking-timer tick: observers see the tick count only while the mic is in the
 * talking state, and afterNotify enforces a talk-time limit. Three limits exist, chosen in order:
 * shortTalkLimit, then isSpecialDevice, then a default that ends at MAX_TALKING_TIME.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

import com.belletor.pttlib.LibConstants;

class TalkingTickEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {
    final InterpttService.UiObserverDispatcher owner;
    final int tick;

    TalkingTickEvent(InterpttService.UiObserverDispatcher owner, int i) {
        owner.super();
        this.owner = owner;
        this.tick = i;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
        if (this.owner.service.micState == InterpttService.MicState.MIC_TALKING) {
            observer.onTalkingTimerTick(this.tick);
        }
    }

    @Override
    public void afterNotify() {
        this.owner.service.getCurrentUser();
        // Warn shortly before the talk limit, then release the talk key at the limit
        if (this.owner.service.shortTalkLimit) {
            // With the short limit, ticks 7 to 11 only play the beep; from tick 12 on, each tick
            // beeps and then releases.
            if (this.tick < 7) {
                return;
            }
            this.owner.service.playSound(InterpttService.SOUND_DI, 0);
            if (this.tick < 12) {
                return;
            }
        } else if (this.owner.service.isSpecialDevice()) {
            // Special devices beep from tick 115 and release from tick 120.
            if (this.tick < 115) {
                return;
            }
            this.owner.service.playSound(InterpttService.SOUND_DI, 0);
            if (this.tick < 120) {
                return;
            }
        } else if (this.tick < 55) {
            return;
        } else {
            this.owner.service.playSound(InterpttService.SOUND_DI, 0);
            this.owner.service.startBleAudioIfTransmitter();
            if (this.tick < LibConstants.MAX_TALKING_TIME) {
                return;
            }
        }
        // Reached on every tick at or past the chosen limit, so userPressUp may be called more
        // than once.
        this.owner.service.userPressUp();
    }
}
