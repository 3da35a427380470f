/*
 * Keeps the client's view of a push-to-talk server session and translates between it and the
 * server's protobuf messages. onMessage picks the message kind by using the wire type as an index
 * into ProtocolMessageType, updates the shared maps of channels, users, members, contacts and join
 * requests, and then notifies the ServiceEventListener. UDP packets, whether direct or tunnelled
 * over TCP, go through handleUdpPacket. Voice packets there are queued to an AudioOutputTask and
 * also copied into voiceBuffer for the tracked talker. When that talker stops, the buffer is
 * cloned into recentVoices[0]. Most send methods need currentUser, which is set by ServerSync;
 * audio output starts on the first ServerSync, and shutdown makes every later incoming message a
 * no-op.
 */
package com.belletor.pttlib.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.protobuf.ByteString;
import com.belletor.pttlib.R;
import com.belletor.pttlib.service.audio.AudioOutputTask;
import com.belletor.pttlib.service.audio.TalkStateListener;
import com.belletor.pttlib.service.model.AudioBuffer;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.PendingMember;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.AppUtils;
import com.belletor.pttlib.utils.ServerProto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("UseSparseArrays")
public class InterpttProtocolHandler {

    /**
     * Set to true only by the ServerSync branch once the own user is resolved; nothing in this
     * class sets it back.
     */
    boolean serverSynced = false; //服务器是否初始化过
    /**
     * Assigned by ServerSync and by EnterChannel for the own user. While it is null, voice packets
     * are dropped, sendApplyMic does nothing and UserTalking skips playback and recording.
     */
    public Channel currentChannel=null; //当前处于说话状态的频道
    //所有频道
    public Map<Integer, Channel> channelIdMap = new ConcurrentHashMap<>();
    //所有用户
    public Map<Integer, User> userIdMap = new ConcurrentHashMap<>();
    //频道中在线的用户
    public Map<Integer,List<User>> channelUserMap = new ConcurrentHashMap<>();
    //联系人
    public Map<Integer, Contact> contactMap = new ConcurrentHashMap<>();
    //待审核联系人
    public Map<Integer,Contact> reviewContactMap=new ConcurrentHashMap<Integer,Contact>();

    /**
     * Keyed by the channel id string followed directly by the session id string, e.g. channel 12
     * and session 34 give "1234"; sendAcceptApplyJoin builds the same key to remove an entry.
     */
    public Map<String, PendingMember> pendingMemberMap =new ConcurrentHashMap<String,PendingMember>();

    /**
     * Resolved from the session in ServerSync; while null, most send methods return without
     * sending.
     */
    public User currentUser=null; //当前用户
    /**
     * Comma-joined channel ids. Adding 5 and then 7 to "" gives ",5,7", and removing 5 from that
     * gives ",7,". The same string is copied into currentUser.listen.
     */
    String listenIds = ""; //正在监听的频道ID列表
    /**
     * Handed to every AudioOutputTask created by restartAudioOutput.
     */
    private final TalkStateListener audioConfig;
    /**
     * Created only by restartAudioOutput; stopAudioOutput stops it but keeps the reference, which
     * isAudioRunning still reads.
     */
    private AudioOutputTask audioOutput;
    private Thread audioThread;
    /**
     * Set by shutdown; onMessage and handleUdpPacket then return at once.
     */
    private boolean closed = false; //Tcptask是否已关闭

    ServiceEventListener callback;
    InterpttService service;
    private MessageSender messageSender;

    /**
     * Time of the last voice packet from the current channel. Packets from other channels can only
     * clear voiceActive once more than 1500 ms have passed since then.
     */
    private long lastVoiceTime= System.currentTimeMillis();
    /**
     * 1 while current-channel voice has been seen within the last 1500 ms, otherwise 0; gates
     * audio from listened channels.
     */
    private int voiceActive = 0;
    /**
     * Raw voice payload of the session in currentSession, filled by appendVoiceData and reset when
     * a new talker starts.
     */
    AudioBuffer voiceBuffer = new AudioBuffer();
    /**
     * Session whose voice is recorded into voiceBuffer; 0 until startVoiceSession runs.
     */
    private int currentSession=0;
    /**
     * Array supplied by the caller; finishVoiceSession overwrites slot 0 with a clone of each
     * completed recording.
     */
    private AudioBuffer[] recentVoices;

    private final Context context;

    /**
     * Only stores its collaborators, then reports onSynced(false) so a listener starts out
     * unsynced. A null callback is allowed here; onMessage later fills it from
     * service.getUiDispatcher().
     */
    public InterpttProtocolHandler(InterpttService service, ServiceEventListener callback, TalkStateListener audioConfig, MessageSender messageSender, AudioBuffer[] recentVoices, Context context) {
        this.service=service;
        this.callback = callback;
        this.audioConfig = audioConfig;
        this.messageSender=messageSender;
        this.recentVoices=recentVoices;
        this.context=context;

        if (this.callback != null) {
            this.callback.onSynced(false);
        }
    }

    /**
     * Adds the offset to the channel's count, +1 on join and -1 on leave, with no lower bound; the
     * channel must not be null.
     */
    private void updateChannelUserCount(Channel channel, int offset) {
        channel.userCount+=offset;
    }

