/*
 * Helpers shared by the screen tests. await drives Robolectric's main looper while polling a
 * condition with real sleeps, because the app's server calls run on OkHttp threads and post their
 * answers back to the main looper. answerCalls and stop read the app client's dispatcher to wait
 * out calls still running. serve, call, newUser and serverUser talk to a local ApiServer over
 * HTTP, and serve points the app's ApiClient and the talker.server property at it. ServiceHost and
 * SelfStop shadow service start, bind and self-stop around one static map of running services, and
 * MediaHost answers the media authority.
 */
package com.renreren.talker;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.util.ApiClient;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the screen tests: waiting for server answers, typing and clicking, and talking to the ApiServer stand-in directly. */
public class TestSupport {
    /**
     * The tests' own client is kept apart from the app's client, so its calls never count among
     * the running calls that answerCalls waits for.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /** Idles the main looper until the condition holds; fails after about 10 s. */
    public static void await(BooleanSupplier condition) {
        // The deadline is taken from wall time, because idling the looper does not move it.
        long end = System.currentTimeMillis() + 10_000;
        // Idling once before the first check runs answers already queued, so a condition that is
        // already met passes without any sleep.
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // The sleep gives OkHttp's threads real time to finish and to post their answers
                // to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Moves the device clock (SystemClock) on with real time, from a thread of its own, until interrupted. */
    public static Thread realTimeClock() {
        Thread clock = new Thread(() -> {
            for (long last = System.nanoTime(); !Thread.currentThread().isInterrupted(); ) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                // Each step advances SystemClock by the real nanoseconds elapsed since the
                // previous step, so device time keeps pace with wall time.
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                last = now;
            }
        });
        // A daemon thread cannot keep the JVM alive if a test never interrupts it.
        clock.setDaemon(true);
        clock.start();
        return clock;
    }

