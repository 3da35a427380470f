/*
 * Plays the begin sound chosen from the alert type fixed at construction, always with 0 as the
 * second playSound argument.
 */
package com.belletor.pttlib.service;

class TalkBeginSoundTask implements Runnable {
    final private InterpttService service;
    final private int alertType;

    TalkBeginSoundTask(InterpttService service, int alertType) {
        this.service = service;
        this.alertType = alertType;
    }

    @Override
    public void run() {
        // Alert type 1 plays the ham begin sound; every other alert type plays the usual one.
        service.playSound(alertType == 1 ? InterpttService.SOUND_TALKROOM_BEGIN_HAM : InterpttService.SOUND_TALKROOM_BEGIN, 0);
    }
}
