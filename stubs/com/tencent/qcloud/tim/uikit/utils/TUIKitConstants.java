// Stand-in for the TUIKit chat UI module: called members only.
package com.tencent.qcloud.tim.uikit.utils;

import android.os.Environment;

public class TUIKitConstants {
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/imkit/";
    public static final String IMAGE_DOWNLOAD_DIR = ROOT + "image/download/";
    public static final String VIDEO_DOWNLOAD_DIR = ROOT + "video/download/";
}
