/*
 * Runs voice calls between two users inside one process. setUp creates both users on a new server
 * and two separate VideoCallManager instances. phone() then swaps which manager is the singleton,
 * which user is stored and who is logged in to IM, and drains the main looper. dialFromChat and
 * ringAtB build the caller's and the callee's call screens in that order. Each test then clicks
 * screen buttons and checks room membership on the server, the TRTCCloud fields and how often the
 * hang-up sound played. Every screen opened goes into a list that tearDown destroys in reverse.
 */
package com.renreren.talker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.renreren.talker.activity.ScreenPhoneActivity;
import com.renreren.talker.activity.chat.ChatActivity;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.helper.VideoCallManager;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.PhoneData;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.IntentHelper;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.trtc.TRTCCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.ApiServer;

import static com.renreren.talker.TestSupport.await;
import static com.renreren.talker.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23 voice calls: A calls B from a chat, B's screen rings, answer / reject / hang up, mute and speaker.
 * Both phones share this process, so each "device switch" logs its user in on the server's IM (which hands
 * over what waited) and puts back that phone's own VideoCallManager (a per-process singleton on a real phone).
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private Application app;
    private ApiServer server;
    private UserModel a;
    private UserModel b;
    private VideoCallManager phoneA;
    private VideoCallManager phoneB;
    /**
     * Every controller open() built, so tearDown can destroy whatever a test left alive.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Each media source handed to a player, in order; voiceOffPlays counts the hang-up sound among
     * them.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.serve(null);
        // Every server stand-in hands out the same ids: forget the names cached from earlier ones.
        ((Map<?, ?>) field(ApiClient.class, "users").get(ApiClient.getInstance())).clear();
        // Distinct phones; the call screens later show these numbers as the other party's name.
        a = TestSupport.newUser(server, "13900000001");
        b = TestSupport.newUser(server, "13900000002");
        // newCallManager nulls the singleton first, so each getInstance call builds a distinct
        // manager for each phone.
        phoneA = newCallManager();
        phoneB = newCallManager();
        // Records every source a ShadowMediaPlayer is given and reports 100 ms of media with no
        // preparation delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    @After
    public void tearDown() {
        // Reversed so later screens, such as call screens opened over a chat, are destroyed before
        // the ones beneath them.
        Collections.reverse(opened);
        for (ActivityController<?> c : opened) {
            // Screens already destroyed with destroy() are skipped, so their lifecycle does not
            // run a second time.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        // Runs what the destroys posted before the server stops.
        ShadowLooper.idleMainLooper();
        TestSupport.stop(server);
    }

    /**
     * Reflective access to private fields: the VideoCallManager singleton, ApiClient's users map
     * and TRTCCloud's state.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private VideoCallManager newCallManager() throws Exception {
        field(VideoCallManager.class, "instance").set(null, null);
        return VideoCallManager.getInstance(app);
    }

    /** Switches to the user's phone: its call manager, its stored user, its IM login (which delivers what waited). */
    private void phone(UserModel user, VideoCallManager manager) throws Exception {
        // Writes this phone's manager into the static instance field before the login, so code
        // that calls getInstance during the switch sees that phone's state.
        field(VideoCallManager.class, "instance").set(null, manager);
        UserModel.setUserModel(user);
        TIMManager.getInstance().login(user.userId, user.userSig, null);
        // Runs what the IM login posted, such as a call signal that was waiting, before the test
        // looks at the screens.
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** The call screen the activity started next. */
    private ScreenPhoneActivity callScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ScreenPhoneActivity.class.getName(), next.getComponent().getClassName());
        // Opened through open() so that tearDown destroys it.
        return open(ScreenPhoneActivity.class, next);
    }

    private void destroy(Activity activity) {
        for (ActivityController<?> c : opened) {
            if (c.get() == activity) {
                c.pause().stop().destroy();
            }
        }
        // Runs what the destroy posted, such as leaving the room, so server state can be checked
        // straight after.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(Activity activity, int id) {
        // Returns the drawable resource the view's background was created from; the mute and
        // speaker icons are compared this way.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Who is in the room, as the server holds it. */
    private Set<String> roomUsers(int roomId) {
        Set<String> users = new HashSet<>();
        // The server's trtc/room endpoint returns the ids of the users in that room as its data
        // array.
        TestSupport.call(server, "trtc/room", "{\"room_id\":" + roomId + "}").getAsJsonArray("data").forEach(u -> users.add(u.getAsString()));
        return users;
    }

    private boolean trtc(String name) throws Exception {
        // Reads a private boolean field of TRTCCloud's shared instance by name.
        return (boolean) field(TRTCCloud.class, name).get(TRTCCloud.sharedInstance(app));
    }

    private int voiceOffPlays() {
        // Must equal the source that the app hands the player for the hang-up sound, since
        // Collections.frequency compares with equals.
        DataSource voiceOff = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.voice_off);
        return Collections.frequency(played, voiceOff);
    }

    /** A opens the chat with B and picks the call item of its menu: A's call screen opens, dialing. */
    private ScreenPhoneActivity dialFromChat() throws Exception {
        phone(a, phoneA);
        // A C2C conversation with B; convType holds the ordinal of the same type.
        ChatModel model = new ChatModel();
        model.convId = b.userId;
        model.conversationType = TIMConversationType.C2C;
        model.convType = TIMConversationType.C2C.ordinal();
        model.chatWith = "B";
        ChatActivity.start(app, model);
        ChatActivity chat = open(ChatActivity.class, shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        // The call entry has menu item id 1; its title is checked first so the test triggers the
        // voice call and not another item.
        MenuItem call = chat.getToolbar().getMenu().findItem(1);
        assertEquals("语音通话", call.getTitle().toString());
        chat.getToolbar().getMenu().performIdentifierAction(1, 0);
        ScreenPhoneActivity dialing = callScreen(chat);
        // The dialing screen names the callee by B's phone once the user lookup completes.
        await(() -> "13900000002".equals(text(dialing, R.id.tv_call_out_people)));
        assertEquals("取消", text(dialing, R.id.tv_middle));
        return dialing;
    }

    /** B's phone, showing its home screen, gets the signal and rings. */
    private ScreenPhoneActivity ringAtB() throws Exception {
        // B's home screen opens before the switch to B, so the incoming call, delivered by the IM
        // login in phone(), is started from that screen.
        BaseActivity home = open(BaseActivity.class, new Intent(app, BaseActivity.class));
        phone(b, phoneB);
        ScreenPhoneActivity ringing = callScreen(home);
        await(() -> "13900000001".equals(text(ringing, R.id.tv_call_in_people)));
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.arl_call_in_people).getVisibility());
        assertEquals("接听", text(ringing, R.id.tv_right));
        return ringing;
    }

    private static int roomOf(ScreenPhoneActivity screen) {
        // Reads the PhoneData extra the call screen was started with; both screens must carry the
        // same room.
        return IntentHelper.parseExtra(screen, PhoneData.class).roomId;
    }

    @Test
    public void answeredCallJoinsBothToTheRoomAndHangUpClosesBothScreens() throws Exception {
        ScreenPhoneActivity atA = dialFromChat();
        ScreenPhoneActivity atB = ringAtB();
        int room = roomOf(atB);
        assertEquals(roomOf(atA), room);

        // B answers and is in the room at once; A joins only after A's phone takes over and
        // receives the answer.
        click(atB, R.id.iv_right);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singleton(b.userId), roomUsers(room));

        phone(a, phoneA);
        assertEquals(new HashSet<>(Arrays.asList(a.userId, b.userId)), roomUsers(room));

        // Mute clears TRTC's localAudio and shows the voice-off icon; a second click restores
        // both.
        assertTrue(trtc("localAudio"));
        click(atA, R.id.iv_left);
        ShadowLooper.idleMainLooper();
        assertFalse(trtc("localAudio"));
        assertEquals(R.drawable.icon_phone_voice_off, icon(atA, R.id.iv_left));
        click(atA, R.id.iv_left);
        ShadowLooper.idleMainLooper();
        assertTrue(trtc("localAudio"));
        assertEquals(R.drawable.icon_phone_voice_on, icon(atA, R.id.iv_left));

        click(atA, R.id.iv_right);
        ShadowLooper.idleMainLooper();
        // Speaker: the audio route field must read 0 and the right icon must show sound on.
        assertEquals(0, (int) field(TRTCCloud.class, "audioRoute").get(TRTCCloud.sharedInstance(app)));
        assertEquals(R.drawable.icon_phone_sound_on, icon(atA, R.id.iv_right));

        // Cleared so that only the hang-up sounds from here on are counted.
        played.clear();
        click(atA, R.id.iv_middle);
        // Hang-up finishes A's screen at once; A leaves the room when the screen is destroyed, and
        // exactly one hang-up sound plays.
        assertTrue(atA.isFinishing());
        destroy(atA);
        assertEquals(Collections.singleton(b.userId), roomUsers(room));
        assertEquals(1, voiceOffPlays());

        // B's phone receives the hang-up on the switch, which finishes its screen; once it is
        // destroyed the room is empty.
        phone(b, phoneB);
        assertTrue(atB.isFinishing());
        destroy(atB);
        assertTrue(roomUsers(room).isEmpty());
    }

    @Test
    public void rejectedCallClosesBothScreensWithOneHangUpSound() throws Exception {
        ScreenPhoneActivity atA = dialFromChat();
        ScreenPhoneActivity atB = ringAtB();

        played.clear();
        // B's left button rejects the ringing call and plays one hang-up sound.
        click(atB, R.id.iv_left);
        assertTrue(atB.isFinishing());
        destroy(atB);
        assertEquals(1, voiceOffPlays());
        // After the rejection neither phone is in the room.
        assertTrue(roomUsers(roomOf(atB)).isEmpty());

        phone(a, phoneA);
        // A's dialing screen closes once A's phone receives the rejection.
        assertTrue(atA.isFinishing());
    }

    @Test
    public void cancelledCallStopsTheRinging() throws Exception {
        ScreenPhoneActivity atA = dialFromChat();
        ScreenPhoneActivity atB = ringAtB();

        phone(a, phoneA);
        // A's middle button cancels while dialing; B's ringing screen finishes once B's phone
        // receives the cancel.
        click(atA, R.id.iv_middle);
        assertTrue(atA.isFinishing());
        destroy(atA);

        phone(b, phoneB);
        assertTrue(atB.isFinishing());
    }
}
