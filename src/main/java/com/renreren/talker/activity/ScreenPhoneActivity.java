/*
 * Drives a full-screen call screen that can wake the device and show over the lock screen, with
 * three buttons whose meaning depends on the call status read from the launching intent. onCreate
 * binds the views and builds the call manager, room controller and sound player from that status
 * data. It then draws the buttons, starts the ring and looks up the other party's name and head
 * image. Click handlers either end the screen or move the shared phoneData.status from CALL_IN to
 * TALK through answerCall, and updateButtons redraws from that status plus the muted and handsFree
 * flags. While talking, a background thread posts the elapsed time to the UI thread each second
 * until the activity is destroyed, and onDestroy tears down the room, sound and listener before
 * hanging up.
 */
package com.renreren.talker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renreren.talker.R;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.helper.CallRoomController;
import com.renreren.talker.helper.VideoCallManager;
import com.renreren.talker.model.PhoneData;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.resp.GetUserInfoResp;
import com.renreren.talker.order.SoundPlayer;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.util.LogUtils;
import com.renreren.talker.util.TimeFormat;
import com.zhy.autolayout.AutoRelativeLayout;

public class ScreenPhoneActivity extends Activity {

    /**
     * Call phases: CALL_IN is an incoming ring, CALL an outgoing ring and TALK a connected call;
     * within this class only answerCall changes the phase, from CALL_IN to TALK.
     */
    public enum Status {
        CALL_IN,
        CALL,
        TALK,
    }

// ---------- butter knife ----------

    @BindView(R.id.iv_left) ImageView leftImageView;
    @BindView(R.id.iv_middle) ImageView middleImageView;
    @BindView(R.id.iv_right) ImageView rightImageView;

    @BindView(R.id.tv_left) TextView leftTextView;
    @BindView(R.id.tv_middle) TextView middleTextView;
    @BindView(R.id.tv_right) TextView rightTextView;

    @BindView(R.id.arl_middle) AutoRelativeLayout middleAutoRelativeLayout;
    @BindView(R.id.arl_call_in_people) AutoRelativeLayout callInPeopleAutoRelativeLayout;
    @BindView(R.id.arl_call_out_people) AutoRelativeLayout callOutPeopleAutoRelativeLayout;

    @BindView(R.id.iv_call_in_people) ImageView callInPeopleImageView;
    @BindView(R.id.iv_call_out_people) ImageView callOutPeopleImageView;
    @BindView(R.id.tv_call_in_people) TextView callInPeopleTextView;
    @BindView(R.id.tv_call_out_people) TextView callOutPeopleTextView;
    @BindView(R.id.tv_call_out_time) TextView callOutTimeTextView;

    /**
     * On CALL_IN this rejects and closes; on TALK it toggles mute and passes the inverse because
     * the controller takes "enabled", so muted=true sends false; on CALL it does nothing.
     */
    @OnClick(R.id.iv_left) void onLeftClick() {
        LogUtils.log("left click");
        if (phoneData.status == Status.CALL_IN) {
            callManager.rejectCall();
            finish();
        } else if (phoneData.status == Status.TALK) {
            muted = !muted;
            callRoomController.setLocalAudioEnabled(!muted);
            updateButtons();
        }
    }

    /**
     * The middle slot is hidden during CALL_IN. On TALK it only finishes and leaves the hang-up to
     * onDestroy, while on CALL it cancels the outgoing call first.
     */
    @OnClick(R.id.iv_middle) void onMiddleClick() {
        LogUtils.log("middle click");
        if (phoneData.status == Status.TALK) {
            finish();
        } else if (phoneData.status == Status.CALL) {
            callManager.cancelOutgoingCall();
            finish();
        }
    }

