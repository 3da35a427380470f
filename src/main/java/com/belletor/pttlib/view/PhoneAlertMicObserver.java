/*
 * Forwards each mic state change reported by the service to the alert's refreshMicState, so the
 * alert's display follows the service.
 */
package com.belletor.pttlib.view;

import android.os.RemoteException;

import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;

class PhoneAlertMicObserver extends BaseServiceObserver {
    final PhoneAlert alert;

    PhoneAlertMicObserver(PhoneAlert p_alert) {
        alert = p_alert;
    }

    @Override
    public void onMicStateChanged(InterpttService.MicState micState) throws RemoteException {
        alert.refreshMicState(micState);
    }
}
