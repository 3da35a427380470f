/*
 * Turns key presses on a Bluetooth LE headset into push-to-talk voice messages. One shared
 * instance wraps a BluetoothClient for scanning, connecting and subscribing, and onServiceResolved
 * forwards each notified value as uppercase hex to onBluetoothCommand. A press starts a 200 ms
 * CountDownTimer whose finish begins recording through DeviceManager. A release, or one of the
 * subscribed EventBus events, cancels the timer and ends the session, so a press shorter than 200
 * ms records nothing. A finished recording is sent only while sendPending is set.
 */
package com.renreren.talker.util;

import android.content.Context;
import android.os.CountDownTimer;

import com.renreren.talker.R;
import com.renreren.talker.adapter.MessageAdapter;
import com.renreren.talker.callback.RecordCallback;
import com.renreren.talker.callback.TalkStartCallback;
import com.renreren.talker.event.TalkTimeoutHolder;
import com.renreren.talker.event.EmptyHolderSix;
import com.renreren.talker.event.EmptyHolderThree;
import com.renreren.talker.event.MessageHolder;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMValueCallBack;

import org.apache.commons.codec.binary.Hex;

import java.io.File;
import java.util.UUID;

import org.greenrobot.eventbus.ThreadMode;

public class BluetoothVoiceManager {

    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");

    private BluetoothClient bleClient;

    private TIMConversation conversation;

    /**
     * Holds the press-delay timer. cancelVoiceTimer sets it to null, which onTalkStarted reads as
     * the key having been released.
     */
    private CountDownTimer timer;

    /**
     * Set once recording has actually started and cleared when the recording is handed off or
     * abandoned. Two of the event handlers end a session only while it is set.
     */
    public boolean sendPending;//是否正在发送语音

    private static BluetoothVoiceManager instance;

    private BluetoothVoiceManager() {
// Exists only to defeat instantiation.
    }

