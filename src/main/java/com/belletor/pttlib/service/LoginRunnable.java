package com.belletor.pttlib.service;

/**
 * The credentials, extra and mode are fixed at construction, so later changes to service fields do not
 * affect this attempt.
 */
class LoginRunnable implements Runnable {
    final InterpttService service;
    final String user;
    final String password;
    final String extra;
    final int mode;

    LoginRunnable(InterpttService interpttService, String user, String password, String extra, int mode) {
        this.service = interpttService;
        this.user = user;
        this.password = password;
        this.extra = extra;
        this.mode = mode;
    }

    @Override
    public void run() {
        this.service.connectToServer(this.user, this.password, this.extra, this.mode);
    }
}