    /**
     * Each ChannelState sender sets the channel id plus one field, so the message carries just
     * that change. The local Channel is not touched here; it changes only when a ChannelState
     * message arrives in onMessage.
     */
    public void sendChannelSearchable(int channelId, boolean searchable) {
        ServerProto.ChannelStateMessage.Builder csb = ServerProto.ChannelStateMessage.newBuilder();
        csb.setChannelId(channelId);
        csb.setSearchable(searchable);
        messageSender.send(ProtocolMessageType.ChannelState,csb);
    }

    public void sendChannelAllowOrderBg(int channelId, boolean allow) {
        ServerProto.ChannelStateMessage.Builder csb = ServerProto.ChannelStateMessage.newBuilder();
        csb.setChannelId(channelId);
        csb.setAllowOrderBg(allow);
        messageSender.send(ProtocolMessageType.ChannelState,csb);
    }

    /**
     * The reason code goes out as given, with no range check.
     */
    public void sendChannelBan(int channelId,int userId,int reason) {
        ServerProto.ChannelBanMessage.Builder cbm=ServerProto.ChannelBanMessage.newBuilder();
        cbm.setChannelId(channelId);
        cbm.setUserId(userId);
        cbm.setReason(reason);
        messageSender.send(ProtocolMessageType.ChannelBan,cbm);
    }

    public void sendChannelNeedApply(int channelId, boolean needApply) {
        ServerProto.ChannelStateMessage.Builder csb = ServerProto.ChannelStateMessage.newBuilder();
        csb.setChannelId(channelId);
        csb.setNeedApply(needApply);
        messageSender.send(ProtocolMessageType.ChannelState,csb);
    }

    /**
     * This needs currentUser from a completed ServerSync, because it is read without a null check;
     * the same holds for sendUserPassword and sendUserAvatar.
     */
    public void sendUserNick(String newNick) {
        ServerProto.UserStateMessage.Builder usb= ServerProto.UserStateMessage.newBuilder();
        usb.setSession(currentUser.session);
        usb.setNick(newNick);
        messageSender.send(ProtocolMessageType.UserState,usb);
    }

    public void sendUserPassword(String password) {
        ServerProto.UserStateMessage.Builder usb=ServerProto.UserStateMessage.newBuilder();
        usb.setSession(currentUser.session);
        usb.setUserName(password);
        messageSender.send(ProtocolMessageType.UserState,usb);
    }

    /**
     * Reads the sender session from the header and looks the user up. It then decides whether this
     * packet may play, based on the current channel, the talker reported by the service and how
     * recently current-channel voice was heard. An allowed packet is queued for playback and, from
     * a separate copy, its payload is handed to appendVoiceData for recording.
     */
    private void handleVoicePacket(byte[] data) {
        BitStreamReader bitInput=new BitStreamReader(data);
        // The first byte holds the packet type, already checked by handleUdpPacket.
        bitInput.skipBytes(1);

        long session = bitInput.readLong();
        // The second header value is read only to move past it.
        bitInput.readLong();
        User user = findUser((int) session);
        if (user == null) {
            Log.e("pttlib", "User session " + session + " not found!");
            return;
        }
        boolean inChannel = false;
        // With no current channel nothing plays, including listened channels.
        if (currentChannel == null) {
            service.logAudioBle("voice ret 1");
            return;
        }
        if (user.getChannel() == null) {
            service.logAudioBle("voice ret 2");
            return;
        }
        if (user.getChannel().id == currentChannel.id) {
            inChannel = true;
        }
        User talker = service.getcurrentVoiceTalker();
        //自己说话，非监听，屏蔽
        if ((talker != null && inChannel && talker.iId !=user.iId || talker==currentUser) && !inChannel) {
            service.logAudioBle("voice ret 3");
            return;
        }
        long now = System.currentTimeMillis();
        // Example: current-channel voice at t=10000. A listened-channel packet at 11200 is 1200 ms
        // later, so voiceActive stays 1 and the packet ends at "voice ret 4". One at 11600 is 1600
        // ms later, so voiceActive drops to 0 and the packet passes.
        if (inChannel) {
            voiceActive = 1;
            lastVoiceTime =now;
        } else {
            if (now - lastVoiceTime > 1500)
                voiceActive = 0;
        }
        if (voiceActive==1 && inChannel || voiceActive==0) {
            if (talker != null) {
                // While a third party, neither self nor this sender, is the talker, audio from
                // outside the current channel is dropped.
                if (talker.iId != currentUser.iId && !inChannel && talker.iId != user.iId) {
                    service.logAudioBle("voice ret 5");
                    return;
                }
            }

            if (talker!=null && talker.iId==currentUser.iId && !inChannel) {
                service.logAudioBle("voice ret 6");
                return;
            }

            // The reader is queued as it stands after markPayload. The recording below parses its
            // own copy and does not read from this reader again.
            bitInput.markPayload();
            if (audioOutput != null) {
                // During playback live voice is not queued, but it is still recorded below.
                if (!service.isPlayingBack())
                    audioOutput.queueVoice(user, bitInput);
                else {
                    service.logAudioBle("playing back");
                }
            } else {
                service.logAudioBle("ao null");
            }

            // A separate copy and reader, so the bytes recorded here do not depend on the reader
            // already queued for playback.
            byte[] dataCopy = data.clone();
            BitStreamReader br = new BitStreamReader(dataCopy);
            br.skipBytes(1);
            br.readLong();
            br.readLong();
            // Only the low 13 bits give the payload length, e.g. a value of 0x2005 yields 5 bytes.
            int size = (int) (br.readLong() & 0x1FFF);
            if (size > dataCopy.length) {
                Log.e("pttlib", "Voice packet length " + size + " exceeds packet size " + dataCopy.length);
                return;
            }
            byte[] voice = new byte[size];
            // A packet that declares more bytes than it holds makes readBytes throw; that packet
            // is not recorded.
            try {
                br.readBytes(voice, size);
            } catch (IndexOutOfBoundsException e) {
                Log.e("pttlib", "Voice packet shorter than its declared length " + size, e);
                return;
            }
            appendVoiceData(voice, size, user);
        } else {
            service.logAudioBle("voice ret 4");
        }
    }

