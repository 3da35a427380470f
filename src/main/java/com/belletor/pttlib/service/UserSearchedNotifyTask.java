/*
 * Forwards one user search result to observers through onUserSearched. process does nothing, so no
 * service state changes.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

import com.belletor.pttlib.service.model.User;

/**
 * 搜索用户结果通知任务
 */
class UserSearchedNotifyTask extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.UiObserverDispatcher owner;
    private final User user;

    UserSearchedNotifyTask(InterpttService.UiObserverDispatcher dispatcher, User user) {
        dispatcher.super();
        owner = dispatcher;
        this.user = user;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        baseServiceObserver.onUserSearched(user);
    }

    @Override
    public void process() {
        //dummy
    }
}
