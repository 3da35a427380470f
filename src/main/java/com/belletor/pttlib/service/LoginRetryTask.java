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
        // The timer is cancelled first, so this retry runs only once.
        this.timer.cancel();
        InterpttService interpttService = this.service;
        // Passes null and -1 together with the stored login user and password.
        interpttService.login(null, -1, interpttService.savedUserId, this.service.savedPassword);
    }
}