    /**
     * Records only chunks from the session set by startVoiceSession; voice from any other session
     * is ignored.
     */
    private void appendVoiceData(byte[] data, int count, User user) {
        if(user.session!=currentSession)
            return;
        int pos = this.voiceBuffer.length;
        // An empty nick marks a buffer with no speaker yet, so the speaker details and the offset
        // come from the first chunk only.
        if (this.voiceBuffer.nick.length() == 0) {
            this.voiceBuffer.userId=user.iId;
            this.voiceBuffer.nick= user.nick;
            this.voiceBuffer.channelId= user.getChannel().id;
            this.voiceBuffer.offset=count;
            this.voiceBuffer.audioSource= user.audioSource;
        }
        // A chunk that would overrun the fixed data array is dropped whole, not truncated. For
        // example, with 990 of 1000 bytes used, a 20-byte chunk is skipped and later smaller
        // chunks can still fit.
        if (pos + count <= voiceBuffer.data.length) {
            System.arraycopy(data, 0, voiceBuffer.data, pos, count);
            voiceBuffer.length += count;
        }
    }

    public void sendChannelPassword(int channelId, String password) {
        ServerProto.ChannelStateMessage.Builder csb=ServerProto.ChannelStateMessage.newBuilder();
        csb.setChannelId(channelId);
        csb.setPassword(password);
        messageSender.send(ProtocolMessageType.ChannelState,csb);
    }

    public void sendChannelName(int channelId, String channelName) {
        ServerProto.ChannelStateMessage.Builder csb=ServerProto.ChannelStateMessage.newBuilder();
        csb.setChannelId(channelId);
        csb.setName(channelName);
        messageSender.send(ProtocolMessageType.ChannelState,csb);
    }

    public void sendUserAvatar(ByteString imgStr) {
        ServerProto.UserStateMessage.Builder usb= ServerProto.UserStateMessage.newBuilder();
        usb.setSession(currentUser.session);
        usb.setAvatar(imgStr);
        messageSender.send(ProtocolMessageType.UserState,usb);
    }

    public void setMessageSender(MessageSender messageSender) {
        this.messageSender = messageSender;
    }

    /**
     * Called when another user starts talking; resetting first keeps only the latest talk in the
     * buffer.
     */
    private void startVoiceSession(int session) {
        voiceBuffer.reset();
        currentSession=session;
    }

    /**
     * Discards the buffer when the session is not the tracked one or no chunk ever set the
     * speaker. Otherwise it publishes a clone to recentVoices[0], replacing the previous
     * recording, and leaves voiceBuffer as is until the next startVoiceSession resets it.
     */
    private void finishVoiceSession(int session) {
        if (session != currentSession || voiceBuffer.nick.length() == 0 || voiceBuffer.data.length == 0) {
            voiceBuffer.reset();
        } else {
            //把voiceBuffer里的数据复制到playable
            recentVoices[0]=voiceBuffer.clone();
            if(callback!=null) {
                callback.onRecordFinished(false);
            }
            if(service!=null) {
                service.setBleAudioActive(false);
            }
        }
    }

    /**
     * Acts on the current channel only; with no current channel or no sender, nothing is sent.
     */
    public void sendApplyMic(boolean open, boolean withBuild, boolean random) {
        if(currentChannel==null)
            return;
        ServerProto.ApplyMicMessage.Builder apb=ServerProto.ApplyMicMessage.newBuilder();
        apb.setChannelId(currentChannel.id);
        apb.setOpen(open);
        apb.setRandom(random);
        if(messageSender!=null)
            messageSender.send(ProtocolMessageType.ApplyMic,apb);
    }

    public final void sendStrongOnline(boolean strongOnline) {
        ServerProto.UserStateMessage.Builder us=ServerProto.UserStateMessage.newBuilder();
        us.setFlag(strongOnline);
        if(messageSender!=null)
            messageSender.send(ProtocolMessageType.UserState,us);
    }

    /**
     * The target list is included only when it is given.
     */
    public void sendUserTalking(boolean open,String targetList) {
        ServerProto.UserTalkingMessage.Builder upb=ServerProto.UserTalkingMessage.newBuilder();
        upb.setTalking(open);
        if(targetList!=null)
            upb.setTargetList(targetList);
        if(messageSender!=null)
            messageSender.send(ProtocolMessageType.UserTalking,upb);
    }

    /**
     * Stops the previous task and waits for its thread before starting a replacement. If the wait
     * is interrupted, a new task starts anyway. onMessage calls this on the first ServerSync only.
     */
    final void restartAudioOutput() {
        if (audioOutput != null && audioThread!=null) {
            audioOutput.stop();
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        audioOutput = new AudioOutputTask(service,audioConfig, false);
        audioThread = new Thread(audioOutput,"audio output");
        audioThread.start();
    }

    /**
     * Blocks until the audio thread ends. The task and thread references are kept.
     */
    private void stopAudioOutput() {
        if (audioOutput != null) {
            audioOutput.stop();
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                Log.e("pttlib", "Interrupted while waiting for audio thread to end", e);
            }
        }
    }

