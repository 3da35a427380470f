/*
 * Replaces the cached copy of an updated user. If that user is recorded as talking but is now in a
 * different channel from the current one, it clears their local talking state. notifyObserver
 * passes the new User on.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

import com.belletor.pttlib.service.model.User;

class UserUpdateEvent extends InterpttService.UiObserverDispatcher.UiObserverBase {

  private final InterpttService.UiObserverDispatcher outer;

  private final User user;

  UserUpdateEvent(InterpttService.UiObserverDispatcher instance, User u) {
    instance.super();
    outer = instance;
    user = u;
  }

  @Override
  protected void notifyObserver(BaseServiceObserver observer) throws RemoteException {
    observer.onUserUpdated(user);
  }

  @Override
  public void execute() {
    for (User u : outer.service.userList) {
      // There is no break, so every entry with the same id is replaced.
      if (u.iId == user.iId) {
        outer.service.userList.set(outer.service.userList.indexOf(u), user);
      }
    }

    if (user.iId == outer.service.talkingUserId
        && user.getChannel() != null
        && outer.service.getCurrentChannel() != null) {
      if (user.getChannel().id != outer.service.getCurrentChannel().id) {
        outer.service.setLocalTalking(user, false);
      }
    }
  }
}
