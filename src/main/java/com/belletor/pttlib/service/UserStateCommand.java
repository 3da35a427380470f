package com.belletor.pttlib.service;

import android.os.RemoteException;

import com.belletor.pttlib.service.model.User;

/**
 * Local talking state for one user; a stop also pushes a run of zero levels.
 */
class UserStateCommand extends InterpttService.AudioObserverDispatcher.AudioObserverBase {

    private final User user;
    private final boolean talking;

    final InterpttService.AudioObserverDispatcher outer;

    UserStateCommand(InterpttService.AudioObserverDispatcher dispatcher, User user, boolean talking) {
        dispatcher.super();
        outer = dispatcher;
        this.user = user;
        this.talking = talking;
    }

    @Override
    protected void notifyObservers(BaseServiceObserver observer) throws RemoteException {
        // Each stop starts a new thread.
        if (!talking) {
            new Thread(new VolumeRepeatTask(this)).start();
        }
    }

    @Override
    public void execute() {

        // Without a current user, execute does nothing.
        User currentUser = outer.service.getCurrentUser();
        if ( currentUser == null) {
            return;
        }

        outer.service.setLocalTalking(user, talking);
    }
}
