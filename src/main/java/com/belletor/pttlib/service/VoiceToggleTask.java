/*
 * Forwards the voice toggle flag set at construction to observers through onVoiceToggleChanged.
 * process does nothing.
 */
package com.belletor.pttlib.service;

import android.os.RemoteException;

/**
 * 语音开关设置任务
 */
class VoiceToggleTask extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.UiObserverDispatcher owner;
    private final boolean enabled;

    VoiceToggleTask(InterpttService.UiObserverDispatcher dispatcher, boolean on) {
        dispatcher.super();
        owner = dispatcher;
        enabled = on;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        baseServiceObserver.onVoiceToggleChanged(enabled);
    }

    @Override
    public void process() {
        //dummy
    }
}
