/*
 * Keeps one shared link to a bound push-to-talk service: it starts and binds the service, pushes
 * saved preferences into it, and turns the service's observer events into one-shot callbacks and
 * EventBus posts. Public requests such as login, enterChannel, startTalking and
 * stopTalkingWithCallback store a callback and then call the service; the matching observer method
 * fires that callback once and clears it. The fields service, channelId, micTalking, scoConnected
 * and talkSeconds are shared between the requests and the observer. After the mic is released, a
 * 10 s timer closes the SCO link unless often-close mode is set. Finished recordings are saved as
 * WAV and converted to MP3, and helper methods build chat conversation keys and names.
 */
package com.renreren.talker.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.renreren.talker.activity.MainActivity;
import com.renreren.talker.base.TalkerApplication;
import com.renreren.talker.callback.ChannelCallback;
import com.renreren.talker.callback.ConnStateCallback;
import com.renreren.talker.callback.PermissionDeniedCallback;
import com.renreren.talker.callback.RejectCallback;
import com.renreren.talker.callback.ServiceConnectionCallback;
import com.renreren.talker.callback.RecordCallback;
import com.renreren.talker.callback.TalkStartCallback;
import com.renreren.talker.callback.ChannelLeftCallback;
import com.renreren.talker.event.CountHolder;
import com.renreren.talker.event.ConnectedHolder;
import com.renreren.talker.event.TalkTimeoutHolder;
import com.renreren.talker.event.TalkStartedHolder;
import com.renreren.talker.event.StringHolder;
import com.renreren.talker.event.TalkStoppedHolder;
import com.renreren.talker.event.UserTalkingHolder;
import com.renreren.talker.fragment.MessageFragment;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.ServerProto;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import media.audio.convert.AudioConverter;
import media.audio.convert.callback.ConvertCallback;
import media.audio.convert.model.AudioFormat;

import org.greenrobot.eventbus.EventBus;

/**
 * Each kind of callback has one slot, so a new request replaces a pending callback of the same
 * kind instead of queuing it.
 */
public class DeviceManager
{
    private static DeviceManager instance;
    /**
     * Set only by onScoStateChanged; startScoTimer and cancelScoTimer do nothing while it is
     * false.
     */
    private boolean scoConnected;
    private ChannelCallback channelCallback;
    private PermissionDeniedCallback deniedCallback;
    private RecordCallback recordCallback;
    private RejectCallback rejectCallback;
    private TalkStartCallback talkStartCallback;
    private ChannelLeftCallback channelLeftCallback;
    private ConnStateCallback connStateCallback;
    private ServiceConnectionCallback serviceCallback;
    /**
     * The field initializer runs once when the singleton is built, so every login uses the domain
     * held at that moment.
     */
    private String talkHost = ApiClient.getInstance().domain;
    private InterpttService service;
    private Context context;
    /**
     * Last id passed to enterChannel, 0 until then; quitChannel, disconnect and
     * onCurrentChannelChanged all act on this id.
     */
    private int channelId;
    /**
     * Cached copy of the saved preference; while true, releaseMic starts no delayed SCO close and
     * cancelScoTimer returns early.
     */
    private boolean oftenCloseSco;
    private Timer scoTimer;
    /**
     * True only while the service reports MIC_TALKING; sendTalkStopped posts only when it is set.
     */
    private boolean micTalking;

    /**
     * Last talking-timer value, capped at 60, passed to recordCallback with the converted file.
     */
    private long talkSeconds;

    private DeviceManager()
    {

    }

