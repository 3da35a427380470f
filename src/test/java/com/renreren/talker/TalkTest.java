package com.renreren.talker;

import android.app.Application;
import android.content.ComponentName;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.ServerProto.Reject.RejectType;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import talkserver.TalkServer;

import static com.renreren.talker.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28-J30: DeviceManager binds the talk service, logs in to the talk server stand-in, enters a channel and talks. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    private static final String PASSWORD = MessageFragment.PTT_PASSWORD;

    private TalkServer server;
    private Application app;
    private DeviceManager talk;
    private InterpttService service;
    private ServiceController<InterpttService> controller;
    private final List<ServiceController<InterpttService>> running = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TalkServer.start(0);
        app = RuntimeEnvironment.getApplication();
        ApiClient.getInstance().domain = "127.0.0.1:" + server.port();
        Field instance = DeviceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        talk = DeviceManager.getInstance();
        bindNewService();
    }

    private ServiceController<InterpttService> newService() {
        ServiceController<InterpttService> c = Robolectric.buildService(InterpttService.class).create();
        running.add(c);
        return c;
    }

    /** Robolectric does not create a service on bindService: make the instance the system would and hand out its binder. */
    private void bindNewService() {
        controller = newService();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InterpttService.class),
                service.onBind(null));
    }

    @After
    public void tearDown() {
        talk.release();
        for (ServiceController<InterpttService> c : running) {
            c.get().appWantQuit();
            c.destroy();
        }
        server.stop();
    }

    /** TestSupport.await that also lets the main looper's clock run, for the service's delayed steps (talking starts 100 ms after the grant). */
    private static void awaitTicking(BooleanSupplier condition) {
        await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private RejectType login(String userId, String password) {
        List<RejectType> result = new ArrayList<>();
        talk.login(userId, password, result::add, app);
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void logsInAndRefusesWrongPassword() {
        assertEquals(RejectType.None, login("1001", PASSWORD));
        assertEquals(1001, service.getCurrentUser().iId);
        await(() -> service.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED);

        talk.disconnect();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        running.remove(controller);
        assertEquals(InterpttService.ConnState.CONNECTION_STATE_DISCONNECTED, service.getConnectionState());

        bindNewService();
        assertNotEquals(RejectType.None, login("1001", "wrong_password"));
        assertNull(service.getCurrentUser());
    }

    @Test
    public void entersAndQuitsChannel() {
        List<Channel> entered = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        talk.login("1001", PASSWORD, type -> {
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
        await(() -> service.getCurrentChannel().id == 0);
        assertFalse(quit.isEmpty());
        assertFalse(service.getChannelList().stream().anyMatch(c -> c.id == 42));

        talk.enterChannel(TalkServer.CREATED_BASE + 5, entered::add, (status, code) -> denied.add(status));
        await(() -> !denied.isEmpty());
        assertEquals(0, service.getCurrentChannel().id);
    }

    @Test
    public void talkerIsSeenByAnotherClientInTheChannel() {
        List<Channel> entered = new ArrayList<>();
        talk.login("1001", PASSWORD, type -> talk.enterChannel(42, entered::add, (status, code) -> { }), app);
        await(() -> !entered.isEmpty());

        InterpttService other = newService().get();
        List<String> seen = new ArrayList<>();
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
        talk.startTalking(() -> granted.add(true));
        awaitTicking(() -> seen.contains("1001:true"));
        assertFalse(granted.isEmpty());
        assertTrue(talk.isMicTalking());

        talk.stopTalking();
        await(() -> seen.contains("1001:false"));
        assertFalse(talk.isMicTalking());
    }

    /** The talker's microphone (a 400 Hz tone) reaches the other client's speaker, and both keep the talk in MessageDatabase. */
    @Test
    public void voiceOfTalkerIsPlayedAndStoredByAnotherClient() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * n++ / 8000.0));
                }
                return size;
            }
        });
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
        for (InterpttService client : new InterpttService[]{service, other}) {
            client.registerObserver(new BaseServiceObserver() {
                @Override
                public void onRecordFinished(ChatMessageBean message) {
                    records.add(client.getCurrentUser().iId + "<" + message.getUid() + "@" + message.getCid());
                }
            });
        }

        talk.startTalking(() -> { });
        awaitTicking(() -> played.size() >= 2 * 8000);
        talk.stopTalking();
        awaitTicking(() -> records.size() == 2);
        assertTrue(records.toString(), records.containsAll(List.of("1001<1001@42", "1002<1001@42")));
        List<ChatMessageBean> rows = other.loadDBRecords(42, 0, 10);
        assertEquals(2, rows.size());
        assertTrue(rows.stream().allMatch(r -> r.getUid() == 1001 && r.getVoice().length >= 180));
        assertEquals(400, toneHz(played), 40);
    }

    /** The frequency of played 8 kHz PCM (16-bit little endian) from its zero crossings; fails on silence. */
    private static double toneHz(ByteArrayOutputStream pcm) {
        byte[] b = pcm.toByteArray();
        int crossings = 0, peak = 0;
        short last = 0;
        for (int i = 0; i + 1 < b.length; i += 2) {
            short s = (short) ((b[i] & 0xff) | b[i + 1] << 8);
            peak = Math.max(peak, Math.abs(s));
            if (last < 0 && s >= 0) {
                crossings++;
            }
            last = s;
        }
        assertTrue("played audio is silent, peak " + peak, peak > 1000);
        return crossings * 8000.0 / (b.length / 2);
    }
}
