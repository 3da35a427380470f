/*
 * Timer task whose only job is to cancel the timer it runs on, ending that timer's scheduled work;
 * the held service is not used.
 */
package com.belletor.pttlib.service;

import java.util.Timer;
import java.util.TimerTask;

class TimerCancelTask extends TimerTask {
    final InterpttService service;
    final Timer timer;

    TimerCancelTask(InterpttService interpttService, Timer timer) {
        this.service = interpttService;
        this.timer = timer;
    }

    @Override
    public void run() {
        this.timer.cancel();
    }
}
