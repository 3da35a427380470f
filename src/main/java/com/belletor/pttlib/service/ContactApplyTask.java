package com.belletor.pttlib.service;

import android.os.RemoteException;

import com.belletor.pttlib.service.model.Contact;

/**
 * 联系人申请任务
 */
class ContactApplyTask extends InterpttService.UiObserverDispatcher.UiObserverBase {
    private final InterpttService.UiObserverDispatcher owner;
    private final boolean accepted;
    private final Contact contact;

    ContactApplyTask(InterpttService.UiObserverDispatcher dispatcher, boolean cmd, Contact contact1) {
        dispatcher.super();
        owner = dispatcher;
        accepted = cmd;
        contact = contact1;
    }

    @Override
    protected void notifyObserver(BaseServiceObserver baseServiceObserver) throws RemoteException {
        baseServiceObserver.onApplyContactReceived(accepted, contact);
    }

    /**
     * The apply-contact sound plays only when accepted is true. Observers get onApplyContactReceived with
     * the same flag either way.
     */
    @Override
    public void process() {
        if (accepted) {
            owner.service.playSound(InterpttService.SOUND_APPLY_CONTACT, 0);
        }
    }
}
