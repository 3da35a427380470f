/*
 * Starts the IM and Bluetooth voice managers when the process starts and keeps a static handle to
 * the application. Every paused activity records the current time in AppPrefs and marks the
 * session active.
 */
package com.renreren.talker.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.BluetoothVoiceManager;
import com.renreren.talker.util.ImManager;

public class TalkerApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static TalkerApplication instance;

    public static TalkerApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set in attachBaseContext, which runs before onCreate, so getInstance already returns the
        // application while the managers initialize.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ImManager.getInstance().init(this);
        BluetoothVoiceManager.getInstance().init(this);
        // Registered last, so pause tracking begins only after both managers are set up; the other
        // lifecycle callbacks are left empty.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Leaving a screen marks the session active from now on; AppPrefs.isSessionExpired reads it.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        AppPrefs.getInstance().sessionActive = true;
        AppPrefs.getInstance().lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
