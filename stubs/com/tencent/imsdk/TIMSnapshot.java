// Stand-in for the Tencent IM SDK 4.x (in-process IM for all users of this app): called members only.
package com.tencent.imsdk;

public class TIMSnapshot {
    String uuid;
    String path;

    public String getUuid() {
        return uuid;
    }

    public void getImage(String target, TIMCallBack cb) {
        TIMManager.copyFile(path, target, cb);
    }
}
