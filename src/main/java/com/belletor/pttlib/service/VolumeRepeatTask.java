/*
 * Run on the thread that UserStateCommand starts when a user stops talking. It sends levels
 * through the service's audioDispatcher.
 */
package com.belletor.pttlib.service;

// Pushes a zero level ten times, 100 ms apart.
class VolumeRepeatTask implements Runnable {
    final UserStateCommand outer;

    VolumeRepeatTask(UserStateCommand command) {
        outer = command;
    }

    @Override
    public void run() {
        for (int i = 0; i < 10; i++) {
            // When audioDispatcher is null, the iteration also skips the sleep, so the loop can
            // finish at once without sending anything.
            if (outer.outer.service.audioDispatcher != null) {
                outer.outer.service.audioDispatcher.onLevel((short) 0);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }
    }
}
