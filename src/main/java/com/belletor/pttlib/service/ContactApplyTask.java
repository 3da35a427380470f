/*
 * Reports a contact apply reply. process plays the apply-contact sound with argument 0, but only
 * when the reply was accepted. notifyObserver passes the same accepted flag and contact to
 * onApplyContactReceived, so observers see rejections too.
 */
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

    ContactApplyTask(InterpttService.UiObserverDispatcher dispatcher, boolean accepted, Contact contact) {
        dispatcher.super();
        owner = dispatcher;
        // accepted is final and drives both the sound and the observer call, so the two always
        // agree.
        this.accepted = accepted;
        this.contact = contact;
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
