/*
 * Runs pttKeyDown with fixed arguments and clears callerIdPressPending only after that call
 * returns, so the flag stays set for the whole press call.
 */
package com.belletor.pttlib.service;

/**
 * Presses the talk key for the ringing caller id, then clears the pending flag.
 */
class CallerIdPressTask implements Runnable {

    final InterpttService service;

    CallerIdPressTask(InterpttService interpttService) {
        super();
        service = interpttService;
    }

    @Override
    public void run() {
        service.pttKeyDown(6, "13");
        service.callerIdPressPending = false;
    }
}
