/*
 * Push-to-talk on a view of the alert: a press calls userPressDown, and a release or cancel calls
 * userPressUp.
 */
package com.belletor.pttlib.view;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

class PttTouchListener implements View.OnTouchListener {
    final PhoneAlert alert;

    PttTouchListener(PhoneAlert p_alert) {
        alert = p_alert;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false while not bound, so the event is not consumed.
        if (alert.mService == null) {
            return false;
        } else {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // On Android M and later, without the record-audio permission the press only asks
                // for it and talking does not start; the release still sends userPressUp.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && alert.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> l_prin = new ArrayList<>();
                    l_prin.add(Manifest.permission.RECORD_AUDIO);
                    alert.requestPermissions(l_prin.toArray(new String[l_prin.size()]), PhoneAlert.SDK_PERMISSION_REQUEST);
                } else {
                    alert.mService.userPressDown();
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                    || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                alert.mService.userPressUp();
            }
            return true;
        }
    }
}
