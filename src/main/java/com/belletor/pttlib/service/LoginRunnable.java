package com.belletor.pttlib.service;

/**
 * The credentials and target are fixed at construction, so later changes to service fields do not
 * affect this attempt.
 */
class LoginRunnable implements Runnable {
    final InterpttService service;
    final String user;
    final String password;
    final String host;
    final int port;

    LoginRunnable(InterpttService interpttService, String str, String str2, String str3, int i) {
        this.service = interpttService;
        this.user = str;
        this.password = str2;
        this.host = str3;
        this.port = i;
    }

    @Override
    public void run() {
        this.service.connectToServer(this.user, this.password, this.host, this.port);
    }
}