    /**
     * Appends without checking for duplicates, so adding the same id twice stores it twice.
     */
    private void addListenChannel(int id) {
        listenIds += "," + String.valueOf(id);
        if(currentUser!=null)
            currentUser.listen=listenIds;
    }
    /**
     * Rebuilds the string from every part that is not the id, so all copies of the id go; see
     * listenIds for the resulting trailing-comma form.
     */
    private void removeListenChannel(int id) {
        String[] arr=listenIds.split(",",0);
        String sId=String.valueOf(id);
        listenIds="";
        for(int i=0;i<arr.length;i++) {
            if(!arr[i].equals(sId)) {
                listenIds+=arr[i];
                listenIds+=",";
            }
        }
        if(currentUser!=null)
            currentUser.listen=listenIds;
    }

    private Channel findChannel(int id) {
        return channelIdMap.get(id);
    }

    /**
     * userIdMap is keyed by session, not by user id.
     */
    private User findUser(int session) {
        return userIdMap.get(session);
    }

    /**
     * Clears the selected flag on every contact; needs a non-null callback.
     */
    public void clearContactSelection() {
        if(contactMap==null)
            return;
        for (Contact ct:contactMap.values()
             ) {
            ct.selected=false;
        }
        // onContactsChanged serves as the refresh signal for the contact lists throughout.
        callback.onContactsChanged();
    }

    /**
     * Looks the contact up by iId and changes only the stored instance; nothing happens when it is
     * not in contactMap.
     */
    public void setContactSelected(Contact contact, boolean selected) {
        Contact ct=(Contact) contactMap.get(contact.iId);
        if(ct!=null) {
            ct.selected=selected;
            callback.onContactsChanged();
        }
    }

    /**
     * The ordinal is the wire message type: onMessage indexes values() by the received type and
     * senders pass these constants. Inserting or reordering entries would change which handler
     * each type reaches.
     */
    public enum ProtocolMessageType {
        Version, UDPTunnel, Register, Login, ForgetPassword, Ping, Reject, ServerSync, CreateChannel,
        RemoveChannel, ChannelState, UserState, EnterChannel, PermissionDenied, ApplyMic, UserTalking,
        JoinChannel,QuitChannel,ReportUdpReady,SearchChannel,UserRemove,SearchUser,ApplyContact,ContactState,
        ChannelBan,QueryMember,StopTalk,ListenState,ApplyOrder,InviteMember,AcceptInvite,AcceptApplyJoinChannel,GeneralMessage,
        Res2,Res3,Res4,Res5,Res6,
        Res7,Res8,Res9,Res10
    }
    @Keep
    public enum DisconnectReason {
        Generic, Kick, Reject
    }

    /**
     * Example: a first byte of 0xA0 is -96 as a signed byte; shifting right by 5 gives -3, and
     * masking with 7 gives type 5, which is ignored. Only types 0 and 1 are handled.
     */
    public void handleUdpPacket(byte[] msg, int len) {
        if(closed)
            return;
        if(msg == null || msg.length == 0)
            return;
        //首字节高3位为包类型
        int packetType = msg[0] >> 5 & 7;
        if (packetType == 0) {
            service.resetPingCount();
            // A type-0 reply resets the ping count and turns UDP on, unless the service forces TCP
            // or UDP is already enabled.
            if(messageSender!=null && !messageSender.isUdpEnabled() && !service.getForceTcp()) {
                messageSender.setUdpEnabled(true);
            }
        } else if (packetType == 1) {
            handleVoicePacket(msg);
        }
    }

