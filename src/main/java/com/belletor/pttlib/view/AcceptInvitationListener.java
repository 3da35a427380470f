/*
 * Accept button handler for the invitation alert: reports acceptance to the bound service through
 * the alert's connection, then closes the alert.
 */
package com.belletor.pttlib.view;

import android.view.View;

class AcceptInvitationListener implements View.OnClickListener{
    final AlarmServiceConnection connection;

    AcceptInvitationListener(AlarmServiceConnection connection){
        this.connection = connection;
    }

    public void onClick(View view){
        connection.alert.mService.acceptInvitation(true);
        connection.alert.finish();
    }
}
