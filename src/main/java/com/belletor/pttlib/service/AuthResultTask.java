/*
 * Reads the handmic's auth characteristic directly through bleTransport, but only while no handmic
 * has connected; once one has, the delayed run does nothing.
 */
package com.belletor.pttlib.service;

class AuthResultTask implements Runnable {
    private final InterpttService service;

    AuthResultTask(InterpttService instance){
        service=instance;
    }

    public void run() {
        if(service.connectedHandmic ==null) {
            service.appendDebugLog("audio_ble", "get Ath result");
            service.bleTransport.readCharacteristic(service.handmicDevice.getAddress(),
                    service.authCharacteristic);
        }
    }
}
