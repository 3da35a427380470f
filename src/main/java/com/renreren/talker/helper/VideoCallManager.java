/*
 * Runs the signalling for audio and video calls. Each call action travels as a JSON custom IM
 * message, and an IDLE/RECEIVING/ENGAGED state plus the current call's data decide how each action
 * is handled. Received messages pass through onMessagesReceived into handleCallAction, which
 * updates state, cancels or arms 60-second timeout tasks on one Handler, opens ScreenPhoneActivity
 * and notifies the registered CallUiListener. Local actions such as starting, accepting,
 * rejecting, hanging up or cancelling a call change state and send the matching action through
 * sendCallAction. The class is a lazily created singleton that also receives TRTC room callbacks.
 */
package com.renreren.talker.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renreren.talker.activity.ScreenPhoneActivity;
import com.renreren.talker.base.ActivityStack;
import com.renreren.talker.model.PhoneData;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.LogUtils;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfoUtil;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudListener;

import java.util.List;
import java.util.Random;

/**
 * 音视频通话的消息管理及监听消息通知逻辑处理类
 */
public class VideoCallManager extends TRTCCloudListener {

    private static final String TAG = "a";

    // 通话状态
    private static final int VIDEO_CALL_STATE_IDLE = 1;
    /**
     * RECEIVING lasts only from taking a dialing message until launchPendingIncoming moves the
     * state to ENGAGED.
     */
    private static final int VIDEO_CALL_STATE_ENGAGED = 2;
    private static final int VIDEO_CALL_STATE_RECEIVING = 3;

    // 通话信令中的 action
    private static final int VIDEO_CALL_ACTION_DIALING = 0;
    /**
     * These same codes are both written into and read from CustomMessage.action, so both ends of a
     * call must agree on them.
     */
    private static final int VIDEO_CALL_ACTION_SPONSOR_CANCEL = 1;
    private static final int VIDEO_CALL_ACTION_REJECT = 2;
    private static final int VIDEO_CALL_ACTION_NO_RESP = 3;
    private static final int VIDEO_CALL_ACTION_ACCEPTED = 4;
    private static final int VIDEO_CALL_ACTION_HANGUP = 5;
    private static final int VIDEO_CALL_ACTION_LINEBUSY = 6;

    public CallUiListener callUiListener;
    private Context context;
    private TRTCCloud trtcCloud;
    /**
     * Set on room entry or by markCallStart; it is read only to compute the duration sent with a
     * hangup.
     */
    private long callStartTime;
    private int state = VIDEO_CALL_STATE_IDLE;

    /**
     * Holds the call in progress. It stays null until initCurrentCall runs, and the send methods
     * dereference it, so a call must be started or received first.
     */
    private CustomMessage currentMessage;

    /**
     * Created by the first getInstance call; the context given then is the one kept, and later
     * contexts are ignored.
     */
    private static VideoCallManager instance;
    private TIMConversation conversation;

    /**
     * Registers with CallEventDispatcher and makes that dispatcher the TRTC listener;
     * resetTrtcListener later installs this object directly instead.
     */
    private VideoCallManager(Context context) {
        this.context = context;
        trtcCloud = TRTCCloud.sharedInstance(this.context);
        CallEventDispatcher.getInstance().addListener(this);
        trtcCloud.setListener(CallEventDispatcher.getInstance());
    }

    /**
     * When set, sendCallAction uses it instead of a direct C2C send for messages to the current
     * call's partner.
     */
    private MessageSender messageSender;
    public void setMessageSender(MessageSender messageSender) {
        this.messageSender = messageSender;
    }

    public void setConversation(TIMConversation conversation){
        this.conversation = conversation;
    }

    public static VideoCallManager getInstance(Context context) {
        if(instance == null){
            instance = new VideoCallManager(context);
        }
        return instance;
    }

    /**
     * Re-fetches the shared TRTCCloud and sets this manager as its listener again. This undoes a
     * listener another component, such as CallRoomController.joinRoom, installed.
     */
    public void resetTrtcListener() {
        trtcCloud = TRTCCloud.sharedInstance(context);
        trtcCloud.setListener(this);
    }

    @Override
    public void onError(int errCode, String errMsg, Bundle extraInfo) {
        LogUtils.log("trtc onError");
        // A room error ends the call on both sides: a hangup goes to the current partner and the
        // TRTC room is left.
        state = VIDEO_CALL_STATE_IDLE;
        sendCallAction(VIDEO_CALL_ACTION_HANGUP, currentMessage);
        Toast.makeText(context, "通话异常: " + errMsg + "[" + errCode + "]", Toast.LENGTH_LONG).show();
        if (trtcCloud != null) {
            trtcCloud.exitRoom();
        }
    }

