/*
 * Reports a new user to a UI observer while connected, then adds the user to the service's
 * userList. It also plays the enter-channel sound when another user joins the temporary channel
 * that the current user is in.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

import com.belletor.pttlib.service.model.User;

class UserAddedEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {
    final InterpttService.UiObserverDispatcher owner;
    final User user;

    UserAddedEvent(InterpttService.UiObserverDispatcher uiObserverDispatcher, User user) {
        uiObserverDispatcher.super();
        this.owner = uiObserverDispatcher;
        this.user = user;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        if (this.owner.service.connState == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
            baseServiceObserver.onUserAdded(this.user);
        }
    }

    @Override
    public void afterNotify() {
        // The channel id stays 0 when the user has no channel; ids 0 and -1 both skip the sound.
        int i = 0;
        // The user is added even if the connection check kept the observer from hearing of it, and
        // duplicates are not checked.
        this.owner.service.userList.add(this.user);
        if (this.user.getChannel() != null) {
            i = this.user.getChannel().id;
        }
        // Another user joined the current temporary channel
        if (!(i == 0 || i == -1 || this.owner.service.getCurrentChannel() == null || this.owner.service.getCurrentUser() == null || i != this.owner.service.getCurrentChannel().id || this.user.iId == this.owner.service.getCurrentUser().iId || !this.owner.service.getCurrentChannel().isTemporary)) {
            // All conditions must hold. For example, with the added user in channel 5, the current
            // channel 5 marked temporary, and a different iId from the current user, the sound
            // plays.
            this.owner.service.playSound(InterpttService.SOUND_ENTER_CHANNEL, 0);
        }
    }
}
