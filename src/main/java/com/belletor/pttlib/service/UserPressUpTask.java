/*
 * Wraps InterpttService.onUserPressUp in a Runnable, so the call can be handed to a thread or
 * handler and run later.
 */
package com.belletor.pttlib.service;

/**
 * Runnable that only calls onUserPressUp on the service when run.
 */
class UserPressUpTask implements Runnable {
    private final InterpttService service;

    UserPressUpTask(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.onUserPressUp();
    }
}