    /** Takes started intents off the activity until one for type turns up (true) or none is left (false). */
    public static boolean started(Activity activity, Class<? extends Activity> type) {
        // Intents are consumed as it goes: the ones before a match are gone, and when nothing
        // matches, every queued intent is gone.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            // An intent with no component never matches.
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks the visible view showing exactly this text. */
    public static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    public static void clickText(View root, String text) {
        View view = shown(root, text);
        assertTrue("no view shows " + text, view != null && view.performClick());
    }

    /** The shown TextView under root with exactly this text, or null. */
    public static TextView shown(View root, String text) {
        // contentEquals compares the view's text with the string even when the text is styled, and
        // isShown requires the view and all of its ancestors to be visible.
        return (TextView) first(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown());
    }

    /** The first view, root or under it (depth first), that passes the test, or null. */
    public static View first(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        // Views that are not ViewGroups have no children, so the search ends at them.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = first(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Pulls the list down as a user does and waits until its refresh ends (its spinner is hidden). */
    public static void pullUntilItEnds(SmartRefreshLayout refresh) {
        refresh.autoRefresh();
        // Idling lets the refresh show its header and spinner, and the spinner is then looked up
        // once.
        ShadowLooper.idleMainLooper();
        View spinner = first(refresh, view -> view instanceof ProgressBar);
        await(() -> !spinner.isShown());
    }

    /** Starts the server stand-in on a free port and points the app at it, its IM and call rooms too (the setting talker.server). */
    public static ApiServer serve(String appVersion) throws IOException {
        // Port 0 asks for any free port; the port actually bound is read back through port().
        ApiServer server = ApiServer.start(0, appVersion);
        String url = "http://127.0.0.1:" + server.port() + "/";
        ApiClient.getInstance().baseUrl = url;
        // The property carries the same base address for the app's IM and call rooms.
        System.setProperty("talker.server", url);
        return server;
    }

    /** Lets the app's calls still under way answer now, in the test that made them, then stops the stand-in. */
    public static void stop(ApiServer server) {
        // Pending answers are run first, so their callbacks never fire after the server is gone or
        // inside the next test.
        answerCalls();
        server.stop();
    }

    /** Waits for the app's server calls under way and runs their answers on the main looper. */
    public static void answerCalls() {
        // The app's OkHttpClient is read from ApiClient's private field client; its dispatcher
        // counts the calls still running.
        Dispatcher calls = ((OkHttpClient) ReflectionHelpers.getField(ApiClient.getInstance(), "client")).dispatcher();
        await(() -> calls.runningCallsCount() == 0);
        // A final idle runs the callbacks that those calls posted.
        ShadowLooper.idleMainLooper();
    }

    /** Posts a JSON body to the stand-in as the app does and returns the parsed answer. */
    public static JsonObject call(ApiServer server, String path, String json) {
        Request request = new Request.Builder().url("http://127.0.0.1:" + server.port() + "/" + path)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)).build();
        try (Response response = HTTP.newCall(request).execute()) {
            // The body is parsed as a JSON object; an answer that isn't an object makes Gson
            // throw.
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The IM user logged in now sends a text to that user, and the main looper runs its delivery. */
    public static TIMMessage sendText(String toUser, String text) {
        TIMMessage message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        message.addElement(elem);
        // Sent with a null callback, so neither success nor failure is reported back.
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, toUser).sendMessage(message, null);
        ShadowLooper.idleMainLooper();
        return message;
    }

    /** Registers a phone on the stand-in (password 123456, as the register screen sets) and returns its session. */
    public static UserModel newUser(ApiServer server, String phone) {
        // A validation code is requested first, and the code the server recorded for that phone,
        // read back through sentCode, completes the registration.
        call(server, "sendValidateCode", "{\"phone\":\"" + phone + "\"}");
        JsonObject resp = call(server, "imuser/saveUser", "{\"phone\":\"" + phone + "\",\"password\":\"123456\",\"validate_code\":\""
                + server.sentCode(phone) + "\"}");
        UserModel user = new UserModel();
        user.userId = resp.get("user_id").getAsString();
        user.userToken = resp.get("userToken").getAsString();
        // The server's urlSig becomes the session's userSig.
        user.userSig = resp.get("urlSig").getAsString();
        return user;
    }

    /** The user as the stand-in holds it (imuser/getUserById's data). */
    public static JsonObject serverUser(ApiServer server, String userId) {
        // The user's record as the server holds it now.
        return call(server, "imuser/getUserById", "{\"user_id\":\"" + userId + "\"}").getAsJsonObject("data");
    }

    /** The body of a GET of that address, or "" when the answer is not a success. */
    public static String get(String url) {
        try (Response response = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            // Any answer that is not a success becomes "", so callers compare against the empty
            // string and do not catch errors.
            return response.isSuccessful() ? response.body().string() : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The service host as Android runs the app's own services (with SelfStop, in @Config(shadows = ...)): startService
     * and bindService create the service when none runs, startService then runs onStartCommand, and bindService hands
     * the connection the service's binder; a service that stopped itself is destroyed first. Robolectric keeps its
     * record of started services and answers the other binds (other apps' services, or flag 0 with none running).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ServiceHost extends ShadowContextImpl {
        /**
         * Services this host created, keyed by component; the map is static and outlives each
         * context until destroyAll empties it.
         */
        private static final Map<ComponentName, ServiceController<? extends Service>> RUNNING = new HashMap<>();
        /**
         * The counter grows across all starts, so each onStartCommand receives a start id that no
         * earlier start used.
         */
        private static int startId;

        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            // super runs first, so Robolectric still records the started intent.
            ComponentName name = super.startService(intent);
            ServiceController<? extends Service> service = host(intent, true);
            if (service != null) {
                // startService only creates the app's own services; for other packages,
                // Robolectric's recording is all that happens.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            return name;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            // The service is destroyed and forgotten before super records the stop; a service that
            // is not running is left to Robolectric.
            ServiceController<? extends Service> service = host(intent, false);
            if (service != null) {
                service.destroy();
                RUNNING.remove(intent.getComponent());
            }
            return super.stopService(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // BIND_AUTO_CREATE decides whether a missing service is created; without it and with
            // none running, the bind falls back to Robolectric.
            ServiceController<? extends Service> service = host(intent, (flags & Context.BIND_AUTO_CREATE) != 0);
            if (service == null) {
                return super.bindService(intent, connection, flags);
            }
            IBinder binder = service.get().onBind(intent);
            // onServiceConnected is posted instead of called inline, so the caller sees the
            // connection only once the main looper runs, as it would on a device.
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
            return true;
        }

        /** The app's service the intent names: a stopped one is destroyed, and a new one created if asked. */
        static ServiceController<? extends Service> host(Intent intent, boolean create) {
            ComponentName name = intent.getComponent();
            ServiceController<? extends Service> service = name == null ? null : RUNNING.get(name);
            // A service that called stopSelf is destroyed here and forgotten, so a later start
            // creates a new instance.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                RUNNING.remove(name);
                service.destroy();
                service = null;
            }
            // Only components in the app's own package are created; any other name yields null.
            if (service == null && create && name != null && name.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                try {
                    service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    return null;
                }
                RUNNING.put(name, service);
            }
            return service;
        }

        /** The running instance of that service, or null. */
        public static <T extends Service> T running(Class<T> type) {
            ServiceController<? extends Service> service = RUNNING.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
            return service == null ? null : type.cast(service.get());
        }

        /** Destroys every running service, at the end of a test. */
        public static void destroyAll() {
            // A copy of the values is walked, then the map is cleared.
            for (ServiceController<? extends Service> service : new ArrayList<>(RUNNING.values())) {
                service.destroy();
            }
            RUNNING.clear();
        }
    }

    /**
     * The system's media store as the host plays it, in its plainest form: the provider of the media authority keeps each
     * inserted item as a file and opens that file again by the item's content uri.
     */
    public static class MediaHost extends ContentProvider {
        /** Puts it where Android's media provider answers, for the start and a test that shares. */
        public static void register() {
            // The provider is registered under MediaStore.AUTHORITY, so the app's media inserts
            // and file opens reach it.
            Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
        }

        /**
         * Counter for item ids: the first insert gets 1, the next gets 2.
         */
        private long items;

        private File file(Uri uri) {
            // Items live as files under the cache's media directory, each file named by the id at
            // the end of its uri.
            File dir = new File(getContext().getCacheDir(), "media");
            dir.mkdirs();
            return new File(dir, String.valueOf(ContentUris.parseId(uri)));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert only hands out a uri with a new id; the file comes into being once that uri
            // is opened for writing.
            return ContentUris.withAppendedId(uri, ++items);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns a mode string such as "w" or "r" into open flags; opening an item
            // that was never written for reading fails with FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Reports one row changed only when the item's file exists.
            return file(uri).exists() ? 1 : 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deleting removes the item's file and reports one row, or zero when no file was
            // there.
            return file(uri).delete() ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries are not served; every query answers null.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** With ServiceHost: a service that stops itself is destroyed once the main looper runs, as the system does. */
    @Implements(Service.class)
    public static class SelfStop extends ShadowService {
        /**
         * The real service is needed to build an intent that names its own class.
         */
        @RealObject
        private Service service;

        @Implementation
        @Override
        protected void stopSelf() {
            // super marks the service as stopped by itself, which host checks.
            super.stopSelf();
            Intent intent = new Intent(service, service.getClass());
            // The destruction waits for the next main looper pass; host, called with create false,
            // finds the service stopped and removes it without creating a new one.
            new Handler(Looper.getMainLooper()).post(() -> ServiceHost.host(intent, false));
        }
    }
}