    public static BluetoothVoiceManager getInstance() {
        if (instance == null) {
            synchronized (BluetoothVoiceManager.class) {
                if (instance == null) {
                    instance = new BluetoothVoiceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first call creates the client and registers with EventBus, so later calls do
     * nothing. The BLE methods below need init to have run first.
     */
    public void init(final Context context) {
        if (bleClient == null) {
            bleClient = new BluetoothClient(context);
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EmptyHolderThree holder) {
        // This event always ends the session, unlike the two handlers below, which act only while
        // a send is pending.
        cancelVoiceTimer();
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TalkTimeoutHolder event) {
        FileLogger.getInstance().writeLog("蓝牙语音超时");
        if (sendPending) {
            cancelVoiceTimer();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EmptyHolderSix event) {
        if (sendPending) {
            cancelVoiceTimer();
        }
    }

    public void startScan(SearchResponse searchResponse, Boolean mBoolean) {
        // Stops any running search first so that only one scan is active.
        bleClient.stopSearch();
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(30000, 2)
                .build();
        // true scans in a single pass of Integer.MAX_VALUE ms; false runs a 30,000 ms scan twice.
        if (mBoolean) {
            SearchRequest request1 = new SearchRequest.Builder()
                    .searchBluetoothLeDevice(Integer.MAX_VALUE)
                    .build();
            bleClient.search(request1, searchResponse);
        } else {
            bleClient.search(request, searchResponse);

        }
    }

    public void connect(String mac, BleConnectResponse connectResponse) {
        // Allows up to 3 connection retries with a 30-second timeout each, and 3 service-discovery
        // retries with 20 seconds each.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(30000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(20000)
                .build();
        bleClient.connect(mac, options, connectResponse);
    }

    public int getConnectStatus(String mAriBluetoothDeviceAddress) {
        return bleClient.getConnectStatus(mAriBluetoothDeviceAddress);
    }


    public void disconnect(String bluetoothDevice) {
        bleClient.disconnect(bluetoothDevice);
    }

    public void registerNotify(String bluetoothDevice, BleConnectStatusListener manager) {
        bleClient.registerConnectStatusListener(bluetoothDevice, manager);
    }


    private void sendVoiceMessage(String path, long duration) {
        File file = new File(path);
        // A missing or empty recording produces no message; DeviceManager is released instead.
        if (!file.exists() || file.length() == 0) {
            DeviceManager.getInstance().release();
            return;
        }

        // Durations below 1 are raised to 1, so a 0 from a very short recording is sent as 1.
        if (duration < 1) {
            duration = 1;
        }

        TIMMessage msg = new TIMMessage();
        TIMSoundElem voice = new TIMSoundElem();
        voice.setPath(path);
        voice.setDuration(duration);
        msg.addElement(voice);

        // The holder carrying the new message is posted before the send. The callbacks below post
        // empty holders once the send succeeds or fails.
        MessageHolder holder = new MessageHolder();
        holder.message = msg;
        org.greenrobot.eventbus.EventBus.getDefault().post(holder);
        // This is normally set by startVoiceSession and is fetched here only if still null. The
        // send is skipped if that lookup also yields null.
        if (conversation == null) {
            conversation = TIMManager.getInstance().getConversation(AppPrefs.getInstance().lockConvType, AppPrefs.getInstance().lockConvId);
        }
        if (conversation != null)
            conversation.sendMessage(msg, new TIMValueCallBack() {
                @Override
                public void onSuccess(Object o) {
                    TIMMessage message = (TIMMessage) o;
                    onSendSuccess(message);
                }

                @Override
                public void onError(int code, String desc) {
                    DeviceManager.getInstance().release();
                    MessageHolder holder = new MessageHolder();
                    org.greenrobot.eventbus.EventBus.getDefault().post(holder);
                }

                private void onSendSuccess(TIMMessage msg) {
                    MessageHolder holder = new MessageHolder();
                    org.greenrobot.eventbus.EventBus.getDefault().post(holder);
                }
            });
    }


    private void startVoiceRecording() {
        // Records only when DeviceManager reports being in a channel and the conversation chosen
        // by startVoiceSession is the locked one.
        if (DeviceManager.getInstance().isInChannel() && conversation.getPeer().equals(AppPrefs.getInstance().getLockConvId())) {
            // A send still pending means an earlier session is open, so this press ends that
            // session instead of starting a new recording.
            if (sendPending) {
                cancelVoiceTimer();
                return;
            }
            AppPrefs.getInstance().stopPlayback();

            DeviceManager.getInstance().startTalking(new TalkStartCallback() {
                @Override
                public void onTalkStarted() {
                    // cancelVoiceTimer has already run for this press, so sendPending stays false
                    // and onRecorded will not send.
                    if (timer == null) {
                        // 取消录音
                        return;
                    }
                    sendPending = true;
                }
            });

        } else {
            // This branch covers both a missing channel and a conversation other than the locked
            // one. lockChannel is called only in the first case.
            DeviceManager.getInstance().release();
            if (conversation.getPeer().equals(AppPrefs.getInstance().getLockConvId())) {
                MessageAdapter.lockChannel(
                        conversation.getPeer(),
                        conversation.getType(),
                        null, null);
            }
        }
    }


    private void finishVoiceSession() {
        // If the mic never started there is nothing to collect, so the flag is cleared and talking
        // stops without a callback.
        if (!DeviceManager.getInstance().isMicTalking()) {
            if (sendPending) {

                sendPending = false;
            }
            DeviceManager.getInstance().stopTalking();
            return;
        }
        // Otherwise the recording's file path and duration come back through onRecorded.
        DeviceManager.getInstance().stopTalkingWithCallback(new RecordCallback() {
            @Override
            public void onRecorded(String path, long duration) {
                // Only a recording still marked pending is sent, so a session released before
                // onTalkStarted produces no message.
                if (sendPending) {
                    sendPending = false;
                    sendVoiceMessage(path, duration);
                }
            }
        });
    }

    private void startVoiceSession() {
        // Without a locked conversation, a press only plays a prompt sound and no timer starts.
        if (AppPrefs.getInstance().lockConvId == null
                || AppPrefs.getInstance().lockConvType == null) {
            DeviceManager.getInstance().playSound(R.raw.please_lock);
            return;
        }
        conversation = TIMManager.getInstance().getConversation(AppPrefs.getInstance().lockConvType, AppPrefs.getInstance().lockConvId);

        // Cancels any timer left from an earlier press, so only one countdown is live.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // A single 200 ms interval whose ticks do nothing. A release within 200 ms cancels the
        // timer before onFinish, so recording never starts.
        timer = new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                startVoiceRecording();
            }
        };
        timer.start();

    }


    private void cancelVoiceTimer() {
        // This is the same guard as in startVoiceSession, so a release without a locked
        // conversation does nothing.
        if (AppPrefs.getInstance().lockConvId == null
                || AppPrefs.getInstance().lockConvType == null) {
            return;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Runs even when the timer has already fired; finishVoiceSession asks DeviceManager
        // whether there is a recording to collect.
        finishVoiceSession();
    }

    /**
     * The connected headset's key characteristic: each value it notifies is a command for onBluetoothCommand.
     */
    public void onServiceResolved(String mac, UUID service, UUID character) {
        bleClient.notify(mac, service, character, new BleNotifyResponse() {
            @Override
            public void onNotify(UUID notifyService, UUID notifyCharacter, byte[] value) {
                // encodeHex with false yields uppercase digits, matching the strings compared in
                // onBluetoothCommand.
                onBluetoothCommand(new String(Hex.encodeHex(value, false)));
            }

            @Override
            public void onResponse(int code) {
            }
        });
    }

    public void onBluetoothCommand(String bluetoothCommand) {

        // The whole notified value must match exactly; any other value, including extra bytes or a
        // different case, is ignored.
        if ("02050101AB".equals(bluetoothCommand)) {
            FileLogger.getInstance().writeLog("后台按下");
            //按下voice
            startVoiceSession();
        } else if ("02050102A2".equals(bluetoothCommand)) {
            //抬起
            FileLogger.getInstance().writeLog("后台抬起");
            cancelVoiceTimer();
        }
    }
}
