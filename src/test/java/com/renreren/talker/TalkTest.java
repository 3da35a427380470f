/*
 * Drives DeviceManager and extra InterpttService clients against a TalkServer started fresh for
 * each test. The tests check login, reconnection, channels, push-to-talk, voice playback and
 * storage, and channel applications and invitations. setUp points ApiClient at that server and
 * gives every test a new DeviceManager. service() reads whichever talk service the host runs now,
 * while newService() builds further clients that tearDown quits and destroys. Results arrive
 * asynchronously, so each check polls with await, or with awaitTicking when a step waits on the
 * main looper's clock.
 */
package com.renreren.talker;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.PendingMember;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.ServerProto.Reject.RejectType;
import com.belletor.pttlib.view.AlarmAlert;
import com.belletor.pttlib.view.FloatPttView;
import com.renreren.talker.fragment.MessageFragment;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import talkserver.TalkServer;

import static com.renreren.talker.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J28-J30: DeviceManager binds the talk service, logs in to the talk server stand-in, enters a channel and talks.
 * The service is hosted as Android hosts it, and bound first as MainActivity binds it, so each login quits that
 * service and binds a new one, as the lock flow's login does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.ServiceHost.class, TestSupport.SelfStop.class})
public class TalkTest {
    // Every user in these tests logs in with this password; only the refusal check uses another.
    private static final String PASSWORD = MessageFragment.PTT_PASSWORD;

