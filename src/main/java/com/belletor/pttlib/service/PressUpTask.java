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
        if (service.canTalk) {
            service.setMicState(InterpttService.MicState.MIC_TALKING);
            service.setBleAudioActive(true);
            service.setTalkEnabled(true);
        } else {
            service.appendDebugLog("userPressUp", "14");
            service.userPressUp();
        }
    }
}
