/*
 * Turns push-to-talk button broadcasts from many device families into presses and releases on the
 * service. Actions are compared in order with case-sensitive equals, the first match wins, and
 * unknown actions are ignored. Presses go either to pttKeyDown(1, tag), whose string tag differs
 * per branch, or straight to userPressDown; releases always go to userPressUp, sometimes after
 * logging a tag. Each branch reads the key state from its own extra, so the extra names and values
 * must match what the sending device broadcasts.
 */
package com.belletor.pttlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

class PttKeyReceiver extends BroadcastReceiver {
    private final InterpttService service;

    PttKeyReceiver(InterpttService instance){
        service=instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.zello.ptt.toggle") || action.equals("com.kodiak.intent.action.PTT_BUTTON")) {
            // These two actions carry a KeyEvent; only ACTION_DOWN and ACTION_UP are acted on, and
            // other key actions are ignored.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    service.pttKeyDown(1, "7");
                    break;
                case KeyEvent.ACTION_UP:
                    service.appendDebugLog("userPressUp","7");
                    service.userPressUp();
                    break;

            }
        } else if (action.equals("android.intent.action.PTT")) {
            // The keycode extra must be present as an Integer because it is unboxed by a cast with
            // no default; 1 presses, 3 releases, and any other value is ignored.
            int keyCode = (Integer) intent.getExtras().get("keycode");
            switch (keyCode) {
                case 1:
                    service.pttKeyDown(1, "8");
                    break;
                case 3:
                    service.appendDebugLog("userPressUp","8");
                    service.userPressUp();
                    break;
            }
        } else if (action.equals(Intent.ACTION_GLOBAL_BUTTON)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int keyCode = event.getKeyCode();
            // Only key code 265 is handled; any action other than ACTION_UP, not just ACTION_DOWN,
            // counts as a press.
            if (keyCode != 265) {
                return;
            }
            int keyAction = event.getAction();
            if (keyAction == KeyEvent.ACTION_UP) {
                service.userPressUp();
            } else {
                service.userPressDown();
            }
        } else if (action.equals("com.android.action.OPEN_THIRDPARTY_PTT_APPLICATION")) {
            // A missing fromPttDown extra reads as false and therefore releases.
            if (intent.getBooleanExtra("fromPttDown", false)) {
                service.userPressDown();
            } else {
                service.userPressUp();
            }
        }else if (action.equals("android.intent.action.FUN_KEY")) {

            if (intent.getBooleanExtra("keydown", false)) {
                service.pttKeyDown(1, "6");
            } else {
                service.appendDebugLog("userPressUp","6");
                service.userPressUp();
            }
        } else if (action.equals("com.meigsmart.meigkeyaccessibility.onkeyevent")) {
            // Both extras default to -1, so a broadcast without them falls through; for F12,
            // action 0 presses, 1 releases, and anything else is ignored.
            int psaction = intent.getIntExtra("action", -1);
            int keyCode = intent.getIntExtra("keycode", -1);
            switch (keyCode) {
                case KeyEvent.KEYCODE_F12:
                    if (psaction == 0) {
                        service.userPressDown();
                    } else if (psaction == 1) {
                        service.userPressUp();
                    }
                    break;
            }
        }else if(action.equals("android.intent.action.ppt")){
            // This "ppt" action is distinct from the lower-case "ptt" one below; here isKeyDown
            // has a false default and presses go to userPressDown.
            if (intent.getBooleanExtra("isKeyDown", false)) {
                service.userPressDown();
            } else {
                service.userPressUp();
            }
        }else if(action.equals("android.intent.action.ptt")){
            // Here isKeyDown is read from the raw extras and unboxed, so it must be present as a
            // Boolean.
            if ((boolean)intent.getExtras().get("isKeyDown")) {
                service.pttKeyDown(1, "9");
            }
            else {
                service.appendDebugLog("userPressUp","7");
                service.userPressUp();
            }
        }else if(action.equals("android.intent.action.PTT.down")){
            // While pttLocked is set, both PTT.down and PTT.up are ignored, so a lock taken during
            // a press leaves that release unhandled by these two branches.
            if (!service.pttLocked) {
                service.pttKeyDown(1, "11");
            }
        }
        else if(action.equals("android.intent.action.PTT.up")){
            if (!service.pttLocked) {
                service.userPressUp();
            }
        }
        else if(action.equals("com.android.action.ptt")){
            // ptt_action 1 presses; any other value, including a missing extra read as 0,
            // releases.
            if(intent.getIntExtra("ptt_action", 0)==1){
                service.pttKeyDown(1, "9");
            } else {
                service.userPressUp();
            }
        }
        else if (action.equals("com.sonim.intent.action.PTT_KEY_DOWN")
              ||action.equals("com.runbo.ptt.key.down")
              ||action.equals("com.zello.ptt.down")
              ||action.equals("com.android.intent.ptt.down")
              ||action.equals("com.chivin.action.MEDIA_PTT_DOWN")
              ||action.equals("com.runbo.poc.key.down")
              ||action.equals("com.android.ctyon.PTT.KEY_DOWN")
                    ||action.equals("ACTION_ONEKEY_HANDPHONE_DOWN")
                    ||action.equals("unipro.hotkey.ptt.down")
                    ||action.equals("android.intent.action.PPT.down")
                    ||action.equals("com.yl.ptt.keydown")
                    ||action.equals("com.simware.ACTION_PPTDOWN")
                    ||action.equals("android.intent.action.DOWN_PTT_KEY")
                    ||action.equals("com.android.ctyon.PTT.KEY_DOWN")
                    ||action.equals("com.corget.ptt.down")
                    ||action.equals("com.ntdj.ptt_down")
                    ||action.equals("android.intent.action.side_key.keydown.PTT")
                    ||action.equals("com.belletor.action.ptt.down")
                ) {
            // Every action in the list maps to the same press with tag 10; an action listed twice
            // changes nothing.
            service.pttKeyDown(1, "10");
        } else if (action.equals("com.sonim.intent.action.PTT_KEY_UP")
                ||action.equals("com.runbo.ptt.key.up")
                ||action.equals("com.zello.ptt.up")
                ||action.equals("com.android.intent.ptt.up")
                ||action.equals("com.chivin.action.MEDIA_PTT_UP")
                ||action.equals("com.runbo.poc.key.up")
                ||action.equals("com.android.ctyon.PTT.KEY_UP")
                ||action.equals("ACTION_ONEKEY_HANDPHONE_UP")
                ||action.equals("unipro.hotkey.ptt.up")
                ||action.equals("android.intent.action.PPT.up")
                ||action.equals("com.yl.ptt.keyup")
                ||action.equals("com.simware.ACTION_PPTUP")
                ||action.equals("android.intent.action.UP_PTT_KEY")
                ||action.equals("com.android.ctyon.PTT.KEY_UP")
                ||action.equals("com.corget.ptt.up")
                ||action.equals("com.ntdj.ptt_up")
                ||action.equals("android.intent.action.side_key.keyup.PTT")
                ||action.equals("com.belletor.action.ptt.up")
                ) {
            // These are the release counterparts of the press list, handled through userPressUp
            // with no tag logged.
            service.userPressUp();
        }
    }
}
