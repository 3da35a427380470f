// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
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
        TIMManager.download(path, uuid, target, cb);
    }
}
