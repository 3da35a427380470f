package com.renreren.talker.util;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "talker";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
