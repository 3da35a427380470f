/*
 * Binding stores the service from the local binder in the alert and registers the alert's
 * observer; disconnection clears both references, so other listeners see mService as null.
 */
package com.belletor.pttlib.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belletor.pttlib.service.InterpttService;

class PhoneAlertServiceConnection implements ServiceConnection {
    final PhoneAlert alert;

    PhoneAlertServiceConnection(PhoneAlert p_alert) {
        alert = p_alert;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        InterpttService.LocalBinder binder = (InterpttService.LocalBinder) service;
        alert.mService = binder.getService();
        alert.mService.registerObserver(alert.serviceObserver);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        alert.mService = null;
        alert.mServiceConnection = null;
    }
}
