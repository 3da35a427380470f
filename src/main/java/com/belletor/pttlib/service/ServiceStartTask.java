package com.belletor.pttlib.service;

/**
 * Runnable that only calls onUserPressUp on the service when run.
 */
class ServiceStartTask implements Runnable {
    private final InterpttService service;

    ServiceStartTask(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.onUserPressUp();
    }
}
