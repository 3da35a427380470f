/*
 * Receives the serial port's open results but ignores them; UartManager checks the boolean
 * returned by open instead.
 */
package com.belletor.pttlib.utils;

import com.belletor.pttlib.utils.serialportlibrary.callback.FileOpenCallback;

import java.io.File;

class SerialFileListener implements FileOpenCallback {
    final UartManager uartManager;

    SerialFileListener(UartManager uartmanager) {
        super();
        uartManager = uartmanager;
    }

    @Override
    public void onOpenFailed(File file, FileOpenCallback.OpenError openerror) {
    }

    @Override
    public void onOpened(File file) {
    }
}
