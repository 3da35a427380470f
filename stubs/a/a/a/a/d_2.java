// Stand-in for the Broadcom BLE SDK (called under these names only): that stack is not on this device, so no proxy ever arrives.
package a.a.a.a;

import java.util.UUID;

public interface d_2 {
    UUID b();

    byte[] f();

    boolean a(byte[] value);

    e_2 a(UUID descriptor);
}
