/*
 * Robolectric tests that run the talk service against a local talk server, and the app's API
 * client, IM and logger against a local API server. Each test starts the servers it needs on port
 * 0 and logs services in through talkService, which records them. Activities opened through open
 * or openStarted are recorded as well. tearDown destroys those activities first, then disconnects
 * every service, then stops the servers. The order tests build PhoneAlert directly, send the
 * start-order broadcast and step the main looper's clock to drive the countdowns. The J34 tests
 * read the day's log file under external storage.
 */
package com.renreren.talker;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.view.AlarmAlert;
import com.belletor.pttlib.view.CallPassengerAlert;
import com.belletor.pttlib.view.PhoneAlert;
import com.belletor.pttlib.view.WhoGetOrderAlert;
import com.renreren.talker.activity.StartActivity;
import com.renreren.talker.activity.me.SettingActivity;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.fragment.MessageFragment;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.thirdpush.OfflinePushManager;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.CrashHandler;
import com.renreren.talker.util.FileLogger;
import com.sun.net.httpserver.HttpServer;
import com.tencent.imsdk.TIMManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import server.ApiServer;
import talkserver.TalkServer;

import static com.renreren.talker.TestSupport.await;
import static com.renreren.talker.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32 order alerts (grab, SMS and call prompt, who got it, countdowns); J34 crash log, log upload, push token, speed test. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * PASSWORD is sent with every talkService login. PASSENGER is put in each alert's phone_number
     * extra and is expected back as the SMS destination and the dialled number.
     */
    private static final String PASSWORD = "PTT_PASSWORD_PLACEHOLDER";
    private static final String PASSENGER = "13800000000";

    private Application app;
    private ApiServer api;
    private TalkServer talk;
    /**
     * Every service built by talkService, in order; only the first one is registered for
     * bindService.
     */
    private final List<InterpttService> services = new ArrayList<>();
    /**
     * Controllers from open(); controllers built directly with Robolectric.buildActivity are not
     * listed, so tearDown never touches them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The FileLogger singleton is cleared so the next getInstance builds it again under this
        // test's external storage.
        app = RuntimeEnvironment.getApplication();
        // The log directory is fixed when the logger is first made; each test has its own storage.
        field(FileLogger.class, "instance").set(null, null);
    }

    @After
    public void tearDown() {
        // A test may already have destroyed an activity, and destroying it twice would fail, so
        // finished ones are skipped.
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        // Services are disconnected before the talk server they are logged in to is stopped.
        for (InterpttService s : services) {
            s.disconnect();
        }
        if (talk != null) {
            talk.stop();
        }
        if (api != null) {
            TestSupport.stop(api);
        }
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, not inherited ones; a wrong
     * name throws NoSuchFieldException.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * setup() runs create, start and resume; idling the main looper then runs what those posted,
     * so callers can read the views at once.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each start can be opened only
     * once. The intent itself is passed on, so its extras reach the activity.
     */
    private <T extends Activity> T openStarted(Class<T> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    /**
     * The view must be a TextView; any other view type throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // ---------- J32: order alerts ----------

    /** A talk service logged in to the talk server stand-in as this user; the first one is what activities bind to. */
    private InterpttService talkService(String userId) {
        // talk must already be started, since the login address uses talk.port().
        InterpttService service = Robolectric.buildService(InterpttService.class).create().get();
        if (services.isEmpty()) {
            // Only the first service's binder answers bindService for InterpttService, so every
            // activity that binds gets that service, even when more are logged in.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InterpttService.class), service.onBind(null));
        }
        services.add(service);
        service.login("127.0.0.1:" + talk.port(), 1, userId, PASSWORD);
        // Login is asynchronous; the call returns before the connection is up.
        await(() -> service.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED);
        return service;
    }

    private static void enter(InterpttService service, int channelId) {
        service.enterChannel(channelId);
        // Returns only once the service reports the current channel with that id.
        await(() -> service.getCurrentChannel() != null && service.getCurrentChannel().id == channelId);
    }

    /** The order alert as the service opens it when a dispatcher talks with a passenger's number. */
    private PhoneAlert orderAlert(InterpttService service) {
        // The alert is opened as the service would open it, with the passenger's number. The
        // start-order broadcast then begins the countdown, and the idle lets its first tick show
        // "5s".
        PhoneAlert alert = open(PhoneAlert.class, new Intent(service, PhoneAlert.class).putExtra("phone_number", PASSENGER));
        assertEquals("新订单", text(alert, com.belletor.pttlib.R.id.tv_phonenumber));
        app.sendBroadcast(new Intent("com.belletor.pttlib.broadcast_start_apply_order"));
        ShadowLooper.idleMainLooper();
        assertEquals("抢单中5s", text(alert, com.belletor.pttlib.R.id.tv_delaytimer));
        return alert;
    }

    @Test
    public void grabbedOrderTextsThePassengerAndOffersTheCall() throws Exception {
        // The phone's SMS service (absent from android-all): one SIM, subscription 1.
        Binder binder = new Binder();
        // Robolectric has no isms service by default; SmsManager reaches this binder to find the
        // preferred subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public int getPreferredSmsSubscription() {
                return 1;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }
        });
        // Port 0 takes any free port; talk.port() reports which one.
        talk = TalkServer.start(0);
        InterpttService service = talkService("1001");
        service.createChannel("orders", "", "", false, false);
        // Creation is asynchronous, so the test waits until the channel list holds "orders" and
        // then reads its id.
        await(() -> service.getChannelList() != null && service.getChannelList().stream().anyMatch(c -> "orders".equals(c.name)));
        int orders = service.getChannelList().stream().filter(c -> "orders".equals(c.name)).findFirst().get().id;
        enter(service, orders);
        // Sets allowOrderBg on the channel, then waits until the current channel reports it.
        service.setChannelAllowOrderBg(orders, true);
        await(() -> service.getCurrentChannel().allowOrderBg);
        // The driver's text is longer than one SMS: it goes in two parts, the second sent last.
        service.setSms(service.getSms() + "我的车是白色轿车，车牌号沪A12345，五分钟后到达您的上车点。如果您的行程或上车地点有变动，请直接回拨此号码告诉我，谢谢。");
        // divideMessage splits the full text the way sending will; the test relies on exactly two
        // parts.
        List<String> parts = SmsManager.getDefault().divideMessage(service.getSms());
        assertEquals(2, parts.size());

        PhoneAlert alert = orderAlert(service);
        // Accepting closes the alert at once; the SMS and the next prompt follow without it.
        click(alert, com.belletor.pttlib.R.id.iv_accept_order);
        assertTrue(alert.isFinishing());

        // The shadow keeps only the last sent message, so the text check below can only see
        // parts.get(1), the final part.
        await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(PASSENGER, sms.getDestinationAddress());
        assertEquals(parts.get(1), sms.getText());
        // After the SMS, the service starts CallPassengerAlert with the same number.
        CallPassengerAlert prompt = openStarted(CallPassengerAlert.class);
        assertEquals(PASSENGER, text(prompt, com.belletor.pttlib.R.id.tv_passenger_phone));
        click(prompt, com.belletor.pttlib.R.id.iv_call_now);
        // "Call now" starts an ACTION_CALL intent with a tel: URI, so the call goes through
        // without a dialler screen.
        Intent dial = shadowOf(prompt).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + PASSENGER, dial.getData().toString());
    }

    @Test
    public void unansweredOrderCountsDownAndAnotherGrabShowsWhoGotIt() throws Exception {
        talk = TalkServer.start(0);
        InterpttService service = talkService("1001");
        InterpttService other = talkService("1002");
        // Both users sit in channel 42. The test waits until the first service knows user 1002, so
        // that user's nick can be read later.
        enter(service, 42);
        enter(other, 42);
        await(() -> service.getUser(1002) != null);

        PhoneAlert alert = orderAlert(service);
        // One second of main-looper time takes the countdown from 5 to 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("抢单中4s", text(alert, com.belletor.pttlib.R.id.tv_delaytimer));
        // The service's threads move the device clock too, so the ticks drift a little: allow a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Six seconds in all: the count has reached 0 and the alert has closed itself.
        assertEquals("抢单中0s", text(alert, com.belletor.pttlib.R.id.tv_delaytimer));
        assertTrue(alert.isFinishing());

        // 1002 grabs the order, as the accept on its own alert does.
        other.acceptOrder(true, PASSENGER);
        // The who-got-it alert is started from the service's own threads, so the test waits for
        // the start to be queued.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        WhoGetOrderAlert who = openStarted(WhoGetOrderAlert.class);
        // The alert shows the nick the first service has for 1002, not the id that was passed.
        assertEquals(service.getUser(1002).nick, text(who, com.belletor.pttlib.R.id.tv_who_get_order_nickname));
        // WhoGetOrderAlert closes itself within six seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(who.isFinishing());
    }

    /**
     * An alert paused and resumed (the screen off and on) lets all its wake locks go when it closes (the order alerts,
     * and J29's invitation alert); a closed order alert no longer follows the service's mic.
     */
    @Test
    public void closedAlertsHoldNoWakeLockNorFollowTheMic() throws Exception {
        talk = TalkServer.start(0);
        InterpttService service = talkService("1001");
        // Both extras are given to every type, so each alert has what it reads whichever one it
        // needs.
        for (Class<? extends Activity> type : List.of(AlarmAlert.class, PhoneAlert.class, CallPassengerAlert.class, WhoGetOrderAlert.class)) {
            ActivityController<? extends Activity> alert = Robolectric.buildActivity(type,
                    new Intent(service, type).putExtra("phone_number", PASSENGER).putExtra("NickName", "1002")).setup();
            // The latest lock made is taken as the one this alert's setup acquired, so each alert
            // is checked against its own lock.
            PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
            // The pause, resume, pause cycle is the screen going off and on; only the lock taken
            // at setup is checked after destroy.
            alert.pause().resume().pause().stop().destroy();
            assertFalse(type.getSimpleName(), first.isHeld());
        }

        // Built outside opened, so this controller is destroyed here and not by tearDown.
        ActivityController<PhoneAlert> alert = Robolectric.buildActivity(PhoneAlert.class,
                new Intent(service, PhoneAlert.class).putExtra("phone_number", PASSENGER)).setup();
        ImageView circle = alert.get().findViewById(com.belletor.pttlib.R.id.iv_ptt_circle_phone);
        enter(service, 42);
        // Entering a channel readies the mic, and the open alert switches its circle to the ready
        // drawable.
        await(() -> shadowOf(circle.getDrawable()).getCreatedFromResId() == com.belletor.pttlib.R.drawable.ic_ptt_circle_ready_pttlib);
        // The alert is destroyed before the channel is quit. The observer sees the mic go to
        // MIC_NOREADY, yet the circle keeps its ready drawable.
        alert.pause().stop().destroy();
        List<InterpttService.MicState> states = new ArrayList<>();
        service.registerObserver(new BaseServiceObserver() {
            @Override
            public void onMicStateChanged(InterpttService.MicState state) {
                states.add(state);
            }
        });
        service.quitChannel(42);
        await(() -> states.contains(InterpttService.MicState.MIC_NOREADY));
        assertEquals(com.belletor.pttlib.R.drawable.ic_ptt_circle_ready_pttlib, shadowOf(circle.getDrawable()).getCreatedFromResId());
    }

    // ---------- J34: app services ----------

    private static String today() {
        // The default time zone is used, so the name matches the log file that the app names for
        // the same day.
        return new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
    }

    /**
     * Makes a user with a fixed signature and installs it as the current user.
     */
    private static UserModel user(String id) {
        UserModel user = new UserModel();
        user.userId = id;
        user.userSig = "sig";
        UserModel.setUserModel(user);
        return user;
    }

    /**
     * A missing file reads as "", so await keeps polling until the file appears; an IOException
     * fails the test.
     */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void crashIsLoggedAndTheAppRestarted() throws Exception {
        user("u1");
        // The handler and security manager are saved before CrashHandler.init, so the finally
        // block can put back both.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager security = System.getSecurityManager();
        CrashHandler.getInstance().init(app);
        // The handler ends the process after the restart; keep this JVM.
        System.setSecurityManager(new SecurityManager() {
            // Every permission check passes; only checkExit throws, so an exit call fails with
            // SecurityException and the test JVM keeps running.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // An exception thrown on a new thread goes to the default uncaught exception handler.
            // join waits at most ten seconds.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join(10_000);
        } finally {
            System.setSecurityManager(security);
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The log file is named from the day and the current user's id, here u1 from user("u1").
        File log = new File(Environment.getExternalStorageDirectory(), "com.renreren.talker/log/" + today() + "_u1.txt");
        await(() -> read(log).contains("发生未知错误：boom"));
        // The restart is seen as StartActivity being the next started activity.
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adminRequestUploadsTheDaysLogToTheServer() throws Exception {
        // The admin logs in only to send the text to this user; nobody has the user's session yet,
        // so the text waits for the user.
        api = TestSupport.serve(null);
        UserModel me = TestSupport.newUser(api, "13600000001");
        TIMManager.getInstance().login("admin", "sig", null);
        TestSupport.sendText(me.userId, "感谢使用，祝您生活愉快");

        UserModel.setUserModel(me);
        BaseActivity host = open(BaseActivity.class, new Intent(app, BaseActivity.class));
        // commitNow attaches the fragment right away, before the user's IM login delivers the
        // admin's text.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MessageFragment()).commitNow();
        TIMManager.getInstance().login(me.userId, me.userSig, null);
        String url = "http://127.0.0.1:" + api.port() + "/file/" + today() + "_" + me.userId + ".txt";
        // The upload lands on the API server under /file/ with the log's own file name; the test
        // polls until its content comes through.
        await(() -> TestSupport.get(url).contains("网连来了"));
    }

    /** The admin's text that asks for the day's log, as the logged-in user's IM receives it. */
    private static void adminAsksForTheLog(UserModel me) {
        // Admin login, then send, then log back in as the user, so the text arrives on the user's
        // session; the idle runs the posted callbacks.
        TIMManager.getInstance().login("admin", "sig", null);
        TestSupport.sendText(me.userId, "感谢使用，祝您生活愉快");
        TIMManager.getInstance().login(me.userId, me.userSig, null);
        ShadowLooper.idleMainLooper();
    }

    /** An upload answered by an error page (not JSON) fails, is logged as failed, and the next upload goes. */
    @Test
    public void logUploadAnsweredByAnErrorPageLeavesTheNextUploadOn() throws Exception {
        api = TestSupport.serve(null);
        UserModel me = TestSupport.newUser(api, "13600000002");
        UserModel.setUserModel(me);
        BaseActivity host = open(BaseActivity.class, new Intent(app, BaseActivity.class));
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MessageFragment()).commitNow();
        // Answers every path with 502 and an HTML body, which the upload cannot parse as JSON.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", ex -> {
            ex.sendResponseHeaders(502, 0);
            ex.getResponseBody().write("<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        gateway.start();
        // The real base URL is kept so the finally block can restore it for the second request.
        String server = ApiClient.getInstance().baseUrl;
        File log = new File(Environment.getExternalStorageDirectory(), "com.renreren.talker/log/" + today() + "_" + me.userId + ".txt");
        try {
            // The URL must end in "/", since the app's paths are appended after it, as "file/" is
            // below.
            ApiClient.getInstance().baseUrl = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/";
            adminAsksForTheLog(me);
            // The failure is written to the same day's log that the next request uploads.
            await(() -> read(log).contains("上传失败"));
        } finally {
            gateway.stop(0);
            ApiClient.getInstance().baseUrl = server;
        }
        // With the real server back, the uploaded log contains the failure line, which shows a
        // failed upload does not block the next one.
        adminAsksForTheLog(me);
        await(() -> TestSupport.get(server + "file/" + log.getName()).contains("上传失败"));
    }

    @Test
    public void pushTokenIsHandedToTheImAfterLogin() throws Exception {
        api = TestSupport.serve(null);
        UserModel me = user("u2");
        // The token is set before the IM login; uploading is switched on only after it.
        OfflinePushManager.getInstance().setToken("push-token-1");
        // MainActivity's IM login success:
        TIMManager.getInstance().login(me.userId, me.userSig, null);
        ShadowLooper.idleMainLooper();
        OfflinePushManager.getInstance().setEnabled(true);
        OfflinePushManager.getInstance().uploadToken();
        ShadowLooper.idleMainLooper();
        // The server stores the token behind the number 5941, joined by a space, under the user's
        // id.
        assertEquals("5941 push-token-1", api.pushToken("u2"));
    }

    @Test
    public void speedTestDownloadsFromTheServerAndShowsTheRating() throws Exception {
        // Started directly rather than through TestSupport.serve; tearDown still stops it.
        api = ApiServer.start(0, null);
        // 4 << 20 is 4 MiB of zero bytes, uploaded as speed.jpg so the test has a large enough
        // file to time.
        byte[] picture = new byte[4 << 20];
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "speed.jpg", RequestBody.create(MediaType.parse("image/jpeg"), picture)).build();
        // The response is closed unread; only the stored file matters.
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + api.port() + "/appVersion/upload").post(body).build())
                .execute().close();

        SettingActivity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        TextView speed = settings.findViewById(R.id.tv_networksp);
        ProgressBar loading = settings.findViewById(R.id.loadingbar);
        // The tester times the download on the device clock, which here moves only when told to.
        Thread clock = TestSupport.realTimeClock();
        // The property sends the tester to the uploaded file on the local server.
        System.setProperty("talker.speedtest.url", "http://127.0.0.1:" + api.port() + "/file/speed.jpg");
        try {
            click(settings, R.id.testnetwork);
            // The spinner shows as soon as the button is clicked; GONE marks the end of the test.
            assertEquals(View.VISIBLE, loading.getVisibility());
            await(() -> loading.getVisibility() == View.GONE);
        } finally {
            // The clock thread is stopped and the property cleared even when the wait times out.
            clock.interrupt();
            System.clearProperty("talker.speedtest.url");
        }
        assertEquals(View.VISIBLE, speed.getVisibility());
        // The 4 MiB file comes from localhost, so the rating is the fastest one.
        assertEquals("很快", speed.getText().toString());
    }
}
