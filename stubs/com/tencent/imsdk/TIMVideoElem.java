// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
package com.tencent.imsdk;

public class TIMVideoElem extends TIMElem {
    final TIMVideo video = new TIMVideo();
    final TIMSnapshot snapshot = new TIMSnapshot();

    public TIMVideo getVideoInfo() {
        return video;
    }

    public TIMSnapshot getSnapshotInfo() {
        return snapshot;
    }

    public String getVideoPath() {
        return video.path;
    }
}
