// Stand-in for the TRTC real-time audio/video SDK (call rooms kept by the server stand-in stubs/server/ApiServer, no media): called members only.
package com.tencent.trtc;

public class TRTCCloudDef {
    public static class TRTCParams {
        final String userId;
        final int roomId;

        public TRTCParams(int sdkAppId, String userId, String userSig, int roomId, String privateMapKey, String businessInfo) {
            // Only userId and roomId are kept, so userSig and the other arguments go unchecked,
            // unlike TRTC.
            this.userId = userId;
            this.roomId = roomId;
        }
    }

    public static class TRTCVolumeInfo {
    }
}
