package com.belletor.pttlib.utils.serialportlibrary.callback;

/**
 * Callbacks for data received and data sent, each passed as a byte array.
 */
public interface DataCallback {
    /**
     * data is received
     *
     * @param buffer received data
     */
    void onReceived(byte[] buffer);

    /**
     * data is sent
     *
     * @param buffer sent data
     */
    void onSent(byte[] buffer);
}
