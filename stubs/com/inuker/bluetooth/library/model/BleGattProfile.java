// Stand-in for the BluetoothKit library: called members only.
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BleGattProfile {
    private final Map<UUID, Set<UUID>> characters = new HashMap<>();

    public BleGattProfile(List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            Set<UUID> set = characters.get(service.getUuid());
            if (set == null) {
                set = new HashSet<>();
                characters.put(service.getUuid(), set);
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                set.add(characteristic.getUuid());
            }
        }
    }

    public boolean containsCharacter(UUID service, UUID character) {
        Set<UUID> set = characters.get(service);
        return set != null && set.contains(character);
    }
}
