/*
 * Timer task that retries login with the user id and password saved on the service.
 */
package com.belletor.pttlib.service;

import java.util.Timer;
import java.util.TimerTask;

class LoginRetryTask extends TimerTask {
    final InterpttService service;
    final Timer timer;

    LoginRetryTask(InterpttService interpttService, Timer timer) {
        this.service = interpttService;
        this.timer = timer;
    }

    @Override
    public void run() {
        // Cancelling its own timer first makes this a single retry even if the timer was set to
        // repeat.
        this.timer.cancel();
        this.service.login(null, -1, this.service.savedUserId, this.service.savedPassword);
    }
}
