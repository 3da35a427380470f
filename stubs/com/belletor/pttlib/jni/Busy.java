// Stand-in for the native busy-line driver of the TOTALK CallLink/AllLink hardware (JNI): plain
// stand-in, there is no such device here; it keeps the state written to it.
package com.belletor.pttlib.jni;

public class Busy {
    private static boolean open;
    private static int state;

    public static synchronized void Openbusy() {
        open = true;
    }

    public static synchronized void Closebusy() {
        open = false;
    }

    public static synchronized void Writebusy(int value) {
        if (open) {
            state = value;
        }
    }

    public static synchronized void Ath(byte[] challenge) {
    }
}
