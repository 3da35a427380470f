/*
 * Runnable that only blocks its thread for 500 ms; it never uses the service it holds.
 */
package com.belletor.pttlib.service;

class SleepRunnable implements Runnable {
    final InterpttService service;

    SleepRunnable(InterpttService interpttService) {
        this.service = interpttService;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
