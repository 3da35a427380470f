/*
 * Gives up on a handmic connection that has not completed by the time it runs. Unless
 * keepBleConnection is set, it disconnects the target device, then reports HANDMIC_DISCONNECTED if
 * a UI dispatcher exists. With a connected handmic it does nothing.
 */
package com.belletor.pttlib.service;

class DisconnectTask implements Runnable {
    private final InterpttService service;

    DisconnectTask(InterpttService instance){
        service=instance;
    }

    public void run(){
        if(service.connectedHandmic==null) {
            if (!service.keepBleConnection) {
                service.disconnectTargetDevice(false);
            }
            if (service.uiDispatcher != null) {
                service.uiDispatcher.onHandmicStateChanged(
                        service.handmicDevice, InterpttService.HandmicState.HANDMIC_DISCONNECTED);
            }
        }

    }
}