    @Override
    public void onEnterRoom(long result) {
        LogUtils.log("onEnterRoom " + result);
        Toast.makeText(context, "开始通话", Toast.LENGTH_SHORT).show();
        callStartTime = System.currentTimeMillis();
    }

    @Override
    public void onExitRoom(int reason) {
        LogUtils.log("onExitRoom " + reason);
        Toast.makeText(context, "结束通话", Toast.LENGTH_SHORT).show();
        state = VIDEO_CALL_STATE_IDLE;
    }

    public void launchPendingIncoming() {
        if (state == VIDEO_CALL_STATE_RECEIVING) {
            showIncomingCallScreen();
            state = VIDEO_CALL_STATE_ENGAGED;
        }
    }

    public void sendCallAction(int action, CustomMessage data) {
        // data must be non-null, because its fields are read for logging before anything is sent.
        LogUtils.log("sendVideoCallAction action: " + action + " call_id: " + data.call_id
                + " room_id: " + data.room_id + " partner: " + data.getPartner());
        Gson gson = new Gson();
        // A fresh message copies only the call id, room id and invited list from data, so data's
        // own action and duration are never reused.
        CustomMessage message = new CustomMessage();
        message.version = CustomMessage.VERSION_CALL;
        message.call_id = data.call_id;
        message.room_id = data.room_id;
        message.action = action;
        message.invited_list = data.invited_list;
        if (action == VIDEO_CALL_ACTION_HANGUP) {
            // Elapsed milliseconds become whole seconds; for example, a start 125,400 ms earlier
            // gives 125.
            message.duration = (int) (System.currentTimeMillis() - callStartTime) / 1000;
        }

        MessageInfo info = MessageInfoUtil.buildCustomMessage(gson.toJson(message));

        // The message goes through messageSender only when a current call exists, its partner
        // equals data's partner and a sender is set. Otherwise it goes straight to data's partner
        // in a C2C conversation, and failures are only logged. For example, a LINEBUSY reply to a
        // second caller while talking to someone else takes the direct path.
        if (currentMessage != null && TextUtils.equals(currentMessage.getPartner(), data.getPartner()) && messageSender != null) {
            messageSender.sendMessage(info);
        } else {
            TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, data.getPartner());
            conversation.sendMessage(info.getTIMMessage(), new TIMValueCallBack() {
                @Override
                public void onError(int code, String desc) {
                    LogUtils.log("sendMessage fail:" + code + "=" + desc);
                }

                @Override
                public void onSuccess(Object arg) {
                    onSendSuccess((TIMMessage) arg);
                }

                public void onSendSuccess(TIMMessage msg) {
                    LogUtils.log("sendMessage onSuccess");
                }
            });
        }
    }

    /**
     * With null data this is an outgoing call: call_id is the local user's id and room_id a random
     * int that may be negative, so conversation must already be set. Otherwise the received call's
     * fields are copied. Because callers put their own id in call_id, on the receiving side
     * call_id identifies the caller.
     */
    private void initCurrentCall(CustomMessage data) {
        currentMessage = new CustomMessage();
        if (data == null) {
            currentMessage.call_id = UserModel.getUserModel().userId;
            currentMessage.room_id = new Random().nextInt();
            currentMessage.invited_list = new String[]{conversation.getPeer()};
            currentMessage.setPartner(conversation.getPeer());
        } else {
            currentMessage.call_id = data.call_id;
            currentMessage.room_id = data.room_id;
            currentMessage.invited_list = data.invited_list;
            currentMessage.setPartner(data.getPartner());
        }
    }

    public void onMessagesReceived(List<TIMMessage> messages) {
        CustomMessage data = CustomMessage.convert2VideoCallData(messages);
        if (data != null) {
            if (data.action == VIDEO_CALL_ACTION_DIALING) {
                // The last message of the first received message's conversation is checked, so a
                // dialing message already followed by the caller's cancel does not ring.
                TIMMessage lastMessage = messages.get(0).getConversation().getLastMsg();
                CustomMessage lastData = CustomMessage.convert2VideoCallData(lastMessage);
                // 最后一条消息若是发起方取消，则不再处理这次呼叫
                if (lastData == null || lastData.action != VIDEO_CALL_ACTION_SPONSOR_CANCEL) {
                    handleCallAction(data);
                }
            } else {
                handleCallAction(data);
            }
        }
    }

    public void setCallUiListener(CallUiListener callUiListener) {
        this.callUiListener = callUiListener;
    }

    public void clearCallUiListener() {
        this.callUiListener = null;
    }

    private void handleCallAction(CustomMessage data) {
        LogUtils.log("onNewComingCall current state: " + state +
                " call_id action: " + data.action +
                " coming call_id: " + data.call_id +
                " coming room_id: " + data.room_id +
                " current room_id: " + (currentMessage == null ? null : currentMessage.room_id));
        switch (data.action) {
            case VIDEO_CALL_ACTION_DIALING:
                // When idle the call is taken; otherwise that caller gets a LINEBUSY reply.
                // onIncomingCall fires in both cases.
                if (state == VIDEO_CALL_STATE_IDLE) {
                    state = VIDEO_CALL_STATE_RECEIVING;
                    initCurrentCall(data);
                    launchPendingIncoming();
                } else {
                    sendCallAction(VIDEO_CALL_ACTION_LINEBUSY, data);
                }
                if (callUiListener != null) {
                    callUiListener.onIncomingCall();
                }
                break;

            case VIDEO_CALL_ACTION_SPONSOR_CANCEL:
                // The cancel is honoured only for the call in progress, matched by call_id.
                if (state != VIDEO_CALL_STATE_IDLE && TextUtils.equals(data.call_id, currentMessage.call_id)) {
                    state = VIDEO_CALL_STATE_IDLE;
                    cancelTimeouts();
                    if (callUiListener != null) {
                        callUiListener.onCallCancelled();
                    }
                }
                break;

            case VIDEO_CALL_ACTION_HANGUP:
                cancelTimeouts();
                // A hangup from the peer leaves the room and returns to IDLE without checking
                // call_id.
                trtcCloud.exitRoom();
                state = VIDEO_CALL_STATE_IDLE;
                if (callUiListener != null) {
                    callUiListener.onCallHungUp();
                }
                break;

            case VIDEO_CALL_ACTION_ACCEPTED:
                if (state != VIDEO_CALL_STATE_IDLE && TextUtils.equals(data.call_id, currentMessage.call_id)) {
                    cancelTimeouts();
                }
                // currentMessage is always replaced by the accept message's data, including its
                // partner, whether or not the call_id matched.
                initCurrentCall(data);
                if (callUiListener != null) {
                    callUiListener.onCallAccepted();
                }
                break;

            case VIDEO_CALL_ACTION_REJECT:
                // A reject is applied whenever a call is active, with no call_id check.
                if (state != VIDEO_CALL_STATE_IDLE) {
                    cancelTimeouts();
                    state = VIDEO_CALL_STATE_IDLE;
                    if (callUiListener != null) {
                        callUiListener.onCallRejected();
                    }
                }
                break;

            case VIDEO_CALL_ACTION_NO_RESP:
                if (state != VIDEO_CALL_STATE_IDLE && TextUtils.equals(data.call_id, currentMessage.call_id)) {
                    cancelTimeouts();
                    state = VIDEO_CALL_STATE_IDLE;
                    if (callUiListener != null) {
                        callUiListener.onCallTimedOut();
                    }
                }
                break;

            case VIDEO_CALL_ACTION_LINEBUSY:
                // Timers are cleared only for the current engaged call, but the listener hears
                // onPeerHungUp for any busy reply.
                if (state == VIDEO_CALL_STATE_ENGAGED && TextUtils.equals(data.call_id, currentMessage.call_id)) {
                    cancelTimeouts();
                }
                if (callUiListener != null) {
                    callUiListener.onPeerHungUp();
                }
                break;

            default:
                Log.e(TAG, "unknown data.action: " + data.action);
                break;
        }
    }

    /**
     * Handler() binds to the looper of the thread that builds the manager, so the timeout tasks
     * run there. One handler serves both timeouts, so each removeCallbacksAndMessages(null) clears
     * whichever timeout is pending.
     */
    private Handler handler = new Handler();

    private boolean showIncomingCallScreen() {
        handler.removeCallbacksAndMessages(null);
        // The callee rings for up to 60 s before incomingTimeoutTask sends NO_RESP.
        handler.postDelayed(incomingTimeoutTask, 60000);

        PhoneData data = new PhoneData();
        data.status = ScreenPhoneActivity.Status.CALL_IN;
        data.roomId = currentMessage.room_id;
        // call_id here is the caller's user id, as set by the caller's initCurrentCall.
        data.otherId = currentMessage.call_id;
        IntentHelper.startActivityWithData(ActivityStack.currentActivity(), data, ScreenPhoneActivity.class);

        return true;
    }

    public void startOutgoingCall() {
        // State and currentMessage must be set before the DIALING send, which reads
        // currentMessage.
        state = VIDEO_CALL_STATE_ENGAGED;
        initCurrentCall(null);
        sendCallAction(VIDEO_CALL_ACTION_DIALING, currentMessage);

        handler.removeCallbacksAndMessages(null);
        // The caller waits up to 60 s for an answer before outgoingTimeoutTask cancels the call.
        handler.postDelayed(outgoingTimeoutTask, 60000);

        PhoneData data = new PhoneData();
        data.status = ScreenPhoneActivity.Status.CALL;
        data.roomId = currentMessage.room_id;
        data.otherId = conversation.getPeer();
        IntentHelper.startActivityWithData(ActivityStack.currentActivity(), data, ScreenPhoneActivity.class);
    }

    public void acceptCall() {
        LogUtils.log("VIDEO_CALL_ACTION_ACCEPTED");
        // The incoming timeout is cleared first so that NO_RESP is not sent after this accept.
        handler.removeCallbacksAndMessages(null);
        sendCallAction(VIDEO_CALL_ACTION_ACCEPTED, currentMessage);
        state = VIDEO_CALL_STATE_ENGAGED;
    }

    public void rejectCall() {
        LogUtils.log("VIDEO_CALL_ACTION_REJECT");
        handler.removeCallbacksAndMessages(null);
        state = VIDEO_CALL_STATE_IDLE;
        sendCallAction(VIDEO_CALL_ACTION_REJECT, currentMessage);
    }

    public void hangUp() {
        LogUtils.log("hangup");
        // Only an engaged call can be hung up; in any other state nothing is sent.
        if (state != VIDEO_CALL_STATE_ENGAGED) return;
        state = VIDEO_CALL_STATE_IDLE;
        sendCallAction(VIDEO_CALL_ACTION_HANGUP, currentMessage);
    }

    public void cancelOutgoingCall() {
        LogUtils.log("VIDEO_CALL_ACTION_SPONSOR_CANCEL");
        handler.removeCallbacksAndMessages(null);
        state = VIDEO_CALL_STATE_IDLE;
        sendCallAction(VIDEO_CALL_ACTION_SPONSOR_CANCEL, currentMessage);
    }

    /**
     * Resets the baseline from which the hangup duration is measured.
     */
    public void markCallStart() {
        callStartTime = System.currentTimeMillis();
    }

    private Runnable outgoingTimeoutTask = new Runnable() {
        @Override
        public void run() {
            LogUtils.log("time out, dismiss outgoing dialog");
            state = VIDEO_CALL_STATE_IDLE;
            // On the caller's timeout the callee receives SPONSOR_CANCEL, which its SPONSOR_CANCEL
            // case handles, and the local screen closes through onCallCancelled.
            sendCallAction(VIDEO_CALL_ACTION_SPONSOR_CANCEL, currentMessage);
            if (callUiListener != null) {
                callUiListener.onCallCancelled();
            }
            cancelTimeouts();
        }
    };

    private Runnable incomingTimeoutTask = new Runnable() {
        @Override
        public void run() {
            LogUtils.log("time out, dismiss incoming dialog");
            state = VIDEO_CALL_STATE_IDLE;
            // On the callee's timeout the caller receives NO_RESP, which its NO_RESP case turns
            // into onCallTimedOut.
            sendCallAction(VIDEO_CALL_ACTION_NO_RESP, currentMessage);
            if (callUiListener != null) {
                callUiListener.onCallTimedOut();
            }
            cancelTimeouts();
        }
    };

    private void cancelTimeouts() {
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * CallRoomController implements this; each method matches one signalling outcome handled in
     * handleCallAction or a timeout task.
     */
    public interface CallUiListener {
        void onIncomingCall();
        void onCallCancelled();
        void onCallRejected();
        void onCallTimedOut();
        void onCallAccepted();
        void onCallHungUp();
        void onPeerHungUp();
    }

    /**
     * Alternative route for messages to the current call's partner, chosen in sendCallAction.
     */
    public interface MessageSender {
        void sendMessage(MessageInfo info);
    }
}
