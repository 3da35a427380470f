// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
package com.tencent.imsdk;

public class TIMSoundElem extends TIMElem {
    String path;
    private long duration;
    String uuid;

    public void setPath(String path) {
        this.path = path;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * progressCb is never called, so no download progress is reported; the SDK reports progress
     * through it.
     */
    public void getSoundToFile(String target, TIMValueCallBack<?> progressCb, TIMCallBack cb) {
        TIMManager.download(path, uuid, target, cb);
    }
}
