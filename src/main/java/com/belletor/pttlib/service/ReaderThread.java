/*
 * Subclasses supply readNext; callers construct the reader, call start once and may call
 * stopAndJoin, and threads waiting on lock are notified when the loop ends.
 */
package com.belletor.pttlib.service;

import android.util.Log;

import java.io.IOException;

/**
 * A polling thread which repeatedly calls {@link #readNext()} while it is
 * running.
 */
public abstract class ReaderThread  {

    /**
     * Field initializers run before the constructor body, so runner exists when the Thread is
     * built; reassigning it later does not affect that thread.
     */
    protected Runnable runner=new ReaderLoopTask(this);
    private final Thread thread;

    /**
     * The lock which is notified when the polling loop ends.
     */
    final Object lock;
    /**
     * Whether the polling loop is still running and should continue.
     */
    boolean running;

    /**
     * Creates a new ReaderThread with the given name which does not start
     * reading until {@link #start()} is called.
     * 
     * @param lock
     *            the lock which is notified when the polling loop ends
     * @param threadName
     *            The name for the thread.
     */
    public ReaderThread(final Object lock, final String threadName) {
        this.lock = lock;
        this.running = true;
        this.thread = new Thread(this.runner, threadName);
    }


    /**
     * @return Whether the polling has begun and not yet ended.
     */
    public boolean isRunning() {
        // running is true from construction, so the isAlive check is what makes this false before
        // start and after the thread exits.
        return this.running && this.thread.isAlive();
    }

    /**
     * @throws IOException
     *             If the method needs to indicate an IO-related problem
     */
    protected abstract void readNext() throws IOException;

    /**
     * Begin reading.
     */
    public void start() {
        this.thread.start();
    }

    /**
     * Interrupts the polling thread and waits for it to finish.
     */
    public void stopAndJoin() {
        this.thread.interrupt();
        try {
            this.thread.join();
        } catch (InterruptedException e) {
            // If the wait is interrupted, the method logs, interrupts the reader thread again and
            // returns without knowing it has finished.
            Log.w("pttlib", e);
            this.thread.interrupt();
        }
    }

}
