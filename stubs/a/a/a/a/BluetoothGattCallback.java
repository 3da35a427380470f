// Stand-in for the Broadcom BLE SDK (called under these names only): that stack is not on this device, so no proxy ever arrives.
package a.a.a.a;

import android.bluetooth.BluetoothDevice;

public abstract class BluetoothGattCallback {

    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
    }

    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
    }

    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    public void onAppRegistered(int status) {
    }

    public void onServicesDiscovered(BluetoothDevice device, int status) {
    }

    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
    }
}
