/*
 * Passes a found Bluetooth device to a UI observer; it keeps no device list and does nothing after
 * notifying.
 */
package com.belletor.pttlib.service;

import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;

class LeDeviceFoundEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {
    final InterpttService.UiObserverDispatcher owner;
    final BluetoothDevice device;

    LeDeviceFoundEvent(InterpttService.UiObserverDispatcher owner, BluetoothDevice bluetoothDevice) {
        owner.super();
        this.owner = owner;
        this.device = bluetoothDevice;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
        // Unlike the channel and user added events, this is delivered without checking the
        // connection state.
        observer.onLeDeviceFound(this.device);
    }

    @Override
    public void afterNotify() {
    }
}
