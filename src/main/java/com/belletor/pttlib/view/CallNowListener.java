/*
 * Call button handler: dials the caller's number directly and closes the alert.
 */
package com.belletor.pttlib.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

class CallNowListener implements View.OnClickListener{
    final CallPassengerAlert alert;

    CallNowListener(CallPassengerAlert alert){
        this.alert = alert;
    }

    @SuppressLint(value = {"MissingPermission"})
    public void onClick(View view){
        try{
            // ACTION_CALL places the call without a dialer step and needs the CALL_PHONE
            // permission; if starting it throws, the alert stays open and a long toast is shown
            // instead.
            Intent intent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + alert.phoneCaller));
            alert.startActivity(intent);
            alert.finish();
            return;
        }catch(RuntimeException e){
            Toast.makeText(alert.getApplicationContext(),
                    "\u8bf7\u6253\u5f00\u62e8\u6253\u7535\u8bdd\u6743\u9650",
                    Toast.LENGTH_LONG).show();
        }
    }
}
