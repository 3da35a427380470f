/*
 * Checks only that connectedHandmic and txCharacteristic are non-null; it never clears isT3, so a
 * failed check keeps any earlier value.
 */
package com.belletor.pttlib.service;

/**
 * Marks the connected handmic as a T3 audio handmic once its key notifications are on and it
 * offers the audio TX characteristic.
 */
class T3ReadyTask implements Runnable {
    private final InterpttService service;

    T3ReadyTask(InterpttService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.connectedHandmic != null && service.txCharacteristic != null) {
            service.isT3 = true;
        }
    }
}
