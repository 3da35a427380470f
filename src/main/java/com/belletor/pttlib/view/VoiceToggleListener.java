/*
 * Click handler that toggles the service's voice setting, doing nothing while the floating view
 * has no service.
 */
package com.belletor.pttlib.view;

import android.view.View;

class VoiceToggleListener implements View.OnClickListener{
    final FloatPttView controller;

    VoiceToggleListener(FloatPttView controller){
        this.controller = controller;
    }

    public void onClick(View view){
        if(controller.service != null) {
            controller.service.toggleVoiceOn();
        }
    }
}