    // Replaced in logsInAgainAfterTheTalkServerRestarts by a server restarted on the same port, so
    // tearDown stops whichever one ran last.
    private TalkServer server;
    private Application app;
    private DeviceManager talk;
    // Clients built by newService outside the service host; tearDown asks each to quit and then
    // destroys it.
    private final List<ServiceController<InterpttService>> running = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back through server.port() wherever an
        // address is built.
        server = TalkServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Sends DeviceManager's logins to this test's server.
        ApiClient.getInstance().domain = "127.0.0.1:" + server.port();
        // Clears the DeviceManager singleton through reflection so getInstance builds a new one,
        // with no binding or session left from an earlier test.
        Field instance = DeviceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        talk = DeviceManager.getInstance();
        talk.connectService(app, null);
        // Runs the queued main-thread work so the binding started by connectService completes
        // before a test logs in.
        ShadowLooper.idleMainLooper();
    }

    /** The talk service running now. */
    private static InterpttService service() {
        // Null when no talk service is running, as after talk.disconnect().
        return TestSupport.ServiceHost.running(InterpttService.class);
    }

    private ServiceController<InterpttService> newService() {
        // Added to running so tearDown destroys it even when the test fails partway.
        ServiceController<InterpttService> c = Robolectric.buildService(InterpttService.class).create();
        running.add(c);
        return c;
    }

    @After
    public void tearDown() {
        // DeviceManager is let go first, then the hosted services, then the extra clients; the
        // server is stopped only after all of them.
        talk.disconnect();
        talk.release();
        TestSupport.ServiceHost.destroyAll();
        for (ServiceController<InterpttService> c : running) {
            c.get().appWantQuit();
            c.destroy();
        }
        server.stop();
    }

    /** TestSupport.await that also lets the main looper's clock run, for the service's delayed steps (talking starts 100 ms after the grant). */
    private static void awaitTicking(BooleanSupplier condition) {
        await(() -> {
            // Each poll advances the main looper's clock by 100 ms, so work posted with a delay
            // gets to run; a plain await would leave it waiting.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** A second client of the talk server, logged in and connected. */
    private InterpttService loggedIn(String userId) {
        InterpttService client = newService().get();
        // Logs in straight to the server's address rather than through DeviceManager, so this
        // client stays apart from the hosted service.
        client.login("127.0.0.1:" + server.port(), 1, userId, PASSWORD);
        await(() -> client.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED);
        return client;
    }

    private RejectType login(String userId, String password) {
        List<RejectType> result = new ArrayList<>();
        talk.login(userId, password, result::add, app);
        // Returns the first reject type as soon as one arrives; any later callbacks are ignored.
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    /** Logs DeviceManager's user 1001 into channel 42 with user 1002 of another client there; returns what 1002 sees talk ("1001:true").
     *  The other client stands for another phone, so it doesn't hear this phone's headset keys. */
    private List<String> talkSeenByAnotherClientIn42() throws Exception {
        List<Channel> entered = new ArrayList<>();
        // The channel is entered from the login callback, so entering waits for the login; entered
        // fills once channel 42 is reported entered.
        talk.login("1001", PASSWORD, type -> talk.enterChannel(42, entered::add, (status, code) -> { }), app);
        await(() -> !entered.isEmpty());
        InterpttService other = loggedIn("1002");
        // Removes the other client's headset-key receiver through reflection, so broadcast
        // media-button presses toggle talking only on DeviceManager's service, as
        // mediaButtonTogglesTalking needs.
        Field keys = InterpttService.class.getDeclaredField("headsetKeyReceiver");
        keys.setAccessible(true);
        other.unregisterReceiver((BroadcastReceiver) keys.get(other));
        keys.set(other, null);
        // Written by observer callbacks while await polls it from the test, hence a copy-on-write
        // list.
        List<String> seen = new CopyOnWriteArrayList<>();
        other.registerObserver(new BaseServiceObserver() {
            @Override
            public void onUserTalkingChanged(User user, boolean talking) {
                seen.add(user.iId + ":" + talking);
            }
        });
        // The observer is in place before entering, so every talking change after entry is
        // recorded.
        other.enterChannel(42);
        await(() -> other.getCurrentChannel() != null && other.getCurrentChannel().id == 42);
        return seen;
    }

    @Test
    public void logsInAndRefusesWrongPassword() {
        // RejectType.None means the login was accepted.
        assertEquals(RejectType.None, login("1001", PASSWORD));
        InterpttService first = service();
        assertEquals(1001, first.getCurrentUser().iId);
        await(() -> first.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED);

        // Disconnecting unbinds the service and idling lets the host stop it; service() is then
        // null, while the reference kept in first shows the dropped connection.
        talk.disconnect();
        ShadowLooper.idleMainLooper();
        assertNull(service());
        assertEquals(InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED, first.getConnectionState());

        // The wrong password is refused, and the service started by this login keeps no current
        // user.
        assertNotEquals(RejectType.None, login("1001", "wrong_password"));
        assertNull(service().getCurrentUser());
    }

    /** J28: a login as another user, as the lock of another conversation does, drops the session and logs the new user in. */
    @Test
    public void loginAsAnotherUserReplacesTheSession() {
        assertEquals(RejectType.None, login("1001", PASSWORD));
        // Waits for the first session to be connected, so the second login has a live session to
        // replace.
        await(() -> service().getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED);
        assertEquals(RejectType.None, login("1003", PASSWORD));
        assertEquals(1003, service().getCurrentUser().iId);
    }

    /** J28: the keepalive alarm pings the talk server and comes again 15 s on. */
    @Test
    public void keepaliveAlarmPingsAndComesAgain() throws Exception {
        assertEquals(RejectType.None, login("1001", PASSWORD));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Taken before the alarm fires, so the check below bounds the next alarm at 15 s or more
        // after the ping.
        long now = System.currentTimeMillis();
        // Takes the scheduled keepalive alarm and fires its PendingIntent by hand; the service is
        // expected to schedule the next one.
        alarms.getNextScheduledAlarm().operation.send();
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= now + 15_000);
        assertEquals(InterpttService.ConnState.CONNECTION_STATE_CONNECTED, service().getConnectionState());
    }

    /** J28: when the talk server goes down and comes back, the service logs in again by itself; and when asked to while connected. */
    @Test
    public void logsInAgainAfterTheTalkServerRestarts() throws Exception {
        assertEquals(RejectType.None, login("1001", PASSWORD));
        // Kept so the restarted server listens where the service is already trying to reconnect.
        int port = server.port();
        server.stop();
        await(() -> service().getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED);
        server = TalkServer.start(port);
        await(() -> service().getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED);
        assertEquals(1001, service().getCurrentUser().iId);

        // A relogin asked for while connected ends the old connection and logs in anew.
        int session = service().getCurrentUser().session;
        service().relogin();
        await(() -> service().getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED
                && service().getCurrentUser().session != session);
    }

    @Test
    public void entersAndQuitsChannel() {
        List<Channel> entered = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        talk.login("1001", PASSWORD, type -> {
            // Enters only after an accepted login, so a refused login leaves entered empty and the
            // wait below fails.
            if (type == RejectType.None) {
                talk.enterChannel(42, entered::add, (status, code) -> denied.add(status));
            }
        }, app);
        await(() -> !entered.isEmpty());
        assertEquals(42, entered.get(0).id);
        assertTrue(talk.isInChannel());
        assertTrue(denied.toString(), denied.isEmpty());

        List<Boolean> quit = new ArrayList<>();
        talk.quitChannel(state -> quit.add(true));
        // Quitting returns the service to channel 0 and drops channel 42 from its channel list,
        // and the quit callback has fired.
        await(() -> service().getCurrentChannel().id == 0 && !quit.isEmpty()
                && service().getChannelList().stream().noneMatch(c -> c.id == 42));

        // The test expects the server to refuse CREATED_BASE + 5 to this user; the refusal comes
        // through the denied callback and the user stays in channel 0.
        talk.enterChannel(TalkServer.CREATED_BASE + 5, entered::add, (status, code) -> denied.add(status));
        await(() -> !denied.isEmpty());
        assertEquals(0, service().getCurrentChannel().id);
    }

    @Test
    public void talkerIsSeenByAnotherClientInTheChannel() {
        List<Channel> entered = new ArrayList<>();
        talk.login("1001", PASSWORD, type -> talk.enterChannel(42, entered::add, (status, code) -> { }), app);
        await(() -> !entered.isEmpty());

        InterpttService other = newService().get();
        List<String> seen = new ArrayList<>();
        // Registered before this client logs in, so no talking change in channel 42 is missed.
        other.registerObserver(new BaseServiceObserver() {
            @Override
            public void onUserTalkingChanged(User user, boolean talking) {
                seen.add(user.iId + ":" + talking);
            }
        });
        other.login("127.0.0.1:" + server.port(), 1, "1002", PASSWORD);
        await(() -> other.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED);
        other.enterChannel(42);
        await(() -> other.getCurrentChannel() != null && other.getCurrentChannel().id == 42);

        List<Boolean> granted = new ArrayList<>();
        // The grant callback runs once the server allows talking; talking itself starts after a
        // delay on the main looper, hence awaitTicking.
        talk.startTalking(() -> granted.add(true));
        awaitTicking(() -> seen.contains("1001:true"));
        assertFalse(granted.isEmpty());
        assertTrue(talk.isMicTalking());

        talk.stopTalking();
        // A plain await is enough for the other client to report that 1001 stopped talking.
        await(() -> seen.contains("1001:false"));
        assertFalse(talk.isMicTalking());
    }

    /**
     * J30: the floating PTT button shows once turned on after the login; a touch on it talks (with the begin prompt)
     * and its release stops (with the end prompt), as does a touch the system cancels.
     */
    @Test
    public void floatingButtonTouchTalksWithPrompts() throws Exception {
        List<String> seen = talkSeenByAnotherClientIn42();
        // Turning the float window on adds a FloatPttView to the service's window manager, found
        // here through that manager's shadow.
        service().setFloatWindow(true);
        ShadowWindowManagerImpl windows = Shadow.extract(service().getSystemService(Context.WINDOW_SERVICE));
        View button = windows.getViews().stream().filter(v -> v instanceof FloatPttView).findFirst().get();
        // The service's SoundPool is read through reflection so its shadow can tell which prompt
        // resources were played.
        Field pool = InterpttService.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(service()));

        // A press at 60, 60 with down time 0; the release below has event time 300, 300 ms later.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 60, 0));
        awaitTicking(() -> seen.contains("1001:true"));
        assertTrue(talk.isMicTalking());
        assertTrue(sounds.wasResourcePlayed(com.belletor.pttlib.R.raw.talkroom_begin));

        button.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 60, 60, 0));
        awaitTicking(() -> seen.contains("1001:false"));
        assertFalse(talk.isMicTalking());
        assertTrue(sounds.wasResourcePlayed(com.belletor.pttlib.R.raw.talkroom_up));

        // A second press, ended by ACTION_CANCEL instead of ACTION_UP, has to stop talking just as
        // a release does.
        button.dispatchTouchEvent(MotionEvent.obtain(400, 400, MotionEvent.ACTION_DOWN, 60, 60, 0));
        awaitTicking(() -> talk.isMicTalking());
        button.dispatchTouchEvent(MotionEvent.obtain(400, 700, MotionEvent.ACTION_CANCEL, 60, 60, 0));
        awaitTicking(() -> !talk.isMicTalking());
    }

    /** J30: the headset's media button (a press and release, as the system sends it to the manifest's receiver) toggles talking. */
    @Test
    public void mediaButtonTogglesTalking() throws Exception {
        List<String> seen = talkSeenByAnotherClientIn42();
        // Each outer round is one full press, a down and then an up; the first round starts
        // talking and the second stops it.
        for (String expected : new String[]{"1001:true", "1001:false"}) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                // Ordered broadcast with no receiver permission; idling the looper delivers it
                // before the next key is sent.
                app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)), null);
                ShadowLooper.idleMainLooper();
            }
            awaitTicking(() -> seen.contains(expected));
        }
        // After an even number of presses the microphone is off again.
        assertFalse(talk.isMicTalking());
    }

    /** J30: a talk kept in MessageDatabase is played back from history through the speaker; one of over two minutes too. */
    @Test
    public void storedTalkIsPlayedBack() {
        // A 20 ms pause per read keeps recording at about real time.
        AtomicLong recorded = recordTone(20);
        List<Channel> entered = new ArrayList<>();
        talk.login("1001", PASSWORD, type -> talk.enterChannel(42, entered::add, (status, code) -> { }), app);
        await(() -> !entered.isEmpty());
        talk.startTalking(() -> { });
        // 8000 samples is one second of tone at 8 kHz, so the stored talk holds about a second of
        // voice.
        awaitTicking(() -> recorded.get() >= 8000);
        talk.stopTalking();
        // The message is written asynchronously after recording ends, so this polls until a row
        // appears.
        awaitTicking(() -> !service().loadDBRecords(42, 0, 10).isEmpty());
        byte[] voice = service().loadDBRecords(42, 0, 10).get(0).getVoice();
        // The message store closes its cursors: the call count read at the service's start, the history's pages.
        assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(e -> e.getMessage().contains("Cursor")));

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every buffer written to any AudioTrack is appended to played, which toneHz reads as
        // 16-bit PCM.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        service().playback(voice, voice.length, 8000);
        // The wait counts each 30 bytes of stored voice as 320 bytes of PCM, which is 160 samples
        // or 20 ms at 8 kHz: 3000 stored bytes wait for 32000 played bytes, two seconds.
        awaitTicking(() -> played.size() >= voice.length / 30 * 320);
        // 400 Hz within 40 Hz either way: the tone heard is the tone recorded.
        assertEquals(400, toneHz(played), 40);

        // A talk of over two minutes (a faster microphone records it at once) plays back too.
        AtomicLong fast = recordTone(0);
        talk.startTalking(() -> { });
        // 150 * 8000 samples is 150 seconds at 8 kHz, over two minutes.
        awaitTicking(() -> fast.get() >= 150 * 8000);
        talk.stopTalking();
        awaitTicking(() -> service().loadDBRecords(42, 0, 10).size() == 2);
        byte[] longVoice = service().loadDBRecords(42, 0, 10).get(1).getVoice();
        // Cleared so the frequency below is measured on the long talk alone.
        played.reset();
        service().playback(longVoice, longVoice.length, 8000);
        // 8000 bytes is 4000 samples, half a second of playback, enough to measure the tone.
        awaitTicking(() -> played.size() >= 8000);
        assertEquals(400, toneHz(played), 40);
    }

    /** The microphone records a 400 Hz tone at 8 kHz, a 20 ms frame each pauseMs (20: in real time); the count is of the samples recorded so far. */
    private static AtomicLong recordTone(long pauseMs) {
        // Counts samples across all reads, so the sine's phase runs on without a jump between
        // frames.
        AtomicLong recorded = new AtomicLong();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // An interrupt during the pause makes this read report no samples.
                    Thread.sleep(pauseMs);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // An amplitude of 8000 keeps the peak well above toneHz's silence limit of
                    // 1000; at 8 kHz a 400 Hz sine repeats every 20 samples.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * recorded.getAndIncrement() / 8000.0));
                }
                return size;
            }
        });
        return recorded;
    }

    /** The talker's microphone (a 400 Hz tone) reaches the other client's speaker, and both keep the talk in MessageDatabase. */
    @Test
    public void voiceOfTalkerIsPlayedAndStoredByAnotherClient() {
        // The returned counter isn't needed, because this test waits on what the other client
        // plays.
        recordTone(20);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        List<Channel> entered = new ArrayList<>();
        talk.login("1001", PASSWORD, type -> talk.enterChannel(42, entered::add, (status, code) -> { }), app);
        await(() -> !entered.isEmpty());
        InterpttService other = newService().get();
        other.login("127.0.0.1:" + server.port(), 1, "1002", PASSWORD);
        await(() -> other.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED);
        other.enterChannel(42);
        await(() -> other.getCurrentChannel() != null && other.getCurrentChannel().id == 42);
        List<String> records = new CopyOnWriteArrayList<>();
        // Both clients get the same observer, and each record is tagged with the listening user,
        // so the entries show which client finished recording.
        for (InterpttService client : new InterpttService[]{service(), other}) {
            client.registerObserver(new BaseServiceObserver() {
                @Override
                public void onRecordFinished(ChatMessageBean message) {
                    records.add(client.getCurrentUser().iId + "<" + message.getUid() + "@" + message.getCid());
                }
            });
        }

        talk.startTalking(() -> { });
        // 2 * 8000 bytes of 16-bit PCM is 8000 samples, one second heard on the other client.
        awaitTicking(() -> played.size() >= 2 * 8000);
        talk.stopTalking();
        // One finish is expected per client: 1001 for its own talk and 1002 for the talk it
        // received, both from user 1001 in channel 42.
        awaitTicking(() -> records.size() == 2);
        assertTrue(records.toString(), records.containsAll(List.of("1001<1001@42", "1002<1001@42")));
        List<ChatMessageBean> rows = other.loadDBRecords(42, 0, 10);
        assertEquals(2, rows.size());
        // Every stored row is by user 1001 and holds at least 180 bytes of voice.
        assertTrue(rows.stream().allMatch(r -> r.getUid() == 1001 && r.getVoice().length >= 180));
        assertEquals(400, toneHz(played), 40);
    }

    /** J29: a searchable channel that needs approval is found by another user, who applies; the creator accepts and the applicant enters it. */
    @Test
    public void channelIsJoinedByAnApplicationTheCreatorAccepts() {
        assertEquals(RejectType.None, login("1001", PASSWORD));
        List<Boolean> applications = new ArrayList<>();
        service().registerObserver(new BaseServiceObserver() {
            @Override
            public void onPendingMemberChanged() {
                applications.add(true);
            }
        });
        service().createChannel("Fleet", "", "", true, true, false);
        await(() -> service().getChannelList().stream().anyMatch(c -> "Fleet".equals(c.name)));

        InterpttService other = loggedIn("1002");
        List<Integer> found = new ArrayList<>();
        List<Integer> denied = new ArrayList<>();
        other.registerObserver(new BaseServiceObserver() {
            @Override
            public void onChannelSearched(int channelId, String name, boolean needApply, boolean hasPwd, int online, int members) {
                // Only a Fleet result that needs an application and counts just its creator as a
                // member is taken.
                if ("Fleet".equals(name) && needApply && members == 1) {
                    found.add(channelId);
                }
            }

            @Override
            public void onPermissionDenied(String reason, int code) {
                denied.add(code);
            }
        });
        // Searches with part of the name; the server's answer reaches onChannelSearched.
        other.searchChannel("flee");
        await(() -> !found.isEmpty());
        int id = found.get(0);
        // Applies with a message; the creator's service gains a pending member and reports it
        // through onPendingMemberChanged.
        other.joinChannel(id, "Fleet", "let me in");
        await(() -> !applications.isEmpty() && !service().getPendingMembers().isEmpty());
        PendingMember application = service().getPendingMembers().values().iterator().next();
        assertEquals(1002, application.iId);
        assertEquals(id, application.targetChanId);
        // The applicant first gets a denial code saying the application was sent; entering before
        // acceptance is then refused with DENIED_NOT_MEMBER.
        await(() -> denied.contains(TalkServer.DENIED_APPLY_SENT));
        other.enterChannel(id);
        await(() -> denied.contains(TalkServer.DENIED_NOT_MEMBER));
        assertNotEquals(id, other.getCurrentChannel().id);

        service().acceptApply(application.targetChanId, application.iId, true);
        // Checked without waiting: accepting removes the application from the pending list at
        // once.
        assertTrue(service().getPendingMembers().isEmpty());
        // Once accepted, the channel shows in the applicant's list, and only then does entering
        // succeed.
        await(() -> other.getChannelList().stream().anyMatch(c -> c.id == id));
        other.enterChannel(id);
        await(() -> other.getCurrentChannel().id == id);
    }

    /** J29: a temporary channel's invitation rings the other user with AlarmAlert; accepting it there enters the channel. */
    @Test
    public void invitationToATemporaryChannelIsAcceptedFromTheAlert() {
        assertEquals(RejectType.None, login("1001", PASSWORD));
        InterpttService creator = loggedIn("1002");
        // The invitation for 1001 is part of the channel's creation; the creator enters the
        // temporary channel itself.
        creator.createChannel("", "", ",1001", false, false, true);
        await(() -> creator.getCurrentChannel() != null && creator.getCurrentChannel().isTemporary);
        int id = creator.getCurrentChannel().id;

        await(() -> service().getTmpPendingChan() != null);
        assertEquals(id, service().getTmpPendingChan().id);
        // The invitation starts AlarmAlert from the application context, and the test builds that
        // activity from the same intent.
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmAlert.class.getName(), ring.getComponent().getClassName());
        AlarmAlert alert = Robolectric.buildActivity(AlarmAlert.class, ring).setup().get();
        ShadowLooper.idleMainLooper();
        // The message shows the inviter's id followed by the inviting_you text.
        assertEquals("1002" + alert.getString(com.belletor.pttlib.R.string.inviting_you),
                ((TextView) alert.findViewById(com.belletor.pttlib.R.id.tv_alert_message)).getText().toString());

        // Accepting finishes the alert and enters the channel, after which no temporary invitation
        // is pending.
        alert.findViewById(com.belletor.pttlib.R.id.iv_accept_call).performClick();
        assertTrue(alert.isFinishing());
        await(() -> service().getCurrentChannel().id == id);
        assertNull(service().getTmpPendingChan());
    }

    /** The frequency of played 8 kHz PCM (16-bit little endian) from its zero crossings; fails on silence. */
    private static double toneHz(ByteArrayOutputStream pcm) {
        byte[] b = pcm.toByteArray();
        int crossings = 0, peak = 0;
        short last = 0;
        // Reads whole samples only, so a trailing odd byte is skipped.
        for (int i = 0; i + 1 < b.length; i += 2) {
            // Little-endian: the low byte is masked to unsigned and the high byte is shifted in
            // with its sign.
            short s = (short) ((b[i] & 0xff) | b[i + 1] << 8);
            peak = Math.max(peak, Math.abs(s));
            // Counts only upward crossings, one per cycle of the tone; last starts at 0, so the
            // first sample can't count.
            if (last < 0 && s >= 0) {
                crossings++;
            }
            last = s;
        }
        // A peak of 1000 or less fails the test before any frequency is returned.
        assertTrue("played audio is silent, peak " + peak, peak > 1000);
        // Cycles times 8000 over the sample count: 16000 bytes (8000 samples, one second) with 400
        // crossings give 400 Hz.
        return crossings * 8000.0 / (b.length / 2);
    }
}
