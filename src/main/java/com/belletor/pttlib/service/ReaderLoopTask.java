/*
 * Runs a ReaderThread: calls readNext until the reader stops running or reading throws, then
 * always clears running and wakes every thread waiting on the reader's lock.
 */
package com.belletor.pttlib.service;

import android.util.Log;

import java.io.IOException;

class ReaderLoopTask implements Runnable {

    private final ReaderThread reader;

    ReaderLoopTask(ReaderThread reader){
        this.reader=reader;
    }

    @Override
    public void run() {
        try {
            while(reader.isRunning()) {
                reader.readNext();
            }
        } catch(IOException ioe) {
            // An IOException after running was cleared is treated as part of shutdown and dropped.
            if(reader.isRunning()) {
                Log.e("pttlib", "Error reading socket", ioe);
            }
        } finally {
            reader.running = false;
            synchronized(reader.lock) {
                reader.lock.notifyAll();
            }
        }
    }
}
