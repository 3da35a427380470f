/*
 * Exercises BLE headsets, a handmic, headset vendor events, firmware download and a serial call
 * line with Robolectric's Bluetooth shadows and local talk and API servers. setUp grants
 * permissions and enables BLE and the adapter. device() builds a remote device whose GATT connects
 * offer given services and are answered after some silent attempts, and notify() feeds
 * characteristic changes into the app's GATT callback. awaitAdvancing moves the looper clock
 * wherever delays or timeouts must come due. tearDown destroys screens in reverse, clears the
 * channel lock, disconnects the headset and services and stops the servers.
 */
package com.renreren.talker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.ble.GattRequest;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.AppPreferences;
import com.renreren.talker.activity.chat.ChatActivity;
import com.renreren.talker.activity.me.OTAActivity;
import com.renreren.talker.activity.me.SearchDeviceActivity;
import com.renreren.talker.activity.me.SettingActivity;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.receiver.HeadsetEventReceiver;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.BluetoothVoiceManager;
import com.renreren.talker.util.DeviceManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.binary.Hex;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import server.ApiServer;
import talkserver.TalkServer;

import static com.renreren.talker.TestSupport.await;
import static com.renreren.talker.TestSupport.click;
import static com.renreren.talker.TestSupport.clickText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J31/J33: BLE headset search and connect, the handmic's PTT key, headset vendor keys, headset OTA, the CallLink
 * serial line, and the GATT request queue's watchdog. Devices are Robolectric's Bluetooth shadows or a FIFO.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Address of the device under test; the saved handmic address and the stored headset MAC are
     * compared with it.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";
    private static final String PASSWORD = "PTT_PASSWORD_PLACEHOLDER";
    /**
     * Client Characteristic Configuration descriptor, the standard descriptor through which
     * notifications are switched on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application app;
    private BluetoothAdapter adapter;
    private TalkServer talkServer;
    private ApiServer apiServer;
    private final List<ServiceController<InterpttService>> services = new ArrayList<>();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runtime permissions for the scan, connect, audio and storage paths are granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reports BLE support to any code that checks for it before scanning.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        Collections.reverse(opened);
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // The channel lock sits on a singleton that outlives the test, so it is cleared here to
        // keep it out of the next test.
        AppPrefs.getInstance().lockConvId = null;
        AppPrefs.getInstance().lockConvType = null;
        // The voice manager is a singleton, so the headset connection would otherwise carry over
        // into later tests.
        BluetoothVoiceManager.getInstance().disconnect(MAC);
        for (ServiceController<InterpttService> controller : services) {
            // Each talk service leaves the talk server before its controller is destroyed.
            controller.get().disconnect();
            controller.destroy();
        }
        if (talkServer != null) {
            talkServer.stop();
        }
        if (apiServer != null) {
            TestSupport.stop(apiServer);
        }
    }

    /** The device at MAC: it offers these services and answers every connect after the first `silent` ones. */
    private BluetoothDevice device(String name, int silent, BluetoothGattService... offered) {
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        // A one-cell array so the lambda can count down silent attempts; with silent 0 the first
        // connect is answered.
        int[] left = {silent};
        // Runs on every connectGatt to this device; each attempt brings a new BluetoothGatt, so
        // its services and notify permissions are set up every time.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            for (BluetoothGattService service : offered) {
                shadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
            // Post-decrement: with silent 1 the first attempt sees 1 and stays unanswered, and the
            // second sees 0 and connects.
            if (left[0]-- <= 0) {
                // The connection is reported through the main looper, so it arrives on the next
                // idle, like an asynchronous connect.
                new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(MAC));
            }
        });
        return device;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, String value) {
        // Readable, writable and notifying, with a CCCD so the app can enable notifications on it.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        // A null value leaves the characteristic empty; the handmic model characteristic gets its
        // text here.
        if (value != null) {
            c.setValue(value);
        }
        return c;
    }

    private static BluetoothGatt gatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The latest GATT, since every connect attempt adds one.
        return gatts.get(gatts.size() - 1);
    }

    /** The device sends a notification on the characteristic. */
    private static void notify(BluetoothDevice device, BluetoothGattCharacteristic c, int code) {
        // One byte holding the low eight bits of code, so 0xAB is sent as the single byte AB.
        byte[] value = {(byte) code};
        c.setValue(value);
        BluetoothGatt gatt = gatt(device);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, c, value);
        ShadowLooper.idleMainLooper();
    }

    /** A talk service logged in to the talk server stand-in, in channel 42. */
    private InterpttService talkService(String userId) {
        ServiceController<InterpttService> controller = Robolectric.buildService(InterpttService.class).create();
        services.add(controller);
        InterpttService service = controller.get();
        // Logs in to the local talk server, then joins channel 42; each step is awaited before the
        // next.
        service.login("127.0.0.1:" + talkServer.port(), 1, userId, PASSWORD);
        await(() -> service.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED);
        service.enterChannel(42);
        await(() -> service.getCurrentChannel() != null && service.getCurrentChannel().id == 42);
        return service;
    }

    /** "id:true/false" for each talk start and stop that this client sees in its channel. */
    private static List<String> talksSeenBy(InterpttService listener) {
        List<String> seen = new ArrayList<>();
        listener.registerObserver(new BaseServiceObserver() {
            @Override
            public void onUserTalkingChanged(User user, boolean talking) {
                // Entries look like 1001:true when user 1001 starts talking and 1001:false when it
                // stops.
                seen.add(user.iId + ":" + talking);
            }
        });
        return seen;
    }

    /** Like await, but lets the main looper's clock run on (100 ms a step), so delayed tasks come due. */
    private static void awaitAdvancing(BooleanSupplier condition) {
        // Wall-clock limit of 20 seconds; each round moves the looper clock 100 ms and sleeps 10
        // ms of real time so background threads can progress.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure.
            throw new AssertionError(e);
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Opens the activity that `from` started last, after checking its class.
     */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    private static boolean shows(View view, String text) {
        // Only shown views count, so a TextView that is hidden itself or under a hidden parent
        // does not match.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Depth-first search through every child of each view group.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** The headset search, opened from the settings, once it lists the headset 吉言 E1 among the devices its scan finds. */
    private SearchDeviceActivity search(BluetoothDevice... found) {
        for (BluetoothDevice device : found) {
            // Queues a scan result with RSSI -50 for each device; the results come once the search
            // screen scans.
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        }
        SettingActivity setting = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        click(setting, R.id.arl_blue_device);
        SearchDeviceActivity search = follow(setting, SearchDeviceActivity.class);
        // Waits for the headset's name to be listed; other scanned devices may still be absent.
        await(() -> shows(search, "吉言 E1"));
        return search;
    }

    @Test
    public void searchListsTheHeadsetAndConnectsAndDisconnectsIt() {
        BluetoothDevice headset = device("吉言 E1", 0, service(BluetoothVoiceManager.SERVICE_UUID,
                characteristic(BluetoothVoiceManager.CHARACTERISTIC_UUID, null)));
        BluetoothDevice stranger = adapter.getRemoteDevice("C0:FF:EE:00:00:02");
        shadowOf(stranger).setName("Speaker");
        SearchDeviceActivity search = search(headset, stranger);
        // The second device was scanned too, but a device with this name must not be listed.
        assertFalse(shows(search, "Speaker"));

        clickText(search, "连接");
        await(() -> shows(search, "断开连接"));
        assertTrue(((ShadowBluetoothGatt) Shadow.extract(gatt(headset))).isConnected());
        // Connecting stores the MAC under BlueToothMac; disconnecting stores an empty string
        // there.
        assertEquals(MAC, AppPrefs.getInstance().getString("BlueToothMac"));

        clickText(search, "断开连接");
        await(() -> shows(search, "连接"));
        // Disconnecting must close the GATT, not only disconnect it.
        assertTrue(((ShadowBluetoothGatt) Shadow.extract(gatt(headset))).isClosed());
        assertEquals("", AppPrefs.getInstance().getString("BlueToothMac"));

        // Once the scan has ended, a pull to refresh with Bluetooth off finds nothing: the headset leaves the list.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        shadowOf(adapter).setEnabled(false);
        assertTrue(((SmartRefreshLayout) search.findViewById(R.id.refreshLayout)).autoRefresh());
        await(() -> !shows(search, "吉言 E1"));
    }

    /** The saved handmic H1 (model HM-7) with this key, found by the scan of user's talk service and connected to it. */
    private InterpttService handmicConnected(String user, BluetoothGattCharacteristic key) {
        // Two services: the key characteristic passed in, and an info service whose model
        // characteristic reads HM-7.
        BluetoothDevice handmic = device("H1", 0, service(LibConstants.HANDMIC_KEY_SERVICE_UUID, key),
                service(LibConstants.HANDMIC_INFO_SERVICE_UUID, characteristic(LibConstants.HANDMIC_MODEL_UUID, "HM-7")));
        // The saved handmic address is the device this talk service connects to once its scan
        // finds it.
        AppPreferences.getInstance(app).setHandmicAddress(MAC);
        InterpttService service = talkService(user);
        // Moves the clock until the service has registered an LE scan callback, then reports the
        // handmic to that single callback.
        awaitAdvancing(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(handmic, -60, new byte[0]);
        awaitAdvancing(() -> service.getTargetHandmicState() == InterpttService.HandmicState.HANDMIC_CONNECTED);
        // The model is read from the info service after the connection, so it is awaited
        // separately.
        await(() -> "HM-7".equals(service.getHandmicInfo().model));
        return service;
    }

    /** A headset that never answers: once the connect attempts give up, its row offers to connect again. */
    @Test
    public void headsetThatNeverAnswersCanBeConnectedAgain() {
        // With silent 4, the first four connects to the headset get no answer.
        SearchDeviceActivity search = search(device("吉言 E1", 4));
        clickText(search, "连接");
        await(() -> shows(search, "正在连接"));
        // Moves the clock 121 seconds so every connect attempt and its timeout run out; the row
        // must then offer to connect again.
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        await(() -> shows(search, "连接"));
    }

    @Test
    public void handmicPttKeyStartsAndStopsATalk() throws Exception {
        talkServer = TalkServer.start(0);
        // User 1002 listens in channel 42 and records the talks caused by the handmic user 1001.
        List<String> seen = talksSeenBy(talkService("1002"));
        BluetoothGattCharacteristic key = characteristic(LibConstants.HANDMIC_KEY_CHAR_UUID, null);
        InterpttService service = handmicConnected("1001", key);
        BluetoothDevice handmic = adapter.getRemoteDevice(MAC);

        // A 0xAB notification on the key must start a talk that 1002 sees and set the mic to
        // talking; 0xCD must end it and set the mic back to ready.
        notify(handmic, key, 0xAB);
        awaitAdvancing(() -> seen.contains("1001:true"));
        assertEquals(InterpttService.MicState.MIC_TALKING, service.getMicState());
        notify(handmic, key, 0xCD);
        awaitAdvancing(() -> seen.contains("1001:false"));
        assertEquals(InterpttService.MicState.MIC_READY, service.getMicState());
    }

    /** The handmic's own voice ([1] starts it, [3, frames] ends it) is sent and kept as the user's talk, every frame of the end. */
    @Test
    public void handmicVoiceEndSendsEveryFrameItCarries() throws Exception {
        talkServer = TalkServer.start(0);
        BluetoothGattCharacteristic key = characteristic(LibConstants.HANDMIC_KEY_CHAR_UUID, null);
        InterpttService service = handmicConnected("1001", key);
        List<Integer> kept = new ArrayList<>();
        service.registerObserver(new BaseServiceObserver() {
            @Override
            public void onRecordFinished(ChatMessageBean message) {
                kept.add(message.getVoice().length);
            }
        });
        BluetoothDevice handmic = adapter.getRemoteDevice(MAC);

        // 01 starts the handmic's voice; the second notification carries 80 bytes after its
        // leading 03, and the kept voice must have length 60 once 0xCD ends the talk.
        notify(handmic, key, "01");
        notify(handmic, key, "03" + "11".repeat(2 * 40));
        notify(handmic, key, 0xCD);
        // The talk is kept when recording finishes, and onRecordFinished reports it with its voice
        // bytes.
        awaitAdvancing(() -> !kept.isEmpty());
        assertEquals(List.of(2 * 30), kept);
    }

    @Test
    public void unansweredGattRequestTimesOutAndTheQueueGoesOn() {
        // With silent 1, the first connect gets no answer and the second does.
        BluetoothDevice handmic = device("H1", 1, service(LibConstants.HANDMIC_KEY_SERVICE_UUID,
                characteristic(LibConstants.HANDMIC_KEY_CHAR_UUID, null)));
        AppPreferences.getInstance(app).setHandmicAddress(MAC);
        // A created service with no login; only its GATT request queue is exercised.
        ServiceController<InterpttService> controller = Robolectric.buildService(InterpttService.class).create();
        services.add(controller);
        InterpttService service = controller.get();

        service.connectDevice(handmic);
        // Moves the main looper 500 ms, then polls the broadcasts every 100 ms of real time, for
        // at most 20 seconds, until the failure report arrives.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        long end = System.currentTimeMillis() + 20_000;
        Intent failed;
        while ((failed = lastBroadcast("com.xtremeprog.sdk.ble.request_failed")) == null) {
            assertTrue("no timeout reported", System.currentTimeMillis() < end);
            sleep(100);
        }
        // The report must name the CONNECT_GATT request and carry TIMEOUT's ordinal as its reason.
        assertEquals(GattRequest.RequestType.CONNECT_GATT, failed.getSerializableExtra("REQUEST"));
        assertEquals(GattRequest.FailReason.TIMEOUT.ordinal(), failed.getIntExtra("REASON", -1));

        // The queue must still take requests after the timeout; this second connect is answered
        // and the handmic connects.
        service.connectDevice(handmic);
        awaitAdvancing(() -> service.getTargetHandmicState() == InterpttService.HandmicState.HANDMIC_CONNECTED);
    }

    private Intent lastBroadcast(String action) {
        ShadowLooper.idleMainLooper();
        // Keeps the last match, so the latest broadcast with the action wins; null if there is
        // none.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private static void headsetKey(Application app, String command) {
        // A vendor-specific headset event shaped as the Bluetooth stack sends it, with company id
        // 85 in its category and the command as its only argument.
        Intent intent = new Intent("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
        intent.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        intent.putExtra("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS", new Object[]{command});
        // The receiver is called directly rather than through a broadcast, then the looper is
        // drained.
        new HeadsetEventReceiver().onReceive(app, intent);
        ShadowLooper.idleMainLooper();
    }

    /** Both servers, a new user logged in, the talk service bound, and ChatActivity open with peer 2002. */
    private void chatWithTalkService(String phone) throws Exception {
        apiServer = TestSupport.serve(null);
        talkServer = TalkServer.start(0);
        ApiClient.getInstance().domain = "127.0.0.1:" + talkServer.port();
        UserModel me = TestSupport.newUser(apiServer, phone);
        UserModel.setUserModel(me);
        TIMManager.getInstance().login(me.userId, me.userSig, null);
        Field instance = DeviceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulls the DeviceManager singleton so it is rebuilt against this test's service binding.
        instance.set(null, null);
        ServiceController<InterpttService> controller = Robolectric.buildService(InterpttService.class).create();
        services.add(controller);
        // Binding to InterpttService returns this controller's binder, so the app uses the service
        // built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InterpttService.class),
                controller.get().onBind(null));
        ChatModel peer = new ChatModel();
        peer.convId = "2002";
        peer.conversationType = TIMConversationType.C2C;
        peer.convType = TIMConversationType.C2C.ordinal();
        ChatActivity.start(app, peer);
        // The open chat with 2002 is the conversation that the headset commands lock onto.
        open(ChatActivity.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void headsetKeyOnTheChatScreenLocksTheChannelThenTalks() throws Exception {
        chatWithTalkService("13900000021");

        headsetKey(app, "02050101AB");
        // The first command alone only toasts that the channel is being locked; after the second,
        // the lock must name 2002 and the device manager must be in the channel.
        assertEquals("正在锁定对讲频道，请稍后再按", ShadowToast.getTextOfLatestToast());
        headsetKey(app, "02050102A2");
        await(() -> "2002".equals(AppPrefs.getInstance().lockConvId) && DeviceManager.getInstance().isInChannel());

        // With the channel locked, the same two commands start and then stop a talk.
        headsetKey(app, "02050101AB");
        awaitAdvancing(() -> DeviceManager.getInstance().isMicTalking());
        headsetKey(app, "02050102A2");
        awaitAdvancing(() -> !DeviceManager.getInstance().isMicTalking());
    }

    /** The device notifies these bytes (hex) on the characteristic. */
    private static void notify(BluetoothDevice device, BluetoothGattCharacteristic c, String hex) throws Exception {
        byte[] value = Hex.decodeHex(hex);
        c.setValue(value);
        BluetoothGatt gatt = gatt(device);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, c, value);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void connectedBleHeadsetKeyStartsAndStopsATalkInTheLockedChannel() throws Exception {
        chatWithTalkService("13900000022");
        headsetKey(app, "02050101AB");
        headsetKey(app, "02050102A2");
        await(() -> "2002".equals(AppPrefs.getInstance().lockConvId) && DeviceManager.getInstance().isInChannel());

        BluetoothGattCharacteristic key = characteristic(BluetoothVoiceManager.CHARACTERISTIC_UUID, null);
        BluetoothDevice headset = device("吉言 E1", 0, service(BluetoothVoiceManager.SERVICE_UUID, key));
        SearchDeviceActivity search = search(headset);
        clickText(search, "连接");
        await(() -> shows(search, "断开连接"));
        // Connecting must have written the enable-notification value into the key characteristic's
        // CCCD.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, key.getDescriptor(CCCD).getValue());

        notify(headset, key, "02050101AB");
        // The notification does not start the talk synchronously; it starts only as the looper
        // clock advances.
        assertFalse(DeviceManager.getInstance().isMicTalking());
        awaitAdvancing(() -> DeviceManager.getInstance().isMicTalking());
        notify(headset, key, "02050102A2");
        awaitAdvancing(() -> !DeviceManager.getInstance().isMicTalking());
    }

    @Test
    public void otaDownloadsTheFirmwareTheServerHolds() throws Exception {
        apiServer = TestSupport.serve(null);
        SettingActivity setting = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        click(setting, R.id.arl_ota);
        OTAActivity ota = follow(setting, OTAActivity.class);

        // Before any firmware is uploaded, the download fails with a toast.
        click(ota, R.id.testnetwork);
        await(() -> "下载失败...".equals(ShadowToast.getTextOfLatestToast()));

        byte[] firmware = "firmware v2.1".getBytes();
        RequestBody file = RequestBody.create(MediaType.parse("application/octet-stream"), firmware);
        // Uploads the firmware as a multipart part named file to appVersion/upload on the API base
        // URL, then closes the response.
        new OkHttpClient().newCall(new Request.Builder().url(ApiClient.getInstance().baseUrl + "appVersion/upload")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "firmware.bin", file).build())
                .build()).execute().close();
        click(ota, R.id.testnetwork);
        // The loading bar shows while the download runs and is gone once it succeeds.
        assertEquals(View.VISIBLE, ota.findViewById(R.id.loadingbar).getVisibility());
        await(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, ota.findViewById(R.id.loadingbar).getVisibility());
        // The file written to the app's files directory must match the uploaded bytes exactly.
        assertArrayEquals(firmware, Files.readAllBytes(new File(app.getFilesDir(), "firmware.bin").toPath()));
    }

    @Test
    public void callLinkSerialLineRingsThenTalksUntilCallOff() throws Exception {
        talkServer = TalkServer.start(0);
        List<String> seen = talksSeenBy(talkService("1002"));
        File port = new File(Files.createTempDirectory("uart").toFile(), "ttyS5");
        // mkfifo makes a named pipe, so lines the test writes arrive as input on the port the
        // service opens; exit code 0 means the pipe was created.
        assertEquals(0, new ProcessBuilder("mkfifo", port.getPath()).start().waitFor());
        // Points the service at the pipe as its serial device.
        System.setProperty("pttlib.uart.device", port.getPath());
        try (RandomAccessFile line = new RandomAccessFile(port, "rw")) {
            // The device model is set before the caller's talk service is created.
            ShadowBuild.setModel("TOTALK_CALLLINK_A1");
            InterpttService caller = talkService("1001");

            // Lines end in CR LF; the CID line must start a talk that listener 1002 sees, and the
            // CALLOFF line must end it.
            line.write("CID=13800138000\r\n".getBytes());
            awaitAdvancing(() -> seen.contains("1001:true"));
            line.write("CALLOFF=0\r\n".getBytes());
            awaitAdvancing(() -> seen.contains("1001:false"));
            // The talk is kept, its voice looked up for the order log too; the message store leaves no cursor open.
            awaitAdvancing(() -> !caller.loadDBRecords(42, 0, 10).isEmpty());
            // ShadowCloseGuard collects resources dropped without being closed; none of the
            // reported errors may mention a Cursor.
            assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(e -> e.getMessage().contains("Cursor")));
        } finally {
            // Cleared even when the test fails, so later tests do not open the pipe.
            System.clearProperty("pttlib.uart.device");
            port.delete();
        }
    }
}
