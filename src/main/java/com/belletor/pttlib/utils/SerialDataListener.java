/*
 * Handles bytes going through the serial port. Each received chunk is turned into text by casting
 * every byte to a char, checked for a CID= or CALLOFF= marker, and forwarded to the UartManager's
 * callback. Each sent chunk is echoed to the callback as raw data. Every chunk is examined on its
 * own, so a marker split across two reads is not seen.
 */
package com.belletor.pttlib.utils;

import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.serialportlibrary.callback.DataCallback;

class SerialDataListener implements DataCallback {
    final UartManager uartManager;

    SerialDataListener(UartManager uartmanager) {
        super();
        uartManager = uartmanager;
    }

    @Override
    public void onReceived(byte[] data) {
        StringBuffer stringbuffer = new StringBuffer();
        char chars[] = new char[data.length];
        int i = 0;
        // The index is tested before copying, so an empty array reaches the checks as empty text.
        do {
            if (i >= data.length) {
                StringBuffer text = stringbuffer.append(chars);
                if (text.toString().contains("CID=")) {
                    // CID= is tested first, so a chunk holding both markers only goes this way. If
                    // the service is not connected, that chunk is dropped without the CALLOFF=
                    // check.
                    if (uartManager.service.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                        uartManager.cidReceived = true;
                        if (uartManager.callback != null) {
                            uartManager.callback.onCid(text.toString());
                        }
                    }
                } else if (text.toString().contains("CALLOFF=")) {
                    if (uartManager.callback != null) {
                        uartManager.callback.onCallOff(text.toString());
                    }
                }
                return;
            }
            chars[i] = (char) data[i];
            i++;
        } while (true);
    }

    @Override
    public void onSent(byte[] data) {
        StringBuffer stringbuffer = new StringBuffer();
        char chars[] = new char[data.length];
        int i = 0;
        do {
            if (i >= data.length) {
                StringBuffer text = stringbuffer.append(chars);
                // An empty send still reports an empty string.
                if (uartManager.callback != null) {
                    uartManager.callback.onRawData(text.toString());
                }
                return;
            }
            chars[i] = (char) data[i];
            i++;
        } while (true);
    }
}
