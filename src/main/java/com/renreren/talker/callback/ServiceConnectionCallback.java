/*
 * Single-method interface taking a component name and the IBinder supplied for it.
 */
package com.renreren.talker.callback;

import android.content.ComponentName;
import android.os.IBinder;

public interface ServiceConnectionCallback {
    void onServiceConnected(ComponentName name, IBinder service);
}
