/*
 * Turns headset and media button events into app broadcasts, but only while the headset key
 * preference is on. Play, pause and hook keys act on key release only. They pick a toggle or an up
 * broadcast by the time since the previous release, which a static timestamp tracks. Next and
 * previous keys map press and release straight to down and up broadcasts. Handled events are
 * aborted so that later receivers of an ordered broadcast do not see them.
 */
package com.belletor.pttlib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.annotation.Keep;

@Keep
public class MediaButtonIntentReceiver extends BroadcastReceiver {
    /**
     * Starts at 0, so the first release always sends the toggle broadcast. Being static, it is
     * shared by every receiver instance in the process.
     */
    private static long lastShortPressUpTime = 0;

    public void onReceive(Context context, Intent intent) {
        String str = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(str)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) return;
            int keyCode = event.getKeyCode();
            int keyAction = event.getAction();

            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (!AppPreferences.getInstance(context).isHeadsetKeyEnabled()) {
                        break;
                    }
                    // Key presses of these keys are ignored and the broadcast is not aborted.
                    if (keyAction == KeyEvent.ACTION_UP) {
                        // Example: after an earlier release, releases at 5000 ms and 5600 ms give
                        // a toggle and then an up. A third at 7000 ms toggles again because 1400
                        // ms have passed.
                        long now = System.currentTimeMillis();
                        // A press more than a second after the last one toggles, a quick second press releases
                        if (now - lastShortPressUpTime > 1000L) {
                            context.sendBroadcast(
                                    new Intent().setAction("com.belletor.pttlib.headset.key.toggle"));
                        } else {
                            context.sendBroadcast(
                                    new Intent().setAction("com.belletor.pttlib.headset.key.up"));
                        }
                        lastShortPressUpTime = now;
                        // Stops the event from reaching lower-priority receivers when the
                        // broadcast is ordered.
                        abortBroadcast();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (!AppPreferences.getInstance(context).isHeadsetKeyEnabled()) {
                        break;
                    }
                    if (keyAction == KeyEvent.ACTION_DOWN) {
                        context.sendBroadcast(
                                new Intent().setAction("com.belletor.pttlib.headset.key.down"));
                    } else if (keyAction == KeyEvent.ACTION_UP) {
                        context.sendBroadcast(
                                new Intent().setAction("com.belletor.pttlib.headset.key.up"));
                    } else {
                        // Other actions, such as multiple-repeat events, send nothing and leave
                        // the broadcast unaborted.
                        break;
                    }
                    abortBroadcast();
                    break;
            }
        }
    }
}
