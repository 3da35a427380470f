/*
 * Drives the main screen end to end under Robolectric against an API server started for each test,
 * covering the guide pages and first-install overlay, tab switching and badges, the version check,
 * re-login triggers, the talk service and the me tab. Each test calls serve to start the server
 * and store a logged-in user, then main to build and idle a MainActivity. Every controller main
 * builds goes into opened so tearDown can close it. setUp clears the AppPrefs and DeviceManager
 * singletons, the logger's appCode and the IM login, so one test's state doesn't carry into the
 * next. Most checks poll with await because server and IM answers arrive off the main thread.
 */
package com.renreren.talker;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belletor.pttlib.service.InterpttService;
import com.renreren.talker.activity.ForceUpdateActivity;
import com.renreren.talker.activity.MainActivity;
import com.renreren.talker.activity.login.GuideActivity;
import com.renreren.talker.activity.login.LoginActivity;
import com.renreren.talker.activity.me.InviteActivity;
import com.renreren.talker.activity.me.SettingActivity;
import com.renreren.talker.fragment.MessageFragment;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.DeviceManager;
import com.renreren.talker.util.FileLogger;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import server.ApiServer;
import talkserver.TalkServer;

import static com.renreren.talker.TestSupport.await;
import static com.renreren.talker.TestSupport.shown;
import static com.renreren.talker.TestSupport.call;
import static com.renreren.talker.TestSupport.click;
import static com.renreren.talker.TestSupport.newUser;
import static com.renreren.talker.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 guide pages and first-install overlay, J6 the main shell (tabs, badges, version check, re-login), J7 the me tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.ServiceHost.class, TestSupport.SelfStop.class})
public class MainShellTest {
    private Application app;
    private ApiServer server;
    private UserModel me;
    // Holds every controller built by main, so tearDown can close each activity even when a test
    // opens several.
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling each class's static instance field keeps a test from reusing the singleton, and
        // its prefs or connections, left by the previous test.
        for (Class<?> single : new Class<?>[]{AppPrefs.class, DeviceManager.class}) {
            set(single, null, "instance", null);
        }
        set(FileLogger.class, FileLogger.getInstance(), "appCode", null);
        // Clears any IM login left behind, such as the sender login in the badge test.
        TIMManager.getInstance().logout(null);
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : opened) {
            // Runs the remaining lifecycle steps in order, so each activity releases what it
            // started.
            controller.pause().stop().destroy();
        }
        DeviceManager.getInstance().release();
        TestSupport.ServiceHost.destroyAll();
        // server stays null if setUp or serve failed before starting it.
        if (server != null) {
            TestSupport.stop(server);
        }
    }

    // Writes a possibly private field by reflection; target is null for static fields, as setUp
    // uses for the singleton instances.
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Starts the server stand-in (answering the version check with appVersion, or the app's own) and a logged-in user. */
    private void serve(String appVersion) throws Exception {
        server = TestSupport.serve(appVersion);
        // newUser registers the user with the server, and making it the current user lets
        // MainActivity start logged in rather than opening login.
        me = newUser(server, "13700000001");
        UserModel.setUserModel(me);
    }

    private MainActivity main() {
        // setup runs create, start, resume and visible; idling the main looper afterwards lets
        // posted work such as fragment transactions run before the test inspects the screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static View tab(MainActivity main, int index) {
        // Children of tabbar are taken by position: 0 is messages, 1 contacts, 2 me, matching the
        // titles and fragments arrays in the tab test.
        return ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(index);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A stored field of the user as the server stand-in keeps it (the phone model isn't in any answer). */
    private String stored(String userId, String name) throws Exception {
        // Reads the server's users map directly because phone_type comes back in no response; the
        // record is looked up by user id and the field by name, so both must match the server's
        // own fields.
        Field users = ApiServer.class.getDeclaredField("users");
        users.setAccessible(true);
        Object user = ((Map<?, ?>) users.get(server)).get(userId);
        Field field = user.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(user);
    }

    @Test
    public void j5_guidePagesAndFirstInstallOverlay() throws Exception {
        serve(null);
        MainActivity main = main();
        // On a first run the overlay is visible and MainActivity has also started the guide.
        View overlay = main.findViewById(R.id.content_box);
        assertTrue(overlay.isShown());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

        // The guide is built from the very intent MainActivity sent.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_pager);
        assertNotNull(shown(pager, "你听我讲 即呼即应"));
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertNotNull(shown(pager, "数据安全"));
        // A full back press, down then up, on the second page steps back one page instead of
        // closing the guide: the pager returns to 0 and the activity keeps running.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(guide.isFinishing());
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>, so
        // this finds the third page once moving there has created it.
        Fragment last = guide.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.guide_pager + ":2");
        assertEquals("历史记录", ((TextView) last.getView().findViewById(R.id.guide_title)).getText().toString());
        // The enter button on the last page finishes the guide.
        last.getView().findViewById(R.id.btn_guide_enter).performClick();
        assertTrue(guide.isFinishing());

        // Dismissing the overlay is remembered: a second MainActivity has no content_box view at
        // all and doesn't start the guide again.
        click(main, R.id.bt_i_know);
        assertFalse(overlay.isShown());
        MainActivity again = main();
        assertNull(again.findViewById(R.id.content_box));
        assertFalse(started(again, GuideActivity.class));
    }

    @Test
    public void j6_tabsShowTheirFragmentAndTitle() throws Exception {
        serve(null);
        MainActivity main = main();
        // The message tab is the one selected at start.
        assertEquals("消息", main.getSupportActionBar().getTitle().toString());
        String[] titles = {"消息", "通讯录", "我的"};
        int[] fragments = {R.id.fragment_message, R.id.fragment_contact, R.id.fragment_me};
        // Visits tabs 1, 2 then 0 so every click leaves a different tab and the last returns to
        // the start; after each, only the fragment at that index is visible.
        for (int index : new int[]{1, 2, 0}) {
            tab(main, index).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(titles[index], main.getSupportActionBar().getTitle().toString());
            for (int i = 0; i < fragments.length; i++) {
                assertEquals(i == index, !main.getSupportFragmentManager().findFragmentById(fragments[i]).isHidden());
            }
        }
    }

    @Test
    public void j6_startLogsInImAsksPermissionsAndUploadsPhoneModel() throws Exception {
        serve(null);
        MainActivity main = main();
        // The IM login uses the stored user's id.
        assertEquals(me.userId, TIMManager.getInstance().getLoginUser());
        Intent ask = shadowOf(main).getNextStartedActivity();
        // Start-up may start other activities first, so intents are consumed in order until the
        // permission request appears.
        while (ask != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(ask.getAction())) {
            ask = shadowOf(main).getNextStartedActivity();
        }
        String[] asked = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION)));
        // The phone model upload is asynchronous, so this polls phone_type until it equals
        // Build.MODEL; reflection errors are rethrown as AssertionError.
        await(() -> {
            try {
                return Build.MODEL.equals(stored(me.userId, "phone_type"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The same app version appears in the force update screen's tips.
        assertEquals("2.1.6", stored(me.userId, "app_version"));
        assertFalse(started(main, LoginActivity.class));
    }

    @Test
    public void j6_unreadBadgeFollowsReceivedMessages() throws Exception {
        serve(null);
        // Another user logs into the IM SDK, sends one text to me and logs out before MainActivity
        // starts, so the message is waiting unread when me logs in.
        UserModel other = newUser(server, "13700000002");
        TIMManager.getInstance().login(other.userId, other.userSig, null);
        TIMMessage message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText("hi");
        message.addElement(elem);
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, me.userId).sendMessage(message, null);
        TIMManager.getInstance().logout(null);
        ShadowLooper.idleMainLooper();

        MainActivity main = main();
        // The message tab shows 1 once conversations load, and the action bar title carries the
        // count in parentheses.
        await(() -> shown(tab(main, 0), "1") != null);
        assertEquals("消息(1)", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void j6_approvalsBadgeShowsPendingApplicants() throws Exception {
        serve(null);
        // me creates a team and its team_head_id is read from the answer; the applicant then
        // applies to it, leaving one pending application.
        String team = call(server, "teamHead/saveTeamHead", "{\"userToken\":\"" + me.userToken + "\",\"team_name\":\"T\"}")
                .getAsJsonObject("data").get("team_head_id").getAsString();
        UserModel applicant = newUser(server, "13700000002");
        call(server, "teamHead/saveDetail", "{\"userToken\":\"" + applicant.userToken + "\",\"team_head_id\":\"" + team + "\"}");

        MainActivity main = main();
        tab(main, 2).performClick();
        // The pending count shows as a badge on the me tab.
        await(() -> shown(tab(main, 2), "1") != null);
    }

    @Test
    public void j6_sameVersionShowsNoUpdate() throws Exception {
        // Passing null makes the server answer with the app's own version, so neither a dialog nor
        // the force update screen may appear.
        serve(null);
        MainActivity main = main();
        await(() -> "imAndroid".equals(readAppCode()));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(started(main, ForceUpdateActivity.class));
    }

    /** Versions compare part by part: 2.0.10 is older than the app's 2.1.6, though its digits make a larger number. */
    @Test
    public void j6_olderVersionWithATwoDigitPartForcesNoUpdate() throws Exception {
        serve("2.0.10");
        // Status 2 is the one that opens the force update screen for a newer version. Compared
        // part by part, 2.0.10 against 2.1.6 is settled at the second part, 0 below 1, so it
        // counts as older; joined digits would compare 2010 with 216 and call it newer.
        server.versionStatus(2);
        MainActivity main = main();
        await(() -> "imAndroid".equals(readAppCode()));
        assertFalse(started(main, ForceUpdateActivity.class));
    }

    // Reads the FileLogger singleton's private appCode; reflection errors become AssertionError so
    // the call fits inside await lambdas.
    private static Object readAppCode() {
        try {
            Field field = FileLogger.class.getDeclaredField("appCode");
            field.setAccessible(true);
            return field.get(FileLogger.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void j6_newerVersionShowsOptionalUpdate() throws Exception {
        // A newer version with the default status gives the optional dialog rather than the forced
        // screen.
        serve("9.9.9");
        MainActivity main = main();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(shown(dialog.getWindow().getDecorView(), "检测到版本更新"));
        // Confirming closes the dialog and opens the download page in a view intent; earlier
        // starts such as the guide and the permission request are skipped over.
        shown(dialog.getWindow().getDecorView(), "确定").performClick();
        assertFalse(dialog.isShowing());
        Intent browse = shadowOf(main).getNextStartedActivity();
        while (browse != null && !Intent.ACTION_VIEW.equals(browse.getAction())) {
            browse = shadowOf(main).getNextStartedActivity();
        }
        assertEquals("https://www.pgyer.com/520l", browse.getDataString());
    }

    @Test
    public void forcedUpdateStartsForceUpdateScreen() throws Exception {
        serve("9.9.9");
        // With status 2 a newer version skips the dialog and starts the force update screen.
        server.versionStatus(2);
        MainActivity main = main();
        Intent[] next = new Intent[1];
        await(() -> {
            // Each poll drains started intents until one names ForceUpdateActivity; an intent
            // without a component, such as the permission request, counts as no match. The array
            // lets the lambda record the match, since it can only capture effectively final
            // locals.
            for (Intent i = shadowOf(main).getNextStartedActivity(); i != null && next[0] == null; i = shadowOf(main).getNextStartedActivity()) {
                if (ForceUpdateActivity.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) {
                    next[0] = i;
                }
            }
            return next[0] != null;
        });
        assertNull(ShadowDialog.getLatestDialog());
        ForceUpdateActivity force = Robolectric.buildActivity(ForceUpdateActivity.class, next[0]).setup().get();
        // The tips put the current version on one line and the required one on the next.
        assertEquals("你当前的版本是2.1.6\n需要升级到9.9.9才能使用", text(force, R.id.tv_tips));
    }

    @Test
    public void j6_serverAddressChangeAsksForLoginAgain() throws Exception {
        serve(null);
        // A stored base address that differs from the client's makes MainActivity open login,
        // store the client's base url and clear the current user.
        AppPrefs.getInstance().putString("base", "http://10.0.0.1:8080/");
        MainActivity main = main();
        assertTrue(started(main, LoginActivity.class));
        assertEquals(ApiClient.getInstance().baseUrl, AppPrefs.getInstance().getString("base"));
        assertNull(UserModel.getUserModel());
    }

    @Test
    public void j6_mainWithNoStoredUserAsksForLogin() throws Exception {
        // The server runs but no user is created or stored.
        server = TestSupport.serve(null);
        UserModel.setUserModel(null);
        MainActivity main = main();
        assertTrue(started(main, LoginActivity.class));
    }

    @Test
    public void talkServiceStartsFromMainAndItsNotificationOpensMain() throws Exception {
        serve(null);
        // Port 0 gives the talk server a free port; pointing the client's domain at it makes the
        // service connect locally, and the finally block restores the domain because ApiClient
        // isn't reset in setUp.
        TalkServer talk = TalkServer.start(0);
        String domain = ApiClient.getInstance().domain;
        ApiClient.getInstance().domain = "127.0.0.1:" + talk.port();
        try {
            main();
            // The first service MainActivity starts is the talk service.
            assertEquals(InterpttService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

            // Logs in with the fixed PTT password and ignores the result callback; the foreground
            // notification appears once the service is connected.
            DeviceManager.getInstance().login(me.userId, MessageFragment.PTT_PASSWORD, type -> { }, null);
            await(() -> shadowOf(TestSupport.ServiceHost.running(InterpttService.class)).getLastForegroundNotification() != null);
            InterpttService service = TestSupport.ServiceHost.running(InterpttService.class);
            // The notification's content intent is the one it will fire, and it opens
            // MainActivity.
            Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        } finally {
            // Disconnects before stopping the talk server so the service doesn't keep a live
            // connection.
            DeviceManager.getInstance().disconnect();
            talk.stop();
            ApiClient.getInstance().domain = domain;
        }
    }

    /** The server can't be reached when the me tab loads: a pull there ends, and the team loaded later still opens the invitation. */
    @Test
    public void j7_meTabWithoutItsProfileEndsThePullAndStillInvites() throws Exception {
        serve(null);
        // The team exists on the server so the invite row can appear once the me tab loads it.
        call(server, "teamHead/saveTeamHead", "{\"userToken\":\"" + me.userToken + "\",\"team_name\":\"T\"}");
        String url = ApiClient.getInstance().baseUrl;
        // Nothing listens on port 1, so every request the me tab makes fails.
        ApiClient.getInstance().baseUrl = "http://127.0.0.1:1/";
        MainActivity main = main();
        tab(main, 2).performClick();
        SmartRefreshLayout refresh = main.getSupportFragmentManager().findFragmentById(R.id.fragment_me).getView().findViewById(R.id.refreshLayout);
        // Even with its loads failing, the pull must finish rather than stay refreshing.
        TestSupport.pullUntilItEnds(refresh);

        ApiClient.getInstance().baseUrl = url;
        // Switching away and back makes the me tab load again, now from the real address, and the
        // invite row shows once the team arrives.
        tab(main, 1).performClick();
        tab(main, 2).performClick();
        await(() -> main.findViewById(R.id.arl_invite).isShown());
        click(main, R.id.arl_invite);
        assertTrue(started(main, InviteActivity.class));
    }

    @Test
    public void j7_meTabShowsProfileSilenceAndLinks() throws Exception {
        serve(null);
        // Sets name and company on the server before launch, so the me tab reads them from its
        // profile load.
        call(server, "imuser/updateUser", "{\"userToken\":\"" + me.userToken + "\",\"user_id\":\"" + me.userId
                + "\",\"user_name\":\"Li Lei\",\"companyName\":\"Acme\"}");
        MainActivity main = main();
        tab(main, 2).performClick();
        await(() -> "Li Lei".equals(text(main, R.id.tv_name)));
        assertEquals("Acme", text(main, R.id.tv_company));

        assertFalse(AppPrefs.getInstance().isSilenceMode());
        // Flipping the switch writes the silence flag straight into AppPrefs.
        click(main, R.id.switch_silence);
        assertTrue(AppPrefs.getInstance().isSilenceMode());

        click(main, R.id.arl_setting);
        assertTrue(started(main, SettingActivity.class));
    }
}