    /**
     * Each case parses its payload with parseFrom; a malformed payload throws a protobuf parse
     * exception, which is an IOException, to the caller. Types outside the enum range are ignored.
     */
    public void onMessage(short type, byte[] msg) throws IOException {
        if(closed)
            return;
        if (callback==null) {
            callback = service.getUiDispatcher();
        }

        if(type<0 || type>=ProtocolMessageType.values().length)
            return;

        switch (ProtocolMessageType.values()[type]) {
            case UDPTunnel:
                handleUdpPacket(msg, msg.length);
                break;
            case Ping:
                service.startTcpPing();
                break;
            case Reject:
                ServerProto.Reject rej = ServerProto.Reject.parseFrom(msg);
                if(callback!=null)
                    callback.onRejected(rej);
                break;
            case ServerSync: {
                ServerProto.ServerSyncMessage ss=ServerProto.ServerSyncMessage.parseFrom(msg);
                // A non-null currentUser here means this is a later sync on the same handler.
                boolean notFirstSync = currentUser!=null; //起先是否为重连的？
                if (notFirstSync)
                    Log.i("pttlib", "We received a second ServerSync message.");
                currentUser = findUser(ss.getSession());

                // The own user's UserState has not arrived yet, so resolution moves to a
                // background InitialSyncTask and the rest of this branch is skipped.
                if(currentUser==null) {
                    //用户未初始化完成，异步获取用户
                    new Thread(new InitialSyncTask(this,notFirstSync,ss.getSession())).start();
                    return;
                }
                currentUser.isCurrent=true;
                currentChannel= currentUser.getChannel();
                serverSynced=true;
                callback.onSynced(true);
                callback.onCurrentChannelChanged();
                currentUser.listen=listenIds;
                callback.onListenChanged(false);

                // A later sync keeps the running audio task instead of restarting it.
                if (!notFirstSync) {
                    restartAudioOutput();
                }
                service.reportAudioSource();
                break;
            }
            // Merges only the fields present in the message into a new or existing Channel. A new
            // channel also gets an empty member list.
            case ChannelState: {
                ServerProto.ChannelStateMessage cs=ServerProto.ChannelStateMessage.parseFrom(msg);
                Channel channel=findChannel(cs.getChannelId());
                boolean isNew=channel==null;
                if (isNew) {
                    channel=new Channel();
                }
                channel.id=cs.getChannelId();
                if(cs.hasName()) {
                    channel.name=cs.getName();
                }
                if(cs.hasPassword()) {
                    channel.pwd=cs.getPassword();
                }
                if(cs.hasCreatorId()) {
                    channel.creatorId=cs.getCreatorId();
                }
                if(cs.hasCreatorNick()) {
                    channel.creatorNick=cs.getCreatorNick();
                }
                if(cs.hasSearchable()) {
                    channel.searchable=cs.getSearchable();
                }
                if(cs.hasNeedApply()) {
                    channel.needApply=cs.getNeedApply();
                }
                if(cs.hasAllowOrderBg()) {
                    channel.allowOrderBg =cs.getAllowOrderBg();
                }
                if(cs.hasIsTemporary()) {
                    channel.isTemporary=cs.getIsTemporary();
                    // A temporary channel always takes the localized name, even when this message
                    // also carries a name.
                    if(channel.isTemporary) {
                        channel.name=service.getString(R.string.tmp_channel);
                    }
                }
                if(cs.hasMonitors()) {
                    channel.monitors=cs.getMonitors();
                }
                if(cs.hasPriors()) {
                    channel.priors=cs.getPriors();
                }
                if(cs.hasMutes()) {
                    channel.mutes=cs.getMutes();
                }
                if(cs.hasMemberCount()) {
                    channel.memberCount =cs.getMemberCount();
                }
                if(isNew) {
                    channelIdMap.put(channel.id, channel);
                    channelUserMap.put(channel.id,new ArrayList<User>());
                    callback.onChannelAdded(channel);
                } else {
                    callback.onChannelStateChanged(channel);
                }
                // onTemporaryChannel fires only when this message carries the temporary flag set
                // to true.
                if(cs.hasIsTemporary()) {
                    if (channel.isTemporary)
                        callback.onTemporaryChannel(channel);
                }
                break;
            }
            case RemoveChannel: {
                ServerProto.RemoveChannelMessage rc=ServerProto.RemoveChannelMessage.parseFrom(msg);
                Channel delChannel = findChannel(rc.getChannelId());
                if (delChannel != null) {
                    channelIdMap.remove(delChannel.id);
                    channelUserMap.remove(delChannel.id);
                    callback.onChannelRemoved(delChannel.id);
                    // The removed channel is also dropped from the listen list.
                    removeListenChannel(delChannel.id);
                }
                break;
            }
            // An unknown session is created only when the message names a channel that is already
            // known; otherwise the message is ignored.
            case UserState: {
                ServerProto.UserStateMessage us=ServerProto.UserStateMessage.parseFrom(msg);
                boolean inServerProcess =false;
                boolean isNew = false;
                User user = findUser(us.getSession());
                if(user==null) {
                    if(us.hasChannelId()) {
                        Channel cl = channelIdMap.get(us.getChannelId());
                        if (cl == null)
                            return; //new join用户还没收到channelMsg
                        isNew = true;
                        inServerProcess = true;
                        user = new User();
                        user.session = us.getSession();
                        userIdMap.put(user.session, user);
                    } else {
                        return;
                    }
                }
                if(us.hasUserId()) {
                    user.iId =us.getUserId();
                }
                if(us.hasName()) {
                    user.name = us.getName();
                }
                if(us.hasNick()) {
                    user.nick = us.getNick();

                    // An empty nick falls back to the user id, e.g. iId 1024 gives the nick
                    // "1024".
                    if(!AppUtils.isNotEmpty(user.nick)) {
                        user.nick=String.valueOf(user.iId);
                    }
                }

                if(us.hasAvatar()) {
                    ByteString img=us.getAvatar();

                    // An empty avatar keeps the previous image.
                    if(img.size()>0) {
                        user.avatar = img.toByteArray();
                    }
                }
                if(us.hasAudioSource()) {
                    user.audioSource = us.getAudioSource();
                }

                // Only users created by this branch are counted and added to their channel's
                // member list, so every such user has a channel.
                if(isNew && inServerProcess) {
                    Channel channel = channelIdMap.get(us.getChannelId());
                    updateChannelUserCount(channel,1);
                    user.setChannel(channel);
                    channelUserMap.get(channel.id).add(user);
                }

                if(inServerProcess) {
                    callback.onUserAdded(user);
                } else {
                    callback.onUserUpdated(user);
                }
                break;
            }
            // Applied only when the session belongs to the own user, compared by iId. The user
            // leaves the old channel's list and count, then joins the new channel if it is known.
            case EnterChannel: {
                ServerProto.EnterChannelMessage ec=ServerProto.EnterChannelMessage.parseFrom(msg);

                User user=findUser(ec.getSession());
                if (user!=null&& currentUser!=null&& user.iId ==currentUser.iId) {
                    if(user.getChannel()!=null) {
                        updateChannelUserCount(user.getChannel() , -1);
                        List<User> users=channelUserMap.get(user.getChannel().id);
                        if(users!=null) {
                            users.remove(user);
                            callback.onChannelStateChanged(user.getChannel());
                        }
                    }

                    Channel newChannel = channelIdMap.get(ec.getChannelId());
                    if(newChannel!=null) {
                        updateChannelUserCount(newChannel ,1);
                        user.setChannel(newChannel);
                        channelUserMap.get(newChannel.id).add(user);
                        currentChannel =newChannel;
                        callback.onCurrentChannelChanged();
                    }
                }
                break;
            }
            case PermissionDenied: {
                ServerProto.PermissionDeniedMessage pd=ServerProto.PermissionDeniedMessage.parseFrom(msg);
                callback.onPermissionDenied(pd.getReason(),pd.getType().getNumber());
                break;
            }
            // For the own user, only onCurrentUserRemoved is fired and the maps are left as they
            // are. Other users need a channel, since its id is read without a check.
            case UserRemove: {
                User user = findUser(ServerProto.UserRemoveMessage.parseFrom(msg).getSession());
                if (user != null) {
                    if (user.equals(currentUser)) {
                        callback.onCurrentUserRemoved();
                    } else {
                        userIdMap.remove(user.session);
                        updateChannelUserCount(user.getChannel(),-1);
                        List<User> users=channelUserMap.get(user.getChannel().id);
                        if(users!=null)
                            users.remove(user);
                        callback.onUserRemoved(user);
                    }
                }
                break;
            }
            case Register: {
                ServerProto.RegisterMessage rm = ServerProto.RegisterMessage.parseFrom(msg);
                if(rm.hasSession()) {
                    int sessionId=rm.getSession();
                    //returned a sessionId
                    callback.onRegistered(sessionId);
                }
                break;
            }
            // A result is reported only when both the channel id and the flags are present.
            case ApplyMic: {
                ServerProto.ApplyMicMessage ap = ServerProto.ApplyMicMessage.parseFrom(msg);
                if(ap.hasChannelId() && ap.hasFlags()) {
                    callback.onApplyMicResult(ap.getOpen(), ap.getFlags());
                }
                break;
            }
            case ForgetPassword: {
                ServerProto.ForgetPasswordMessage fp=ServerProto.ForgetPasswordMessage.parseFrom(msg);
                if(fp.hasResult()) {
                    boolean remember=fp.getResult();
                    callback.onForgetPasswordResult(remember);
                }

                break;
            }
            // onUserStateChanged fires for any known user. Playback state and recording continue
            // only for the current channel or a listened one.
            case UserTalking: {
                if (service.getConnectionState()!= InterpttService.ConnState.CONNECTION_STATE_CONNECTED)
                    return;
                ServerProto.UserTalkingMessage ut=ServerProto.UserTalkingMessage.parseFrom(msg);
                User user = findUser(ut.getSession());


                if(user!=null) {
                    Channel channel = user.getChannel();
                    user.isTalking=ut.getTalking();
                    callback.onUserStateChanged(user,user.isTalking,ut.hasTargetList()?ut.getTargetList():null);
                    if (channel == null || service==null || currentChannel==null)
                        return;
                    if(channel.id!=currentChannel.id && !service.isListen(currentUser,channel.id)) {
                        return;
                    }

                    if(audioOutput!=null)
                        audioOutput.setUserTalking(user,ut.getTalking());

                    // The own user's talking never starts or ends a recording.
                    if(user.session!=currentUser.session) {
                        if (user.isTalking) {
                            startVoiceSession(user.session);
                        } else {
                            finishVoiceSession(user.session);
                        }
                    }
                }
                break;
            }
            // Stores a join request keyed like pendingMemberMap; a repeated request for the same
            // channel and session replaces the earlier one.
            case JoinChannel: {
                ServerProto.JoinChannelMessage jm = ServerProto.JoinChannelMessage.parseFrom(msg);
                int applyChannelId = jm.getChannelId();
                String applyChannelName = jm.getChannelName();
                String applyNick = jm.getNick();
                int applySessionId = jm.getSessionId();

                PendingMember pm = new PendingMember(applySessionId,applyChannelId,applyNick,applyChannelName);
                pendingMemberMap.put(String.valueOf(applyChannelId)+String.valueOf(applySessionId),pm);
            //send state changed
                callback.onPendingMembersChanged();
                break;
            }
            case QuitChannel: {
                ServerProto.QuitChannelMessage rm= ServerProto.QuitChannelMessage.parseFrom(msg);
                if(rm.hasSession() && rm.hasChannelId()) {
                    User user = findUser(rm.getSession());
                    Channel channel = findChannel(rm.getChannelId());
                    // The channel is removed locally only when the quitting session is the own
                    // user, compared by reference.
                    if(user==currentUser && channel!=null) {
                        channelIdMap.remove(channel.id);
                        channelUserMap.remove(channel.id);
                        callback.onChannelRemoved(channel.id);
                    }
                }
                break;
            }
            // The found user is passed to the callback only and is not added to any map.
            case SearchUser: {
                ServerProto.SearchUserMessage su= ServerProto.SearchUserMessage.parseFrom(msg);
                User newUser=new User();
                if(su.hasUserId())
                    newUser.iId =su.getUserId();
                if(su.hasNick())
                    newUser.nick =su.getNick();
                if(su.hasAvatar()) {
                    ByteString img=su.getAvatar();
                    if(img.size()>0) {
                        newUser.avatar = img.toByteArray();
                    }
                }
                callback.onUserFound(newUser);
                break;
            }
            // A message with no accept field is ignored. An accepted contact gets a pending review
            // entry, created once and then reused; a refusal removes the contact from both maps.
            case ApplyContact: {
                ServerProto.ApplyContactMessage am=ServerProto.ApplyContactMessage.parseFrom(msg);
                if(!am.hasAccept()) {
                    return;
                }
                boolean accept=am.getAccept();
                int contactId=am.getContactId();
                if(accept) {
                    Contact ct = reviewContactMap.get(contactId);
                    if (ct == null) {
                        ct = new Contact();
                        ct.pending = true;
                        ct.iId = contactId;
                        ct.nick = am.getNick();
                        reviewContactMap.put(contactId, ct);
                    }
                    callback.onContactApply(true, ct);
                } else {
                    contactMap.remove(contactId);
                    reviewContactMap.remove(contactId);
                    callback.onContactsChanged();
                }
                break;
            }
            // Creates or updates the contact and clears its pending flag; it is stored under the
            // message's contact id.
            case ContactState: {
                ServerProto.ContactStateMessage cs= ServerProto.ContactStateMessage.parseFrom(msg);
                boolean isOnline=cs.getOnline();
                int contactId=cs.getContactId();
                Contact ct=contactMap.get(contactId);
                boolean isNew =ct==null;
                if(isNew) {
                    ct=new Contact();
                }
                ct.online=isOnline;
                ct.pending=false;
                if(cs.hasContactId()) {
                    ct.iId =cs.getContactId();
                }
                if(cs.hasNick()) {
                    ct.nick =cs.getNick();
                }
                if(cs.hasAvatar()) {
                    ByteString avatar=cs.getAvatar();
                    if(avatar.size()>0) {
                        ct.avatar=avatar.toByteArray();
                    }
                }
                if(cs.hasAudioSource()) {
                    ct.audioSource = cs.getAudioSource();
                }
                if(isNew) {
                    contactMap.put(contactId, ct);
                }
                callback.onContactsChanged();
                break;
            }
            case QueryMember: {
                ServerProto.QueryMemberMessage qm=ServerProto.QueryMemberMessage.parseFrom(msg);
                int cid=qm.getChannelId();
                String name = qm.getMembers();
                callback.onMembersGot(cid,name);
                break;
            }
            case StopTalk: {
                ServerProto.StopTalkMessage st=ServerProto.StopTalkMessage.parseFrom(msg);
                int cid=st.getChannelId();
                callback.onStopTalk(cid);
                break;
            }
            case ListenState: {
                ServerProto.ListenStateMessage ls=ServerProto.ListenStateMessage.parseFrom(msg);
                int cid=ls.getChannelId();
                boolean isListen=ls.getListen();
                if (isListen) {
                    addListenChannel(cid);
                } else
                    removeListenChannel(cid);
                callback.onListenChanged(isListen);
                break;
            }
            // Counts missing from the message are reported as 0.
            case SearchChannel: {
                ServerProto.SearchChannelMessage sc=ServerProto.SearchChannelMessage.parseFrom(msg);
                if(sc.hasOnlineCount()) {
                    if(sc.hasMemberCount()) {
                        callback.onChannelSearched(sc.getChannelId(),sc.getChannelName(),sc.getNeedApply(),sc.getHasPassword(),sc.getOnlineCount(),sc.getMemberCount());
                    } else {
                        callback.onChannelSearched(sc.getChannelId(),sc.getChannelName(),sc.getNeedApply(),sc.getHasPassword(),sc.getOnlineCount(),0);
                    }
                } else {
                    if(sc.hasMemberCount()) {
                        callback.onChannelSearched(sc.getChannelId(),sc.getChannelName(),sc.getNeedApply(),sc.getHasPassword(),0,sc.getMemberCount());
                    } else {
                        callback.onChannelSearched(sc.getChannelId(),sc.getChannelName(),sc.getNeedApply(),sc.getHasPassword(),0,0);
                    }
                }
                break;
            }
            // Forwarded only when all four fields are present.
            case ApplyOrder: {
                ServerProto.ApplyOrderMessage am= ServerProto.ApplyOrderMessage.parseFrom(msg);
                if(am.hasChannelId() && am.hasSessionId() && am.hasNick() && am.hasTargetContent()) {
                    callback.onApplyOrder(am.getChannelId(), am.getSessionId(), am.getNick(), am.getTargetContent());
                }
                break;
            }
            case GeneralMessage: {
                ServerProto.GeneralTextMessage gt=ServerProto.GeneralTextMessage.parseFrom(msg);
                int msgType=gt.getType();
                String text = gt.getText();
                callback.onGeneralMessage(msgType,text);
                break;
            }
            default:
                break;
        }
    }

