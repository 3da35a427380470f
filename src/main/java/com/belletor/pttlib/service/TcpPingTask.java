/*
 * Holds no state; each run of the scheduling Timer calls service.sendTcpPing once.
 */
package com.belletor.pttlib.service;

import java.util.TimerTask;

/**
 * Only sends a ping. The period is set wherever this task is scheduled.
 */
class TcpPingTask extends TimerTask {
    final InterpttService service;

    TcpPingTask(InterpttService interpttService) {
        this.service = interpttService;
    }

    @Override
    public void run() {
        this.service.sendTcpPing();
    }
}
