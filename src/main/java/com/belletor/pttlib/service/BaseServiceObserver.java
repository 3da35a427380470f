/*
 * Empty default callbacks for the events the PTT service reports: contacts, channels, users,
 * talking and mic state, timers, connection, recordings, Bluetooth headset, SCO and BLE devices.
 * Every method body is empty, so a subclass overrides only the events it cares about and ignores
 * the rest. The dispatcher tasks in this package each call one or two of these from their
 * notifyObserver step. Each method declares RemoteException, so an override that forwards the
 * event across a binder can let that exception reach the caller. None of the methods returns a
 * value, and none of the defaults touches service state.
 */
package com.belletor.pttlib.service;

import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;

import androidx.annotation.Keep;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.ServerProto;

@Keep
public class BaseServiceObserver {

    /**
     * ContactChangedNotifyTask calls this only while the service connection state is CONNECTED,
     * checked at the moment each observer is notified.
     */
    public void onContactChanged() throws RemoteException {}

    public void onPendingContactChanged() throws RemoteException {}

    public void onChannelAdded(Channel channel) throws RemoteException {

    }

    public void onChannelUpdated(Channel channel) throws RemoteException {

    }

    /**
     * ChannelRemoveTask passes the channel it took out of the service list. If no entry had the
     * requested id, the value is null.
     */
    public void onChannelRemoved(Channel channel) throws RemoteException {

    }

    public void onInvited(Channel channel) throws RemoteException {

    }

    public void onCurrentChannelChanged() throws RemoteException {

    }

    public void onUserAdded(User user) throws RemoteException {

    }

    public void onUserUpdated(User user) throws RemoteException {

    }

    public void onUserRemoved(User user) throws RemoteException {

    }

    public void onMicStateChanged(InterpttService.MicState micState) throws RemoteException {

    }

    public void onUserTalkingChanged(User user, boolean talking) throws RemoteException {

    }

    public void onLocalUserTalkingChanged(User user, boolean talking) throws RemoteException {

    }

    public void onTalkingTimerTick(int timeLeft) throws RemoteException {

    }

    public void onTalkingTimerCanceled() throws RemoteException {

    }

    public void onNewVolumeData(short volume) throws RemoteException {

    }

    public void onConnectionStateChanged(InterpttService.ConnState connState) throws RemoteException {

    }

    public void onChannelSearched(int channelId, String name, boolean needApply, boolean hasPassword, int onlineCount, int memberCount)
            throws RemoteException {

    }

    /**
     * Delivered by PendingMemberTask after it has played its sound.
     */
    public void onPendingMemberChanged() throws RemoteException {

    }

    /**
     * ChatRecordTask passes the same message object its process step filled with user id, nick,
     * channel id, time and voice bytes.
     */
    public void onRecordFinished(ChatMessageBean message) throws RemoteException {

    }

    /**
     * ChatRecordTask passes the service's own pcmBuffer array and pcmLength, right after
     * onRecordFinished, and only for tasks built with withPcm set.
     */
    public void onPcmRecordFinished(short[] pcmData, int pcmLength) throws RemoteException {
    }


    public void onUserOrderCall(User user, boolean calling, String targetNum) throws RemoteException {

    }

    /**
     * UserSearchedNotifyTask passes its User unchanged, so a null user given to the task reaches
     * this callback as null.
     */
    public void onUserSearched(User user) throws RemoteException {

    }

    public void onForgetPasswordResult(boolean okRst) throws RemoteException {

    }

    public void onApplyOrderResult(int userId, int channelId, String phoneNumber, boolean withPhoneAlert) throws RemoteException {

    }

    /**
     * The accepted flag is the same one that decides whether ContactApplyTask plays the
     * apply-contact sound.
     */
    public void onApplyContactReceived(boolean accepted, Contact contact) throws RemoteException {

    }

    public void onSynced() throws RemoteException {

    }

    /**
     * VoiceToggleTask forwards its enabled flag here and does nothing else.
     */
    public void onVoiceToggleChanged(boolean enabled) throws RemoteException {

    }

    public void onPermissionDenied(String name, int value) throws RemoteException {

    }

    public void onRejected(ServerProto.Reject.RejectType type) throws RemoteException {

    }

    /**
     * ListenChangedTask forwards its listening flag here and does nothing else.
     */
    public void onListenChanged(boolean open) throws RemoteException {

    }

    public void onGeneralMessageGot(int msgType, String msgInfo) throws RemoteException {

    }

    public void onCurrentUserUpdated() throws RemoteException {

    }

    public void onRegisterResult(int rst) throws RemoteException {

    }

    /**
     * members arrives as one unparsed string, so any splitting is up to the override.
     */
    public void onMembersGot(int channelId, String members) throws RemoteException {

    }

    public void onBleButtonDown(boolean isButtonDown) throws RemoteException {

    }

    public void onShowToast(String info) throws RemoteException {

    }

    public void onHeadsetStateChanged(InterpttService.HeadsetState state) throws RemoteException {

    }

    public void onScoStateChanged(int state) throws RemoteException {

    }

    public void onLeDeviceFound(BluetoothDevice device) throws RemoteException {

    }

    public void onLeDeviceScanStarted(boolean isStopped) throws RemoteException {

    }

    public void onPlaybackChanged(int length, int sampleRate, boolean playing) throws RemoteException {

    }

    public void onTargetHandmicStateChanged(BluetoothDevice device, InterpttService.HandmicState state)
            throws RemoteException {

    }
}
