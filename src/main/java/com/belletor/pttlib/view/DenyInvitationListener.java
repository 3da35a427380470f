/*
 * Deny button handler for the invitation alert: reports refusal to the bound service through the
 * alert's connection, then closes the alert.
 */
package com.belletor.pttlib.view;

import android.view.View;

class DenyInvitationListener implements View.OnClickListener{
    final AlarmServiceConnection connection;

    DenyInvitationListener(AlarmServiceConnection connection){
        this.connection = connection;
    }

    public void onClick(View view){
        connection.alert.mService.acceptInvitation(false);
        connection.alert.finish();
    }
}
