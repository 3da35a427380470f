// Stand-in for the Broadcom BLE SDK (called under these names only): that stack is not on this device, so no proxy ever arrives.
package a.a.a.a;

import java.util.List;
import java.util.UUID;

public interface BluetoothGattService {
    UUID getUuid();

    List<BluetoothGattCharacteristic> getCharacteristics();
}
