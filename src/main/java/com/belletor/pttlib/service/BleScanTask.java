/*
 * Runnable that writes a start entry under the audio_ble log tag, then starts a Bluetooth LE scan
 * by calling scanLeDevice(true) on the service.
 */
package com.belletor.pttlib.service;

class BleScanTask implements Runnable {

    final InterpttService service;

    BleScanTask(InterpttService interpttService) {
        super();
        service = interpttService;
    }

    @Override
    public void run() {
        service.appendDebugLog("audio_ble", "scanLeDevice start");
        service.scanLeDevice(true);
    }
}
