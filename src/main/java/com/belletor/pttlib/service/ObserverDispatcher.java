/*
 * The released check happens once at the start of run, so an event already running finishes even
 * if release is called meanwhile; release cannot be undone.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;
import android.util.Log;

/**
 * Base of the service's dispatchers. Each event is an ObserverNotifier posted to the UI handler: it
 * changes service state (execute, process), tells every observer (notifyObserver, notifyObservers)
 * and then finishes (afterNotify). Events of a released dispatcher are dropped.
 */
public abstract class ObserverDispatcher {
    InterpttService service;
    /**
     * volatile so a release from another thread is seen by the next event that runs.
     */
    private volatile boolean released = false;

    public void release() {
        released = true;
    }

    /**
     * An inner class, so every notifier reads the released flag of the dispatcher that made it.
     */
    public abstract class ObserverNotifier implements Runnable {
        protected abstract Iterable<BaseServiceObserver> observers();

        protected void execute() {
        }

        protected void process() {
        }

        protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
        }

        protected void notifyObservers(BaseServiceObserver observer) throws RemoteException {
        }

        protected void afterNotify() {
        }

        @Override
        public final void run() {
            if (released) {
                return;
            }
            execute();
            process();
            for (BaseServiceObserver observer : observers()) {
                // A RemoteException from one observer is logged, the rest are still told and
                // afterNotify still runs; any other exception leaves run.
                try {
                    notifyObserver(observer);
                    notifyObservers(observer);
                } catch (RemoteException e) {
                    Log.e("pttlib", "Failed to notify observer", e);
                }
            }
            afterNotify();
        }
    }
}
