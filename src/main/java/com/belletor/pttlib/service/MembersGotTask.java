package com.belletor.pttlib.service;

import android.os.RemoteException;

/**
 * 获取成员完成任务
 */
class MembersGotTask extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.UiObserverDispatcher owner;
    private final int channelId;
    private final String members;

    MembersGotTask(InterpttService.UiObserverDispatcher dispatcher, int channelId, String members) {
        dispatcher.super();
        owner = dispatcher;
        this.channelId = channelId;
        this.members = members;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        baseServiceObserver.onMembersGot(channelId, members);
    }

    /**
     * Nothing is processed. channelId and members go to onMembersGot unchanged, with members as a
     * single string.
     */
    @Override
    public void process() {
        //dummy
    }
}
