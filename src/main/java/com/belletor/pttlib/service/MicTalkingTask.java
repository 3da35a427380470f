/*
 * Deferred step that re-reads service.micRequested when it runs, so a release that came in between
 * turns into a key release instead of talking.
 */
package com.belletor.pttlib.service;

class MicTalkingTask implements Runnable {
    final private InterpttService service;

    MicTalkingTask(InterpttService service) {
        this.service = service;
    }

    /**
     * Enables talking only if the mic is still requested when this runs. Otherwise it releases instead.
     */
    @Override
    public void run() {
        if (service.micRequested) {
            service.setMicState(InterpttService.MicState.MIC_TALKING);
            service.setRecording(true);
            service.setRecordingMode(true);
        } else {
            service.appendDebugLog("userPressUp", "14");
            service.userPressUp();
        }
    }
}
