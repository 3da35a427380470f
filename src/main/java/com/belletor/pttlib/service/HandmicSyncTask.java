/*
 * Runnable bound to one handmic address that picks the LED command from the talk state at run time
 * and writes it through the BLE transport.
 */
package com.belletor.pttlib.service;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.service.model.User;

/**
 * Mirrors the talk state on the handmic: red LED on while the local user talks, off otherwise.
 */
class HandmicSyncTask implements Runnable {
    private final InterpttService service;
    private final String address;

    HandmicSyncTask(InterpttService service, String address) {
        this.service = service;
        this.address = address;
    }

    @Override
    public void run() {
        // With no key characteristic or transport there is nothing to write to, so the task does
        // nothing.
        if (service.keyCharacteristic == null || service.bleTransport == null) {
            return;
        }
        User me = service.getCurrentUser();
        // A null talking user or a null current user counts as not talking, which turns the LED
        // off.
        boolean talking = service.talkingUser != null && me != null && service.talkingUser.iId == me.iId;
        service.keyCharacteristic.writeBytes(talking ? LibConstants.HANDMIC_COMMAND_RED_LED_ON
                : LibConstants.HANDMIC_COMMAND_RED_LED_OFF);
        service.bleTransport.writeCharacteristic(address, service.keyCharacteristic, null);
    }
}
