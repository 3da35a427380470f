package com.belletor.pttlib.service;

import android.os.RemoteException;

/**
 * 获取成员完成任务
 */
class MembersGotTask extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.UiObserverDispatcher owner;
    private final int memberCount;
    private final String memberInfo;

    MembersGotTask(InterpttService.UiObserverDispatcher dispatcher, int count, String members) {
        dispatcher.super();
        owner = dispatcher;
        memberCount = count;
        memberInfo = members;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        baseServiceObserver.onMembersGot(memberCount, memberInfo);
    }

    /**
     * Nothing is processed. count and members go to onMembersGot unchanged, with members as a
     * single string.
     */
    @Override
    public void process() {
        //dummy
    }
}
