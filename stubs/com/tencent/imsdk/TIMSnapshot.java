// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
package com.tencent.imsdk;

public class TIMSnapshot {
    String uuid;
    String path;

    public String getUuid() {
        return uuid;
    }

    public void getImage(String target, TIMCallBack cb) {
        TIMManager.download(path, uuid, target, cb);
    }
}
