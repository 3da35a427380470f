/*
 * Opens a serial device file for reading and writing. A background ReadThread passes every chunk
 * it reads to the DataCallback, and send() writes outgoing bytes. Callbacks are set first, then
 * open() is called, and it reports success or the reason for failure to the FileOpenCallback.
 * close() ends the read thread and drops both streams, after which send() returns false.
 */
package com.belletor.pttlib.utils.serialportlibrary;

import com.belletor.pttlib.utils.serialportlibrary.callback.DataCallback;
import com.belletor.pttlib.utils.serialportlibrary.callback.FileOpenCallback;
import com.belletor.pttlib.utils.serialportlibrary.thread.ReadThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A serial port as its device file: bytes read from the file go to the data callback, send()
 * writes to it.
 */
public class SerialPortManager {
    private FileOpenCallback openCallback;
    private DataCallback dataCallback;
    private FileInputStream input;
    private FileOutputStream output;
    private ReadThread readThread;

    public SerialPortManager setOpenCallback(FileOpenCallback callback) {
        openCallback = callback;
        return this;
    }

    public SerialPortManager setDataCallback(DataCallback callback) {
        dataCallback = callback;
        return this;
    }

    public boolean open(File device, int baudRate) {
        // Read and write permission on the device file is checked before anything is opened, and
        // stty is then run on it. open continues whether or not configure succeeded.
        if (!device.canRead() || !device.canWrite()) {
            if (openCallback != null) {
                openCallback.onOpenFailed(device, FileOpenCallback.OpenError.NO_READ_WRITE_PERMISSION);
            }
            return false;
        }
        SerialPortSetup.configure(device, baudRate);
        // If the output stream fails after the input has opened, close() releases the input before
        // the failure is reported.
        try {
            input = new FileInputStream(device);
            output = new FileOutputStream(device, true);
        } catch (IOException e) {
            close();
            if (openCallback != null) {
                openCallback.onOpenFailed(device, FileOpenCallback.OpenError.OPEN_FAIL);
            }
            return false;
        }
        // Received data goes to whatever DataCallback is set when it arrives. The daemon flag
        // keeps the reader thread from holding the process open.
        readThread = new ReadThread(input) {
            @Override
            public void onDataReceived(byte[] data) {
                if (dataCallback != null) {
                    dataCallback.onReceived(data);
                }
            }
        };
        readThread.setDaemon(true);
        readThread.start();
        if (openCallback != null) {
            openCallback.onOpened(device);
        }
        return true;
    }

    /**
     * Returns false without writing when the port is not open or data is null. onSent fires only
     * after both write and flush succeed.
     */
    public synchronized boolean send(byte[] data) {
        if (output == null || data == null) {
            return false;
        }
        try {
            output.write(data);
            output.flush();
        } catch (IOException e) {
            return false;
        }
        if (dataCallback != null) {
            dataCallback.onSent(data);
        }
        return true;
    }

    /**
     * When a read thread exists, closing the input is left to readThread.close(); the input is
     * closed directly only when no thread was started. Close errors are ignored, and the fields
     * are nulled, so send() fails afterwards and close() can be called again.
     */
    public synchronized void close() {
        if (readThread != null) {
            readThread.close();
            readThread = null;
        } else if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        input = null;
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
            }
            output = null;
        }
    }
}
