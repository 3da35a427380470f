package com.belletor.pttlib.service;

/**
 * Plays a sound, then clears the incoming-call flag.
 */
class StateResetTask implements Runnable {

    final InterpttService service;

    StateResetTask(InterpttService interpttService) {
        super();
        service = interpttService;
    }

    @Override
    public void run() {
        service.pttKeyDown(6, "13");
        service.pendingPressUp = false;
    }
}
