package com.belletor.pttlib.service;

class ServiceLoginRunnable implements Runnable {
    final InterpttService service;
    final String host;
    final int port;

    ServiceLoginRunnable(InterpttService interpttService, String str, int i) {
        this.service = interpttService;
        this.host = str;
        this.port = i;
    }

    @Override
    public void run() {
        // The user and password are read from the service when this runs, not when it is built.
        InterpttService interpttService = this.service;
        interpttService.connectToServer(interpttService.savedUserId, this.service.savedPassword, this.host, this.port);
    }
}
