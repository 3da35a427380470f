package com.belletor.pttlib.service;

import com.belletor.pttlib.jni.Busy;

/**
 * Writes busy every 3000 ms by reposting itself on busyHandler.
 */
class BusyKeepAliveTask implements Runnable {

    final InterpttService service;

    BusyKeepAliveTask(InterpttService interpttService) {
        super();
        service = interpttService;
    }

    @Override
    public void run() {
        Busy.Writebusy(12);
        // This keeps repeating until the task is removed from busyHandler.
        service.busyHandler.postDelayed(this, 3000L);
    }
}
