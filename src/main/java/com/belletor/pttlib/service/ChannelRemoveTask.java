/*
 * Removes one channel by id from the service's channel list and keeps it so observers get it
 * through onChannelRemoved. If the removed id was the current channel, the service moves to
 * channel 0.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

import com.belletor.pttlib.service.model.Channel;

/**
 * 频道删除任务
 */
class ChannelRemoveTask extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.UiObserverDispatcher owner;
    private final int channelId;
    private Channel removedChannel;

    ChannelRemoveTask(InterpttService.UiObserverDispatcher dispatcher, int channel) {
        dispatcher.super();
        owner = dispatcher;
        channelId = channel;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        baseServiceObserver.onChannelRemoved(removedChannel);
    }

    @Override
    public void process() {
        int i;
        // The loop removes only the first entry with a matching id and skips null entries; the
        // break also stops indices shifting under the loop after removal.
        for (i = 0; i < owner.service.channelList.size(); i++) {
            Channel channel = owner.service.channelList.get(i);
            if (channel != null && channel.id == channelId) {
                removedChannel = owner.service.channelList.remove(i);
                break;
            }
        }
        // This check reads the current channel, not the list, so it still switches to channel 0
        // even when no entry was found to remove.
        if (owner.service.getCurrentChannel() != null && channelId == owner.service.getCurrentChannel().id) {
            //当前频道被删除时进入频道0
            owner.service.enterChannel(0);
        }
    }
}
