// Stand-in for the TUIKit chat UI module: called members only.
package com.tencent.qcloud.tim.uikit;

import android.content.Context;

import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs;

public class TUIKit {
    private static Context appContext;
    private static TUIKitConfigs configs;

    public static void init(Context context, int sdkAppId, TUIKitConfigs configs) {
        // sdkAppId is ignored here, while the real TUIKit.init also starts the IM SDK with it.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        TUIKit.configs = configs;
    }

    public static TUIKitConfigs getConfigs() {
        if (configs == null) {
            configs = new TUIKitConfigs();
        }
        return configs;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
