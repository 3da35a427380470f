// Stand-in for the Tencent IM SDK 4.x (in-process IM for all users of this app): called members only.
package com.tencent.imsdk;

public class TIMVideo {
    String uuid;
    String path;
    long duration;

    public long getDuaration() {
        return duration;
    }

    public String getUuid() {
        return uuid;
    }

    public void getVideo(String target, TIMCallBack cb) {
        TIMManager.copyFile(path, target, cb);
    }
}