    /**
     * closed is set before the join, so no further message is handled while the audio thread is
     * stopping.
     */
    public void shutdown() {
        closed = true;
        stopAudioOutput();
    }

    /**
     * Local state changes only when the server's EnterChannel message comes back.
     */
    public final void sendEnterChannel(int channelId) {
        if(currentUser==null || messageSender==null)
            return;
        ServerProto.EnterChannelMessage.Builder ec=ServerProto.EnterChannelMessage.newBuilder();
        ec.setChannelId(channelId);
        messageSender.send(ProtocolMessageType.EnterChannel,ec);
    }

    public final void sendCreateChannel(String channelName, String password, String pwdTmp, boolean shown, boolean apply, boolean temp) {
        if(currentUser!=null) {
            ServerProto.CreateChannelMessage.Builder ch=ServerProto.CreateChannelMessage.newBuilder();
            ch.setChannelName(channelName);
            ch.setPassword(password);
            // The temporary password is sent only for temporary channels.
            if(temp)
                ch.setTempPassword(pwdTmp);
            ch.setSearchable(shown);
            ch.setNeedApply(apply);
            ch.setTemporary(temp);
            messageSender.send(ProtocolMessageType.CreateChannel,ch);
        }
    }

    public final void sendSearchChannel(String channelName) {
        if(currentUser!=null) {
            ServerProto.SearchChannelMessage.Builder ch=ServerProto.SearchChannelMessage.newBuilder();
            ch.setKeyword(channelName);
            messageSender.send(ProtocolMessageType.SearchChannel,ch);
        }
    }

