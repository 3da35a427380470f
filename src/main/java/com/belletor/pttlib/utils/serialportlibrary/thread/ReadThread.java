/*
 * Background reader that pulls chunks of up to 1024 bytes from an input stream and hands each
 * chunk, copied to its exact length, to the subclass's onDataReceived on this thread. The loop
 * ends when the thread is interrupted, the stream field is null, a read returns no bytes or end of
 * stream, or an IOException occurs.
 */
package com.belletor.pttlib.utils.serialportlibrary.thread;

import java.io.IOException;
import java.io.InputStream;

public abstract class ReadThread extends Thread {
    private InputStream inputStream;
    private byte[] buffer;

    public ReadThread(InputStream inputStream) {
        this.inputStream = inputStream;
        this.buffer = new byte[1024];
    }

    public abstract void onDataReceived(byte[] data);

    /**
     * Interrupts the loop and closes the stream; the field is set to null only when close
     * succeeds, and run returns at its null check on the next pass.
     */
    public void close() {
        interrupt();
        if (null != inputStream) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public void run() {
        super.run();
        while (!isInterrupted()) {
            try {
                if (null == inputStream) {
                    return;
                }
                int size = inputStream.read(buffer);
                if (-1 != size && size > 0) {
                    // A fresh array per chunk is needed because buffer is overwritten by the next
                    // read.
                    byte[] data = new byte[size];
                    System.arraycopy(buffer, 0, data, 0, size);
                    onDataReceived(data);
                } else {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
