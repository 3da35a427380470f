// Stand-in for the Broadcom BLE SDK (called under these names only): that stack is not on this device, so no proxy ever arrives.
package a.a.a.a;

public interface BluetoothGattDescriptor {
    byte[] ENABLE_NOTIFICATION_VALUE = android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
    byte[] ENABLE_INDICATION_VALUE = android.bluetooth.BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
    byte[] DISABLE_NOTIFICATION_VALUE = android.bluetooth.BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

    byte[] getValue();

    BluetoothGattCharacteristic getCharacteristic();

    boolean setValue(byte[] value);
}
