package com.belletor.pttlib.service;

class ModeSwitchTask implements Runnable {
    final private InterpttService service;
    final private int mode;

    ModeSwitchTask(InterpttService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Mode 1 dispatches step 16; every other mode value dispatches step 3.
        int eventId = mode == 1 ? 16 : 3;
        service.playSound(eventId, 0);
    }
}
