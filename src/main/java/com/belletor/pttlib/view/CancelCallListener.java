/*
 * Cancel button handler: closes the call alert without placing a call.
 */
package com.belletor.pttlib.view;

import android.view.View;

class CancelCallListener implements View.OnClickListener{
    final CallPassengerAlert alert;

    CancelCallListener(CallPassengerAlert alert){
        this.alert = alert;
    }

    public void onClick(View view){
        alert.finish();
    }
}
