package com.renreren.talker.base;

import android.app.Application;
import android.content.Context;

public class TalkerApplication extends Application {
    private static TalkerApplication instance;

    public static TalkerApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }
}
