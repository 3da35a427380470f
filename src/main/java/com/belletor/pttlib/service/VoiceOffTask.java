/*
 * Turns voice off and then marks it suppressed; both flags stay set until other code changes them.
 */
package com.belletor.pttlib.service;

class VoiceOffTask implements Runnable {
    private final InterpttService service;

    VoiceOffTask(InterpttService instance){
        service=instance;
    }

    public void run() {
        service.setVoiceOn(false);
        service.voiceSuppressed = true;
    }
}
