/*
 * Runnable that connects to the server with the extra and mode fixed at construction.
 */
package com.belletor.pttlib.service;

class ServiceLoginRunnable implements Runnable {
    final InterpttService service;
    final String extra;
    final int mode;

    ServiceLoginRunnable(InterpttService interpttService, String extra, int mode) {
        this.service = interpttService;
        this.extra = extra;
        this.mode = mode;
    }

    @Override
    public void run() {
        // The saved user id and password are read when run executes, not at construction, so any
        // change made in between is used.
        this.service.connectToServer(this.service.savedUserId, this.service.savedPassword, this.extra, this.mode);
    }
}
