package com.belletor.pttlib.service;

class PressUpTask implements Runnable {
    final private InterpttService service;

    PressUpTask(InterpttService service) {
        this.service = service;
    }

    /**
     * Enables talking only if canTalk still holds when this runs. Otherwise it releases instead.
     */
    @Override
    public void run() {
        if (service.micRequested) {
            service.setMicState(InterpttService.MicState.MIC_TALKING);
            service.setBleAudioFocus(true);
            service.setRecordingMode(true);
        } else {
            service.appendDebugLog("userPressUp", "14");
            service.userPressUp();
        }
    }
}