    public final void sendJoinChannel(int channelId,String channelName,String text) {
        if(currentUser!=null) {
            ServerProto.JoinChannelMessage.Builder ch=ServerProto.JoinChannelMessage.newBuilder();
            ch.setChannelId(channelId);
            // The channel name is left out when it is null or empty.
            if(channelName!=null && channelName.length()!=0)
                ch.setChannelName(channelName);
            ch.setText(text);
            messageSender.send(ProtocolMessageType.JoinChannel,ch);
        }
    }

    public final void sendQuitChannel(int channelId) {
        if(currentUser!=null) {
            ServerProto.QuitChannelMessage.Builder ch=ServerProto.QuitChannelMessage.newBuilder();
            ch.setChannelId(channelId);
            messageSender.send(ProtocolMessageType.QuitChannel,ch);
        }
    }

    public final void sendSearchUser(String nick) {
        if(currentUser!=null) {
            ServerProto.SearchUserMessage.Builder su=ServerProto.SearchUserMessage.newBuilder();
            su.setKeyword(nick);
            messageSender.send(ProtocolMessageType.SearchUser,su);
        }
    }

    public final void sendApplyContact(boolean apply,int contactId) {
        if(currentUser!=null) {
            ServerProto.ApplyContactMessage.Builder am=ServerProto.ApplyContactMessage.newBuilder();
            am.setAccept(apply);
            am.setToId(contactId);
            messageSender.send(ProtocolMessageType.ApplyContact,am);
        }
    }