    /**
     * Double-checked creation: the lock is taken only while no instance exists yet.
     */
    public static DeviceManager getInstance()
    {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager();
                }
            }
        }
        return instance;
    }

    // 设备相关---------------------------------------------------------------------------------------------
    private Intent serviceIntent = null;
    private ServiceConnection serviceConnection = null;
    /**
     * Builds a new connection object on each call, so a bind always uses the connection created
     * just before it.
     */
    private void createServiceConnection()
    {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                FileLogger.getInstance().writeLog("滔滔服务连接");
                // The cast requires the service to hand back its LocalBinder, meaning it runs in
                // the same process.
                InterpttService.LocalBinder localBinder = (InterpttService.LocalBinder) iBinder;
                service = localBinder.getService();
                service.registerObserver(observer);
                // Saved preferences go into the freshly bound service: voice from voiceOff, one
                // tip volume for both begin and end, and the SCO mode, which is also cached in
                // oftenCloseSco.
                service.setStrongOnline(true);
                service.setVoiceOn(!voiceOff);
                int volume = getVolumeTalkroom();
                service.setVolumeTalkroomBegin(volume);
                service.setVolumeTalkroomEnd(volume);
                service.setFix3s(true);
                oftenCloseSco = isOftenCloseSco();
                service.setOftenCloseSco(oftenCloseSco);

                Intent gotoIntent = new Intent(context, MainActivity.class);
                // Tapping the service notification brings MainActivity forward, clears activities
                // above it and reuses the top instance.
                gotoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                service.setNotifIntent(gotoIntent);

                // A pending serviceCallback is used once instead of the event. Without a callback,
                // listeners learn of the bind through ConnectedHolder.
                if (serviceCallback != null) {
                    serviceCallback.onServiceConnected(name, iBinder);
                    serviceCallback = null;
                }
                else {
                    ConnectedHolder holder = new ConnectedHolder();
                    EventBus.getDefault().post(holder);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Both references are dropped, so the next connectService must build a new
                // connection and bind again.
                service = null;
                serviceConnection = null;
                FileLogger.getInstance().writeLog("滔滔断开服务连接");
            }
        };
    }

    private BaseServiceObserver observer = new BaseServiceObserver() {
        @Override
        public void onConnectionStateChanged(InterpttService.ConnState state) throws RemoteException {
            super.onConnectionStateChanged(state);
            switch (state) {
                case CONNECTION_STATE_DISCONNECTED:
                    if (service != null) {
                        releaseMic();
                        service.enterChannel(0);
                    }
                    if (connStateCallback != null) {
                        connStateCallback.onConnStateChanged(state);
                        connStateCallback = null;
                    }
                    break;
                default:
                    break;
            }
            MessageFragment.postRefreshEvent();
        }

        @Override
        public void onScoStateChanged(int state) throws RemoteException {
            super.onScoStateChanged(state);
            // States 1 and 2 count as connected. Any other state, while the mic is talking, posts
            // the talk-stopped message.
            scoConnected = (state == 1) || (state == 2);
            if (scoConnected) {
                FileLogger.getInstance().writeLog("通连");
            }
            else {
                FileLogger.getInstance().writeLog("通断");
                sendTalkStopped();
            }
        }

        @Override
        public void onPcmRecordFinished(final short[] wavBuffer, int wavLength) throws RemoteException {
            super.onPcmRecordFinished(wavBuffer, wavLength);

            short[] newBuffer = new short[wavLength];
            System.arraycopy( wavBuffer, 0, newBuffer, 0, wavLength );
            final String recordPath = ImManager.getInstance().recordDir + System.currentTimeMillis() + ".wav";
            final File wavFile = WavUtil.saveToFile(WavUtil.pcmToWav(pcmToBytes(newBuffer), 1, 8000, 16), recordPath);

            ConvertCallback onCompressCallback = new ConvertCallback() {
                @Override
                public void onSuccess(File mp3Result) {
                    // The WAV is deleted only on success. On failure the WAV stays on disk and
                    // recordCallback is not called.
                    wavFile.delete();
                    if (recordCallback != null) {
                        // recordCallback and talkSeconds are read when conversion succeeds, not
                        // when recording ends, so a callback stored in between receives this file.
                        recordCallback.onRecorded(mp3Result.getAbsolutePath(), talkSeconds);
                        recordCallback = null;
                    }
                }

                @Override
                public void onFailure(Exception e) {

                }
            };

            AudioConverter.with(TalkerApplication.getInstance()).setFile(wavFile).setFormat(AudioFormat.MP3).setCallback(onCompressCallback).convert();
        }

        @Override
        public void onRecordFinished(ChatMessageBean chatMessageBean) throws RemoteException {
            super.onRecordFinished(chatMessageBean);
        }

        @Override
        public void onNewVolumeData(short value) throws RemoteException
        {
            // Integer scaling maps 0..255 to 0..5: 255 gives 5, 102 gives 510/255 = 2, 50 gives
            // 250/255 = 0.
            int newValue = value * 5 / 255;
            CountHolder holder = new CountHolder();
            holder.count = newValue;
            EventBus.getDefault().post(holder);
        }

        @Override
        public void onRejected(ServerProto.Reject.RejectType reasonType) throws RemoteException {
            super.onRejected(reasonType);
            if (rejectCallback != null) {
                rejectCallback.onRejected(reasonType);
                rejectCallback = null;
            }
        }

        @Override
        public void onMicStateChanged(InterpttService.MicState state) throws RemoteException
        {
            super.onMicStateChanged(state);
            FileLogger.getInstance().writeLog("MIC状态改变：" + state);
            if (state == InterpttService.MicState.MIC_TALKING) {
                micTalking = true;
                if (talkStartCallback != null) {
                    talkStartCallback.onTalkStarted();
                    talkStartCallback = null;
                }
            }
            else {
                micTalking = false;
            }
        }

        @Override
        public void onPermissionDenied(String requester, int channelToken) throws RemoteException {
            super.onPermissionDenied(requester, channelToken);
            if (deniedCallback != null) {
                deniedCallback.onPermissionDenied(requester, channelToken);
                deniedCallback = null;
            }
        }

        @Override
        public void onCurrentChannelChanged() throws RemoteException {
            super.onCurrentChannelChanged();

            if (service == null || service.getCurrentChannel() == null) {
                return;
            }

            // Id 0 means no channel. Without a pending channelLeftCallback, the last requested channelId
            // is quit.
            if (service.getCurrentChannel().id == 0) {

                if (channelLeftCallback != null) {
                    channelLeftCallback.onChannelLeft();
                    channelLeftCallback = null;
                }
                else {
                    service.quitChannel(channelId);
                }
            }
            else {
                if (channelCallback != null && service.getCurrentChannel().id == channelId) {
                    channelCallback.onChannel(service.getCurrentChannel());
                    channelCallback = null;
                }
            }
        }

        @Override
        public void onLocalUserTalkingChanged(User user, boolean isTalking) throws RemoteException
        {
            // TalkStartedHolder is posted for any talker. UserTalkingHolder is posted only for other users,
            // and TalkStoppedHolder for every stop, even with a null user.
            if (isTalking) {
                TalkStartedHolder holder = new TalkStartedHolder();
                EventBus.getDefault().post(holder);
            }
            if (isTalking) {
                if (user == null || user.isCurrent) {
                    return;
                }

                UserTalkingHolder holder = new UserTalkingHolder();
                holder.user = user;
                EventBus.getDefault().post(holder);
            }
            else {
                TalkStoppedHolder holder = new TalkStoppedHolder();
                holder.user = user;
                EventBus.getDefault().post(holder);
            }
        }

        @Override
        public void onTalkingTimerTick(int theTalkingSeconds) throws RemoteException {
            super.onTalkingTimerTick(theTalkingSeconds);
            // The uncapped tick is stored first; from 59 on, the next line replaces it with 60.
            talkSeconds = theTalkingSeconds;
            // From 59 s on, the time is held at 60 and TalkTimeoutHolder is posted on every further
            // tick.
            if (theTalkingSeconds >= 59) {
                talkSeconds = 60;
                TalkTimeoutHolder holder = new TalkTimeoutHolder();
                EventBus.getDefault().post(holder);
            }
        }

        @Override
        public void onChannelRemoved(Channel channel) throws RemoteException {
            super.onChannelRemoved(channel);
        }
    };

    /**
     * The service's often-close mode is turned on only for the closeSco call and then set to
     * false.
     */
    private void closeScoBriefly()
    {
        if (service != null) {
            service.setOftenCloseSco(true);
            service.closeSco();
            service.setOftenCloseSco(false);
        }
    }

    /**
     * startTalking calls this first, so a close scheduled by an earlier release cannot run during
     * the new talk. With often-close mode or no SCO link it returns at once.
     */
    public void cancelScoTimer()
    {
        if (oftenCloseSco) {
            return;
        }
        if (!scoConnected) {
            return;
        }
        if (scoTimer != null) {
            scoTimer.cancel();
            scoTimer = null;
        }
    }

    /**
     * Schedules closeScoBriefly 10 s later (10 * 1000 ms) on the timer's own thread. Each call
     * creates a new Timer and overwrites scoTimer.
     */
    public void startScoTimer()
    {
        if (!scoConnected) {
            return;
        }
        scoTimer = new Timer();
        scoTimer.schedule(new TimerTask()
        {
            @Override
            public void run() {
                closeScoBriefly();
            }
        }, 10 * 1000);
    }

    /**
     * The text is posted as is through StringHolder, and only while the mic is in the talking
     * state.
     */
    private void sendTalkStopped()
    {
        if (micTalking)
        {
            StringHolder holder = new StringHolder();
            holder.text = "02050102A2";
            EventBus.getDefault().post(holder);
        }
    }

    /**
     * Two bytes per sample, low byte first, as WAV PCM stores them: sample 0x0102 becomes bytes
     * 0x02, 0x01. Null input gives null.
     */
    private byte[] pcmToBytes(short[] pcm) {
        if (pcm == null) return null;

        byte[] bytes = new byte[pcm.length * 2];
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shortBuffer = buffer.asShortBuffer();
        shortBuffer.put(pcm);
        return bytes;
    }

    /**
     * The observer is unregistered before unbinding. unbindService throws IllegalArgumentException
     * for a connection that is not bound, and that case is only logged. The connection is cleared
     * either way.
     */
    public void release()
    {
        if (service != null) {
            service.unregisterObserver(observer);
            service = null;
        }
        if (context != null && serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            }
            catch (IllegalArgumentException e) {
                FileLogger.getInstance().writeLog("滔滔服务未绑定");
            }
            serviceConnection = null;
        }
    }

    /**
     * The callback is stored even when no context is available. A null ctx reuses the context from
     * an earlier call, and login's re-login path relies on this. startService keeps the service
     * running, and binding with flags 0 does not create it.
     */
    public void connectService(Context ctx, ServiceConnectionCallback callback)
    {
        serviceCallback = callback;

        if (ctx != null) {
            this.context = ctx;
        }
        if (context == null) {
            FileLogger.getInstance().writeLog("没有上下文...");
            return;
        }

        serviceIntent = new Intent(context, InterpttService.class);
        createServiceConnection();

        context.startService(serviceIntent);
        context.bindService(serviceIntent, serviceConnection, 0);
    }

    /**
     * Reads the saved preference each time, not the cached oftenCloseSco field.
     */
    public boolean isOftenCloseSco()
    {
        return AppPrefs.getInstance().isCloseSco();
    }

    /**
     * Persisted first, so a service bound later picks the value up in onServiceConnected. A bound
     * service gets it at once.
     */
    public void setOftenCloseSco(boolean value)
    {
        AppPrefs.getInstance().setCloseSco(value);
        oftenCloseSco = value;
        if (service != null) {
            service.setOftenCloseSco(oftenCloseSco);
        }
    }

    public int getVolumeTalkroom()
    {
        return AppPrefs.getInstance().getVolumeTip();
    }

    /**
     * One value is used for both the begin and end tips, the same way onServiceConnected applies
     * it.
     */
    public void setVolumeTalkroom(int value)
    {
        AppPrefs.getInstance().setVolumeTip(value);
        if (service != null) {
            service.setVolumeTalkroomBegin(value);
            service.setVolumeTalkroomEnd(value);
        }
    }

    /**
     * Initialised from the silence-mode preference when the singleton is built. setVoiceOff
     * changes it in memory only.
     */
    private boolean voiceOff = AppPrefs.getInstance().isSilenceMode();

    /**
     * When no service is bound, only the field changes, and the value is applied at the next bind.
     */
    public void setVoiceOff(boolean value)
    {
        voiceOff = value;
        if (service == null) {
            return;
        }

        if (value) {
            service.setVoiceOn(false);
        }
            else {
            service.setVoiceOn(true);
        }
    }

    // 连接相关---------------------------------------------------------------------------------------------
    public int getChannelId()
    {
        return channelId;
    }

    /**
     * The callback runs synchronously with a null state, and only when a service is bound;
     * otherwise it is never called.
     */
    public void quitChannel(ConnStateCallback callback)
    {
        if (service != null) {
            service.quitChannel(channelId);
            callback.onConnStateChanged(null);
        }
    }

    /**
     * Stores the callback and disconnects. The callback runs later, when the observer receives
     * CONNECTION_STATE_DISCONNECTED. With no service bound, the callback is dropped.
     */
    public void connectWithCallback(ConnStateCallback callback)
    {
        if (service != null) {
            connStateCallback = callback;
            disconnect();
        }
    }

    /**
     * Three paths. When unbound or disconnected, the service is told to quit, bound again, and
     * login is sent after the bind. When bound with no user, login is sent directly. When bound
     * with a user, the same numeric id (for example 42 and "42") reports None at once, and a
     * different id disconnects and logs in again. userId must parse as an int on the last path.
     */
    public void login(final String userId, final String password, RejectCallback callback, Context ctx)
    {
        if (service == null || service.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED) {
            FileLogger.getInstance().writeLog("滔滔初始化后登录" + userId);
            if (service != null) {
                try {
                    service.appWantQuit();
                }
                catch (Exception e) {
                    FileLogger.getInstance().writeLog("服务退问题");
                }
            }
            connectService(ctx, new ServiceConnectionCallback()
            {
                @Override
                public void onServiceConnected(ComponentName componetName, IBinder binder) {
                    // Set here, just before the login request, so the observer reports the answer
                    // to this login.
                    rejectCallback = callback;
                    service.login(talkHost, 1, userId, password);
                }
            });
        }
        else {
            rejectCallback = callback;
            if (service.getCurrentUser() == null) {
                FileLogger.getInstance().writeLog("滔滔用户为空登录：" + userId);
                service.login(talkHost, 1, userId, password);
            }
            else {
                if (service.getCurrentUser().iId == Integer.parseInt(userId)) {
                    if (rejectCallback != null) {
                        rejectCallback.onRejected(ServerProto.Reject.RejectType.None);
                        rejectCallback = null;
                    }
                }
                else {
                    // A different user is logged in, so the session is dropped first and login
                    // runs again from the disconnect callback, binding a fresh service.
                    connectWithCallback(new ConnStateCallback() {
                        @Override
                        public void onConnStateChanged(InterpttService.ConnState state) {
                            FileLogger.getInstance().writeLog("滔滔断开后自动登录：" + userId);
                            // A null ctx makes connectService reuse the stored context.
                            login(userId, password, callback, null);
                        }
                    });
                }
            }
        }
    }

    /**
     * deniedCb receives a permission-denied for the channel. If the channel is already current,
     * channelCb fires at once; otherwise it waits for onCurrentChannelChanged.
     */
    public void enterChannel(int id, ChannelCallback channelCb, PermissionDeniedCallback deniedCb)
    {
        if (service != null) {
            channelCallback = channelCb;
            deniedCallback = deniedCb;
            // channelId changes even when the channel is already current, so later quitChannel and
            // disconnect calls act on it.
            channelId = id;

            if (service.getCurrentChannel() != null && service.getCurrentChannel().id == channelId) {
                if (channelCallback != null) {
                    channelCallback.onChannel(service.getCurrentChannel());
                    channelCallback = null;
                }
            }
            else {
                service.enterChannel(channelId);
            }
        }
    }

    // 发送语音相关---------------------------------------------------------------------------------------------
    public void startTalking(TalkStartCallback callback)
    {
        // talkStartCallback fires from onMicStateChanged once the service reports MIC_TALKING;
        // with no service bound the call does nothing.
        if (service != null) {
            cancelScoTimer();
            talkStartCallback = callback;
            FileLogger.getInstance().writeLog("滔滔摁下");
            service.userPressDown();
        }
    }

    /**
     * After service is cleared, every service-dependent method does nothing until a new bind, and
     * login takes its rebind path.
     */
    public void disconnect()
    {
        if (service != null) {
            service.quitChannel(channelId);
            try {
                service.appWantQuit();
            }
            catch (Exception e) {
                FileLogger.getInstance().writeLog("服务退出问题");
            }
            service = null;
        }
    }

    public void stopTalkingWithCallback(RecordCallback callback)
    {
        if (service != null) {
            FileLogger.getInstance().writeLog("滔滔抬起");
            // Fires after onPcmRecordFinished and a successful MP3 conversion, not at release.
            recordCallback = callback;
            releaseMic();
        }
    }

    /**
     * Shared by stopTalking, stopTalkingWithCallback and the disconnect handler. Unless
     * often-close mode is set, releasing the mic arms the 10 s SCO close.
     */
    private void releaseMic()
    {
        if (service != null) {
            service.userPressUp();
            if (!oftenCloseSco) {
                startScoTimer();
            }
        }
    }

    /**
     * Any recordCallback stored earlier stays pending and still receives the next converted
     * recording.
     */
    public void stopTalking()
    {
        if (service != null) {
            releaseMic();
        }
    }

    private SoundPool soundPool;

    /**
     * Loading is asynchronous: the sound plays once, at full volume, priority 1, no loop and
     * normal rate, only when loading reports status 0.
     */
    public void playSound(final int resId) {
        // The previous call's pool is released, so at most one pool is held.
        if (soundPool != null) {
            soundPool.release();
        }
        final SoundPool pool;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //方式一
            //SoundPool 构建方式
            SoundPool.Builder poolBuilder = new SoundPool.Builder();
            //设置同时可容纳的最大流数量
            poolBuilder.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            //音频流类型（AudioManager 下面的流类别）
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            poolBuilder.setAudioAttributes(attrBuilder.build());
            pool = poolBuilder.build();
        } else {//方式二
            //构建方式二 SoundPool(int maxStreams, int streamType, int srcQuality)
            pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        soundPool = pool;
        final int soundId = pool.load(TalkerApplication.getInstance(), resId,1); //加载 res 中的 Sound 返回 soundId

        pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) { //status加载状态（0成功，其他失败）
                if (status == 0) {
                    //返回参数：int streamID 流ID 也可以理解为事件ID ，用于 停止播放、继续播放 等操作
                    pool.play(soundId, 1.0f,1.0f,1,0,1);  //播放 Sound
                }
            }
        });
    }

    public boolean isInChannel()
    {
        if (service == null) {
            return false;
        }
        else {
            return service.getCurrentChannel() != null;
        }
    }

    /**
     * Briefly closes SCO and drops every pending one-shot callback, so later events reach
     * listeners only through EventBus. service, channelId and the flags are kept.
     */
    public void reset()
    {
        closeScoBriefly();

        channelCallback = null;
        deniedCallback = null;

        recordCallback = null;
        rejectCallback = null;

        talkStartCallback = null;
        channelLeftCallback = null;

        connStateCallback = null;
        serviceCallback = null;
    }

    /**
     * The md5 of the session key. For groups the key is the group id. Otherwise it is the sorted
     * concatenation of peer and login user, so both sides get the same key: "bob" and "alice" give
     * "alicebob".
     */
    public String getConversationKey(String who, int type)
    {
        String key = buildSessionKey(who, type);
        return AppPrefs.getInstance().md5(key);
    }

    private String buildSessionKey(String who, int type) {
        String sessionId;
        if (type == TIMConversationType.Group.ordinal()) {
            sessionId = who;
        }
        else {
            TreeSet<String> users = new TreeSet<>();
            users.add(who);
            // With no login user, or a peer equal to the login user, the set holds one name and
            // the key is just the peer.
            if (TIMManager.getInstance().getLoginUser() != null) {
                users.add(TIMManager.getInstance().getLoginUser());
            }
            sessionId = "";
            for (String user : users) {
                sessionId += user;
            }
        }
        return sessionId;
    }

    /**
     * Same sorted pair as buildSessionKey, but joined with commas: "bob" with login user "alice"
     * gives "alice,bob".
     */
    public String buildConversationName(String peer, int conversationType)
    {
        String name;
        if (conversationType == TIMConversationType.Group.ordinal()) {
            name = peer;
        }
        else {
            TreeSet<String> users = new TreeSet<>();
            users.add(peer);
            if (TIMManager.getInstance().getLoginUser() != null) {
                users.add(TIMManager.getInstance().getLoginUser());
            }

            name = "";
            for (String str : users) {
                name += str;
                // last() returns the stored element itself, so this reference test leaves the
                // comma off only after the final name.
                if (str != users.last()) {
                    name += ",";
                }
            }
        }

        return name;
    }

    public boolean isMicTalking()
    {
        return micTalking;
    }
}
