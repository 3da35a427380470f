/*
 * Stops a talk for one channel: press-up is issued only if the given channel id is still the
 * service's current channel, so a release aimed at a channel already left is dropped.
 * notifyObserver is empty.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

/**
 * 当前频道松开通话任务
 */
class ChannelPressUpTask extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.UiObserverDispatcher owner;
    private final int channelId;

    ChannelPressUpTask(InterpttService.UiObserverDispatcher dispatcher, int channel) {
        dispatcher.super();
        owner = dispatcher;
        channelId = channel;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        //dummy
    }

    @Override
    public void process() {
        if (owner.service.getCurrentChannel() != null && owner.service.getCurrentChannel().id == channelId) {
            // The "19" tag marks this call site in the debug log, as other sources use "4", "5",
            // "21" and "22".
            owner.service.appendDebugLog("userPressUp", "19");
            owner.service.userPressUp();
        }
    }
}
