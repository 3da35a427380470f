/*
 * Runs a bound Android foreground service for a push-to-talk client. It owns the server link (a
 * MessageSender plus an InterpttProtocolHandler started on connectThread), the microphone state
 * machine that goes from press-down through a mic request to talking and back on press-up, the
 * sound cues, the status notification, the float window and a Bluetooth LE handmic. Server and
 * audio events arrive through ServiceCallbacks, UiObserverDispatcher and AudioObserverDispatcher,
 * which mostly post onto uiHandler and fan out to the observers map filled by registerObserver.
 * GATT work is serialised: enqueueBleRequest and processBleQueue start one GattRequest at a time,
 * and each transport callback calls onRequestCompleted to release the next one. Login runs through
 * tryConnectServer and connectToServer, onConnectionChanged reacts to connStep, and an
 * AlarmManager intent with the repeating_task action pings the server or logs in again while
 * loggedIn is set.
 */
package com.belletor.pttlib.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.Keep;

import com.google.protobuf.ByteString;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.R;
import com.belletor.pttlib.ble.AudioSender;
import com.belletor.pttlib.ble.BleAudioPipeline;
import com.belletor.pttlib.ble.BleGattManager;
import com.belletor.pttlib.ble.BleGattOps;
import com.belletor.pttlib.ble.SamsungBleLink;
import com.belletor.pttlib.ble.BleTransport;
import com.belletor.pttlib.ble.BleWriteThread;
import com.belletor.pttlib.ble.GattCharacteristicWrapper;
import com.belletor.pttlib.ble.GattRequest;
import com.belletor.pttlib.ble.GattServiceWrapper;
import com.belletor.pttlib.ble.BroadcomBleLink;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.db.MessageDatabase;
import com.belletor.pttlib.jni.Busy;
import com.belletor.pttlib.jni.WebRtcAecm;
import com.belletor.pttlib.service.audio.AudioOutputTask;
import com.belletor.pttlib.service.audio.AudioRecorder;
import com.belletor.pttlib.service.audio.EchoCanceller;
import com.belletor.pttlib.service.audio.TalkStateListener;
import com.belletor.pttlib.service.model.AudioBuffer;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.HandmicInfo;
import com.belletor.pttlib.service.model.PendingMember;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.AppPreferences;
import com.belletor.pttlib.utils.AppUtils;
import com.belletor.pttlib.utils.AudioFrameQueues;
import com.belletor.pttlib.utils.AuthHasher;
import com.belletor.pttlib.utils.MediaButtonIntentReceiver;
import com.belletor.pttlib.utils.ServerProto;
import com.belletor.pttlib.utils.UartManager;
import com.belletor.pttlib.view.FloatPttView;
import com.belletor.pttlib.view.WhoGetOrderAlert;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

public class InterpttService extends Service {

    /**
     * Single id used both by startForeground in onLoginSuccess and by notificationManager.notify
     * in updateNotification, so each update replaces the foreground notification in place instead
     * of adding a second one; onDestroy clears it with cancelAll.
     */
    private static final Integer NOTIFICATION_ID = 1033;
    /**
     * Static, so the flag is shared by every instance of this class in the process;
     * refreshBleAudio(true) sets it when BLE audio sending starts and refreshBleAudio(false)
     * clears it, and setBleAudioActive can force it either way.
     */
    static boolean bleAudioActive = false;
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor UUID (0x2902); writing
     * this descriptor is how a GATT client turns notifications or indications of a characteristic
     * on or off.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    BluetoothAdapter bluetoothAdapter;
    /**
     * Connection step read by onConnectionChanged: 0 tears down and goes DISCONNECTED, 1 goes
     * CONNECTING, 2 goes CONNECTED or SYNCHRONIZING depending on the connected flag.
     */
    int connStep;
    /**
     * Only consulted at connStep 2: true gives CONNECTION_STATE_CONNECTED and runs the online
     * actions, false gives CONNECTION_STATE_SYNCHRONIZING.
     */
    boolean connected;
    /**
     * Current connection state; onCreate starts it at DISCONNECTED, onConnectionChanged is the
     * only place shown that moves it, and observers hear about it only when a call actually
     * changes it.
     */
    ConnState connState;
    /**
     * Handler and runnable for the busy-device keep-alive; both are created only in startBusyTimer
     * and only removed in stopBusyTimer, so they stay null on models where isAllLink and
     * isCallLink are both false.
     */
    Handler busyHandler;
    Runnable busyRunnable;
    /**
     * Why the last session ended. Kick makes tryConnectServer return without connecting; relogin
     * and onRawDisconnect set Generic, onRejected sets Reject and onCurrentUserRemoved sets Kick.
     */
    private InterpttProtocolHandler.DisconnectReason disconnectReason;
    /**
     * Stream id returned by soundPool.play for a looping cue (loop -1); stopRing uses it to stop
     * that loop, so only the most recent looping cue can be stopped.
     */
    private int ringStreamId;
    /**
     * User whose voice is currently played, set and cleared by setLocalTalking; it selects the
     * notification icon and text, the busy value in reportBusyState and whether audio focus is
     * requested.
     */
    User talkingUser;
    String historyTalker0;
    /**
     * Cached result of detectBluetoothSupport, computed the first time initBleTransport runs so
     * the package manager is queried only once.
     */
    private BluetoothSupport bluetoothSupport;
    UiObserverDispatcher uiDispatcher;
    String historyTalker1;
    /**
     * Active BLE transport built by initBleTransport; it stays null when the device has no LE
     * support, which is why callers such as scanLeDevice and sendHandmicAlarm test it first.
     */
    BleTransport bleTransport;
    AudioObserverDispatcher audioDispatcher;
    String historyTalker2;
    private ServiceCallbacks serviceCallbacks;
    /**
     * Characteristics of the handmic information service found by onServicesDiscovered; a
     * READ_INFO request reads each of them in turn.
     */
    List<GattCharacteristicWrapper> infoCharacteristics;
    private MessageSender connection;
    /**
     * Protocol handler shared by most server requests; connectToServer, getCurrentUser and
     * ServiceCallbacks.getProtocolHandler all create it lazily, and tearDownConnection shuts it
     * down and sets it to null.
     */
    private InterpttProtocolHandler protocolHandler;
    /**
     * Thread returned by connection.startThread; connectToServer and disconnect join it so that a
     * new connection is not started while the old reader is still running.
     */
    private Thread connectThread;
    private AudioRecorder recorder;
    private Thread workerThread;
    private AudioSender audioSender;
    private String lastAddress;
    /**
     * BleWriteThread used by LeSpeedTest, created once on the first start and reused for later
     * starts and stops.
     */
    private BleWriteThread speedTester;
    private Notification.Builder notificationBuilder;
    private Notification notification;
    private NotificationManager notificationManager;
    /**
     * Maps a SOUND_* key to the sample id that soundPool returned for it; a key missing here makes
     * playSound return silently.
     */
    private Map<Integer, Integer> soundIds;
    /**
     * Same keys as soundIds but sample ids in alertSoundPool; only the four talkroom begin and end
     * cues are loaded there, because playSound switches pools only for those four.
     */
    private Map<Integer, Integer> poolSoundIds;
    private SoundPool soundPool;
    /**
     * Second pool built on the voice-call stream so the talkroom cues can be heard over a
     * connected SCO link.
     */
    private SoundPool alertSoundPool;
    private WindowManager windowManager;
    AudioOutputTask audioOutput;
    /**
     * Overlay PTT view; non-null exactly while it has been added through updateFloatWindow, and
     * removeFloatWindow resets it to null.
     */
    FloatPttView floatWindow;
    private Thread audioOutputThread;
    private WindowManager.LayoutParams floatLayoutParams;
    /**
     * Created in onCreate only when LibConstants.ENABLE_AEC is set; onDestroy releases its native
     * canceller before dropping it.
     */
    public EchoCanceller echoCanceller;
    /**
     * Created only on call-link models in onCreate; callerIdPressTask is posted and removed on it,
     * so callers check it for null.
     */
    Handler timerHandler;
    /**
     * Credentials cached by tryConnectServer after validation; relogin, sendTcpPing and
     * onStartCommand pass them back to login when they need to reconnect without new input.
     */
    String savedUserId = null;
    String savedPassword = null;
    /**
     * Looked up in onCreate and lazily in getSupportScoRecording; used for audio focus, SCO
     * control and the media button receiver.
     */
    private AudioManager audioManager = null;

    /**
     * Keys for soundIds and poolSoundIds, not resource ids; the static ones are also used by other
     * classes of this package to call playSound.
     */
    private final int SOUND_TALKROOM_UP = 2;
    static final int SOUND_TALKROOM_BEGIN = 3;
    private final int SOUND_TALKROOM_SASASA = 4;
    static final int SOUND_DI = 5;
    private final int SOUND_ONLINE = 6;
    private final int SOUND_OFFLINE = 7;
    private final int SOUND_DI_2 = 8;
    static final int SOUND_OTHER_BEGIN = 9;
    static final int SOUND_OTHER_END = 10;
    static final int SOUND_ENTER_CHANNEL = 11;
    static final int SOUND_NOTIF_INVITE = 12;
    static final int SOUND_APPLY_CONTACT = 13;
    private final int SOUND_DI_3 = 14;
    private final int SOUND_TALKROOM_UP_HAM = 15;
    static final int SOUND_TALKROOM_BEGIN_HAM = 16;
    private final int SOUND_SILENCE = 17;
    /**
     * SOUND_TTS_0 to SOUND_TTS_9 must stay consecutive because playDigit computes SOUND_TTS_0 +
     * (digit - '0'); for example '7' gives 50 + 7 = 57, which is SOUND_TTS_7.
     */
    private final int SOUND_TTS_0 = 50;
    private final int SOUND_TTS_1 = 51;
    private final int SOUND_TTS_2 = 52;
    private final int SOUND_TTS_3 = 53;
    private final int SOUND_TTS_4 = 54;
    private final int SOUND_TTS_5 = 55;
    private final int SOUND_TTS_6 = 56;
    private final int SOUND_TTS_7 = 57;
    private final int SOUND_TTS_8 = 58;
    private final int SOUND_TTS_9 = 59;
    private final int SOUND_TTS_MUTE = 60;
    private final int SOUND_TTS_CANCELMUTE = 61;
    static final int SOUND_APPLY_ORDER_SUCCESS = 62;
    static final int SOUND_APPLY_ORDER_FAIL = 63;
    private final int SOUND_CALL_PASSENGER = 64;
    static final int SOUND_RING = 65;
    private final int SOUND_START_APPLY_ORDER = 66;
    static final int SOUND_NEW_ORDER = 67;
    private final int SOUND_SILENCE_LONG = 68;
    private final int ALERT_TYPE_0 = 0;
    private final int ALERT_TYPE_1 = 1;
    private final int ALERT_TYPE_2 = 2;
    private final int ALERT_TYPE_3 = 3;
    private final int ALERT_TYPE_4 = 4;
    private final int ALERT_TYPE_5 = 5;
    private final int ALERT_TYPE_6 = 6;

    /**
     * Time of the last accepted press-down that sent a mic request, taken with
     * System.currentTimeMillis.
     */
    private long lastPressTime = 0L;
    /**
     * Frame queues shared with every AudioSender created here; offerRecord queues an outgoing
     * control frame and clearPlay empties the queue before a new send starts.
     */
    private AudioFrameQueues audioQueues = new AudioFrameQueues();
    /**
     * Incremented on each sendTcpPing and reset by startTcpPing; once it exceeds
     * LibConstants.ELAPSE_TCP_PING_THRESHOLD the next ping call disconnects.
     */
    private int tcpPingMissed = 0;
    /**
     * Counts pings since resetPingCount; above LibConstants.ELAPSE_UDP_PING_THRESHOLD a blocked
     * connection has UDP turned off.
     */
    private int pingRetries = 0;
    /**
     * Activity intent opened when the notification is tapped; onStartCommand parses it from
     * preferences once and setNotifIntent replaces it.
     */
    private Intent notifIntent = null;
    /**
     * Counts repeating-task ticks that find the connection neither connected nor disconnected; the
     * second such tick in a row forces a login and resets it to 0.
     */
    private int repeatFailCount = 0;
    private boolean busyAuthOk = false;
    /**
     * When false, press-down from any source other than 4 only plays the denied sound;
     * setOrderAllowed changes it, and only for audio source 6.
     */
    boolean orderAllowed = true;
    private boolean busyTimerRunning = false;
    boolean listActivityPause = false;
    int talkCounter = 0;
    /**
     * Source of the current press, set on every press-down and reset to 0 on press-up; 4 selects
     * the handmic audio path in startTalking and skips SCO in onApplyMicResult.
     */
    private int pressSource = 0;
    /**
     * Returned from onBind; LocalBinder.getService hands the caller this service object directly.
     */
    private final LocalBinder binder = new LocalBinder();
    /**
     * Created when the service object is built, which on Android happens on the main thread, so
     * every event the dispatchers post through it reaches observers on the main thread.
     */
    final Handler uiHandler = new Handler();
    private TelephonyManager telephonyManager = null;
    private CallStateMonitor callStateMonitor = null;
    /**
     * Length of the ring cue in milliseconds; 6000 by default, replaced on call-link models by the
     * measured length of a custom ring file when one exists.
     */
    int ringDuration = 6000;
    /**
     * lastQuickChannel remembers where switchChannel came from so a second switch can go back;
     * quickChannel is reloaded from preferences on each switch.
     */
    private int lastQuickChannel = 0;
    private int quickChannel = 0;
    /**
     * Set while a caller-id press is scheduled on timerHandler; a manual press-down or a CALLOFF
     * command cancels or reschedules that task and clears it.
     */
    boolean callerIdPressPending = false;
    /**
     * Set at connStep 1 and cleared at connStep 2; at connStep 0 a special device still in
     * CONNECTING is torn down only while this is set.
     */
    boolean connectPending = false;
    private int connectAttempts = 1;
    /**
     * Channel id last requested by enterChannel.
     */
    int targetChannelId = -1;
    /**
     * Copy-on-write lists, so readers such as getUser and getListenChannel can iterate while other
     * threads change them; tearDownConnection clears both.
     */
    final List<Channel> channelList = new CopyOnWriteArrayList<>();
    final List<User> userList = new CopyOnWriteArrayList<>();
    /**
     * Observers are keyed by themselves, so registering the same object twice keeps one entry and
     * unregisterObserver removes it by identity; the concurrent map allows notification loops
     * while others register.
     */
    private final Map<Object, BaseServiceObserver> observers = new ConcurrentHashMap<>();
    /**
     * One-element arrays handed to other objects (bufferSlots to the protocol handler) so the
     * element can be replaced without changing the shared reference; flushAudioBuffer replaces
     * playbackSlots[0] this way.
     */
    AudioBuffer[] bufferSlots = new AudioBuffer[]{new AudioBuffer()};
    AudioBuffer[] playbackSlots = new AudioBuffer[]{new AudioBuffer()};
    /**
     * Accumulates the encoded audio of the current local talk; appendAudio fills it,
     * flushAudioBuffer snapshots it and resetAudioBuffer empties it.
     */
    private AudioBuffer currentBuffer = new AudioBuffer();
    /**
     * Room for 1048576 samples (2 MiB of 16-bit PCM); appendPcm drops any chunk that would run
     * past the end instead of growing the array.
     */
    short[] pcmBuffer = new short[1048576];
    int pcmLength = 0;
    /**
     * Set once by onLoginSuccess and cleared only by relogin; it gates notification updates, the
     * repeating task and the auto-restart broadcast in onDestroy.
     */
    private boolean loggedIn = false;
    /**
     * Guard so connectToServer does not start a second connection while one is in progress;
     * cleared by disconnect and onConnectionChanged.
     */
    private boolean connecting = false;
    /**
     * Re-entrancy guard for disconnect, which can be reached again from inside tearDownConnection
     * while a disconnect is already running.
     */
    private boolean disconnecting = false;
    /**
     * Voice prompts switch; when false playSound plays only the order and mute-toggle cues.
     */
    boolean voiceOn = true;
    private boolean playingBack = false;
    boolean isT3 = false;
    boolean bleReconnectDisabled = false;
    private boolean leSpeedTesting = false;
    boolean bleMicOpen = false;
    private int bleMtu = 23;
    /**
     * True while the phone has a call in progress; CallStateMonitor sets it, and playSound and
     * press-down do nothing while it is set.
     */
    boolean callActive = false;
    /**
     * Set in onCreate when the order table already holds rows, reported by isDriver.
     */
    private boolean driverMode = false;
    boolean showOrderAlert = false;
    boolean alertSuppressed = false;
    /**
     * Current mic state; setMicState is the only place shown that assigns it, after notifying the
     * UI and the mic handler.
     */
    MicState micState = MicState.MIC_NOREADY;
    /**
     * Set when a press sends a mic request and cleared in onUserPressUp; while set, further
     * press-downs return at once.
     */
    boolean micRequested = false;
    /**
     * Last talking flag sent through sendUserTalking; setRecordingMode sends only on a change.
     */
    private boolean recordingMode = false;
    int talkTicks = 0;
    int talkingUserId = 0;
    boolean pttLocked = false;
    boolean talkLocked = false;
    boolean shortTalkLimit = false;
    boolean orderPending = false;
    boolean orderAcked = false;
    boolean listenAfterJoin = false;
    int listenChanId = -1;
    boolean voiceSuppressed = false;
    /**
     * Set by appWantQuit; it stops offline cues, retry timers and the auto-restart broadcast, and
     * makes onStartCommand stop the service.
     */
    private boolean quitting = false;
    /**
     * True while the repeating alarm is armed by scheduleRepeatingTask; cleared by
     * cancelRepeatingTask, and tested by connectToServer.
     */
    private boolean repeatScheduled = false;
    private AlarmManager alarmManager = null;
    private PendingIntent repeatIntent = null;
    LibConstants.NetworkType lastNetworkType = LibConstants.NetworkType.DISCONNECT;
    LibConstants.NetworkType networkType = lastNetworkType;
    int ipAddress = 0;
    /**
     * Last SCO audio state; -1 matches none of the connected, disconnected or connecting states,
     * so openSco treats it like any other state and releases the press.
     */
    int scoState = -1;
    private boolean bleButtonPtt = true;
    /**
     * Order id waiting for a handmic confirmation; the handmic sub-command 8 accepts it and resets
     * it to an empty string.
     */
    String pendingOrderId = "";
    /**
     * Caller id sent with the talking flag in setRecordingMode; onUserPressUp clears it.
     */
    String phoneCaller = null;
    SimpleDateFormat timeFormat = new SimpleDateFormat("");
    HeadsetState headsetState = HeadsetState.HEADSET_DISCONNECTED;
    /**
     * Set by openSco and cleared by closeSco; press-up schedules CloseScoTask only when SCO is
     * connected and this is set.
     */
    boolean scoOpened = false;
    HandmicState handmicState = HandmicState.HANDMIC_DISCONNECTED;
    /**
     * Channel invitation awaiting an answer; while set, a press-down accepts it instead of talking
     * and onChannelAdded events are dropped.
     */
    Channel pendingChannel = null;
    private boolean showChanNameOnFloatWindow = true;
    private MessageDatabase chatDb = new MessageDatabase();
    /**
     * Images supplied by the host app through the setBitmap setters; a null notification bitmap
     * makes updateNotification decode the built-in drawable instead.
     */
    private Bitmap notifConnectedBitmap = null;
    private Bitmap notifDisconnectedBitmap = null;
    private Bitmap notifTalkingBitmap = null;
    private Bitmap notifOtherTalkingBitmap = null;
    private Bitmap floatBgNoReadyBitmap = null;
    private Bitmap floatBgReadyBitmap = null;
    private Bitmap floatBgApplyingBitmap = null;
    private Bitmap floatBgOpeningScoBitmap = null;
    private Bitmap floatBgTalkingBitmap = null;
    private Bitmap floatPttUpBitmap = null;
    private Bitmap floatPttDownBitmap = null;
    private boolean showVoiceSwitch = true;
    private int historyChanId = 0;
    /**
     * Receivers are created with the service and registered in onCreate; onDestroy unregisters
     * each one and sets the field to null so it cannot be unregistered twice.
     */
    private BroadcastReceiver floatWindowReceiver = new FloatWindowReceiver(this);
    private BroadcastReceiver headsetKeyReceiver = new HeadsetKeyReceiver(this);
    private BroadcastReceiver pttKeyReceiver = new PttKeyReceiver(this);
    private BroadcastReceiver customPttReceiver = new CustomPttReceiver(this);
    private BroadcastReceiver connectivityReceiver = null;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusListener(this);
    /**
     * Handler running talkTickRunnable; setMicState posts it when talking starts and
     * resetTalkState removes it.
     */
    Handler delayHandler = new Handler();
    Runnable talkTickRunnable = new TalkTickRunnable(this);
    /**
     * Receives the numeric codes 0 to 5 that setMicState maps from MicState.
     */
    private Handler micStateHandler = new MicStateHandler(this);
    private ArrayList<Channel> sortedChannels = null;
    /**
     * Id of the logged-in user, captured when a connection reaches CONNECTED; rebootCallSystem
     * compares it with the channel creator.
     */
    int myUserId = 0;
    private UartManager uartManager = null;
    final Runnable callerIdPressTask = new CallerIdPressTask(this);
    /**
     * Playback copy of a recorded clip, 182000 bytes at first and reallocated by playback when a
     * clip is larger.
     */
    byte[] playbackData = new byte[182000];
    /**
     * Playback cursor: playbackLength and playbackRemaining start at the clip size,
     * playbackChunkIndex at 0, and stopPlayback resets them.
     */
    int playbackLength = 0;
    int playbackRemaining = 0;
    int playbackChunkIndex = 0;
    boolean playbackDrained = false;
    final Handler playbackHandler = new Handler();
    final User playbackTarget = new User();
    Runnable playbackRunnable = new AudioChunkSender(this);
    private int bleIdleCount = 0;
    private int bleRetryCount = 0;
    private TalkTimeoutTimer talkTimer = null;
    /**
     * Counts pings so sendTcpPing purges old chat history on the first ping and then once every
     * 101 pings.
     */
    private int pingCount = 0;
    /**
     * Timer and task for the strong-online ping; startTcpPing cancels both before scheduling a new
     * one.
     */
    private Timer repeatTimer = null;
    private TimerTask repeatTimerTask = null;
    private BroadcastReceiver btStateReceiver = new BluetoothStateReceiver(this);
    private BroadcastReceiver btConnReceiver = new HeadsetConnectionReceiver(this);
    private BroadcastReceiver headsetReceiver = new HeadsetProfileReceiver(this);
    boolean scoPending = false;
    private BroadcastReceiver scoReceiver = new ScoStateReceiver(this);
    private ReconnectTimer reconnectTimer = null;
    /**
     * Handmic being connected or used, chosen by connectDevice; connectedHandmic is set only after
     * the device passes authentication or is already the saved address.
     */
    BluetoothDevice handmicDevice = null;
    BluetoothDevice connectedHandmic = null;
    /**
     * Information read from the handmic; onHandmicStateChanged replaces it with an empty object
     * when the handmic disconnects.
     */
    private HandmicInfo handmicInfo = new HandmicInfo();
    GattCharacteristicWrapper keyCharacteristic = null;
    GattCharacteristicWrapper authCharacteristic = null;
    GattCharacteristicWrapper txCharacteristic = null;
    private GattCharacteristicWrapper rxCharacteristic = null;
    /**
     * Pending GATT requests; a plain LinkedList, so it is touched only inside methods synchronized
     * on this service.
     */
    private Queue<GattRequest> requestQueue = new LinkedList<>();
    /**
     * True while a request started by processBleQueue waits for its callback; onRequestCompleted
     * clears it before starting the next request.
     */
    public boolean requestInProgress = false;
    /**
     * Request now running; onRequestCompleted acts only on callbacks whose type matches it.
     */
    GattRequest currentRequest = null;
    /**
     * Loop flag of the BLE monitor thread; stopWorkerThread clears it and then joins, so the
     * thread must check it to end.
     */
    boolean workerRunning = false;
    int workerCount = 0;
    public boolean gattBusy = false;
    public boolean bleConnectCancelled = false;
    boolean keepBleConnection = false;
    private BleAudioPipeline blePipeline = new BleAudioPipeline();
    /**
     * Random 10-character challenge written to the auth characteristic; made once and reused, and
     * onCharacteristicRead checks the handmic's answer against its hash.
     */
    private String authNonce = null;
    /**
     * Time of the last handmic key-down, used to ignore a quick release when getBtNoClick is on.
     */
    long bleDownTime = 0L;
    /**
     * Timer that ends a BLE scan 15 seconds after it starts; scanLeDevice rearms or removes it.
     */
    private Handler stopScanHandler = new Handler();
    private Runnable stopScanRunnable = new StopScanTask(this);
    boolean bleScanning = false;
    /**
     * Connect timeout: connectDevice reposts connectTimeoutRunnable 15 seconds out for each new
     * device.
     */
    private Handler connectTimeoutHandler = new Handler();
    private Runnable connectTimeoutRunnable = new DisconnectTask(this);
    /**
     * True when the handmic is disconnected on purpose; onHandmicDisconnected then stops scanning
     * instead of reconnecting.
     */
    private boolean targetDisconnecting = false;
    /**
     * Remaining automatic scan retries; scanLeDevice decrements it on each stop and schedules
     * another scan while it is above zero.
     */
    private int scanRetryCount = 1;
    private boolean closeScoOften = true;
    /**
     * Debug text built by appendDebugLog while doDebug is on and returned by getDebug; it only
     * grows.
     */
    private String debugLog = "";
    private boolean doDebug = false;
    private boolean handmicModelMissing = false;
    private boolean isAllLink = Build.MODEL != null && Build.MODEL.startsWith("TOTALK_ALLLINK");
    /**
     * Call-link models get UART PTT, no PTT broadcast receiver, the busy-device calls and a full
     * music volume in onCreate.
     */
    boolean isCallLink = isCallLinkModel();
    private boolean isMintech = Build.MODEL != null && Build.MODEL.startsWith("Mintech") || Build.MODEL.startsWith("mintech");
    boolean isEmptyModel = Build.MODEL != null && Build.MODEL.equals("");
    private boolean isTotalk = Build.MODEL != null && Build.MODEL.startsWith("TOTALK_");