    /**
     * Changes the local review list only; nothing is sent to the server.
     */
    public final void removePendingContact(int contactId) {
        reviewContactMap.remove(contactId);
        callback.onPendingContactsChanged();
    }

    public final void sendAudioSource(int audioSource) {
        ServerProto.UserStateMessage.Builder us=ServerProto.UserStateMessage.newBuilder();
        us.setAudioSource(audioSource);
        if(messageSender!=null)
            messageSender.send(ProtocolMessageType.UserState,us);
    }


    public final void sendQueryMember(int channelId,int sessionId) {
        ServerProto.QueryMemberMessage.Builder qmb=ServerProto.QueryMemberMessage.newBuilder();
        qmb.setChannelId(channelId);
        qmb.setSessionId(sessionId);
        messageSender.send(ProtocolMessageType.QueryMember,qmb);
    }

    /**
     * Drops the local join request using the same key format before sending the answer.
     */
    public final void sendAcceptApplyJoin(int channelId,int sessionId,boolean accept) {
        pendingMemberMap.remove(String.valueOf(channelId)+String.valueOf(sessionId));
        callback.onPendingMembersChanged();
        ServerProto.AcceptApplyJoinMessage.Builder ajb=ServerProto.AcceptApplyJoinMessage.newBuilder();
        ajb.setSessionId(sessionId);
        ajb.setChannelId(channelId);
        ajb.setAccept(accept);
        messageSender.send(ProtocolMessageType.AcceptApplyJoinChannel,ajb);
    }

    //申请排麦
    public final void sendApplyOrder(int channelId,String targetContent) {
        ServerProto.ApplyOrderMessage.Builder ob=ServerProto.ApplyOrderMessage.newBuilder();
        ob.setChannelId(channelId);
        ob.setNick(targetContent);
        messageSender.send(ProtocolMessageType.ApplyOrder,ob);
    }

    public final void sendRemoveChannel(int channelId) {
        if(currentUser!=null) {
            ServerProto.RemoveChannelMessage.Builder rx=ServerProto.RemoveChannelMessage.newBuilder();
            rx.setChannelId(channelId);
            messageSender.send(ProtocolMessageType.RemoveChannel,rx);
        }
    }

    public final void sendListenState(int channelId, boolean open) {
        ServerProto.ListenStateMessage.Builder ls=ServerProto.ListenStateMessage.newBuilder();
        ls.setChannelId(channelId);
        ls.setListen(open);
        messageSender.send(ProtocolMessageType.ListenState,ls);
    }

    public final void sendGeneralMessage(int id,String message) {
        if(currentUser==null || messageSender==null)
            return;
        ServerProto.GeneralTextMessage.Builder text=ServerProto.GeneralTextMessage.newBuilder();
        text.setType(id);
        text.setText(message);
        messageSender.send(ProtocolMessageType.GeneralMessage,text);
    }

    /**
     * Reads the task directly, so it needs a prior restartAudioOutput, which runs on the first
     * ServerSync.
     */
    public boolean isAudioRunning() {
        return audioOutput.running;
    }
}
