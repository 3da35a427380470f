/*
 * Audio dispatcher command that sends one short volume level to each observer. Its execute is
 * empty. A RemoteException from an observer is caught and printed here, so it does not leave
 * notifyObservers.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

class VolumeDataCommand extends InterpttService.AudioObserverDispatcher.AudioObserverBase {

    private final short data;
    final InterpttService.AudioObserverDispatcher outer;

    VolumeDataCommand(InterpttService.AudioObserverDispatcher dispatcher, short data) {
        dispatcher.super();
        outer = dispatcher;
        this.data = data;
    }

    @Override
    public void execute() {

    }

    @Override
    protected void notifyObservers(BaseServiceObserver observer) throws RemoteException {

        try {
            observer.onNewVolumeData(data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