    /**
     * Reuses one 15-second CountDownTimer with 500 ms ticks; each tick calls
     * startBleAudioIfTransmitter, about 30 calls in all, and onFinish clears local talking.
     */
    final void startReconnectTimer() {
        if (reconnectTimer == null) {
            reconnectTimer = new ReconnectTimer(15000L, 500L);
        }
        reconnectTimer.start();
    }

    /**
     * Called from acceptInvitation, so answering an invitation also stops the countdown.
     */
    private void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
    }

    /**
     * Sends the current connState to every observer; a RemoteException from one observer is logged
     * and the loop goes on to the rest.
     */
    private void notifyConnectionState() {
        for (BaseServiceObserver observer : observers.values()) {
            try {
                observer.onConnectionStateChanged(connState);
            } catch (RemoteException e) {
                Log.e("pttlib", "Failed to update connection state", e);
            }
        }
    }

    /**
     * Stops the talk timer: zeroes talkTicks, removes any pending tick and tells the UI the timer
     * was cancelled.
     */
    final void resetTalkState() {
        talkTicks = 0;
        delayHandler.removeCallbacks(talkTickRunnable);
        if (uiDispatcher != null) {
            uiDispatcher.onTalkingTimerCanceled();
        }
    }

    /**
     * Deletes stored messages older than the configured number of hours; 24 hours gives a cutoff
     * of now minus 24 x 3600 x 1000 = 86400000 ms, and 0 hours gives a cutoff of now. The 3600L
     * literal makes the product long, so large hour values do not overflow int.
     */
    private void purgeOldHistory() {
        if (chatDb == null) {
            return;
        }
        long before = System.currentTimeMillis() - AppPreferences.getInstance(this).getHistoryHours() * 3600L * 1000L;
        chatDb.deleteBefore(before);
    }

    /**
     * Clears the loop flag before joining so the monitor thread can leave its loop; join blocks
     * the caller until it does, and if the join is interrupted the field keeps the old thread.
     */
    private void stopWorkerThread() {
        if (workerThread != null && workerThread.isAlive()) {
            try {
                workerRunning = false;
                workerThread.join();
                workerThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always stops the previous monitor before starting a new one, so at most one BLE monitor
     * thread is started by this method at a time; it sets gattBusy for the thread to observe.
     */
    private void startWorkerThread() {
        stopWorkerThread();
        gattBusy = true;
        workerRunning = true;
        workerThread = new Thread(new BleMonitorThread(this), "th-ble-monitor");
        workerThread.start();
    }

    /**
     * Errors from removeView are swallowed and the field is nulled anyway, so the next
     * updateFloatWindow builds a fresh view.
     */
    private void removeFloatWindow() {
        if (floatWindow != null) {
            WindowManager wm = getWindowManager();
            try {
                wm.removeView(floatWindow);
            } catch (Exception e) {
                e.printStackTrace();
            }
            floatWindow = null;
        }
    }

    /**
     * Queues an empty control frame and starts the sender's control loop, building the AudioSender
     * on first use; setBleMtu runs this after the MTU is known.
     */
    private void startBleAudio() {
        audioQueues.offerRecord(new byte[]{});
        if (audioSender == null) {
            audioSender = new AudioSender(this, handmicDevice.getAddress(), bleTransport, txCharacteristic, audioQueues);
        }
        audioSender.startControl();
    }

    /**
     * Picks the transport that matches detectBluetoothSupport: the platform GATT manager, or one
     * of the two vendor shared-library links; with no support it returns and bleTransport stays
     * null.
     */
    private void initBleTransport() {
        if (bluetoothSupport == null) {
            bluetoothSupport = detectBluetoothSupport();
        }
        BleTransport transport;
        if (bluetoothSupport == BluetoothSupport.BROADCOM) {
            transport = new BroadcomBleLink(this);
        } else if (bluetoothSupport == BluetoothSupport.ANDROID) {
            transport = new BleGattManager(this);
        } else {
            if (bluetoothSupport != BluetoothSupport.SAMSUNG) {
                return;
            }
            transport = new SamsungBleLink(this);
        }
        bleTransport = transport;
    }

    /**
     * Hands the finished talk to the UI: the buffer is cloned into playbackSlots[0] before being
     * reset, so the snapshot survives while the next talk refills currentBuffer; an empty buffer
     * sends nothing.
     */
    private void flushAudioBuffer() {
        if (currentBuffer.isEmpty()) {
            return;
        }
        playbackSlots[0] = currentBuffer.clone();
        currentBuffer.reset();
        notifyRecordFinished(true);
    }

    /**
     * Prefers the platform LE feature; otherwise, on API 17 and above, it looks for the two vendor
     * shared libraries by name, and if neither is present it broadcasts the not-supported action
     * and returns NOT_SUPPORTED.
     */
    private BluetoothSupport detectBluetoothSupport() {
        if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            return BluetoothSupport.ANDROID;
        }
        ArrayList<String> libraries = new ArrayList<>();
        String[] names = getPackageManager().getSystemSharedLibraryNames();
        for (String name : names) {
            libraries.add(name);
        }
        if (Build.VERSION.SDK_INT >= 17) {
            if (libraries.contains("com.samsung.android.sdk.bt")) {
                return BluetoothSupport.SAMSUNG;
            }
            if (libraries.contains("com.broadcom.bt")) {
                return BluetoothSupport.BROADCOM;
            }
        }
        onBleNotSupported();
        return BluetoothSupport.NOT_SUPPORTED;
    }

    /**
     * Same start sequence as startBleAudio; processBleQueue calls it for supported handmic models
     * when a READ_INFO request has no info characteristics to read.
     */
    private void startBleAudioAfterInfo() {
        audioQueues.offerRecord(new byte[]{});
        if (audioSender == null) {
            audioSender = new AudioSender(this, handmicDevice.getAddress(), bleTransport, txCharacteristic, audioQueues);
        }
        audioSender.startControl();
    }

    /**
     * Window manager looked up once and cached for adding and removing the float window.
     */
    private WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * Does nothing until the transmit characteristic is known; called by ReconnectTimer ticks, by
     * a denied mic request on a supported handmic with voice off, and after a handmic confirms an
     * order.
     */
    final void startBleAudioIfTransmitter() {
        if (txCharacteristic != null) {
            handmicDevice.getAddress();
            audioQueues.offerRecord(new byte[]{});
            if (audioSender == null) {
                audioSender = new AudioSender(this, handmicDevice.getAddress(), bleTransport, txCharacteristic, audioQueues);
            }
            audioSender.startControl();
        }
    }

    /**
     * On API 21 and above one builder makes both pools: it is built once with music attributes for
     * soundPool, then its attributes are changed to the voice-call stream and built again for
     * alertSoundPool; each pool mixes up to 3 streams.
     */
    @TargetApi(21)
    private void initSounds() {
        if (Build.VERSION.SDK_INT >= 21) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(3);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL);
            builder.setAudioAttributes(attrBuilder.build());
            alertSoundPool = builder.build();
        } else {
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
            alertSoundPool = new SoundPool(3, AudioManager.STREAM_VOICE_CALL, 0);
        }

        // SoundPool.load returns a sample id at once while decoding continues in the background,
        // so a cue played right after startup may not sound yet.
        soundIds = new HashMap<>();
        soundIds.put(SOUND_TALKROOM_UP, soundPool.load(this, R.raw.talkroom_up, 1));
        soundIds.put(SOUND_TALKROOM_BEGIN, soundPool.load(this, R.raw.talkroom_begin, 1));
        soundIds.put(SOUND_TALKROOM_UP_HAM, soundPool.load(this, R.raw.talkroom_up_ham, 1));
        soundIds.put(SOUND_TALKROOM_BEGIN_HAM, soundPool.load(this, R.raw.talkroom_begin_ham, 1));
        soundIds.put(SOUND_TALKROOM_SASASA, soundPool.load(this, R.raw.talkroom_sasasa, 1));
        soundIds.put(SOUND_DI, soundPool.load(this, R.raw.di, 1));
        soundIds.put(SOUND_ONLINE, soundPool.load(this, R.raw.online, 1));
        soundIds.put(SOUND_OFFLINE, soundPool.load(this, R.raw.offline, 1));
        soundIds.put(SOUND_DI_2, soundPool.load(this, R.raw.di, 1));
        soundIds.put(SOUND_OTHER_BEGIN, soundPool.load(this, R.raw.other_begin, 1));
        soundIds.put(SOUND_OTHER_END, soundPool.load(this, R.raw.other_end, 1));
        soundIds.put(SOUND_ENTER_CHANNEL, soundPool.load(this, R.raw.enter_channel, 1));
        soundIds.put(SOUND_NOTIF_INVITE, soundPool.load(this, R.raw.notif_invite, 1));
        soundIds.put(SOUND_APPLY_CONTACT, soundPool.load(this, R.raw.apply_contact, 1));
        soundIds.put(SOUND_DI_3, soundPool.load(this, R.raw.di, 1));
        soundIds.put(SOUND_SILENCE, soundPool.load(this, R.raw.silence, 1));
        soundIds.put(SOUND_SILENCE_LONG, soundPool.load(this, R.raw.silencelong, 1));
        soundIds.put(SOUND_TTS_0, soundPool.load(this, R.raw.tts_0, 1));
        soundIds.put(SOUND_TTS_1, soundPool.load(this, R.raw.tts_1, 1));
        soundIds.put(SOUND_TTS_2, soundPool.load(this, R.raw.tts_2, 1));
        soundIds.put(SOUND_TTS_3, soundPool.load(this, R.raw.tts_3, 1));
        soundIds.put(SOUND_TTS_4, soundPool.load(this, R.raw.tts_4, 1));
        soundIds.put(SOUND_TTS_5, soundPool.load(this, R.raw.tts_5, 1));
        soundIds.put(SOUND_TTS_6, soundPool.load(this, R.raw.tts_6, 1));
        soundIds.put(SOUND_TTS_7, soundPool.load(this, R.raw.tts_7, 1));
        soundIds.put(SOUND_TTS_8, soundPool.load(this, R.raw.tts_8, 1));
        soundIds.put(SOUND_TTS_9, soundPool.load(this, R.raw.tts_9, 1));
        soundIds.put(SOUND_TTS_MUTE, soundPool.load(this, R.raw.tts_mute, 1));
        soundIds.put(SOUND_TTS_CANCELMUTE, soundPool.load(this, R.raw.tts_cancelmute, 1));
        soundIds.put(SOUND_APPLY_ORDER_SUCCESS, soundPool.load(this, R.raw.tts_apply_order_success, 1));
        soundIds.put(SOUND_APPLY_ORDER_FAIL, soundPool.load(this, R.raw.tts_apply_order_fail, 1));
        soundIds.put(SOUND_CALL_PASSENGER, soundPool.load(this, R.raw.tts_call_passenger, 1));
        // Call-link models can use a custom ring file from a fixed path, measuring its length with
        // MediaPlayer so ringDuration matches; without the file the bundled ring is used with 6000
        // ms.
        if (isCallLink) {
            int duration;
            if (new File("/data/app-private", "ring.mp3").exists()) {
                soundIds.put(SOUND_RING, soundPool.load("/data/app-private/ring.mp3", 1));
                duration = getAudioDurationMillis("/data/app-private/ring.mp3");
            } else {
                soundIds.put(SOUND_RING, soundPool.load(this, R.raw.ringexample, 1));
                duration = 6000;
            }
            ringDuration = duration;
        } else {
            soundIds.put(SOUND_RING, soundPool.load(this, R.raw.ringexample, 1));
        }
        soundIds.put(SOUND_START_APPLY_ORDER, soundPool.load(this, R.raw.start_apply_order, 1));
        soundIds.put(SOUND_NEW_ORDER, soundPool.load(this, R.raw.neworder, 1));

        // Only the talkroom begin and end cues are loaded into the voice-call pool, matching the
        // four keys playSound sends there.
        poolSoundIds = new HashMap<>();
        poolSoundIds.put(SOUND_TALKROOM_BEGIN, alertSoundPool.load(this, R.raw.talkroom_begin, 1));
        poolSoundIds.put(SOUND_TALKROOM_BEGIN_HAM, alertSoundPool.load(this, R.raw.talkroom_begin_ham, 1));
        poolSoundIds.put(SOUND_TALKROOM_UP, alertSoundPool.load(this, R.raw.talkroom_up, 1));
        poolSoundIds.put(SOUND_TALKROOM_UP_HAM, alertSoundPool.load(this, R.raw.talkroom_up_ham, 1));
    }

    /**
     * Shortcut used to gate every server request: true only in CONNECTION_STATE_CONNECTED, not
     * while synchronising.
     */
    private boolean isConnected() {
        return connState == ConnState.CONNECTION_STATE_CONNECTED;
    }

    /**
     * Special devices play no cues except the ring, and a failed first login on them still
     * schedules a retry in tearDownConnection.
     */
    final boolean isSpecialDevice() {
        return handmicModelMissing || isAllLink || isCallLink;
    }

    /**
     * Runs once per loggedIn period: registers the connectivity receiver, arms the repeating
     * alarm, promotes the service to the foreground with the current notification, starts
     * SleepRunnable and then cancels and re-arms the alarm.
     */
    private void onLoginSuccess() {
        if (!loggedIn) {
            loggedIn = true;
            connectivityReceiver = new NetworkChangeReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(connectivityReceiver, intentFilter);
            scheduleRepeatingTask();
            startForeground(NOTIFICATION_ID.intValue(), notification);
            new Thread(new SleepRunnable(this)).start();
            restartRepeatingTask();
        }
    }

    /**
     * Sorts a copy by nickname so the caller's list is left in its order; null input gives null.
     */
    private ArrayList<User> sortUsers(List<User> users) {
        if (users == null) {
            return null;
        }
        List<User> orders = new ArrayList<>(Collections.unmodifiableList(users));
        ArrayList<User> sortedUsers = new ArrayList<>();
        Collections.sort(orders, new NicknameComparator(this));
        for (User u : orders) {
            sortedUsers.add(u);
        }
        return sortedUsers;
    }

    // Speaks a single digit through the tts sounds
    void playDigit(char digit) {
        // Any character outside '0' to '9' is ignored; '3' plays key 53.
        if (digit >= '0' && digit <= '9') {
            playSound(SOUND_TTS_0 + (digit - '0'), 0);
        }
    }

    void playSound(int soundId, int loop) {
        // Order of the filters matters: unknown keys, special devices (ring only), an active phone
        // call and voice-off each return before any volume or handmic alarm work is done.
        if (!soundIds.containsKey(soundId)) {
            return;
        }
        if (isSpecialDevice() && soundId != SOUND_RING) {
            return;
        }
        if (callActive) {
            return;
        }
        // With voice off only the new-order, start-apply, apply-success and mute toggle cues still
        // play.
        if (!voiceOn && soundId != SOUND_NEW_ORDER && soundId != SOUND_START_APPLY_ORDER
                && soundId != SOUND_APPLY_ORDER_SUCCESS && soundId != SOUND_TTS_MUTE
                && soundId != SOUND_TTS_CANCELMUTE) {
            return;
        }

        int volumeOnline = getVolumeOnline();
        int volumeOffline = getVolumeOffline();
        int volumeTalkroomBegin = getVolumeTalkroomBegin();
        int volumeTalkroomEnd = getVolumeTalkroomEnd();
        int volumeOtherBegin = getVolumeOtherBegin();
        int volumeOtherEnd = getVolumeOtherEnd();

        float volume;
        // Volumes are stored as percentages and scaled to SoundPool's 0 to 1 range; a stored 60
        // becomes 0.6f on both channels, and any other cue plays at 1.0f.
        if (soundId == SOUND_ONLINE) {
            volume = volumeOnline / 100.0f;
        } else if (soundId == SOUND_OFFLINE) {
            volume = volumeOffline / 100.0f;
        } else if (soundId == SOUND_TALKROOM_BEGIN || soundId == SOUND_TALKROOM_BEGIN_HAM) {
            volume = volumeTalkroomBegin / 100.0f;
        } else if (soundId == SOUND_TALKROOM_UP || soundId == SOUND_TALKROOM_UP_HAM) {
            volume = volumeTalkroomEnd / 100.0f;
        } else if (soundId == SOUND_OTHER_BEGIN) {
            volume = volumeOtherBegin / 100.0f;
        } else if (soundId == SOUND_OTHER_END) {
            volume = volumeOtherEnd / 100.0f;
        } else {
            volume = 1.0f;
        }

        // The handmic alarm is written before the cue is played: value 1 for the talkroom begin
        // cues, value 2 for the talkroom end cues and the denied cue.
        if (soundId == SOUND_TALKROOM_BEGIN || soundId == SOUND_TALKROOM_BEGIN_HAM) {
            sendHandmicAlarm(1);
        } else if (soundId == SOUND_TALKROOM_UP || soundId == SOUND_TALKROOM_UP_HAM
                || soundId == SOUND_TALKROOM_SASASA) {
            sendHandmicAlarm(2);
        }

        // loop -1 repeats until stopped, so its stream id is kept for stopRing; finite loops use
        // the voice-call pool for the four talkroom cues when SCO is connected, otherwise the
        // music pool.
        if (loop == -1) {
            ringStreamId = soundPool.play(soundIds.get(soundId).intValue(), volume, volume, 1000, -1, 1.0f);
        } else {
            SoundPool pool;
            Map<Integer, Integer> ids;
            if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED && (soundId == SOUND_TALKROOM_BEGIN || soundId == SOUND_TALKROOM_BEGIN_HAM
                    || soundId == SOUND_TALKROOM_UP || soundId == SOUND_TALKROOM_UP_HAM)) {
                pool = alertSoundPool;
                ids = poolSoundIds;
            } else {
                pool = soundPool;
                ids = soundIds;
            }
            pool.play(ids.get(soundId).intValue(), volume, volume, 1000, loop, 1.0f);
        }
    }

    void saveVoiceRecord(int userId, int channelId, byte[] data) {
        if (chatDb != null) {
            chatDb.updateVoice(userId, channelId, data);
        }
    }

    /**
     * Entry point for hardware and handmic PTT keys; it always sends a normal, non-urgent request.
     */
    void pttKeyDown(int source, String from) {
        userPressDownInternal(source, from, false);
    }

    void updateDbRecord(int whoGet, String whoGetNickname, int channelId, String text) {
        if (chatDb != null) {
            chatDb.updateWhoGet(whoGet, whoGetNickname, channelId, text);
        }
    }

    /**
     * Checks run in a fixed order: a request already pending, the order gate (bypassed by source
     * 4), a pending invitation, a queued caller-id press, the connection and finally the channel.
     * Only a connected user in a channel with id other than 0 and a READY mic sends a request;
     * SASASA is played with loop 2 when offline and loop 1 when outside a channel.
     */
    private void userPressDownInternal(int source, String from, boolean urgent) {
        Log.d("userPressDown", from);
        pressSource = source;
        if (micRequested) {
            return;
        }
        if (!orderAllowed && source != 4) {
            playSound(SOUND_TALKROOM_SASASA, 0);
            return;
        }
        if (pendingChannel != null) {
            acceptInvitation(true);
            return;
        }
        if (callerIdPressPending) {
            if (timerHandler != null) {
                timerHandler.removeCallbacks(callerIdPressTask);
            }
            callerIdPressPending = false;
        }
        if (getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
            playSound(SOUND_TALKROOM_SASASA, 2);
            if (uiDispatcher != null) {
                uiDispatcher.showToastMessage(getString(R.string.please_connect_server));
            }
            return;
        }
        Channel ch = getCurrentChannel();
        if (ch != null && ch.id != 0) {
            if (micState != MicState.MIC_READY) {
                return;
            }
            if (callActive) {
                return;
            }
            // micRequested is set before the request goes out, so repeated key events that arrive
            // before the server answers are dropped at the top.
            micRequested = true;
            setMicState(MicState.MIC_APPLYING);
            lastPressTime = System.currentTimeMillis();
            applyMicRequest(true, urgent);
            return;
        }
        playSound(SOUND_TALKROOM_SASASA, 1);
        if (uiDispatcher != null) {
            uiDispatcher.showToastMessage(getString(R.string.please_enter_channel));
        }
    }

    /**
     * Notifies the UI, then posts the state to micStateHandler as its enum position 0 to 5, then
     * starts or cancels the talk timer; micState itself is assigned last.
     */
    void setMicState(MicState s) {
        if (uiDispatcher != null) {
            uiDispatcher.onMicStateChanged(s);
        }
        Message message = new Message();
        switch (s) {
            case MIC_NOREADY:
                message.what = 0;
                break;
            case MIC_READY:
                message.what = 1;
                break;
            case MIC_APPLYING:
                message.what = 2;
                break;
            case MIC_OPENING_SCO:
                message.what = 3;
                break;
            case MIC_GIVINGBACK:
                message.what = 4;
                break;
            case MIC_TALKING:
                message.what = 5;
                break;
            default:
                break;
        }
        micStateHandler.sendMessage(message);
        // Entering MIC_TALKING restarts the tick count at 0 and posts the first tick at once;
        // every other state goes through resetTalkState.
        if (s == MicState.MIC_TALKING) {
            talkTicks = 0;
            delayHandler.postDelayed(talkTickRunnable, 0L);
        } else {
            resetTalkState();
        }
        micState = s;
    }

    /**
     * Audio focus is requested only when nobody was already talking, voice is on or the user's
     * audio source is 6, and the device is not a call-link model; stopping always abandons focus,
     * then the notification, busy state and observers are updated.
     */
    void setLocalTalking(User u, boolean talking) {
        if (talking) {
            if (talkingUser == null && (getVoiceOn() || u.audioSource == 6) && !isBusyDevice()) {
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            talkingUser = u;
        } else {
            talkingUser = null;
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        updateNotification();
        reportBusyState();
        for (BaseServiceObserver observer : observers.values()) {
            try {
                observer.onLocalUserTalkingChanged(u, talking);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    void leaveListenChannel(int channelId) {
        setListen(channelId, false);
    }

    /**
     * Shows the who-got-order alert unless alertSuppressed is set; FLAG_ACTIVITY_NEW_TASK is
     * required because the activity is started from a service context.
     */
    void onOrderAppliedByOther(String nick) {
        if (alertSuppressed) {
            return;
        }
        Intent intent = new Intent(this, WhoGetOrderAlert.class);
        intent.putExtra("NickName", nick);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Sets orderAcked from the caller's flag.
     */
    public void setOaFlag(boolean showing) {
        orderAcked = showing;
    }

    /**
     * A history length of 0 hours turns storage off, so no message is written.
     */
    void saveChatMessage(String table, ChatMessageBean bean) {
        if (AppPreferences.getInstance(this).getHistoryHours() == 0) {
            return;
        }
        if (chatDb != null) {
            chatDb.insertMessage(table, bean);
        }
    }

    /**
     * Skips the call while already logged in with no repeating alarm armed, or while another
     * connect is running. It closes any previous MessageSender and waits for its thread to end
     * before building a new one, reusing the protocol handler by giving it the new sender.
     */
    void connectToServer(String userId, String password, String extra, int mode) {
        if (isLoginOnceOK() && !repeatScheduled) {
            return;
        }
        if (connecting) {
            return;
        }
        connecting = true;
        String version = "";
        try {
            // An unknown package name leaves the version as an empty string instead of failing.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (uiDispatcher == null) {
            uiDispatcher = new UiObserverDispatcher();
        }
        if (audioDispatcher == null) {
            audioDispatcher = new AudioObserverDispatcher();
        }
        if (serviceCallbacks == null) {
            serviceCallbacks = new ServiceCallbacks();
        }
        if (connection != null) {
            connection.close();
        }
        try {
            if (connectThread != null) {
                connectThread.join();
            }
        } catch (InterruptedException e) {
            connectThread.interrupt();
        }
        if (serviceCallbacks == null) {
            serviceCallbacks = new ServiceCallbacks();
        }
        connection = new MessageSender(this, serviceCallbacks, version, userId, password, extra, mode);
        if (protocolHandler == null) {
            protocolHandler = new InterpttProtocolHandler(this, uiDispatcher, audioDispatcher, connection,
                    bufferSlots, getApplicationContext());
        } else {
            protocolHandler.setMessageSender(connection);
        }
        // Mode 1 is the login path; only it starts ConnectTimeoutTask alongside the connection.
        if (mode == 1) {
            new Thread(new ConnectTimeoutTask(this)).start();
        }
        if (connection != null) {
            connectThread = connection.startThread(protocolHandler);
        }
    }

    /**
     * Does nothing unless isMintech is set. A null or empty key drops its extra, so the offline
     * case of updateNotification sends userid and usergroup strings but no int extra because key3
     * is null.
     */
    final void sendAppBroadcast(String action, String key1, String value1, String key2, String value2,
                                String key3, int value3) {
        if (!isMintech) {
            return;
        }
        Intent pushIntent = new Intent();
        pushIntent.setAction(action);
        if (key1 != null && key1.length() > 0) {
            pushIntent.putExtra(key1, value1);
        }
        if (key2 != null && key2.length() > 0) {
            pushIntent.putExtra(key2, value2);
        }
        if (key3 != null && key3.length() > 0) {
            pushIntent.putExtra(key3, value3);
        }
        sendBroadcast(pushIntent);
    }

    /**
     * Sends a mic request (apply true) or a release (apply false); with no protocol handler
     * nothing is sent and the mic state is not rolled back.
     */
    private void applyMicRequest(boolean apply, boolean urgent) {
        if (protocolHandler != null) {
            protocolHandler.sendApplyMic(apply, isCallLink, urgent);
        }
    }

    /**
     * Stops playback and clears the buffers first so the new talk starts empty. For handmic source
     * 4 it sends the three-byte control command, through the queue when the sender is active or by
     * a direct write plus TxNotificationTask otherwise, then enters talking; without a transmit
     * characteristic this branch does nothing. Other sources play the begin cue 400 ms later when
     * SCO is connected (else at once) and move to talking after 100 ms.
     */
    final void startTalking() {
        stopPlayback();
        resetAudioBuffer();
        if (pressSource == 4) {
            if (txCharacteristic != null) {
                String address = handmicDevice.getAddress();
                if (audioSender != null) {
                    audioSender.resetTxState();
                }
                byte[] setCom = {4, 4, 4};
                int txState = audioSender != null ? audioSender.getTxState() : 0;
                if (txState != 0) {
                    audioQueues.offerRecord(setCom);
                    if (audioSender == null) {
                        audioSender = new AudioSender(this, handmicDevice.getAddress(), bleTransport, txCharacteristic,
                                audioQueues);
                    }
                    audioSender.startControl();
                } else {
                    txCharacteristic.writeBytes(setCom);
                    new Thread(new TxNotificationTask(this, address)).start();
                }
                setMicState(MicState.MIC_TALKING);
                setRecordingMode(true);
            }
        } else {
            int alertType = getAlertType();
            boolean scoOn = scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
            new Handler(Looper.getMainLooper()).postDelayed(new TalkBeginSoundTask(this, alertType),
                    scoOn ? 400L : 0L);
            new Handler(Looper.getMainLooper()).postDelayed(new MicTalkingTask(this), 100L);
        }
    }

    /**
     * A stop does not clear the talker at once: it starts a 600 ms TalkTimeoutTimer, and a start
     * within that window cancels it, so a talk that resumes within 600 ms never shows as stopped.
     */
    void onUserTalkingChanged(User u, boolean talking) {
        if (talking) {
            if (talkTimer != null) {
                talkTimer.cancel();
            }
            setLocalTalking(u, true);
        } else {
            if (talkTimer == null) {
                talkTimer = new TalkTimeoutTimer(600L, 100L);
            }
            talkTimer.start();
        }
    }

    /**
     * The first chunk of a talk stamps the buffer with the current user, channel, nickname, audio
     * source and the chunk length as offset; a chunk that would pass the end of the data array is
     * dropped whole.
     */
    private void appendAudio(byte[] data, int length) {
        int position = currentBuffer.length;
        if (currentBuffer.isEmpty()) {
            User u = getCurrentUser();
            currentBuffer.userId = u.iId;
            currentBuffer.channelId = u.getChannel().id;
            currentBuffer.nick = u.nick;
            currentBuffer.offset = length;
            currentBuffer.audioSource = getCurrentUser().audioSource;
        }
        byte[] target = currentBuffer.data;
        if (position + length <= target.length) {
            System.arraycopy(data, 0, target, position, length);
            currentBuffer.length += length;
        }
    }

    /**
     * Releases dispatchers, recorder and protocol handler, disconnects, resets the notification
     * and mic, plays the offline cue unless quitting, and clears the user and channel lists. A
     * retry login is then scheduled 3 to 5 s later after a previous login (nextInt(3) gives 0 to
     * 2, plus 3), or 23 to 25 s later on a special device that never logged in; otherwise nothing
     * is scheduled.
     */
    private void tearDownConnection() {
        resetTalkState();
        if (quitting) {
            // The UI dispatcher is kept unless the app is quitting, so observers keep receiving
            // events across reconnects.
            if (uiDispatcher != null) {
                uiDispatcher.release();
                uiDispatcher = null;
            }
        }
        if (audioDispatcher != null) {
            audioDispatcher.release();
            audioDispatcher = null;
        }
        if (serviceCallbacks != null) {
            serviceCallbacks.release();
            serviceCallbacks = null;
        }
        if (recorder != null) {
            recorder.stopRecording();
            recorder.release();
            recorder = null;
        }
        if (protocolHandler != null) {
            protocolHandler.shutdown();
            protocolHandler = null;
        }
        if (connection != null && connectThread != null) {
            disconnect();
        }
        updateNotification();
        setMicState(MicState.MIC_NOREADY);
        if (!quitting) {
            playSound(SOUND_OFFLINE, 0);
        }
        userList.clear();
        channelList.clear();

        Timer timer;
        TimerTask task;
        int delaySeconds;
        if (!quitting && isLoginOnceOK()) {
            timer = new Timer();
            task = new LoginRetryTask(this, timer);
            delaySeconds = new Random().nextInt(3) + 3;
        } else {
            if (isLoginOnceOK() || !isSpecialDevice()) {
                return;
            }
            timer = new Timer();
            task = new LoginRetryTask(this, timer);
            delaySeconds = new Random().nextInt(3) + 3 + 20;
        }
        timer.schedule(task, delaySeconds * 1000);
    }

    /**
     * Passes the registration result to every observer, logging a RemoteException from any one of
     * them.
     */
    void notifyRegisterResult(int result) {
        for (BaseServiceObserver observer : observers.values()) {
            try {
                observer.onRegisterResult(result);
            } catch (RemoteException e) {
                Log.e("pttlib", "Failed to register result", e);
            }
        }
    }

    /**
     * Marks SCO as opened by this code. If SCO is already connected or still connecting it
     * returns; if disconnected it optionally switches to MODE_IN_COMMUNICATION, shows
     * MIC_OPENING_SCO and starts SCO, leaving the talk to start once SCO reports in; any other
     * state releases the press.
     */
    private void openSco() {
        scoOpened = true;
        logAudioBle("opensco 1, mScoState " + scoState);
        if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            return;
        }
        if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            if (getFix3s()) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            setMicState(MicState.MIC_OPENING_SCO);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            return;
        }
        if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
            return;
        }
        userPressUp();
    }

    /**
     * Needs the key characteristic, a transport, the alarm preference, a connected handmic and a
     * device address; writeBytes only sets the value, and writeCharacteristic sends it. Values
     * other than 1 and 2 still send whatever value the characteristic already holds.
     */
    private void sendHandmicAlarm(int alarm) {
        if (keyCharacteristic != null && bleTransport != null) {
            if (!getHandmicAlarm()) {
                return;
            }
            if (handmicState != HandmicState.HANDMIC_CONNECTED) {
                return;
            }
            String address = handmicDevice.getAddress();
            if (address == null) {
                return;
            }
            if (alarm == 1) {
                keyCharacteristic.writeBytes(LibConstants.HANDMIC_COMMAND_ALARM1);
            } else if (alarm == 2) {
                keyCharacteristic.writeBytes(LibConstants.HANDMIC_COMMAND_ALARM2);
            }
            bleTransport.writeCharacteristic(address, keyCharacteristic, null);
        }
    }

    /**
     * When either custom action is missing the filter has no actions but is still registered, so
     * updateCustomPttKeyReceiver and onDestroy can always unregister it.
     */
    private void registerCustomPttReceiver() {
        String down = getBroadcastDown();
        String up = getBroadcastUp();
        IntentFilter filter = new IntentFilter();
        if (down != null && up != null && down.length() > 0 && up.length() > 0) {
            filter.addAction(down);
            filter.addAction(up);
        }
        registerReceiverCompat(customPttReceiver, filter, true);
    }

    /**
     * API 33 added the exported flag argument to registerReceiver; older versions use the
     * two-argument call.
     */
    private void registerReceiverCompat(BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    void notifyForgetPasswordResult(boolean success) {
        for (BaseServiceObserver observer : observers.values()) {
            try {
                observer.onForgetPasswordResult(success);
            } catch (RemoteException e) {
                Log.e("pttlib", "Failed to update forgetpwd result", e);
            }
        }
    }

    /**
     * Clears both the encoded buffer and the PCM length so startTalking begins a fresh recording.
     */
    private void resetAudioBuffer() {
        currentBuffer.reset();
        pcmLength = 0;
    }

    /**
     * The preference wins: when it is off the window is removed whatever show says. Layout
     * parameters are built once (overlay type on API 26 and above, top-left gravity, saved
     * position) and reused; if addView fails the overlay permission toast is shown and the view
     * still gets the service reference.
     */
    void updateFloatWindow(boolean show) {
        if (!getFloatWindow()) {
            removeFloatWindow();
            return;
        }
        if (show && !quitting) {
            if (floatWindow == null) {
                floatWindow = new FloatPttView(this);
                if (floatLayoutParams == null) {
                    floatLayoutParams = new WindowManager.LayoutParams();
                    floatLayoutParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
                    floatLayoutParams.format = PixelFormat.RGBA_8888;
                    floatLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    floatLayoutParams.gravity = Gravity.TOP | Gravity.START;
                    floatLayoutParams.width = FloatPttView.layoutWidth;
                    floatLayoutParams.height = FloatPttView.layoutHeight;
                    int floatX = getFloatWindowX();
                    int floatY = getFloatWindowY();
                    floatLayoutParams.x = floatX;
                    floatLayoutParams.y = floatY;
                }
                floatWindow.setParams(floatLayoutParams);
                WindowManager wm = getWindowManager();
                try {
                    wm.addView(floatWindow, floatLayoutParams);
                } catch (Exception e) {
                    showToast(getString(R.string.floatwindowpermission));
                }
                floatWindow.setService(this);
            }
            return;
        }
        removeFloatWindow();
    }

    // Runs the next queued GATT request unless one is still in progress
    final synchronized void processBleQueue() {
        if (requestInProgress) {
            return;
        }
        if (requestQueue.isEmpty()) {
            return;
        }
        currentRequest = requestQueue.poll();
        if (currentRequest == null) {
            return;
        }
        if (bleTransport == null) {
            initBleTransport();
        }
        boolean started = true;
        requestInProgress = true;
        GattRequest request = currentRequest;
        if (request == null) {
            return;
        }
        switch (request.type) {
            case CONNECT_GATT:
                appendDebugLog("audio_ble", "CONNECT_GATT");
                started = ((BleGattOps) bleTransport).connectGatt(currentRequest.address);
                break;
            case DISCOVER_SERVICE:
                appendDebugLog("audio_ble", "DISCOVER_SERVICE");
                started = bleTransport.discoverServices(currentRequest.address);
                break;
            case REQUEST_MTU:
                appendDebugLog("audio_ble", "REQUEST_MTU");
                // An MTU request is issued only on API 21 and above for a supported handmic model;
                // otherwise it is reported as not started and the queue moves on.
                if (Build.VERSION.SDK_INT >= 21 && isSupportedHandmicModel(handmicDevice.getName())) {
                    appendDebugLog("audio_ble", "REQUEST_MTU==is T3");
                    started = bleTransport.requestMtu(currentRequest.mtu, currentRequest.address);
                    break;
                }
                started = false;
                break;
            case NOTIFICATION_KEY:
                appendDebugLog("audio_ble", "NOTIFICATION_KEY");
                started = ((BleGattOps) bleTransport).writeNotifyDescriptor(handmicDevice.getAddress(),
                        keyCharacteristic);
                break;
            case NOTIFICATION_RX:
                appendDebugLog("audio_ble", "NOTIFICATION_RX");
                started = ((BleGattOps) bleTransport).writeNotifyDescriptor(handmicDevice.getAddress(),
                        rxCharacteristic);
                break;
            case READ_INFO:
                appendDebugLog("audio_ble", "READ_INFO");
                // READ_INFO issues all the reads back to back, 50 ms apart, and reports not
                // started so the queue does not wait; each read answers in onCharacteristicRead.
                // With no info characteristics, supported models start BLE audio instead.
                if (infoCharacteristics != null) {
                    for (GattCharacteristicWrapper characteristic : infoCharacteristics) {
                        bleTransport.readCharacteristic(handmicDevice.getAddress(), characteristic);
                        try {
                            Thread.sleep(50L);
                        } catch (Exception e) {
                        }
                    }
                    started = false;
                    break;
                }
                if (isSupportedHandmicModel(handmicDevice.getName())) {
                    appendDebugLog("audio_ble", "getFw()");
                    startBleAudioAfterInfo();
                }
                started = false;
                break;
            case CHARACTERISTIC_NOTIFICATION:
            case CHARACTERISTIC_INDICATION:
            case CHARACTERISTIC_STOP_NOTIFICATION:
                appendDebugLog("audio_ble", "CHARACTERISTIC_NOTIFICATION");
                started = ((BleGattOps) bleTransport).writeNotifyDescriptor(currentRequest.address,
                        currentRequest.characteristic);
                break;
            case READ_CHARACTERISTIC:
                appendDebugLog("audio_ble", "READ_CHARACTERISTIC");
                started = ((BleGattOps) bleTransport).readGattCharacteristic(currentRequest.address,
                        currentRequest.characteristic);
                break;
            case WRITE_CHARACTERISTIC:
                appendDebugLog("audio_ble", "WRITE_CHARACTERISTIC");
                started = ((BleGattOps) bleTransport).writeGattCharacteristic(currentRequest.address,
                        currentRequest.characteristic);
                break;
            default:
                started = false;
                break;
        }
        // On success the worker is started only if no callback already cleared requestInProgress
        // during the start call.
        if (!started) {
            requestInProgress = false;
            processBleQueue();
        } else if (requestInProgress) {
            startWorkerThread();
        }
    }

    /**
     * Sends a change only; if there is no protocol handler the stored mode stays as it was, so the
     * same request can be sent again later.
     */
    void setRecordingMode(boolean enter) {
        if (recordingMode != enter) {
            if (protocolHandler != null) {
                protocolHandler.sendUserTalking(enter, phoneCaller);
                recordingMode = enter;
            }
        }
    }

    /**
     * Does nothing before the first login. It picks one of three states (someone talking, offline,
     * connected), sets the small and large icon from the host bitmap or a built-in drawable, sends
     * the matching isMintech broadcast, posts the notification when the status bar preference
     * allows it and refreshes the float window.
     */
    final void updateNotification() {
        if (!loggedIn) {
            return;
        }
        if (getCurrentUser() != null && getCurrentChannel() != null) {
            sendAppBroadcast("com.mdptt.launcher_login", "userid", getCurrentUser().nick,
                    "usergroup", getChannelNameOrIdle(), null, 0);
        }

        Bitmap picNotif;
        String action;
        String key1;
        String value1;
        String key2;
        String value2;
        String key3;
        int value3;
        if (talkingUser != null && getCurrentUser() != null) {
            // The local user's own talk and someone else's talk use different icons; both show the
            // channel name and the talker's nickname.
            if (talkingUser.iId == getCurrentUser().iId) {
                picNotif = notifTalkingBitmap;
                if (picNotif != null) {
                    // Icon.createWithBitmap needs API 23, so older versions fall back to the
                    // drawable even when a host bitmap is set.
                    if (Build.VERSION.SDK_INT >= 23) {
                        notificationBuilder.setSmallIcon(Icon.createWithBitmap(picNotif));
                    } else {
                        notificationBuilder.setSmallIcon(R.drawable.app_icon_i_talking_sdk);
                    }
                } else {
                    picNotif = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_i_talking_sdk);
                    notificationBuilder.setSmallIcon(R.drawable.app_icon_i_talking_sdk);
                }
            } else {
                picNotif = notifOtherTalkingBitmap;
                if (picNotif != null) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        notificationBuilder.setSmallIcon(Icon.createWithBitmap(picNotif));
                    } else {
                        notificationBuilder.setSmallIcon(R.drawable.app_icon_other_talking_sdk);
                    }
                } else {
                    picNotif = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_other_talking_sdk);
                    notificationBuilder.setSmallIcon(R.drawable.app_icon_other_talking_sdk);
                }
            }
            notificationBuilder.setContentText(getChannelNameOrIdle() + " | " + talkingUser.nick
                    + getString(R.string.talking));
            value1 = talkingUser.nick;
            action = "com.mdptt.launcher_accept";
            key1 = "fromSpeaker";
            key2 = null;
            value2 = null;
            key3 = "keycode";
            value3 = 1;
        } else {
            // With nobody talking, keycode 3 is broadcast first, then a login or group-change
            // broadcast depending on the connection.
            sendAppBroadcast("com.mdptt.launcher_accept", null, null, null, null, "keycode", 3);
            if (connState != ConnState.CONNECTION_STATE_CONNECTED) {
                notificationBuilder.setContentText(getString(R.string.offline));
                picNotif = notifDisconnectedBitmap;
                if (picNotif != null) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        notificationBuilder.setSmallIcon(Icon.createWithBitmap(picNotif));
                    } else {
                        notificationBuilder.setSmallIcon(R.drawable.app_icon_gray_sdk);
                    }
                } else {
                    picNotif = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_gray_sdk);
                    notificationBuilder.setSmallIcon(R.drawable.app_icon_gray_sdk);
                }
                sendAppBroadcast("com.mdptt.launcher_changegroup", "groupname", getString(R.string.offline),
                        null, null, "changeType", 0);
                value3 = 0;
                value1 = getString(R.string.offline);
                value2 = getString(R.string.offline);
                action = "com.mdptt.launcher_login";
                key1 = "userid";
                key2 = "usergroup";
                key3 = null;
            } else {
                notificationBuilder.setContentText(getChannelNameOrIdle());
                picNotif = notifConnectedBitmap;
                if (picNotif != null) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        notificationBuilder.setSmallIcon(Icon.createWithBitmap(picNotif));
                    } else {
                        notificationBuilder.setSmallIcon(R.drawable.app_icon_sdk);
                    }
                } else {
                    picNotif = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_sdk);
                    notificationBuilder.setSmallIcon(R.drawable.app_icon_sdk);
                }
                value1 = getChannelNameOrIdle();
                action = "com.mdptt.launcher_changegroup";
                key1 = "groupname";
                key2 = null;
                value2 = null;
                key3 = "changeType";
                value3 = 1;
            }
        }
        sendAppBroadcast(action, key1, value1, key2, value2, key3, value3);
        notificationBuilder.setLargeIcon(picNotif);
        notification = notificationBuilder.build();
        if (AppPreferences.getInstance(this).getShowStatusBar()) {
            notificationManager.notify(NOTIFICATION_ID.intValue(), notification);
        }
        if (floatWindow != null) {
            floatWindow.updateChannelInfo(connState == ConnState.CONNECTION_STATE_CONNECTED,
                    getCurrentChannel(), talkingUser);
        }
    }

    /**
     * Creates the recorder on first use; starting takes transient audio focus and stopping gives
     * it back.
     */
    void setRecording(boolean recording) {
        if (recorder == null) {
            recorder = new AudioRecorder(this, LibConstants.DEFAULT_BPS, uartManager);
        }
        if (recording) {
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            recorder.startRecording();
        } else {
            recorder.stopRecording();
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * Sends the strong-online preference, only while connected with a protocol handler.
     */
    private void syncStrongOnline() {
        if (isConnected() && protocolHandler != null) {
            boolean strongOnline = AppPreferences.getInstance(this).getStrongOnline();
            protocolHandler.sendStrongOnline(strongOnline);
        }
    }

    /**
     * A failed prepare is logged and the player still reports a duration and is released, so the
     * caller receives whatever getDuration returns.
     */
    private int getAudioDurationMillis(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        double duration = player.getDuration();
        player.release();
        return (int) duration;
    }

    /**
     * On all-link and call-link models the busy value written while connected is 5 when another
     * user is talking and 4 otherwise. A connected handmic with an address then gets
     * HandmicSyncTask posted on a new Handler for the calling thread.
     */
    final void reportBusyState() {
        if ((isAllLink || isCallLink) && connState == ConnState.CONNECTION_STATE_CONNECTED) {
            Busy.Writebusy(talkingUser != null && getCurrentUser() != null
                    && talkingUser.iId != getCurrentUser().iId ? 5 : 4);
        }
        if (handmicState != HandmicState.HANDMIC_CONNECTED) {
            return;
        }
        if (handmicDevice == null) {
            return;
        }
        if (handmicInfo != null && handmicInfo.model != null && handmicInfo.model.equals("")) {
            return;
        }
        String address = handmicDevice.getAddress();
        if (address == null) {
            return;
        }
        new Handler().post(new HandmicSyncTask(this, address));
    }

    /**
     * An existing recorder is stopped and kept; a new one is made only when none exists.
     */
    private void restartRecorder() {
        if (recorder != null) {
            recorder.stopRecording();
        }
        if (recorder == null) {
            recorder = new AudioRecorder(this, LibConstants.DEFAULT_BPS, uartManager);
        }
    }

    /**
     * Arms the first repeating-task alarm 3 s out. API 23 and above use an exact alarm allowed in
     * idle, API 21 an alarm clock, API 19 an exact alarm; these are one-shot and onStartCommand
     * re-arms them. Older versions use a 45000 ms repeating alarm.
     */
    private void scheduleRepeatingTask() {
        if (repeatScheduled) {
            return;
        }
        repeatScheduled = true;
        if (repeatIntent == null) {
            Intent intent = new Intent(this, InterpttService.class);
            intent.setAction("com.belletor.pttlib.repeating_task");
            // Built with request code 0 and a fixed action, so cancelRepeatingTask rebuilds an
            // equal PendingIntent and cancel matches it.
            repeatIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000L,
                    repeatIntent);
        } else if (sdk >= 21) {
            AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 3000L,
                    repeatIntent);
            alarmManager.setAlarmClock(info, repeatIntent);
        } else if (sdk >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000L, repeatIntent);
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000L, 45000,
                    repeatIntent);
        }
    }

    /**
     * Stops only the stream saved by the last looping play.
     */
    private void stopRing() {
        soundPool.stop(ringStreamId);
    }

    /**
     * Clears the flag first; when no PendingIntent is cached yet an equal one is rebuilt so the
     * cancel still finds the armed alarm.
     */
    private void cancelRepeatingTask() {
        repeatScheduled = false;
        if (repeatIntent == null) {
            Intent intent = new Intent(this, InterpttService.class);
            intent.setAction("com.belletor.pttlib.repeating_task");
            repeatIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        if (alarmManager != null) {
            alarmManager.cancel(repeatIntent);
        }
    }

    /**
     * Turns off UDP on the current connection; called on ping trouble, force-TCP and connection
     * start.
     */
    private void disableUdp() {
        if (connection != null) {
            connection.setUdpEnabled(false);
        }
    }

    /**
     * At step 0 the connection is torn down only when it had reached CONNECTED or SYNCHRONIZING,
     * or was CONNECTING on a special device with connectPending set (the && binds tighter than the
     * ||). Step 2 sets CONNECTED or SYNCHRONIZING and, when connected, runs the online actions in
     * order. Observers hear only real state changes, while the mic state is recomputed on every
     * call.
     */
    final void onConnectionChanged() {
        ConnState state = connState;
        if (connStep == 0) {
            stopBusyTimer();
            connecting = false;
            if (state == ConnState.CONNECTION_STATE_CONNECTED
                    || state == ConnState.CONNECTION_STATE_SYNCHRONIZING
                    || state == ConnState.CONNECTION_STATE_CONNECTING && isSpecialDevice() && connectPending) {
                tearDownConnection();
            }
            connState = ConnState.CONNECTION_STATE_DISCONNECTED;
            if (!quitting) {
                // Clearing the talker goes through onUserTalkingChanged, so it takes effect after
                // the 600 ms timer.
                onUserTalkingChanged(null, false);
            }
        } else if (connStep == 1) {
            connState = ConnState.CONNECTION_STATE_CONNECTING;
            connectPending = true;
        } else if (connStep == 2) {
            startBusyTimer();
            connectPending = false;
            networkType = AppUtils.getNetworkType(this);
            if (networkType == LibConstants.NetworkType.WIFI) {
                ipAddress = AppUtils.getIpAddress(this);
            }
            // The network type and Wi-Fi address are refreshed before the state is set.
            connState = connected ? ConnState.CONNECTION_STATE_CONNECTED : ConnState.CONNECTION_STATE_SYNCHRONIZING;
            if (connected) {
                restartRecorder();
                updateNotification();
                playSound(SOUND_ONLINE, 0);
                startTcpPing();
                resetPingCount();
                reportAudioSource();
                syncStrongOnline();
                connecting = false;
                User me = getCurrentUser();
                if (me != null) {
                    myUserId = me.iId;
                }
                disableUdp();
                sendTcpPing();
            }
        }
        if (state != connState) {
            notifyConnectionState();
            reportBusyState();
        }
        // The mic is READY only when connected and inside a channel whose id is not 0.
        setMicState(connState == ConnState.CONNECTION_STATE_CONNECTED && getCurrentChannel() != null
                && getCurrentChannel().id != 0 ? MicState.MIC_READY : MicState.MIC_NOREADY);
    }

    /**
     * Clears the press bookkeeping, stops recording and flushes the talk to the UI. The end cue
     * plays only if the mic had moved past READY or NOREADY; SCO is closed 300 ms later only if
     * this code opened it; finally the talking flag and the mic release go to the server.
     */
    final void onUserPressUp() {
        phoneCaller = null;
        pressSource = 0;
        micRequested = false;
        setRecording(false);
        flushAudioBuffer();
        if (micState != MicState.MIC_READY && micState != MicState.MIC_NOREADY) {
            setMicState(connState == ConnState.CONNECTION_STATE_CONNECTED && getCurrentChannel() != null
                    && getCurrentChannel().id != 0 ? MicState.MIC_READY : MicState.MIC_NOREADY);
            playSound(getAlertType() == 1 ? SOUND_TALKROOM_UP_HAM : SOUND_TALKROOM_UP, 0);
        }
        if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED && scoOpened) {
            new Handler(Looper.getMainLooper()).postDelayed(new CloseScoTask(this), 300L);
        }
        setRecordingMode(false);
        applyMicRequest(false, false);
    }

    /**
     * Call-link models are treated as busy devices: no audio focus on incoming talk and a UART
     * release on press-up.
     */
    public boolean isBusyDevice() {
        return isCallLink;
    }

    public boolean isPlayingBack() {
        return playingBack;
    }

    /**
     * Called when SCO could not connect: shows the failure toast, drops the recorder so the next
     * setRecording builds a new one, and releases the press.
     */
    public void onScoConnectFailed() {
        if (uiDispatcher != null) {
            uiDispatcher.showToastMessage(getString(R.string.record_fail));
        }
        recorder.release();
        recorder = null;
        appendDebugLog("userPressUp", "15");
        userPressUp();
    }

    /**
     * With no connection it logs in with the saved credentials instead. The raw ping is 5 bytes, a
     * 0 followed by the session big-endian; session 0x01020304 gives 00 01 02 03 04. A TCP Ping
     * message follows, then the missed count is checked, a silent cue keeps strong-online audio
     * alive, and history is purged on calls 1, 102, 203 and so on.
     */
    public void sendTcpPing() {
        if (connection == null) {
            login(null, -1, savedUserId, savedPassword);
            return;
        }
        byte[] buf = new byte[5];
        buf[0] = 0;
        User nu = getCurrentUser();
        if (nu == null) {
            return;
        }
        int session = nu.session;
        buf[1] = (byte) (session >> 24);
        buf[2] = (byte) (session >> 16);
        buf[3] = (byte) (session >> 8);
        buf[4] = (byte) (session >> 0);
        if (connection != null) {
            connection.sendRaw(buf, buf.length, true);
        }
        pingRetries++;
        // Once more than ELAPSE_UDP_PING_THRESHOLD pings have gone out since resetPingCount, a
        // blocked connection loses UDP.
        if (pingRetries > LibConstants.ELAPSE_UDP_PING_THRESHOLD) {
            if (connection != null && connection.isBlocked()) {
                disableUdp();
            }
        }
        ServerProto.Ping.Builder pingBuilder = ServerProto.Ping.newBuilder();
        if (connection != null) {
            connection.send(InterpttProtocolHandler.ProtocolMessageType.Ping, pingBuilder);
        }
        tcpPingMissed++;
        Log.d("smallscreen", "tcpPingMissed:" + tcpPingMissed);
        if (tcpPingMissed > LibConstants.ELAPSE_TCP_PING_THRESHOLD) {
            disconnect();
        }
        if (AppPreferences.getInstance(this).getStrongOnline()) {
            playSound(SOUND_SILENCE, 0);
        }
        if (pingCount == 0) {
            purgeOldHistory();
        } else if (pingCount > 100) {
            purgeOldHistory();
            pingCount = 0;
        }
        pingCount++;
    }

    public void playDeniedSound() {
        playSound(SOUND_TALKROOM_SASASA, 0);
    }

    /**
     * Resets the missed-ping count; with strong online on it plays the silent cue and replaces any
     * earlier timer with a one-shot TcpPingTask 3 s later.
     */
    public void startTcpPing() {
        tcpPingMissed = 0;
        if (AppPreferences.getInstance(this).getStrongOnline()) {
            playSound(SOUND_SILENCE, 0);
            if (repeatTimer != null) {
                repeatTimer.cancel();
            }
            if (repeatTimerTask != null) {
                repeatTimerTask.cancel();
            }
            repeatTimer = new Timer();
            repeatTimerTask = new TcpPingTask(this);
            repeatTimer.schedule(repeatTimerTask, 3000L);
        }
    }

    public void resetPingCount() {
        pingRetries = 0;
    }

    /**
     * Cancels and then re-arms the alarm so a changed interval takes effect from now.
     */
    public void restartRepeatingTask() {
        cancelRepeatingTask();
        scheduleRepeatingTask();
    }

    @Keep
    public void LeSpeedTest(boolean start) {
        if (isT3) {
            boolean testing;
            if (start && !leSpeedTesting && (getCurrentChannel() == null || getCurrentChannel().id == 0)
                    && getListenChannel() == null) {
                if (bleTransport == null) {
                    return;
                }
                if (handmicDevice == null) {
                    return;
                }
                if (speedTester == null) {
                    speedTester = new BleWriteThread(this, handmicDevice.getAddress(), bleTransport, txCharacteristic);
                }
                speedTester.start();
                testing = true;
            } else {
                if (speedTester == null) {
                    return;
                }
                speedTester.stop();
                testing = false;
            }
            leSpeedTesting = testing;
        }
    }

    public void onNoBluetoothAdapter() {
        sendBroadcast(new Intent("com.xtremeprog.sdk.ble.no_bt_adapter"));
    }

    /**
     * Records the negotiated MTU and starts BLE audio, which needs the MTU before sending.
     */
    public void setBleMtu(int bleMtu) {
        this.bleMtu = bleMtu;
        startBleAudio();
    }

    /**
     * Only audio source 6 can change the order gate, and only on a real change; reopening it plays
     * the start-apply cue and broadcasts it.
     */
    public void setOrderAllowed(int audioSource, boolean allowOrder) {
        if (audioSource == 6 && orderAllowed != allowOrder) {
            orderAllowed = allowOrder;
            if (allowOrder) {
                playSound(SOUND_START_APPLY_ORDER, 0);
                sendBroadcast(new Intent("com.belletor.pttlib.broadcast_start_apply_order"));
            }
        }
    }

    /**
     * Ignores devices other than handmicDevice; for it, clears the intentional-disconnect flag and
     * completes the CONNECT_GATT request.
     */
    public void onDeviceConnected(BluetoothDevice device) {
        if (handmicDevice != null && handmicDevice.equals(device)) {
            targetDisconnecting = false;
            onRequestCompleted(device.getAddress(), GattRequest.RequestType.CONNECT_GATT, true);
        }
    }

    /**
     * Every named device is passed to the UI; during a scan the device whose address matches the
     * saved handmic address (ignoring case) is connected at once.
     */
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord, int source) {
        if (uiDispatcher != null && device.getName() != null) {
            uiDispatcher.onLeDeviceFound(device);
        }
        if (bleScanning) {
            String address = AppPreferences.getInstance(this).getHandmicAddress();
            if (address != null && address.equalsIgnoreCase(device.getAddress())) {
                connectDevice(device);
            }
        }
    }

    public void setBleSilent(boolean silent) {
        keepBleConnection = silent;
    }

    public boolean shouldKeepGatt() {
        return keepBleConnection;
    }

    /**
     * Completes the MTU request for lastAddress; with a UI dispatcher the new MTU is posted as
     * MtuChangedEvent, otherwise it is applied here through setBleMtu.
     */
    public void onBleMtuChanged(int mtu) {
        onRequestCompleted(lastAddress, GattRequest.RequestType.REQUEST_MTU, true);
        if (uiDispatcher != null) {
            uiHandler.post(new MtuChangedEvent(uiDispatcher, mtu));
        } else {
            setBleMtu(mtu);
        }
    }

    /**
     * The transport reconnects by itself, so the monitor thread, queue and current request are
     * dropped and the next enqueued request starts at once.
     */
    public void onBleAutoReconnect() {
        stopWorkerThread();
        clearBleQueue();
        currentRequest = null;
        requestInProgress = false;
    }

    /**
     * Adds under the service lock and tries to start it; if another request is running it waits
     * until onRequestCompleted.
     */
    public void enqueueBleRequest(GattRequest request) {
        synchronized (this) {
            requestQueue.add(request);
            processBleQueue();
        }
    }

    public void logAudioBle(String msg) {
        appendDebugLog("all", msg);
    }

    /**
     * Broadcasts the failed request with address, type and the reason's ordinal.
     */
    public void onRequestFailed(String address, GattRequest.RequestType type, GattRequest.FailReason reason) {
        Intent intent = new Intent("com.xtremeprog.sdk.ble.request_failed");
        intent.putExtra("ADDRESS", address);
        intent.putExtra("REQUEST", type);
        intent.putExtra("REASON", reason.ordinal());
        sendBroadcast(intent);
    }

    /**
     * A callback whose type differs from the running request is ignored. A matching one clears the
     * busy flag, stops the monitor, broadcasts a failure when success is false and starts the next
     * request.
     */
    public void onRequestCompleted(String address, GattRequest.RequestType type, boolean success) {
        if (currentRequest != null && currentRequest.type == type) {
            requestInProgress = false;
            stopWorkerThread();
            if (!success) {
                onRequestFailed(currentRequest.address, currentRequest.type, GattRequest.FailReason.RESULT_FAILED);
            }
            processBleQueue();
        }
    }

    /**
     * Logs only while doDebug is on, and appends only the audio_ble and all tags to debugLog, each
     * entry as ===time, message and a newline.
     */
    public void appendDebugLog(String tag, String msg) {
        if (doDebug) {
            Log.d(tag, msg);
            if (tag.equals("audio_ble") || "all".equals(tag)) {
                debugLog = debugLog + "===";
                debugLog = debugLog + timeFormat.format(new Date());
                debugLog = debugLog + ", ";
                debugLog = debugLog + msg + "\n";
            }
        }
    }

    /**
     * Completes an indication request and remembers the address for MTU callbacks.
     */
    public void onCharacteristicIndication(String address, String uuid, int status) {
        onRequestCompleted(address, GattRequest.RequestType.CHARACTERISTIC_INDICATION, true);
        setLastAddress(address);
    }

    /**
     * Ignores other devices. An enable completes the running key or RX request, or a generic
     * notification request; a supported model gets T3ReadyTask 2 s later. A handmic that is
     * neither a supported model nor the saved address must answer the auth challenge first;
     * otherwise its info is read, its address saved and it is reported connected. A disable
     * completes the stop request and reports disconnected.
     */
    public void onCharacteristicNotification(String address, String uuid, boolean enabled, int status) {
        if (!handmicDevice.getAddress().equalsIgnoreCase(address)) {
            return;
        }
        if (enabled) {
            onRequestCompleted(address, currentRequest != null && (currentRequest.type == GattRequest.RequestType.NOTIFICATION_KEY
                    || currentRequest.type == GattRequest.RequestType.NOTIFICATION_RX)
                    ? currentRequest.type : GattRequest.RequestType.CHARACTERISTIC_NOTIFICATION, true);
            boolean supported = isSupportedHandmicModel(handmicDevice.getName());
            if (supported) {
                new Handler(Looper.getMainLooper()).postDelayed(new T3ReadyTask(this), 2000L);
            }
            String savedAddress = AppPreferences.getInstance(this).getHandmicAddress();
            String deviceAddress = handmicDevice.getAddress();
            boolean known = savedAddress != null && savedAddress.equals(deviceAddress);
            if (!supported && !known) {
                // Unknown handmic: authenticate with a random nonce first
                if (authCharacteristic != null) {
                    if (authNonce == null) {
                        authNonce = AppUtils.randomString(10);
                    }
                    authCharacteristic.writeString(authNonce);
                    appendDebugLog("audio_ble", "start ath write");
                    bleTransport.writeCharacteristic(address, authCharacteristic, null);
                }
            } else {
                appendDebugLog("audio_ble", "start read info with no ath");
                enqueueBleRequest(new GattRequest(GattRequest.RequestType.READ_INFO, address));
                AppPreferences.getInstance(this).setHandmicAddress(handmicDevice.getAddress());
                connectedHandmic = handmicDevice;
                if (uiDispatcher != null) {
                    uiDispatcher.onHandmicStateChanged(connectedHandmic, HandmicState.HANDMIC_CONNECTED);
                }
            }
        } else {
            onRequestCompleted(address, GattRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION, true);
            if (uiDispatcher != null) {
                uiDispatcher.onHandmicStateChanged(handmicDevice, HandmicState.HANDMIC_DISCONNECTED);
            }
        }
        setLastAddress(address);
    }

    public void onCharacteristicChanged(String address, String uuid, byte[] data) {
        if (handmicDevice == null || !handmicDevice.getAddress().equalsIgnoreCase(address)) {
            return;
        }
        if (uuid == null && !keyCharacteristic.getUuid().toString().equalsIgnoreCase(uuid)) {
            return;
        }
        // The first byte selects the event; the array must hold at least one byte, and command 4
        // also reads data[1].
        byte command = data[0];
        if (command == -85) {
            // PTT key down
            for (BaseServiceObserver observer : observers.values()) {
                try {
                    observer.onBleButtonDown(true);
                } catch (RemoteException e) {
                }
            }
            if (!micRequested) {
                if (handmicInfo != null && handmicInfo.model != null
                        && (handmicInfo.model.equals("") || handmicInfo.model.equals(""))) {
                    bleDownTime = System.currentTimeMillis();
                }
            }
            if (!bleButtonPtt) {
                return;
            }
            pttKeyDown(5, "3");
            return;
        }
        if (command == -51) {
            // PTT key up
            for (BaseServiceObserver observer : observers.values()) {
                try {
                    observer.onBleButtonDown(false);
                } catch (RemoteException e) {
                }
            }
            // With getBtNoClick on and the model check passing, a release less than 1000 ms after
            // bleDownTime is ignored, so the press stays open.
            if (getBtNoClick()) {
                if (handmicInfo != null && handmicInfo.model != null
                        && (handmicInfo.model.equals("") || handmicInfo.model.equals(""))
                        && System.currentTimeMillis() - bleDownTime < 1000L) {
                    return;
                }
            }
            if (bleButtonPtt) {
                appendDebugLog("userPressUp", "2");
                userPressUp();
            }
            return;
        }
        switch (command) {
            // Commands 1 to 3 carry audio for blePipeline; errors from the pipeline are dropped so
            // one bad packet does not end the callback.
            case 0:
                return;
            case 1:
            case 2:
            case 3:
                try {
                    blePipeline.pushData(data, this);
                } catch (Exception e) {
                }
                return;
            case 4:
                // Command 4 carries a sub-code in data[1]: 3 opens the mic through pttKeyDown with
                // source 4, 6 flushes the pipeline and releases the talk, 1 and 2 pause and resume
                // sending, 12 records firmware and 8 confirms a pending order.
                if (data[1] == 3) {
                    if (txCharacteristic != null) {
                        if (protocolHandler != null) {
                            bleMicOpen = true;
                            pttKeyDown(4, "1");
                        }
                        return;
                    }
                    Log.w("audio_ble", "mAudioTx=null");
                    return;
                }
                if (data[1] == 6) {
                    try {
                        blePipeline.flush();
                    } catch (Exception e) {
                    }
                    appendDebugLog("userPressUp", "1");
                    bleMicOpen = false;
                    userPressUp();
                    User u = getCurrentUser();
                    if (u != null) {
                        u.isLocalTalking = false;
                    }
                    if (getAudioDispatcher() != null) {
                        getAudioDispatcher().onUserTalking(u, false);
                    }
                    return;
                }
                if (data[1] == 1) {
                    if (audioSender != null) {
                        audioSender.setSendEnabled(false);
                    }
                    return;
                }
                if (data[1] == 2) {
                    if (audioSender != null) {
                        audioSender.setSendEnabled(true);
                    }
                    return;
                }
                if (data[1] == 10) {
                    byte batteryByte = data[2];
                    return;
                }
                if (data[1] == 12) {
                    // The firmware byte is split into tens and units, so 23 becomes 2.3; an MTU
                    // request follows 200 ms later.
                    byte versionByte = data[2];
                    handmicInfo.model = "";
                    handmicInfo.firmware = "" + String.valueOf(versionByte / 10) + "." + String.valueOf(versionByte % 10);
                    if (uiDispatcher != null) {
                        uiDispatcher.onHandmicStateChanged(handmicDevice, HandmicState.HANDMIC_CONNECTED);
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(new RequestMtuTask(this), 200L);
                    return;
                }
                if (data[1] == 8) {
                    // The order is accepted only when one is pending and the order gate is open,
                    // then BLE audio is started.
                    if (!pendingOrderId.equals("") && orderAllowed) {
                        acceptOrder(true, pendingOrderId);
                        pendingOrderId = "";
                        startBleAudioIfTransmitter();
                    }
                    return;
                }
                new String(Hex.encodeHex(data));
                return;
            default:
                new String(Hex.encodeHex(data));
                return;
        }
    }

    /**
     * Status 0 is GATT success; after a successful auth write AuthResultTask runs 2 s later. The
     * write request is completed in either case.
     */
    public void onCharacteristicWrite(String address, UUID uuid, int status) {
        if (status == 0 && uuid.equals(LibConstants.HANDMIC_AUTH_UUID)) {
            new Handler(Looper.getMainLooper()).postDelayed(new AuthResultTask(this), 2000L);
        }
        onRequestCompleted(address, GattRequest.RequestType.WRITE_CHARACTERISTIC, true);
    }

    /**
     * Ignores other devices. An auth answer matches when its hex form equals the first 20
     * characters of AuthHasher.hash(authNonce), ignoring case; a match saves the address, reports
     * the handmic connected and reads its info 200 ms later, a mismatch shows a toast. Info values
     * are stored as text, and the model also updates the reported audio source.
     */
    public void onCharacteristicRead(String address, UUID uuid, int status, byte[] value) {
        if (handmicDevice != null && handmicDevice.getAddress().equalsIgnoreCase(address)) {
            String text = new String(value);
            if (uuid.equals(LibConstants.HANDMIC_AUTH_UUID)) {
                if (new String(Hex.encodeHex(value)).equalsIgnoreCase(AuthHasher.hash(authNonce).substring(0, 20))) {
                    AppPreferences.getInstance(this).setHandmicAddress(handmicDevice.getAddress());
                    connectedHandmic = handmicDevice;
                    scanRetryCount = 0;
                    if (uiDispatcher != null) {
                        uiDispatcher.onHandmicStateChanged(connectedHandmic, HandmicState.HANDMIC_CONNECTED);
                    }
                    appendDebugLog("audio_ble", "start read info in ath");
                    new Handler(Looper.getMainLooper()).postDelayed(new ReadInfoTask(this), 200L);
                } else {
                    if (uiDispatcher != null) {
                        uiDispatcher.showToastMessage(getString(R.string.handmic_auth_fail));
                    }
                }
            } else if (uuid.equals(LibConstants.HANDMIC_MODEL_UUID)) {
                appendDebugLog("audio_ble", "model=" + text);
                handmicInfo.model = text;
                reportAudioSource();
            } else if (uuid.equals(LibConstants.HANDMIC_SERIAL_UUID)) {
                appendDebugLog("audio_ble", "serial=" + text);
                handmicInfo.serial = text;
            } else if (uuid.equals(LibConstants.HANDMIC_FIRMWARE_UUID)) {
                appendDebugLog("audio_ble", "firmware=" + text);
                handmicInfo.firmware = text;
            } else if (uuid.equals(LibConstants.HANDMIC_HARDWARE_UUID)) {
                appendDebugLog("audio_ble", "hardware=" + text);
                handmicInfo.hardware = text;
            } else if (uuid.equals(LibConstants.HANDMIC_SOFTWARE_UUID)) {
                appendDebugLog("audio_ble", "software=" + text);
                handmicInfo.software = text;
            } else if (uuid.equals(LibConstants.HANDMIC_MANUFACTURER_UUID)) {
                appendDebugLog("audio_ble", "manufacturer=" + text);
                handmicInfo.manufacturer = text;
            }
            // Each read completes a READ_CHARACTERISTIC request; it has an effect only when that
            // type is the running one.
            onRequestCompleted(address, GattRequest.RequestType.READ_CHARACTERISTIC, true);
        }
    }

    /**
     * Goes through getUiDispatcher, which creates a dispatcher when none exists.
     */
    public void notifyRecordFinished(boolean withPcm) {
        getUiDispatcher().onRecordFinished(withPcm);
    }

    /**
     * Sends the packet to the server as is, then parses a copy: two values read with readLong are
     * skipped and the low 13 bits of the third give the audio length, at most 8191; 0x2005 masked
     * with 0x1fff gives 5.
     */
    public void onAudioPacket(byte[] data, int length) {
        if (connection != null) {
            connection.sendRaw(data, length, false);
        }
        byte[] buffer = data.clone();
        BitStreamReader bitReader = new BitStreamReader(buffer);
        bitReader.readLong();
        bitReader.readLong();
        int audioLength = (int) (bitReader.readLong() & 0x1fffL);
        byte[] audioBytes = new byte[audioLength];
        bitReader.readBytes(audioBytes, audioLength);
        appendAudio(audioBytes, audioLength);
    }

    /**
     * A chunk that would not fit is dropped whole; with pcmLength 1048000, a 1000-sample chunk
     * needs 1049000 and is dropped.
     */
    public void appendPcm(short[] data, int length) {
        int pos = pcmLength;
        if (pos + length > pcmBuffer.length) {
            return;
        }
        System.arraycopy(data, 0, pcmBuffer, pos, length);
        pcmLength += length;
    }

    @Keep
    public void acceptApply(int applyNum, int userSession, boolean accept) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendAcceptApplyJoin(applyNum, userSession, accept);
            }
        }
    }

    /**
     * Stops the ring and reconnect countdown, joins the invited channel when accepting, clears the
     * invitation either way and tells the alarm alert to close.
     */
    @Keep
    public void acceptInvitation(boolean accept) {
        stopRing();
        cancelReconnectTimer();
        if (accept) {
            if (pendingChannel != null) {
                enterChannel(pendingChannel.id);
            }
        }
        pendingChannel = null;
        sendBroadcast(new Intent("com.belletor.pttlib.broadcast_close_alarmalert"));
    }

    /**
     * Accepting applies for the order; declining only closes the phone alert.
     */
    @Keep
    public void acceptOrder(boolean accept, String orderId) {
        if (accept) {
            applyOrder(orderId);
        } else {
            sendBroadcast(new Intent("com.belletor.pttlib.broadcast_close_phonealert"));
        }
    }

    /**
     * When the UI comes to the front while disconnected, the service is started with the
     * repeating_task action, which logs in again if loggedIn is set; then the float window follows
     * the visibility.
     */
    @Keep
    public void activityShowing(boolean showing) {
        if (showing && getConnectionState() == ConnState.CONNECTION_STATE_DISCONNECTED) {
            Intent intent = new Intent(this, InterpttService.class);
            intent.setAction("com.belletor.pttlib.repeating_task");
            startService(intent);
        }
        updateFloatWindow(showing);
    }

    @Keep
    public void appWantQuit() {
        cancelRepeatingTask();
        stopSelf();
        quitting = true;
        removeFloatWindow();
    }

    @Keep
    public void applyContact(boolean apply, int contactId) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendApplyContact(apply, contactId);
            }
        }
    }

    /**
     * Uses the current channel's id, so it assumes a current channel exists while connected.
     */
    @Keep
    public void applyOrder(String orderId) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendApplyOrder(getCurrentChannel().id, orderId);
            }
        }
    }

    public void onBleNotSupported() {
        sendBroadcast(new Intent("com.xtremeprog.sdk.ble.not_supported"));
    }

    /**
     * Clears the connected handmic. With a UI dispatcher, voice is turned back on for a supported
     * model and any BLE audio sender is torn down with its characteristics. Unless reconnect is
     * disabled, the CONNECT_GATT request fails; an intentional disconnect stops scanning with no
     * retries, otherwise a scan starts with BLE_AUTO_RECONNECT_TIMES retries, or 1000 for one
     * model check.
     */
    public void onHandmicDisconnected(String address) {
        connectedHandmic = null;
        if (uiDispatcher != null) {
            if (!voiceOn && isSupportedHandmicModel(handmicDevice.getName())) {
                setVoiceOn(true);
            }
            if (audioSender != null) {
                audioSender.stop();
                refreshBleAudio(false);
                audioSender = null;
                rxCharacteristic = null;
                txCharacteristic = null;
                isT3 = false;
            }
            uiDispatcher.onHandmicStateChanged(handmicDevice, HandmicState.HANDMIC_DISCONNECTED);
        }
        if (!bleReconnectDisabled) {
            onRequestCompleted(address, GattRequest.RequestType.CONNECT_GATT, false);
            if (targetDisconnecting) {
                scanRetryCount = 0;
                targetDisconnecting = false;
                scanLeDevice(false);
            } else if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                    && AppPreferences.getInstance(this).getHandmicAddress() != null) {
                scanRetryCount = LibConstants.BLE_AUTO_RECONNECT_TIMES;
                if (handmicInfo != null && handmicInfo.model != null && handmicInfo.model.equals("")) {
                    scanRetryCount = 1000;
                }
                scanLeDevice(true);
            }
        }
    }

    /**
     * Sends only to an 11-character all-digit number with non-empty text; divideMessage splits
     * long text into parts, and the first part that fails ends the loop.
     */
    public void sendSms(String number, String text) {
        if (number != null && number.length() == 11 && !text.equals("") && isDigits(number)) {
            SmsManager manager = SmsManager.getDefault();
            for (String part : manager.divideMessage(text)) {
                try {
                    manager.sendTextMessage(number, null, part, null, null);
                } catch (RuntimeException e) {
                    Log.e("pttlib", "Failed to send the SMS", e);
                    return;
                }
            }
        }
    }

    public void setBleAudioActive(boolean active) {
        bleAudioActive = active;
    }

    /**
     * Uses getChannelList, which leaves out id 0, so isChannelJoined(0) is false.
     */
    public boolean isChannelJoined(int id) {
        ArrayList<Channel> channels = getChannelList();
        if (channels != null && channels.size() > 0) {
            for (Channel c : channels) {
                if (c.id == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records the key, auth, info, RX and TX characteristics of known services. Key and RX
     * notification requests are queued while DISCOVER_SERVICE is still running, so they wait until
     * the completion at the end releases the queue.
     */
    public void onServicesDiscovered(String address) {
        if (handmicDevice != null && handmicDevice.getAddress().equalsIgnoreCase(address)) {
            ArrayList<GattServiceWrapper> services = bleTransport.getServices(handmicDevice.getAddress());
            appendDebugLog("audio_ble", "onServicesDiscovered CCC");
            for (GattServiceWrapper service : services) {
                appendDebugLog("audio_ble", "" + service.getUuid());
                if (service.getUuid().equals(LibConstants.HANDMIC_KEY_SERVICE_UUID)) {
                    for (GattCharacteristicWrapper characteristic : service.getCharacteristics()) {
                        UUID uuid = characteristic.getUuid();
                        if (uuid.equals(LibConstants.HANDMIC_KEY_CHAR_UUID)) {
                            keyCharacteristic = characteristic;
                            scanRetryCount = 0;
                            enqueueBleRequest(new GattRequest(GattRequest.RequestType.NOTIFICATION_KEY, address));
                            continue;
                        }
                        if (uuid.equals(LibConstants.HANDMIC_AUTH_UUID)) {
                            authCharacteristic = characteristic;
                        }
                    }
                    continue;
                }
                if (service.getUuid().equals(LibConstants.HANDMIC_INFO_SERVICE_UUID)) {
                    infoCharacteristics = service.getCharacteristics();
                    continue;
                }
                if (service.getUuid().equals(LibConstants.T3_SERVICE_UUID)) {
                    for (GattCharacteristicWrapper characteristic : service.getCharacteristics()) {
                        UUID uuid = characteristic.getUuid();
                        if (uuid.equals(LibConstants.T3_RX_UUID)) {
                            rxCharacteristic = characteristic;
                            enqueueBleRequest(new GattRequest(GattRequest.RequestType.NOTIFICATION_RX, address));
                            appendDebugLog("audio_ble", "send NOTIFICATION_RX");
                            continue;
                        }
                        if (uuid.equals(LibConstants.T3_TX_UUID)) {
                            txCharacteristic = characteristic;
                            scanRetryCount = 0;
                        }
                    }
                }
            }
            onRequestCompleted(address, GattRequest.RequestType.DISCOVER_SERVICE, true);
        }
    }

    public void setBleReconnectDisabled(boolean disabled) {
        bleReconnectDisabled = disabled;
    }

    /**
     * Also called from the isCallLink field initializer while the service object is being built.
     */
    public boolean isCallLinkModel() {
        String model = Build.MODEL;
        return model != null && model.startsWith("TOTALK_CALLLINK");
    }

    @Keep
    public void cancelSelect() {
        if (protocolHandler != null) {
            protocolHandler.clearContactSelection();
        }
    }

    @Keep
    public void changeAvatar(ByteString avatar) {
        // Like the other server requests here, it is sent only while connected with a protocol
        // handler, and is dropped with no error otherwise.
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendUserAvatar(avatar);
            }
        }
    }

    @Keep
    public void changeChannelName(int channelId, String name) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendChannelName(channelId, name);
            }
        }
    }

    @Keep
    public void changeChannelPwd(int channelId, String pwd) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendChannelPassword(channelId, pwd);
            }
        }
    }

    @Keep
    public void changeNick(String name) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendUserNick(name);
            }
        }
    }

    @Keep
    public void changePassword(String password) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendUserPassword(password);
            }
        }
    }

    @Keep
    public boolean checkAlertWindowsPermission(Context context) {
        boolean allowed = false;
        try {
            Object appOps = context.getSystemService("appops");
            if (appOps == null) {
                return false;
            }
            Method method = appOps.getClass().getMethod("checkOp", int.class, int.class, String.class);
            if (method == null) {
                return false;
            }
            if (((Integer) method.invoke(appOps, Integer.valueOf(24), Integer.valueOf(Binder.getCallingUid()),
                    context.getPackageName())).intValue() == 0) {
                allowed = true;
            }
        } catch (Exception e) {
        }
        return allowed;
    }

    @Keep
    public void closeSco() {
        if (!closeScoOften) {
            return;
        }
        logAudioBle("closesco 1, mScoState " + scoState);
        if (getFix3s()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (scoState != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            return;
        }
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        scoOpened = false;
    }

    @Keep
    public void connectDevice(BluetoothDevice device) {
        if (device != null && !device.equals(connectedHandmic)) {
            if (uiDispatcher != null) {
                uiDispatcher.onHandmicStateChanged(device, HandmicState.HANDMIC_CONNECTING);
            }
            handmicDevice = device;
            scanLeDevice(false);
            new Handler(Looper.getMainLooper()).postDelayed(new ConnectTask(this), 500L);
            connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
            connectTimeoutHandler.postDelayed(connectTimeoutRunnable, 15000L);
        }
    }

    @Keep
    public void createChannel(String name, String pwd, String key, boolean defaultListen, boolean removable) {
        createChannel(name, pwd, key, defaultListen, false, removable);
    }

    @Keep
    public void createChannel(String name, String pwd, String key, boolean defaultListen, boolean defaultAudioUp,
                              boolean removable) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendCreateChannel(name, pwd, key, defaultListen, defaultAudioUp, removable);
            }
        }
    }

    /**
     * Drops queued requests under the service lock; a request already running is not affected.
     */
    public void clearBleQueue() {
        synchronized (this) {
            requestQueue.clear();
        }
    }

    public void onStatusAbnormal(String value) {
        Intent intent = new Intent("com.xtremeprog.sdk.ble.status_abnormal");
        intent.putExtra("VALUE", value);
        sendBroadcast(intent);
    }

    public void setListActivityPause(boolean listActivityPause) {
        this.listActivityPause = listActivityPause;
    }

    @Keep
    public void deleteChannel(int channelId) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendRemoveChannel(channelId);
            }
        }
    }

    @Keep
    public void deleteChannelAllDB(String table) {
        chatDb.clearTable(table);
    }

    @Keep
    public void deleteChannelDB(String table, int channelId) {
        chatDb.deleteMessages(table, channelId);
    }

    @Keep
    public void deletePendingContact(int contactId) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.removePendingContact(contactId);
            }
        }
    }

    @Keep
    public void disconnect() {
        connecting = false;
        if (disconnecting) {
            return;
        }
        disconnecting = true;
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (connectThread != null) {
            connectThread.interrupt();
            try {
                if (connectThread != null) {
                    connectThread.join();
                }
            } catch (InterruptedException e) {
                if (connectThread != null) {
                    connectThread.interrupt();
                }
            }
        }
        disconnecting = false;
    }

    @Keep
    public void disconnectTargetDevice() {
        disconnectTargetDevice(true);
    }

    @Keep
    public void disconnectTargetDevice(boolean targetDisconnecting) {
        this.targetDisconnecting = targetDisconnecting;
        if (bleScanning) {
            scanLeDevice(false);
        }
        if (bleTransport != null && handmicDevice != null) {
            bleTransport.disconnect(handmicDevice.getAddress());
        }
    }

    /**
     * Channel id 0 and no channel both show the idle text.
     */
    public String getChannelNameOrIdle() {
        Channel c = getCurrentChannel();
        return c != null && c.id != 0 ? c.name : getString(R.string.idle);
    }

    public boolean isDigits(String str) {
        return Pattern.compile("[0-9]*").matcher(str).matches();
    }

    @Keep
    public void enableBleButtonPtt(boolean enable) {
        bleButtonPtt = enable;
    }

    /**
     * A talk in progress is released before the channel change request is sent.
     */
    @Keep
    public void enterChannel(int channelId) {
        if (isConnected() && protocolHandler != null) {
            if (getCurrentUser().isTalking) {
                userPressUp();
            }
            targetChannelId = channelId;
            protocolHandler.sendEnterChannel(channelId);
        }
    }

    /**
     * Only all-link and call-link models run the busy timer; stopping removes the pending
     * keep-alive.
     */
    public void stopBusyTimer() {
        if ((isAllLink || isCallLink) && busyTimerRunning) {
            busyTimerRunning = false;
            busyHandler.removeCallbacks(busyRunnable);
        }
    }

    public void setLastAddress(String lastAddress) {
        this.lastAddress = lastAddress;
    }

    /**
     * Writes busy value 10, then posts BusyKeepAliveTask 3 s later on a fresh Handler; the running
     * flag keeps a second start from adding another.
     */
    public void startBusyTimer() {
        if ((isAllLink || isCallLink) && !busyTimerRunning) {
            busyTimerRunning = true;
            Busy.Writebusy(10);
            busyHandler = new Handler();
            busyRunnable = new BusyKeepAliveTask(this);
            busyHandler.postDelayed(busyRunnable, 3000L);
        }
    }

    public void setPassword(String password) {
        AppPreferences.getInstance(this).setPassword(password);
    }

    @Keep
    public int getAlertType() {
        return AppPreferences.getInstance(this).getAlertType();
    }

    @Keep
    public boolean getAllowAcceptOrder() {
        return getCurrentUser().getChannel().allowOrderBg;
    }

    @Keep
    public String getBroadcastDown() {
        return AppPreferences.getInstance(this).getBroadcastDown();
    }

    @Keep
    public String getBroadcastUp() {
        return AppPreferences.getInstance(this).getBroadcastUp();
    }

    @Keep
    public boolean getBtNoClick() {
        return AppPreferences.getInstance(this).getBtNoClick();
    }

    @Keep
    public int getCallCount() {
        if (chatDb != null) {
            return chatDb.countRows("ORDER_MESSAGE_BEAN");
        }
        return 0;
    }

    /**
     * Sorts a copy by name and skips id 0. Temporary and current channels go to the front and
     * listened channels right after them, others at the end. Front inserts reverse their order:
     * temporaries T1 then T2 end up as T2, T1.
     */
    @Keep
    public ArrayList<Channel> getChannelList() {
        if (channelList == null) {
            sortedChannels = null;
            return null;
        }
        List<Channel> orders = new ArrayList<>(Collections.unmodifiableList(channelList));
        sortedChannels = new ArrayList<>();
        Collections.sort(orders, new ChannelNameComparator(this));
        int sticky = 0;
        for (Channel c : orders) {
            if (c.id == 0) {
                continue;
            }
            if (!c.isTemporary && (getCurrentChannel() == null || c.id != getCurrentChannel().id)) {
                if (isListen(getCurrentUser(), c.id)) {
                    sortedChannels.add(sticky, c);
                    continue;
                }
                sortedChannels.add(c);
                continue;
            }
            sortedChannels.add(0, c);
            sticky++;
        }
        return sortedChannels;
    }

    @Keep
    public int getClientType() {
        return AppPreferences.getInstance(this).getClientType();
    }

    @Keep
    public ConnState getConnectionState() {
        return connState;
    }

    @Keep
    public Map<Integer, Contact> getContacts() {
        if (protocolHandler != null) {
            return protocolHandler.contactMap;
        }
        return null;
    }

    /**
     * Null whenever the service is not fully connected, even if the handler still holds a channel.
     */
    @Keep
    public Channel getCurrentChannel() {
        if (isConnected()) {
            if (protocolHandler != null) {
                return protocolHandler.currentChannel;
            }
        }
        return null;
    }

    /**
     * A Bluetooth address has 17 characters, so substring(15, 17) is its last octet; an address
     * ending in :3C gives the name followed by -3C.
     */
    @Keep
    public String getCurrentTargetDeviceName() {
        if (connectedHandmic != null) {
            return connectedHandmic.getName() + "-" + connectedHandmic.getAddress().substring(15, 17);
        }
        return "";
    }

    /**
     * Creates the protocol handler when missing so callers get a handler, but the returned user
     * can still be null.
     */
    @Keep
    public User getCurrentUser() {
        if (protocolHandler == null) {
            protocolHandler = new InterpttProtocolHandler(this, uiDispatcher, audioDispatcher, connection,
                    bufferSlots, getApplicationContext());
        }
        return protocolHandler.currentUser;
    }

    @Keep
    public String getDebug() {
        return debugLog;
    }

    @Keep
    public InterpttProtocolHandler.DisconnectReason getDisconnectReason() {
        return disconnectReason;
    }

    @Keep
    public boolean getEnableBleButtonPtt() {
        return bleButtonPtt;
    }

    @Keep
    public boolean getFix3s() {
        return AppPreferences.getInstance(this).getFix3s();
    }

    @Keep
    public boolean getFixMtu() {
        return AppPreferences.getInstance(this).getFixMtu();
    }

    @Keep
    public boolean getFloatWindow() {
        return AppPreferences.getInstance(this).getFloatWindow();
    }

    @Keep
    public int getFloatWindowX() {
        return AppPreferences.getInstance(this).getFloatWindowX();
    }

    @Keep
    public int getFloatWindowY() {
        return AppPreferences.getInstance(this).getFloatWindowY();
    }

    @Keep
    public boolean getForbidBtMic() {
        return AppPreferences.getInstance(this).getForbidBtMic();
    }

    @Keep
    public boolean getForceTcp() {
        return AppPreferences.getInstance(this).getForceTcp();
    }

    @Keep
    public boolean getHandmicAlarm() {
        return AppPreferences.getInstance(this).getHandmicAlarm();
    }

    @Keep
    public HandmicInfo getHandmicInfo() {
        return handmicInfo;
    }

    @Keep
    public HeadsetState getHeadsetState() {
        return headsetState;
    }

    @Keep
    public int getHistoryChanId() {
        return historyChanId;
    }

    @Keep
    public int getHistoryHours() {
        return AppPreferences.getInstance(this).getHistoryHours();
    }

    @Keep
    public String getHistoryTalker0() {
        return historyTalker0;
    }

    @Keep
    public String getHistoryTalker1() {
        return historyTalker1;
    }

    @Keep
    public String getHistoryTalker2() {
        return historyTalker2;
    }

    @Keep
    public String getHost() {
        return AppPreferences.getInstance(this).getHost();
    }

    @Keep
    public boolean getIsAduioPlaying() {
        return protocolHandler.isAudioRunning();
    }

    @Keep
    public boolean getIsBleScanning() {
        return bleScanning;
    }

    @Keep
    public boolean getIsFoceScreenOrientation() {
        return AppPreferences.getInstance(this).getForceScreen();
    }

    @Keep
    public boolean getIsLeSpeed() {
        return leSpeedTesting;
    }

    @Keep
    public boolean getIsT3() {
        return isT3;
    }

    @Keep
    public Channel getListenChannel() {
        for (Channel c : channelList) {
            if (isListen(getCurrentUser(), c.id)) {
                return c;
            }
        }
        return null;
    }

    @Keep
    public MicState getMicState() {
        return micState;
    }

    @Keep
    public int getMyUserId() {
        return myUserId;
    }

    @Keep
    public String getNotifIntent() {
        return AppPreferences.getInstance(this).getNotifIntent();
    }

    @Keep
    public Map<Integer, Contact> getPendingContacts() {
        if (protocolHandler != null) {
            return protocolHandler.reviewContactMap;
        }
        return null;
    }

    @Keep
    public Map<String, PendingMember> getPendingMembers() {
        if (protocolHandler != null) {
            return protocolHandler.pendingMemberMap;
        }
        return null;
    }

    @Keep
    public String getPhoneCaller() {
        return phoneCaller;
    }

    @Keep
    public int getPttKeycode() {
        return AppPreferences.getInstance(this).getPttKeycode();
    }

    @Keep
    public int getQuickCh() {
        return AppPreferences.getInstance(this).getQuickCh();
    }

    @Keep
    public boolean getReLoginMinute() {
        return AppPreferences.getInstance(this).getRelogin();
    }

    @Keep
    public int getRecordMode() {
        return AppPreferences.getInstance(this).getRecordMode();
    }

    @Keep
    public int getScoState() {
        return scoState;
    }

    @Keep
    public String getSelects() {
        String selects = "";
        Map<Integer, Contact> contacts = getContacts();
        if (contacts != null) {
            for (Contact c : contacts.values()) {
                if (c.selected) {
                    selects += ",";
                    selects += c.iId;
                }
            }
        }
        return selects;
    }

    @Keep
    public String getSms() {
        return AppPreferences.getInstance(this).getStrSms();
    }

    @Keep
    public Map<Integer, List<User>> getSortedChannelMap() {
        if (protocolHandler != null && protocolHandler.channelUserMap != null) {
            Map<Integer, List<User>> usersMap = new ConcurrentHashMap<>();
            for (Integer key : protocolHandler.channelUserMap.keySet()) {
                int channelId = key;
                List<User> entry = protocolHandler.channelUserMap.get(channelId);
                if (entry != null) {
                    ArrayList<User> sortedUsers = sortUsers(entry);
                    usersMap.put(channelId, sortedUsers);
                }
            }
            return usersMap;
        }
        return null;
    }

    @Keep
    public boolean getStrongOnline() {
        return AppPreferences.getInstance(this).getStrongOnline();
    }

    @Keep
    public boolean getSupportHeadsetKey() {
        return AppPreferences.getInstance(this).isHeadsetKeyEnabled();
    }

    @Keep
    public boolean getSupportScoRecording() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager.isBluetoothScoAvailableOffCall();
    }

    @Keep
    public HandmicState getTargetHandmicState() {
        return handmicState;
    }

    @Keep
    public Channel getTmpPendingChan() {
        return pendingChannel;
    }

    @Keep
    public User getUser(int id) {
        for (User u : userList) {
            if (u.iId == id) {
                return u;
            }
        }
        return null;
    }

    @Keep
    public List<User> getUserList() {
        return Collections.unmodifiableList(userList);
    }

    @Keep
    public String getUserid() {
        return AppPreferences.getInstance(this).getUserId();
    }

    @Keep
    public int getVoiceDelay() {
        return AppPreferences.getInstance(this).getVoiceDelay();
    }

    @Keep
    public boolean getVoiceOn() {
        return voiceOn;
    }

    @Keep
    public int getVolumeOffline() {
        return AppPreferences.getInstance(this).getVolumeOffline();
    }

    @Keep
    public int getVolumeOnline() {
        return AppPreferences.getInstance(this).getVolumeOnline();
    }

    @Keep
    public int getVolumeOtherBegin() {
        return AppPreferences.getInstance(this).getVolumeOtherBegin();
    }

    @Keep
    public int getVolumeOtherEnd() {
        return AppPreferences.getInstance(this).getVolumeOtherEnd();
    }

    @Keep
    public int getVolumeTalkroomBegin() {
        return AppPreferences.getInstance(this).getVolumeIBegin();
    }

    @Keep
    public int getVolumeTalkroomEnd() {
        return AppPreferences.getInstance(this).getVolumeIEnd();
    }

    @Keep
    public User getcurrentVoiceTalker() {
        return talkingUser;
    }

    public Bitmap getFloatApplyingBitmap() {
        return floatBgApplyingBitmap;
    }

    /**
     * Null or empty names are never supported; otherwise the name is matched against fixed
     * prefixes.
     */
    public boolean isSupportedHandmicModel(String name) {
        if (name != null && name.length() != 0) {
            return name.equals("") || name.startsWith("Guoruan") || name.startsWith("Foxfour");
        }
        return false;
    }

    public Bitmap getFloatNoReadyBitmap() {
        return floatBgNoReadyBitmap;
    }

    @Keep
    public boolean isDriver() {
        return driverMode;
    }

    @Keep
    public boolean isListen(User u, int id) {
        if (u != null && u.listen != null) {
            String[] selectedIds = u.listen.split(",", 0);
            String temp = String.valueOf(id);
            for (int i = 0; i < selectedIds.length; i++) {
                if (temp.equals(selectedIds[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    @Keep
    public boolean isLoginOnceOK() {
        return loggedIn;
    }

    @Keep
    public boolean isMonitor(int id, Channel c) {
        if (c.monitors != null && c.monitors.length() != 0) {
            return c.monitors.contains(String.valueOf(id));
        }
        return false;
    }

    @Keep
    public boolean isMute(int id, Channel c) {
        if (c.mutes != null && c.mutes.length() != 0) {
            return c.mutes.contains(String.valueOf(id));
        }
        return false;
    }

    @Keep
    public boolean isPrior(int id, Channel c) {
        if (c.priors != null && c.priors.length() != 0) {
            return c.priors.contains(String.valueOf(id));
        }
        return false;
    }

    @Keep
    public boolean isSelectingContact() {
        Map<Integer, Contact> contacts = getContacts();
        if (contacts == null) {
            return false;
        }
        for (Contact c : contacts.values()) {
            if (c.selected) {
                return true;
            }
        }
        return false;
    }

    public Bitmap getFloatOpeningScoBitmap() {
        return floatBgOpeningScoBitmap;
    }

    @Keep
    public void joinChannel(int channelId, String name, String pwd) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendJoinChannel(channelId, name, pwd);
            }
        }
    }

    public Bitmap getFloatReadyBitmap() {
        return floatBgReadyBitmap;
    }

    public Bitmap getFloatTalkingBitmap() {
        return floatBgTalkingBitmap;
    }

    @Keep
    public List<ChatMessageBean> loadDBRecords(int channelId, int offset, int count) {
        String table;
        if (channelId > 0) {
            table = "CHAT_MESSAGE_BEAN";
        } else {
            table = "ORDER_MESSAGE_BEAN";
        }
        return chatDb.getMessages(table, channelId, offset, count);
    }

    @Keep
    public void login(String host, int clientType, String userId, String password) {
        tryConnectServer(host, clientType, userId, password, null, 1);
    }

    public Bitmap getFloatPicDownBitmap() {
        return floatPttDownBitmap;
    }

    @Keep
    public void manageMember(int channelId, int id, int op) {
        if (isConnected() && protocolHandler != null) {
            Log.d("cid&uid&opt", "" + channelId + "uid== " + id + "opt== " + op);
            protocolHandler.sendChannelBan(channelId, id, op);
        }
    }

    public Bitmap getFloatPicUpBitmap() {
        return floatPttUpBitmap;
    }

    public ServiceHost getServiceCallbacks() {
        // Creates the callbacks when tearDownConnection has released them.
        if (serviceCallbacks == null) {
            serviceCallbacks = new ServiceCallbacks();
        }
        return serviceCallbacks;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("pttlib", "InterpttService: Bound");
        return binder;
    }

    /**
     * Builds dispatchers and the notification, registers the key, telephony, float and Bluetooth
     * receivers, loads sounds, picks the BLE transport, then sets up echo cancelling, the UART,
     * the busy device and the chat database. The state starts DISCONNECTED before the float window
     * is shown.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        uiDispatcher = new UiObserverDispatcher();
        audioDispatcher = new AudioObserverDispatcher();
        serviceCallbacks = new ServiceCallbacks();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // API 26 and above require a notification channel; setOnlyAlertOnce keeps updates from
        // alerting again.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("", "", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder = new Notification.Builder(this, "");
            notificationBuilder.setOnlyAlertOnce(true);
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        String appName = AppUtils.getAppName(this);
        notificationBuilder.setContentTitle(appName == null ? "" : appName);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setOngoing(true);
        notification = notificationBuilder.build();

        connState = ConnState.CONNECTION_STATE_DISCONNECTED;
        updateFloatWindow(true);

        IntentFilter headsetKeyFilter = new IntentFilter();
        headsetKeyFilter.addAction("com.belletor.pttlib.headset.key.toggle");
        headsetKeyFilter.addAction("com.belletor.pttlib.headset.key.down");
        headsetKeyFilter.addAction("com.belletor.pttlib.headset.key.up");
        headsetKeyFilter.setPriority(1000);
        registerReceiverCompat(headsetKeyReceiver, headsetKeyFilter, false);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        callStateMonitor = new CallStateMonitor(this);
        telephonyManager.listen(callStateMonitor, PhoneStateListener.LISTEN_CALL_STATE);

        // PTT key broadcasts from many handset firmwares all go to pttKeyReceiver; call-link
        // models skip it because their keys come through the UART callback.
        IntentFilter pttFilter = new IntentFilter();
        pttFilter.addAction("android.intent.action.FUN_KEY");
        pttFilter.addAction("com.zello.ptt.toggle");
        pttFilter.addAction("com.kodiak.intent.action.PTT_BUTTON");
        pttFilter.addAction("android.intent.action.PTT");
        pttFilter.addAction("android.intent.action.ptt");
        pttFilter.addAction("com.android.action.ptt");
        pttFilter.addAction("com.meigsmart.meigkeyaccessibility.onkeyevent");
        pttFilter.addAction("com.android.action.OPEN_THIRDPARTY_PTT_APPLICATION");
        pttFilter.addAction("android.intent.action.GLOBAL_BUTTON");
        pttFilter.addAction("android.intent.action.ppt");
        pttFilter.addAction("com.sonim.intent.action.PTT_KEY_DOWN");
        pttFilter.addAction("com.sonim.intent.action.PTT_KEY_UP");
        pttFilter.addAction("android.intent.action.PTT.down");
        pttFilter.addAction("android.intent.action.PTT.up");
        pttFilter.addAction("com.runbo.ptt.key.down");
        pttFilter.addAction(LibConstants.PTT_KEY4_UP);
        pttFilter.addAction("com.zello.ptt.down");
        pttFilter.addAction(LibConstants.PTT_KEY5_UP);
        pttFilter.addAction("com.android.intent.ptt.down");
        pttFilter.addAction("com.android.intent.ptt.up");
        pttFilter.addAction("com.chivin.action.MEDIA_PTT_DOWN");
        pttFilter.addAction("com.chivin.action.MEDIA_PTT_UP");
        pttFilter.addAction("com.runbo.poc.key.down");
        pttFilter.addAction(LibConstants.PTT_KEY8_UP);
        pttFilter.addAction("com.android.ctyon.PTT.KEY_DOWN");
        pttFilter.addAction("com.android.ctyon.PTT.KEY_UP");
        pttFilter.addAction("ACTION_ONEKEY_HANDPHONE_DOWN");
        pttFilter.addAction("ACTION_ONEKEY_HANDPHONE_UP");
        pttFilter.addAction("unipro.hotkey.ptt.down");
        pttFilter.addAction("unipro.hotkey.ptt.up");
        pttFilter.addAction("android.intent.action.PPT.down");
        pttFilter.addAction("android.intent.action.PPT.up");
        pttFilter.addAction(LibConstants.PTT_KEY13_DOWN);
        pttFilter.addAction(LibConstants.PTT_KEY13_UP);
        pttFilter.addAction("com.simware.ACTION_PPTDOWN");
        pttFilter.addAction("com.simware.ACTION_PPTUP");
        pttFilter.addAction("android.intent.action.DOWN_PTT_KEY");
        pttFilter.addAction("android.intent.action.UP_PTT_KEY");
        pttFilter.addAction("com.android.ctyon.PTT.KEY_DOWN");
        pttFilter.addAction("com.android.ctyon.PTT.KEY_UP");
        pttFilter.addAction("com.corget.ptt.down");
        pttFilter.addAction(LibConstants.PTT_KEY17_UP);
        pttFilter.addAction(LibConstants.PTT_KEY18_DOWN);
        pttFilter.addAction(LibConstants.PTT_KEY18_UP);
        pttFilter.addAction("android.intent.action.side_key.keydown.PTT");
        pttFilter.addAction("android.intent.action.side_key.keyup.PTT");
        pttFilter.addAction("com.belletor.action.ptt.down");
        pttFilter.addAction("com.belletor.action.ptt.up");
        pttFilter.addAction("com.belletor.action.channel.down");
        pttFilter.addAction("com.belletor.action.channel.up");
        pttFilter.addAction("com.belletor.action.mute.down");
        pttFilter.addAction("com.belletor.action.mute.up");
        if (!isCallLink) {
            registerReceiverCompat(pttKeyReceiver, pttFilter, true);
        }

        IntentFilter floatFilter = new IntentFilter();
        floatFilter.addAction("com.belletor.pttlib.FloatWindow_show");
        floatFilter.addAction("com.belletor.pttlib.FloatWindow_HIDE");
        registerReceiverCompat(floatWindowReceiver, floatFilter, false);

        registerCustomPttReceiver();

        initSounds();

        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Call-link models raise the music stream to its maximum volume once, when the audio
            // manager is first obtained.
            if (isCallLink) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            }
        }

        // A process-wide value: 23 when the fixed-MTU preference is on, else
        // LibConstants.START_BLE_MTU.
        LibConstants.BLE_MTU = getFixMtu() ? 23 : LibConstants.START_BLE_MTU;

        ComponentName mediaButton = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButton);

        initBleTransport();

        registerReceiver(btStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(btConnReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        registerReceiver(headsetReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

        // On API 18 and above a connected headset profile sets the headset state, and a saved
        // handmic with Bluetooth on starts a scan 3 s later.
        if (Build.VERSION.SDK_INT >= 18) {
            bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                    == BluetoothProfile.STATE_CONNECTED) {
                headsetState = HeadsetState.HEADSET_CONNECTED;
            }
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                    && AppPreferences.getInstance(this).getHandmicAddress() != null) {
                new Handler(Looper.getMainLooper()).postDelayed(new BleScanTask(this), 3000L);
            }
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (LibConstants.ENABLE_AEC) {
            echoCanceller = new EchoCanceller(this, 4, 150);
        }
        appendDebugLog("", "mAudioEcho= new AudioEcho");

        // Call-link models open the UART and route its PTT events to PttEventHandler.
        if (isCallLink) {
            timerHandler = new Handler();
            uartManager = new UartManager(this);
            uartManager.open();
            uartManager.setCallback(new PttEventHandler(this));
        }

        if (isAllLink || isCallLink) {
            Log.d("MODEL", Build.MODEL);
            Busy.Openbusy();
            byte[] challenge = {49, 50, 51, 52, 53, 54, 55, 56, 57, 48};
            byte[] expected = {};
            Busy.Ath(challenge);
            int matches = 0;
            for (int i = 0; i < expected.length; i++) {
                if (challenge[i] == expected[i]) {
                    matches++;
                }
                busyAuthOk = matches == 10;
            }
        }

        // The database is opened before getCallCount, which reads it to set driverMode.
        chatDb.open(this);
        if (getCallCount() > 0) {
            driverMode = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isAllLink || isCallLink) {
            Busy.Closebusy();
        }
        if (uartManager != null) {
            uartManager.close();
        }
        targetDisconnecting = true;
        cancelRepeatingTask();
        stopPlayback();
        soundIds.clear();
        poolSoundIds.clear();
        soundPool.release();
        alertSoundPool.release();
        if (talkTimer != null) {
            talkTimer.cancel();
        }
        if (isConnected()) {
            userPressUp();
        }
        disconnect();
        removeFloatWindow();
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        stopForeground(true);
        sendAppBroadcast("com.mdptt.launcher_loginout", null, null, null, null, "type", 0);
        ComponentName mediaButton = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        audioManager.unregisterMediaButtonEventReceiver(mediaButton);
        if (headsetKeyReceiver != null) {
            unregisterReceiver(headsetKeyReceiver);
            headsetKeyReceiver = null;
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        telephonyManager.listen(callStateMonitor, PhoneStateListener.LISTEN_NONE);
        if (btStateReceiver != null) {
            unregisterReceiver(btStateReceiver);
            btStateReceiver = null;
        }
        if (btConnReceiver != null) {
            unregisterReceiver(btConnReceiver);
            btConnReceiver = null;
        }
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        if (scoReceiver != null) {
            unregisterReceiver(scoReceiver);
            scoReceiver = null;
        }
        // The PTT receiver was registered only on non-call-link models, so it is unregistered
        // under the same condition.
        if (!isCallLink) {
            if (pttKeyReceiver != null) {
                unregisterReceiver(pttKeyReceiver);
                pttKeyReceiver = null;
            }
        }
        if (floatWindowReceiver != null) {
            unregisterReceiver(floatWindowReceiver);
            floatWindowReceiver = null;
        }
        if (customPttReceiver != null) {
            unregisterReceiver(customPttReceiver);
            customPttReceiver = null;
        }
        if (audioSender != null) {
            audioSender.markStopping();
            audioSender = null;
        }
        if (bleTransport != null) {
            if (bleScanning) {
                scanLeDevice(false);
            }
            if (bleTransport != null && handmicDevice != null) {
                bleTransport.disconnect(handmicDevice.getAddress());
            }
            bleTransport = null;
        }
        soundPool.release();
        alertSoundPool.release();
        // Waits for the audio output thread after telling it to stop.
        if (audioOutput != null) {
            audioOutput.stop();
            try {
                audioOutputThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (LibConstants.ENABLE_AEC) {
            if (echoCanceller != null) {
                echoCanceller.stopRequested = 1;
                WebRtcAecm canceller = echoCanceller.canceller;
                if (canceller != null) {
                    canceller.release();
                    echoCanceller.canceller = null;
                }
                echoCanceller = null;
            }
        }
        chatDb.close();
        if (loggedIn && !quitting) {
            sendBroadcast(new Intent("com.belletor.pttlib.auto_restart_service"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (quitting) {
            cancelRepeatingTask();
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        if (notifIntent == null) {
            String notifIntentStr = getNotifIntent();
            if (notifIntentStr != null) {
                try {
                    notifIntent = Intent.parseUri(notifIntentStr, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        if (notifIntent != null) {
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pIntent);
        }
        if (intent != null) {
            String action = intent.getAction();
            // On API levels below 19 nothing is re-armed, because scheduleRepeatingTask used a
            // repeating alarm there.
            if ("com.belletor.pttlib.repeating_task".equals(action) && loggedIn) {
                if (getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
                    repeatFailCount = 0;
                    sendTcpPing();
                } else if (getConnectionState() != ConnState.CONNECTION_STATE_DISCONNECTED) {
                    repeatFailCount++;
                    if (repeatFailCount >= 2) {
                        repeatFailCount = 0;
                        login(null, -1, savedUserId, savedPassword);
                    }
                } else {
                    repeatFailCount = 0;
                    login(null, -1, savedUserId, savedPassword);
                }
                if (repeatIntent == null) {
                    Intent repeat = new Intent(this, InterpttService.class);
                    repeat.setAction("com.belletor.pttlib.repeating_task");
                    repeatIntent = PendingIntent.getService(this, 0, repeat, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                if (alarmManager == null) {
                    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                }
                int alarmFrequency = AppPreferences.getInstance(this).getStrongOnline() ? LibConstants.MORE_HEARTBEAT_INTERVAL_SECONDS : LibConstants.HEARTBEAT_INTERVAL_SECONDS;
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 23) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + alarmFrequency * 1000, repeatIntent);
                } else if (sdk >= 21) {
                    AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(
                            System.currentTimeMillis() + alarmFrequency * 1000, repeatIntent);
                    alarmManager.setAlarmClock(info, repeatIntent);
                } else if (sdk >= 19) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmFrequency * 1000,
                            repeatIntent);
                }
            } else if ("com.belletor.pttlib.auto_restart_service".equals(action)
                    || "com.belletor.app.auto_launch".equals(action)) {
                login(null, -1, savedUserId, savedPassword);
                scheduleRepeatingTask();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public GattRequest getCurrentRequest() {
        return currentRequest;
    }

    @Keep
    public void playback(byte[] bs, int length, int mSampleRate) {
        stopPlayback();
        if (!playingBack) {
            playbackLength = bs.length;
            playbackRemaining = bs.length;
            if (bs.length > playbackData.length) {
                playbackData = new byte[bs.length];
            }
            System.arraycopy(bs, 0, playbackData, 0, bs.length);
            refreshBleAudio(true);
            playingBack = true;
            if (audioOutput == null) {
                audioOutput = new AudioOutputTask(this, null, true);
            }
            if (audioOutputThread == null) {
                audioOutputThread = new Thread(audioOutput, "audio output");
                audioOutputThread.start();
            }
            playbackChunkIndex = 0;
            playbackHandler.postDelayed(playbackRunnable, 0L);
            if (uiDispatcher != null) {
                uiDispatcher.onPlaybackChanged(length, mSampleRate, true);
            }
        }
    }

    public Intent getNotifIntentCache() {
        return notifIntent;
    }

    @Keep
    public void queryMembers(int channelId, int page) {
        if (protocolHandler != null) {
            protocolHandler.sendQueryMember(channelId, page);
        }
    }

    @Keep
    public void quitChannel(int channelId) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendQuitChannel(channelId);
            }
        }
    }

    public boolean isCallActive() {
        return callActive;
    }

    @Keep
    public void rebootCallSystem() {
        Channel channel = getCurrentChannel();
        if (channel != null && (channel.creatorId == getMyUserId() || isMonitor(getMyUserId(), channel))) {
            sendGeneralMessage(20, "reboot");
        }
    }

    @Keep
    public void refreshBleAudio(boolean start) {
        if (start) {
            if (rxCharacteristic != null && txCharacteristic != null) {
                boolean needStart = audioSender != null && audioSender.getTxState() == 0;
                if (!bleAudioActive || needStart) {
                    bleAudioActive = true;
                    if (bleTransport != null) {
                        if (audioSender == null) {
                            audioSender = new AudioSender(this, handmicDevice.getAddress(), bleTransport,
                                    txCharacteristic, audioQueues);
                        }
                        audioQueues.clearPlay();
                        audioSender.startSend();
                    }
                }
            }
        } else {
            bleIdleCount = 0;
            if (rxCharacteristic != null && txCharacteristic != null && bleAudioActive) {
                bleAudioActive = false;
                if (audioSender == null) {
                    audioSender = new AudioSender(this, handmicDevice.getAddress(), bleTransport, txCharacteristic,
                            audioQueues);
                }
                audioSender.markStopping();
            }
        }
    }

    @Keep
    public void registerObserver(BaseServiceObserver observer) {
        observers.put(observer, observer);
    }

    @Keep
    public void relogin() {
        disconnectReason = InterpttProtocolHandler.DisconnectReason.Generic;
        loggedIn = false;
        login(null, -1, savedUserId, savedPassword);
    }

    @Keep
    public void reportAudioSource() {
        if (isConnected() && protocolHandler != null) {
            int source = 0;
            if (isCallLink) {
                source = 6;
            } else if (isAllLink) {
                source = 5;
            } else if (isEmptyModel) {
                source = 3;
            } else if (handmicState == HandmicState.HANDMIC_CONNECTED) {
                if (handmicInfo != null && handmicInfo.model != null) {
                    if (handmicInfo.model.equals("")) {
                        source = 2;
                    } else if (handmicInfo.model.equals("")) {
                        handmicModelMissing = true;
                        source = 4;
                    } else {
                        source = 1;
                    }
                }
                if (isSupportedHandmicModel(handmicDevice.getName())) {
                    source = 7;
                }
            }
            if (protocolHandler != null && protocolHandler.currentUser != null) {
                protocolHandler.currentUser.audioSource = source;
            }
            protocolHandler.sendAudioSource(source);
        }
    }

    public boolean isBleReconnectDisabled() {
        return bleReconnectDisabled;
    }

    @Keep
    public void scanLeDevice(boolean start) {
        if (bleTransport == null) {
            initBleTransport();
        }
        if (start) {
            if (!bleScanning) {
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    scanRetryCount = 0;
                    if (uiDispatcher != null) {
                        uiDispatcher.showToastMessage(getString(R.string.please_open_bt));
                    }
                    return;
                }
                stopScanHandler.removeCallbacks(stopScanRunnable);
                stopScanHandler.postDelayed(stopScanRunnable, 15000L);
                if (bleTransport != null) {
                    bleScanning = true;
                    bleTransport.startScan();
                    if (uiDispatcher != null) {
                        uiDispatcher.onBleScanStateChanged(true);
                    }
                }
            }
        } else if (bleScanning) {
            if (bleTransport != null) {
                bleScanning = false;
                bleTransport.stopScan();
                stopScanHandler.removeCallbacks(stopScanRunnable);
                if (uiDispatcher != null) {
                    uiDispatcher.onBleScanStateChanged(false);
                }
                if (!bleReconnectDisabled) {
                    if (scanRetryCount > 0) {
                        scanRetryCount--;
                        // Retry slowly while many attempts remain, then more often
                        if (scanRetryCount > 20) {
                            new Handler(Looper.getMainLooper()).postDelayed(new StartScanTask(this), 60000L);
                        } else {
                            new Handler(Looper.getMainLooper()).postDelayed(new RetryScanTask(this), 10000L);
                        }
                    }
                }
            }
        }
    }

    @Keep
    public void searchChannel(String name) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendSearchChannel(name);
            }
        }
    }

    @Keep
    public void searchUser(String name) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendSearchUser(name);
            }
        }
    }

    @Keep
    public void selectContact(Contact c, boolean select) {
        if (protocolHandler != null) {
            protocolHandler.setContactSelected(c, select);
        }
    }

    @Keep
    public void sendGeneralMessage(int channelId, String text) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendGeneralMessage(channelId, text);
            }
        }
    }

    @Keep
    public void setAlertType(int alertType) {
        AppPreferences.getInstance(this).setAlertType(alertType);
    }

    @Keep
    public void setAllowAcceptOrder(boolean allowAcceptOrder) {
        showOrderAlert = allowAcceptOrder;
    }

    @Keep
    public void setBitmapFloatWindowPttBackgroundApplying(Bitmap bitmap) {
        floatBgApplyingBitmap = bitmap;
    }

    @Keep
    public void setBitmapFloatWindowPttBackgroundNoReady(Bitmap bitmap) {
        floatBgNoReadyBitmap = bitmap;
    }

    @Keep
    public void setBitmapFloatWindowPttBackgroundOpeningSco(Bitmap bitmap) {
        floatBgOpeningScoBitmap = bitmap;
    }

    @Keep
    public void setBitmapFloatWindowPttBackgroundReady(Bitmap bitmap) {
        floatBgReadyBitmap = bitmap;
    }

    @Keep
    public void setBitmapFloatWindowPttBackgroundTalking(Bitmap bitmap) {
        floatBgTalkingBitmap = bitmap;
    }

    @Keep
    public void setBitmapFloatWindowPttPicDown(Bitmap bitmap) {
        floatPttDownBitmap = bitmap;
    }

    @Keep
    public void setBitmapFloatWindowPttPicUp(Bitmap bitmap) {
        floatPttUpBitmap = bitmap;
    }

    @Keep
    public void setBitmapNotifConnected(Bitmap bitmap) {
        notifConnectedBitmap = bitmap;
    }

    @Keep
    public void setBitmapNotifDisconnected(Bitmap bitmap) {
        notifDisconnectedBitmap = bitmap;
    }

    @Keep
    public void setBitmapNotifITalking(Bitmap bitmap) {
        notifTalkingBitmap = bitmap;
    }

    @Keep
    public void setBitmapNotifOtherTalking(Bitmap bitmap) {
        notifOtherTalkingBitmap = bitmap;
    }

    @Keep
    public void setBroadcastDown(String down) {
        AppPreferences.getInstance(this).setBroadcastDown(down);
    }

    @Keep
    public void setBroadcastUp(String up) {
        AppPreferences.getInstance(this).setBroadcastUp(up);
    }

    @Keep
    public void setBtNoClick(boolean noClick) {
        AppPreferences.getInstance(this).setBtNoClick(noClick);
    }

    @Keep
    public void setChannelAllowOrderBg(int channelId, boolean allowOrderBg) {
        if (isConnected()) {
            if (protocolHandler != null) {
                showOrderAlert = allowOrderBg;
                protocolHandler.sendChannelAllowOrderBg(channelId, allowOrderBg);
            }
        }
    }

    @Keep
    public void setChannelNeedApply(int channelId, boolean needApply) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendChannelNeedApply(channelId, needApply);
            }
        }
    }

    @Keep
    public void setChannelSearchable(int channelId, boolean searchable) {
        if (isConnected()) {
            if (protocolHandler != null) {
                protocolHandler.sendChannelSearchable(channelId, searchable);
            }
        }
    }

    @Keep
    public void setClientType(int clientType) {
        AppPreferences.getInstance(this).setClientType(clientType);
    }

    @Keep
    public void setDoDebug(boolean doDebug) {
        this.doDebug = doDebug;
        logAudioBle("set debug " + doDebug);
    }

    @Keep
    public void setFix3s(boolean fix3s) {
        AppPreferences.getInstance(this).setFix3s(fix3s);
    }

    @Keep
    public void setFixMtu(boolean fixMtu) {
        AppPreferences.getInstance(this).setFixMtu(fixMtu);
    }

    @Keep
    public void setFloatWindow(boolean showFloatWindow) {
        AppPreferences.getInstance(this).setFloatWindow(showFloatWindow);
        updateFloatWindow(showFloatWindow);
    }

    @Keep
    public void setFloatWindowX(int x) {
        AppPreferences.getInstance(this).setFloatWindowX(x);
    }

    @Keep
    public void setFloatWindowY(int y) {
        AppPreferences.getInstance(this).setFloatWindowY(y);
    }

    @Keep
    public void setForbidBtMic(boolean forbidMic) {
        AppPreferences.getInstance(this).setForbidBtMic(forbidMic);
    }

    @Keep
    public void setForceTcp(boolean forceTcp) {
        AppPreferences.getInstance(this).setForceTcp(forceTcp);
        if (forceTcp) {
            disableUdp();
        } else {
            sendTcpPing();
        }
    }

    @Keep
    public void setHandmicAlarm(boolean alarm) {
        AppPreferences.getInstance(this).setHandmicAlarm(alarm);
    }

    @Keep
    public void setHistoryChanId(int historyChanId) {
        this.historyChanId = historyChanId;
    }

    @Keep
    public void setHistoryHours(int hours) {
        AppPreferences.getInstance(this).setHistoryHours(hours);
    }

    @Keep
    public void setHost(String host) {
        AppPreferences.getInstance(this).setHost(host);
    }

    @Keep
    public void setIsFoceScreenOrientation(boolean force) {
        AppPreferences.getInstance(this).setForceScreen(force);
    }

    @Keep
    public void setIsMapShow(boolean isMapShow) {
        alertSuppressed = isMapShow;
    }

    @Keep
    public void setListen(int channelId, boolean listen) {
        if (protocolHandler != null) {
            protocolHandler.sendListenState(channelId, listen);
        }
    }

    @Keep
    public void setNotifIntent(Intent intent) {
        notifIntent = intent;
        if (notifIntent != null) {
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pIntent);
            setNotifIntent(notifIntent.toUri(Intent.URI_INTENT_SCHEME));
        }
    }

    @Keep
    public void setNotifIntent(String notifIntent) {
        AppPreferences.getInstance(this).setNotifIntent(notifIntent);
    }

    @Keep
    public void setOftenCloseSco(boolean closeScoOften) {
        this.closeScoOften = closeScoOften;
    }

    @Keep
    public void setPttKeycode(int pttKeycode) {
        AppPreferences.getInstance(this).setPttKeycode(pttKeycode);
    }

    @Keep
    public boolean setQuickCh(int channelId) {
        if (!isChannelJoined(channelId) && channelId != 0) {
            return false;
        }
        AppPreferences.getInstance(this).setQuickCh(channelId);
        return true;
    }

    @Keep
    public void setReLoginMinute(boolean reLogin) {
        AppPreferences.getInstance(this).setRelogin(reLogin);
    }

    @Keep
    public void setRecordMode(int recordMode) {
        AppPreferences.getInstance(this).setRecordMode(recordMode);
    }

    @Keep
    public void setShowChanNameOnFloatWindow(boolean show) {
        showChanNameOnFloatWindow = show;
    }

    @Keep
    public void setShowStatusBar(boolean show) {
        AppPreferences.getInstance(this).setShowStatusBar(show);
    }

    @Keep
    public void setShowVoiceSwitch(boolean showVoiceSwitch) {
        this.showVoiceSwitch = showVoiceSwitch;
    }

    @Keep
    public void setSms(String sms) {
        AppPreferences.getInstance(this).setStrSms(sms);
    }

    @Keep
    public void setStrongOnline(boolean strongOnline) {
        AppPreferences.getInstance(this).setStrongOnline(strongOnline);
        restartRepeatingTask();
        syncStrongOnline();
    }

    @Keep
    public void setSupportHeadsetKey(boolean support) {
        AppPreferences.getInstance(this).setHeadsetKey(support);
    }

    @Keep
    public void setUserid(String userId) {
        AppPreferences.getInstance(this).setUserId(userId);
    }

    @Keep
    public void setVoiceDelay(int voiceDelay) {
        AppPreferences.getInstance(this).setVoiceDelay(voiceDelay);
    }

    @Keep
    public void setVoiceOn(boolean on) {
        voiceOn = on;
        if (floatWindow != null) {
            floatWindow.setVoiceOn(voiceOn);
        }
        if (uiDispatcher != null) {
            uiDispatcher.onVoiceToggled(voiceOn);
        }
        if (isEmptyModel) {
            playSound(voiceOn ? SOUND_TTS_CANCELMUTE : SOUND_TTS_MUTE, 0);
        }
    }

    @Keep
    public void setVolumeOffline(int volume) {
        AppPreferences.getInstance(this).setVolumeOffline(volume);
    }

    @Keep
    public void setVolumeOnline(int volume) {
        AppPreferences.getInstance(this).setVolumeOnline(volume);
    }

    @Keep
    public void setVolumeOtherBegin(int volume) {
        AppPreferences.getInstance(this).setVolumeOtherBegin(volume);
    }

    @Keep
    public void setVolumeOtherEnd(int volume) {
        AppPreferences.getInstance(this).setVolumeOtherEnd(volume);
    }

    @Keep
    public void setVolumeTalkroomBegin(int volume) {
        AppPreferences.getInstance(this).setVolumeIBegin(volume);
    }

    @Keep
    public void setVolumeTalkroomEnd(int volume) {
        AppPreferences.getInstance(this).setVolumeIEnd(volume);
    }

    @Keep
    public void showToast(String msg) {
        uiDispatcher.showToastMessage(msg);
    }

    @Keep
    public void stopPlayback() {
        if (playingBack) {
            playingBack = false;
            playbackHandler.removeCallbacks(playbackRunnable);
            playbackChunkIndex = 0;
            playbackLength = 0;
            refreshBleAudio(false);
            if (uiDispatcher != null) {
                uiDispatcher.onPlaybackChanged(0, 0, false);
            }
        }
    }

    /**
     * Swaps between the quick channel and the previously used channel.
     */
    @Keep
    public boolean switchChannel() {
        Channel currentChannel = getCurrentChannel();
        if (currentChannel == null) {
            return false;
        }
        int channelId = currentChannel.id;
        quickChannel = getQuickCh();
        if (quickChannel <= 0) {
            return false;
        }
        if (channelId == quickChannel) {
            if (isChannelJoined(lastQuickChannel)) {
                enterChannel(lastQuickChannel);
                return false;
            }
            return true;
        }
        if (isChannelJoined(quickChannel)) {
            lastQuickChannel = channelId;
            enterChannel(quickChannel);
            return true;
        }
        return false;
    }

    public int getBleMtu() {
        return bleMtu;
    }

    @Keep
    public void toggleVoiceOn() {
        voiceOn = !voiceOn;
        if (floatWindow != null) {
            floatWindow.setVoiceOn(voiceOn);
        }
        if (uiDispatcher != null) {
            uiDispatcher.onVoiceToggled(voiceOn);
        }
        if (isEmptyModel) {
            playSound(voiceOn ? SOUND_TTS_CANCELMUTE : SOUND_TTS_MUTE, 0);
        }
    }

    @Keep
    public void tryConnectServer(String host, int clientType, String userId, String password, String extra,
                                 int mode) {
        if (clientType >= 0) {
            setClientType(clientType);
        }
        if (host != null) {
            setHost(host);
        }
        if (userId != null && password != null) {
            setUserid(userId);
            setPassword(password);
        }
        if (getDisconnectReason() == InterpttProtocolHandler.DisconnectReason.Kick) {
            return;
        }
        Thread thread;
        if (mode == 2) {
            thread = new Thread(new LoginRunnable(this, userId, password, extra, mode));
        } else {
            if (userId == null || password == null) {
                userId = AppPreferences.getInstance(this).getUserId();
                password = AppPreferences.getInstance(this).getPasswordValue();
            }
            if (userId == null || password == null || !AppUtils.isValidName(userId, this)
                    || !AppUtils.isValidPassword(password)) {
                disconnect();
                return;
            }
            savedUserId = userId;
            savedPassword = password;
            thread = new Thread(new ServiceLoginRunnable(this, extra, mode));
        }
        thread.start();
    }

    public String getLastAddress() {
        return lastAddress;
    }

    @Keep
    public void unregisterObserver(BaseServiceObserver observer) {
        observers.remove(observer);
    }

    @Keep
    public void updateCustomPttKeyReceiver() {
        unregisterReceiver(customPttReceiver);
        registerCustomPttReceiver();
    }

    @Keep
    public void userPressDown() {
        userPressDownInternal(0, "0", false);
    }

    @Keep
    public void userPressDownUrgent() {
        userPressDownInternal(0, "0", true);
    }

    @Keep
    public void userPressUp() {
        if (isBusyDevice()) {
            uartPttUp();
        }
        onUserPressUp();
    }

    @Keep
    public void userPressUp(String command) {
        if (command.contains("CALLOFF=0") || command.contains("CALLOFF=1") || command.contains("CALLOFF=2")) {
            boolean handled = false;
            if (callerIdPressPending) {
                if (timerHandler != null) {
                    handled = true;
                    timerHandler.removeCallbacks(callerIdPressTask);
                    timerHandler.postDelayed(callerIdPressTask, 100L);
                    new Handler(Looper.getMainLooper()).postDelayed(new UserPressUpTask(this), 1100L);
                }
                callerIdPressPending = false;
            }
            if (!handled) {
                onUserPressUp();
            }
        }
    }

    public ServiceEventListener getUiDispatcher() {
        if (uiDispatcher == null) {
            uiDispatcher = new UiObserverDispatcher();
        }
        return uiDispatcher;
    }

    public boolean isShowChanNameOnFloat() {
        return showChanNameOnFloatWindow;
    }

    @Keep
    public User whoIsTalking(Channel channel) {
        if (channel == null) {
            return null;
        }
        if (protocolHandler != null) {
            Map<Integer, List<User>> members = protocolHandler.channelUserMap;
            if (members != null) {
                List<User> channelUsers = members.get(channel.id);
                if (channelUsers == null) {
                    return null;
                }
                List<User> users = new ArrayList<>(channelUsers);
                if (getCurrentChannel() != null && channel.id == getCurrentChannel().id) {
                    for (User item : users) {
                        if (item != null && item.isLocalTalking) {
                            return item;
                        }
                    }
                } else {
                    for (User item : users) {
                        if (item.isTalking) {
                            return item;
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean isShowVoiceSwitch() {
        return showVoiceSwitch;
    }

    public AudioObserverDispatcher getAudioDispatcher() {
        if (audioDispatcher == null) {
            audioDispatcher = new AudioObserverDispatcher();
        }
        return audioDispatcher;
    }

    public void uartPttUp() {
        if (uartManager != null && isCallLink) {
            uartManager.pttUp();
        }
    }

    public enum BluetoothSupport {
        NOT_SUPPORTED,
        ANDROID,
        SAMSUNG,
        BROADCOM
    }

    /**
     * Each of its roughly 30 ticks (15 s at 500 ms) retries BLE audio; the finish clears local
     * talking.
     */
    class ReconnectTimer extends CountDownTimer {
        public ReconnectTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            setLocalTalking(null, false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            startBleAudioIfTransmitter();
        }
    }

    /**
     * 600 ms delay before a stopped talker is cleared; ticks do nothing.
     */
    class TalkTimeoutTimer extends CountDownTimer {
        public TalkTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            setLocalTalking(null, false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Turns protocol events into Runnables posted on uiHandler so observers run on the main
     * thread; the instance initializer links it to this service.
     */
    class UiObserverDispatcher extends ObserverDispatcher implements ServiceEventListener {
        {
            service = InterpttService.this;
        }

        private void scheduleRelogin() {
            // Logs in again through ReloginTask 60 s later, on the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(new ReloginTask(this), 60000L);
        }

        @Override
        public void onApplyOrder(int channelId, int sessionId, String nick, boolean targetContent) {
            uiHandler.post(new ApplyOrderEvent(this, sessionId, targetContent, channelId, nick));
        }

        public void onPlaybackChanged(int length, int sampleRate, boolean playing) {
            uiHandler.post(new PlaybackChangedEvent(this, length, sampleRate, playing));
        }

        @Override
        public void onGeneralMessage(int type, String message) {
            uiHandler.post(new GeneralMessageEvent(this, type, message));
        }

        @Override
        public void onChannelSearched(int channelId, String name, boolean needApply, boolean hasPassword, int onlineCount, int memberCount) {
            uiHandler.post(new ChannelSearchedEvent(this, channelId, name, needApply, hasPassword, onlineCount, memberCount));
        }

        public void onLeDeviceFound(BluetoothDevice device) {
            uiHandler.post(new LeDeviceFoundEvent(this, device));
        }

        /**
         * The field is updated before the UI event is posted, so code that runs after this call
         * already sees the new state; a disconnect also resets the handmic info.
         */
        public void onHandmicStateChanged(BluetoothDevice device, HandmicState state) {
            handmicState = state;
            if (state == HandmicState.HANDMIC_DISCONNECTED) {
                handmicInfo = new HandmicInfo();
            }
            uiHandler.post(new HandmicStateCommand(this, device, state));
        }

        public void onHeadsetStateChanged(HeadsetState state) {
            uiHandler.post(new HeadsetStateCommand(this, state));
        }

        public void onMicStateChanged(MicState state) {
            uiHandler.post(new MicStateCommand(this, state));
        }

        @Override
        public void onChannelAdded(Channel chan) {
            // Channel adds are dropped while an invitation is pending or no current user exists.
            if (pendingChannel != null) {
                return;
            }
            if (chan != null && getCurrentUser() != null) {
                uiHandler.post(new ChannelAddedEvent(this, chan));
            }
        }

        @Override
        public void onUserAdded(User user) {
            if (user == null) {
                return;
            }
            uiHandler.post(new UserAddedEvent(this, user));
        }

        @Override
        public void onUserStateChanged(User user, boolean flag, String userChannel) {
            if (user == null) {
                return;
            }
            uiHandler.post(new UserTalkingEvent(this, user, flag, userChannel));
        }

        @Override
        public void onRejected(ServerProto.Reject reject) {
            disconnectReason = InterpttProtocolHandler.DisconnectReason.Reject;
            ServerProto.Reject.RejectType type = reject.getType();
            uiHandler.post(() -> {
                if (type == ServerProto.Reject.RejectType.None) {
                    onLoginSuccess();
                }
                for (BaseServiceObserver observer : observers.values()) {
                    try {
                        observer.onRejected(type);
                    } catch (RemoteException e) {
                        Log.e("pttlib", "Failed to update login state", e);
                    }
                }
            });
        }

        @Override
        public void onPermissionDenied(String reason, int type) {
            uiHandler.post(new PermissionDeniedCommand(this, reason, type));
        }

        @Override
        public void onContactApply(boolean accept, Contact contact) {
            uiHandler.post(new ContactApplyTask(this, accept, contact));
        }

        @Override
        public void onApplyMicResult(boolean result, boolean granted) {
            if (result) {
                if (granted) {
                    if (micState == MicState.MIC_APPLYING && micRequested) {
                        int headsetProfileState = bluetoothAdapter != null
                                ? bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) : 0;
                        if (headsetProfileState == BluetoothProfile.STATE_CONNECTED) {
                            if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                                appendDebugLog("", "micresult 4");
                            } else if (pressSource != 4 && !getForbidBtMic()) {
                                openSco();
                                return;
                            }
                        }
                        startTalking();
                    } else if (micState != MicState.MIC_TALKING && !micRequested) {
                        appendDebugLog("userPressUp", "15");
                        userPressUp();
                        return;
                    }
                } else {
                    setMicState(MicState.MIC_READY);
                    boolean supported;
                    if (handmicDevice != null && handmicDevice.getName() != null) {
                        supported = isSupportedHandmicModel(handmicDevice.getName());
                    } else {
                        supported = false;
                    }
                    if (supported && !voiceOn) {
                        startBleAudioIfTransmitter();
                    } else {
                        playSound(SOUND_TALKROOM_SASASA, 0);
                    }
                    appendDebugLog("userPressUp", "16");
                    userPressUp();
                }
            }
        }

        @Override
        public void onContactsChanged() {
            uiHandler.post(new ContactChangedNotifyTask(this));
        }

        @Override
        public void onMembersGot(int channelId, String members) {
            uiHandler.post(new MembersGotTask(this, channelId, members));
        }

        @Override
        public void onChannelRemoved(int channelId) {
            uiHandler.post(new ChannelRemoveTask(this, channelId));
        }

        @Override
        public void onTemporaryChannel(Channel chan) {
            uiHandler.post(new ChannelInviteTask(this, chan));
        }

        @Override
        public void onCurrentChannelChanged() {
            uiHandler.post(new CurrentChannelChangedEvent(this));
        }

        @Override
        public void onUserFound(User user) {
            uiHandler.post(new UserSearchedNotifyTask(this, user));
        }

        @Override
        public void onPendingContactsChanged() {
            uiHandler.post(new PendingContactNotifyTask(this));
        }

        @Override
        public void onPendingMembersChanged() {
            uiHandler.post(new PendingMemberTask(this));
        }

        @Override
        public void onStopTalk(int channelId) {
            uiHandler.post(new ChannelPressUpTask(this, channelId));
        }

        @Override
        public void onRegistered(int session) {
            notifyRegisterResult(session);
        }

        @Override
        public void onForgetPasswordResult(boolean success) {
            notifyForgetPasswordResult(success);
        }

        @Override
        public void onUserRemoved(User user) {
            uiHandler.post(new UserRemovedEvent(this, user));
        }

        public void showToastMessage(String msg) {
            uiHandler.post(new ToastEvent(this, msg));
        }

        @Override
        public void onSynced(boolean synced) {
            uiHandler.post(new SyncedEvent(this, synced));
        }

        @Override
        public void onChannelStateChanged(Channel chan) {
            uiHandler.post(new ChannelUpdateEvent(this, chan));
        }

        @Override
        public void onListenChanged(boolean listening) {
            uiHandler.post(new ListenChangedTask(this, listening));
        }

        @Override
        public void onTalkingTick(int seconds) {
            uiHandler.post(new TalkingTickEvent(this, seconds));
        }

        @Override
        public void onUserUpdated(User user) {
            uiHandler.post(new UserUpdateEvent(this, user));
        }

        @Override
        public void onRecordFinished(boolean withPcm) {
            ChatMessageBean bean = new ChatMessageBean();
            uiHandler.post(new ChatRecordTask(this, withPcm, bean));
        }

        @Override
        public void onCurrentUserRemoved() {
            disconnectReason = InterpttProtocolHandler.DisconnectReason.Kick;
            disconnect();
            if (isAllLink || handmicModelMissing && getReLoginMinute() || isCallLink) {
                scheduleRelogin();
            }
            cancelRepeatingTask();
        }

        public void onScoState(int state) {
            uiHandler.post(new ScoStateCommand(this, state));
        }

        public void onBleScanStateChanged(boolean scanning) {
            uiHandler.post(new LeScanStateCommand(this, scanning));
        }

        public void onVoiceToggled(boolean on) {
            uiHandler.post(new VoiceToggleTask(this, on));
        }

        public void onTalkingTimerCanceled() {
            uiHandler.post(new TalkingTimerCanceledEvent(this));
        }

        abstract class UiObserverBase extends ObserverDispatcher.ObserverNotifier {
            @Override
            protected Iterable<BaseServiceObserver> observers() {
                return observers.values();
            }
        }
    }

    /**
     * Posts user talking and level events onto uiHandler for observers.
     */
    public class AudioObserverDispatcher extends ObserverDispatcher implements TalkStateListener {
        {
            service = InterpttService.this;
        }

        @Override
        public void onUserTalking(User user, boolean talking) {
            if (user == null) {
                return;
            }
            uiHandler.post(new UserStateCommand(this, user, talking));
        }

        @Override
        public void onLevel(short level) {
            uiHandler.post(new VolumeDataCommand(this, level));
        }

        abstract class AudioObserverBase extends ObserverDispatcher.ObserverNotifier {
            @Override
            protected Iterable<BaseServiceObserver> observers() {
                return observers.values();
            }
        }
    }

    /**
     * Receives connection-level events: a raw disconnect sets the Generic reason, connection steps
     * are posted as ConnStepCommand, a due ping drops UDP, and the protocol handler is created on
     * demand.
     */
    public class ServiceCallbacks extends ObserverDispatcher implements ServiceHost {
        {
            service = InterpttService.this;
        }

        @Override
        public void onRawDisconnect(String error) {
            disconnectReason = InterpttProtocolHandler.DisconnectReason.Generic;
        }

        @Override
        public void onConnStep(int step) {
            uiHandler.post(new ConnStepCommand(this, step));
        }

        @Override
        public void onPingDue() {
            disableUdp();
        }

        @Override
        public boolean hasDisconnectReason() {
            return disconnectReason != null;
        }

        @Override
        public InterpttProtocolHandler getProtocolHandler() {
            if (protocolHandler == null) {
                protocolHandler = new InterpttProtocolHandler(InterpttService.this, uiDispatcher, audioDispatcher,
                        connection, bufferSlots, getApplicationContext());
            }
            return protocolHandler;
        }

        abstract class ServiceObserverBase extends ObserverDispatcher.ObserverNotifier {
            @Override
            protected Iterable<BaseServiceObserver> observers() {
                return observers.values();
            }
        }
    }

    @Keep
    public class LocalBinder extends Binder {
        public InterpttService getService() {
            return InterpttService.this;
        }
    }

    /**
     * Reads the call state from telephonyManager rather than the callback argument; any non-idle
     * state marks a call active and releases PTT.
     */
    private class CallStateMonitor extends PhoneStateListener {
        Context context;

        public CallStateMonitor(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                callActive = false;
            } else {
                callActive = true;
                appendDebugLog("userPressUp", "3");
                userPressUp();
            }
        }
    }

    @Keep
    public enum HandmicState {
        HANDMIC_DISCONNECTED,
        HANDMIC_CONNECTING,
        HANDMIC_CONNECTED
    }

    @Keep
    public enum HeadsetState {
        HEADSET_CONNECTED,
        HEADSET_DISCONNECTED
    }

    @Keep
    public enum MicState {
        MIC_NOREADY,
        MIC_READY,
        MIC_APPLYING,
        MIC_OPENING_SCO,
        MIC_GIVINGBACK,
        MIC_TALKING
    }

    @Keep
    public enum ConnState {
        CONNECTION_STATE_DISCONNECTED,
        CONNECTION_STATE_CONNECTING,
        CONNECTION_STATE_SYNCHRONIZING,
        CONNECTION_STATE_CONNECTED
    }
}