    /**
     * On CALL_IN the manager accepts first, then answerCall switches the screen to talking; on
     * TALK this toggles the speaker and, unlike mute, sends the flag unchanged.
     */
    @OnClick(R.id.iv_right) void onRightClick() {
        LogUtils.log("right click");
        if (phoneData.status == Status.CALL_IN) {
            callManager.acceptCall();
            answerCall();
        } else if (phoneData.status == Status.TALK) {
            handsFree = !handsFree;
            callRoomController.setSpeakerEnabled(handsFree);
            updateButtons();
        }
    }

// ---------- lifecycle ----------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen plus keep-on, show-when-locked and turn-screen-on flags, so a ringing call is
        // visible on a sleeping, locked device.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_screen_phone);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Binding must come before refreshButtons and loadUserInfo because both touch bound views;
        // initServices must come before them because they read phoneData and soundPlayer.
        ButterKnife.bind(this);
        initServices();
        refreshButtons();
        loadUserInfo();
    }

    private PhoneData phoneData;
    private boolean muted;
    private boolean handsFree;
    private VideoCallManager callManager;
    private CallRoomController callRoomController;
    private SoundPlayer soundPlayer;

    private void initServices() {
        // Everything below reads phoneData; the room controller is registered as the manager's
        // call UI listener here and cleared again in onDestroy.
        phoneData = IntentHelper.parseExtra(this, PhoneData.class);
        callManager = VideoCallManager.getInstance(getApplicationContext());
        callRoomController = new CallRoomController(this, phoneData);
        callManager.setCallUiListener(callRoomController);
        soundPlayer = SoundPlayer.getInstance();
    }

    private void refreshButtons() {
        updateButtons();
    }

    private void loadUserInfo() {
        if (phoneData.status == Status.CALL_IN || phoneData.status == Status.CALL) {
            // Both ringing phases loop the ring sound until answerCall or onDestroy stops it.
            soundPlayer.playEffectLoop(R.raw.voice_coming);
        }
        UserInfo info = ApiClient.getInstance().getUserInfo(phoneData.otherId, new ResultCallback() {
            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                GetUserInfoResp resp = JsonUtils.fromJson(json, GetUserInfoResp.class);
                LogUtils.log(phoneData.otherId);
                LogUtils.log(JsonUtils.toJson(resp));
                // An answer may carry no user (ApiClient.getUserInfo caches it only when present).
                if (resp.data != null) {
                    showCallerInfo(resp.data.user_name, resp.data.file_name_head);
                }
            }

            @Override
            public void onStringResult(String path, String message, String code) {
            }
        });
        // A user returned at once is shown right away; the callback can show the fetched one
        // later, so the views may be set twice.
        if (info != null) {
            showCallerInfo(info.user_name, info.file_name_head);
        }
    }

    private void startTimer() {
        // The start time is set before the thread starts, so the first tick shows zero elapsed
        // seconds.
        callStartTime = System.currentTimeMillis();
        new Thread(this::timerLoop).start();
    }

    private long callStartTime;

    private void timerLoop() {
        // Ticks about once a second until the activity is destroyed; view changes go through
        // runOnUiThread because this runs off the main thread.
        while (!isDestroyed()) {
            try {
                postTimeUpdate();
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void postTimeUpdate() {
        runOnUiThread(this::updateTimeText);
    }

    private void updateTimeText() {
        // Whole seconds since callStartTime, truncated: 65400 ms gives 65, which TimeFormat.format
        // turns into the shown text.
        int elapsed = (int)((System.currentTimeMillis() - callStartTime) / 1000);
        callOutTimeTextView.setText(TimeFormat.format(elapsed));
    }

    private void showCallerInfo(String name, String head) {
        ImageUtils.loadHeadImage(head, callInPeopleImageView);
        ImageUtils.loadHeadImage(head, callOutPeopleImageView);
        // Names longer than 12 chars keep their first 12 plus "...", so a 20-char name shows as 15
        // chars; names of 12 or fewer are shown whole.
        if (name.length() > 12) {
            name = name.substring(0, 12) + "...";
        }
        callInPeopleTextView.setText(name);
        callOutPeopleTextView.setText(name);
    }

    private void updateButtons() {
        // CALL and TALK share one layout: the outgoing-person panel, the middle end button, and
        // left and right icons picked from muted and handsFree. CALL_IN shows the incoming panel
        // with reject and accept icons, and INVISIBLE keeps the middle slot's space.
        if (phoneData.status == Status.CALL || phoneData.status == Status.TALK) {
            callInPeopleAutoRelativeLayout.setVisibility(View.GONE);
            callOutPeopleAutoRelativeLayout.setVisibility(View.VISIBLE);
            leftTextView.setText("\u9759\u97f3");
            rightTextView.setText("\u514d\u63d0");
            middleTextView.setText("\u53d6\u6d88");
            middleImageView.setBackgroundResource(R.drawable.icon_phone_off);
            middleAutoRelativeLayout.setVisibility(View.VISIBLE);
            if (muted) {
                leftImageView.setBackgroundResource(R.drawable.icon_phone_voice_off);
            } else {
                leftImageView.setBackgroundResource(R.drawable.icon_phone_voice_on);
            }
            if (handsFree) {
                rightImageView.setBackgroundResource(R.drawable.icon_phone_sound_on);
            } else {
                rightImageView.setBackgroundResource(R.drawable.icon_phone_sound_off);
            }
        } else if (phoneData.status == Status.CALL_IN) {
            middleAutoRelativeLayout.setVisibility(View.INVISIBLE);
            callInPeopleAutoRelativeLayout.setVisibility(View.VISIBLE);
            callOutPeopleAutoRelativeLayout.setVisibility(View.GONE);
            leftTextView.setText("\u53d6\u6d88");
            rightTextView.setText("\u63a5\u542c");
            leftImageView.setBackgroundResource(R.drawable.icon_phone_off);
            rightImageView.setBackgroundResource(R.drawable.icon_phone_on);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Briefly wake the screen if it is off
        PowerManager powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        if (!powerManager.isScreenOn()) {
            // The lock is taken and released at once, which only triggers the wake-up; the window
            // flags set in onCreate keep the screen on after that.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            wakeLock.acquire();
            wakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order is leave the room, stop the sound, detach the listener, then hangUp,
        // which plays the end sound and calls finish.
        callRoomController.hangUpRoom();
        soundPlayer.stopPlayback();
        callManager.clearCallUiListener();
        hangUp();
    }

    // ---------- event ----------

    public void answerCall() {
        // Status is set to TALK before updateButtons so the talk layout is drawn; then the room is
        // joined, the ring stops, the timer starts and the manager is told the call began.
        phoneData.status = Status.TALK;
        updateButtons();
        callRoomController.joinRoom();
        soundPlayer.stopPlayback();
        startTimer();
        callManager.markCallStart();
    }

    private void hangUp() {
        callManager.hangUp();
        soundPlayer.playEffect(R.raw.voice_off);
        finish();
    }
}
