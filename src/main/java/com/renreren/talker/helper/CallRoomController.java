/*
 * Joins and leaves one TRTC audio room for the call screen's activity, using the call's room id
 * and the logged-in IM user. The constructor only builds the entry parameters and fetches the
 * shared TRTCCloud, and audio starts only when joinRoom is called. Room errors, room exit and the
 * call-ending signals from VideoCallManager each close the activity.
 */
package com.renreren.talker.helper;

import android.app.Activity;
import android.os.Bundle;

import com.renreren.talker.activity.ScreenPhoneActivity;
import com.renreren.talker.model.PhoneData;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.util.LogUtils;
import com.tencent.imsdk.TIMManager;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;

/**
 * TRTC房间管理
 */
public class CallRoomController implements VideoCallManager.CallUiListener {

    // 填入 TRTC 控制台的 SDKAppID
    private static final int SDK_APP_ID = 0;

    private TRTCCloud trtcCloud;              //TRTC SDK 实例对象
    private TRTCCloudDef.TRTCParams params;   //TRTC SDK 进入房间所需要的参数

    private Activity  activity;
    private PhoneData callData;

    public CallRoomController(Activity activity, PhoneData data) {
        this.activity = activity;
        this.callData = data;
        initRoomParams();
    }

    private void exitTrtcRoom() {
        trtcCloud.exitRoom();
    }

    /**
     * joinRoom installs this listener. The shared TRTCCloud holds a single listener, so this
     * replaces the one VideoCallManager set, and VideoCallManager gets no room callbacks until its
     * resetTrtcListener runs.
     */
    private TRTCCloudListener roomListener = new TRTCCloudListener() {

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> arrayList, int i) {

        }

        @Override
        public void onError(int i, String s, Bundle bundle) {
            LogUtils.log("onError " + i + " " + s);
            activity.finish();
        }

        @Override
        public void onExitRoom(int i) {
            super.onExitRoom(i);
            LogUtils.log("onExitRoom " + i);
            activity.finish();
        }

        /**
         * 用户进房通知
         *
         * @param s 用户ID
         */
        @Override
        public void onRemoteUserEnterRoom(String s) {
            super.onRemoteUserEnterRoom(s);
            LogUtils.log("onRemoteUserEnterRoom " + s);
        }

        /**
         * 用户离开房间通知
         */
        @Override
        public void onRemoteUserLeaveRoom(String s, int i) {
            super.onRemoteUserLeaveRoom(s, i);
            LogUtils.log("onRemoteUserLeaveRoom " + s + " " + i);
            // Only leave reason 1 tears down the room and closes the screen; any other reason is
            // only logged.
            if (i == 1) {
                exitTrtcRoom();
                activity.finish();
            }
        }
    };

    private void initRoomParams() {
        UserModel userModel = UserModel.getUserModel();
        // The user id comes from the IM login session and the userSig from UserModel, so both must
        // be in place before this controller is built.
        String userId = TIMManager.getInstance().getLoginUser();
        String userSig = userModel.userSig;
        params = new TRTCCloudDef.TRTCParams(SDK_APP_ID, userId, userSig, callData.roomId, "", "");
        trtcCloud = TRTCCloud.sharedInstance(activity);
    }

    public void joinRoom() {
        // Volume reports arrive every 800 ms at onUserVoiceVolume, which ignores them.
        trtcCloud.enableAudioVolumeEvaluation(800);
        trtcCloud.setListener(roomListener);
        trtcCloud.startLocalAudio();
        // Local audio is started before entering, so the microphone is already running when the
        // room is joined.
        trtcCloud.enterRoom(params, 2);
    }

    public void hangUpRoom() {
        trtcCloud.exitRoom();
    }

    public void setLocalAudioEnabled(boolean enabled) {
        if (enabled) {
            trtcCloud.startLocalAudio();
        } else {
            trtcCloud.stopLocalAudio();
        }
    }

    public void setSpeakerEnabled(boolean enabled) {
        // true selects audio route 0 and false selects route 1.
        trtcCloud.setAudioRoute(enabled ? 0 : 1);
    }

    @Override
    public void onIncomingCall() {

    }

    @Override
    public void onCallCancelled() {
        // Cancel, reject, timeout, hang-up and peer hang-up all just close the activity, while
        // onIncomingCall does nothing here.
        activity.finish();
    }

    @Override
    public void onCallRejected() {
        activity.finish();
    }

    @Override
    public void onCallTimedOut() {
        activity.finish();
    }

    @Override
    public void onCallAccepted() {
        ((ScreenPhoneActivity) activity).answerCall();
    }

    @Override
    public void onCallHungUp() {
        activity.finish();
    }

    @Override
    public void onPeerHungUp() {
        activity.finish();
    }
}
