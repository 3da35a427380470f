/*
 * Reports a removed user to a UI observer and afterward clears that user's talking state if they
 * were the one talking.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

import com.belletor.pttlib.service.model.User;

class UserRemovedEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {
    final InterpttService.UiObserverDispatcher owner;
    final User user;

    UserRemovedEvent(InterpttService.UiObserverDispatcher uiObserverDispatcher, User user) {
        uiObserverDispatcher.super();
        this.owner = uiObserverDispatcher;
        this.user = user;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        baseServiceObserver.onUserRemoved(this.user);
    }

    @Override
    protected void afterNotify() {
        // Matched by iId against talkingUserId, so a departing talker is not left marked as
        // talking; the user is not removed from userList here.
        if (this.user.iId == this.owner.service.talkingUserId) {
            this.owner.service.setLocalTalking(this.user, false);
        }
    }
}
