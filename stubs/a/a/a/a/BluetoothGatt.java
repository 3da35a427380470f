// Stand-in for the Broadcom BLE SDK (called under these names only): that stack is not on this device, so no proxy ever arrives.
package a.a.a.a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.List;

public interface BluetoothGatt extends BluetoothProfile {
    boolean registerApp(BluetoothGattCallback callback);

    void startScan();

    void stopScan();

    boolean connect(BluetoothDevice device, boolean autoConnect);

    void cancelConnection(BluetoothDevice device);

    boolean discoverServices(BluetoothDevice device);

    List<BluetoothGattService> getServices(BluetoothDevice device);

    boolean readCharacteristic(BluetoothGattCharacteristic characteristic);

    boolean writeCharacteristic(BluetoothGattCharacteristic characteristic);

    boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable);

    boolean readDescriptor(BluetoothGattDescriptor descriptor);

    boolean writeDescriptor(BluetoothGattDescriptor descriptor);
}
