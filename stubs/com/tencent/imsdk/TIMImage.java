// Stand-in for the Tencent IM SDK 4.x (in-process IM for all users of this app): called members only.
package com.tencent.imsdk;

public class TIMImage {
    private final TIMImageType type;
    private final String uuid;
    private final String path;

    TIMImage(TIMImageType type, String uuid, String path) {
        this.type = type;
        this.uuid = uuid;
        this.path = path;
    }

    public TIMImageType getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public void getImage(String target, TIMCallBack cb) {
        TIMManager.copyFile(path, target, cb);
    }
}
