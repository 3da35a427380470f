/*
 * Dispatcher command for a handmic state change on a Bluetooth device. execute updates the
 * service's handmic state and side effects, and notifyObservers passes the device and state to
 * each observer.
 */
package com.belletor.pttlib.service;

import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;

class HandmicStateCommand extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final BluetoothDevice        device;
    private final InterpttService.HandmicState  state;
    final InterpttService.UiObserverDispatcher outer;

    HandmicStateCommand(InterpttService.UiObserverDispatcher dispatcher, BluetoothDevice device, InterpttService.HandmicState state) {
        // UiObserverBase is an inner class of the dispatcher, so its constructor must be called
        // through the dispatcher instance.
        dispatcher.super();
        outer = dispatcher;
        this.device = device;
        this.state = state;
    }

    @Override
    protected void notifyObservers(BaseServiceObserver observer) throws RemoteException {
        observer.onTargetHandmicStateChanged(device, state);
    }

    @Override
    public void execute() {
        // Ignores the event when no handmic is tracked or the event comes from a different device,
        // so only the tracked device changes service state.
        if (outer.service.handmicDevice == null || !device.equals(outer.service.handmicDevice)) {
            return;
        }
        outer.service.handmicState = state;
        // On disconnect, userPressUp is called and logged with tag 17. On connect, the busy state
        // is reported again.
        if (state == InterpttService.HandmicState.HANDMIC_DISCONNECTED) {
            outer.service.appendDebugLog("userPressUp", "17");
            outer.service.userPressUp();

        } else if (state == InterpttService.HandmicState.HANDMIC_CONNECTED) {
            outer.service.reportBusyState();
        }

        // Runs for every state of the matching device, including states that are neither connected
        // nor disconnected.
        outer.service.reportAudioSource();
    }

}
