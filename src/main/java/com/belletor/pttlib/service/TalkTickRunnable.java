/*
 * Each run reposts itself on delayHandler after 1000 ms, so ticking continues until it is removed
 * from that handler.
 */
package com.belletor.pttlib.service;

/**
 * Reports the seconds talked so far, once a second while the mic is talking.
 */
class TalkTickRunnable implements Runnable {
    private final InterpttService service;

    TalkTickRunnable(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.uiDispatcher != null) {
            service.uiDispatcher.onTalkingTick(service.talkTicks);
        }
        // Reports the count before incrementing, e.g. 0 then 1 when starting from 0.
        service.talkTicks++;
        service.delayHandler.postDelayed(this, 1000L);
    }
}
