/*
 * Robolectric tests that drive the chat, conversation-list, group, search, scan, complaint and
 * contact screens against a local ApiServer, which setUp starts fresh for every test along with
 * two newly registered users. A test switches the logged-in IM user with imLogin, so one test
 * plays both sides of an exchange in turn: it sends under one login and checks what arrived under
 * the other. The helpers build teams and departments through server calls. They also create IM
 * groups and read history and member lists by wrapping SDK callbacks and then draining the main
 * looper. The test methods share state only through the fields. The department field is filled by
 * teamWithBothUsers, so that helper must run before any code that reads department.
 */
package com.renreren.talker;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belletor.pttlib.service.InterpttService;

import com.google.gson.JsonArray;
import com.renreren.talker.activity.ScanActivity;
import com.renreren.talker.activity.SearchActivity;
import com.renreren.talker.activity.chat.ChatActivity;
import com.renreren.talker.activity.contact.EditDepartmentActivity;
import com.renreren.talker.activity.message.ChooseContactActivity;
import com.renreren.talker.activity.message.ComplainCompleteActivity;
import com.renreren.talker.activity.message.ComplainDoActivity;
import com.renreren.talker.activity.message.ComplainSelectActivity;
import com.renreren.talker.activity.message.ContactsActivity;
import com.renreren.talker.activity.message.DeleteGroupMemberActivity;
import com.renreren.talker.activity.message.GroupCodeActivity;
import com.renreren.talker.activity.message.GroupInfoActivity;
import com.renreren.talker.activity.message.ModifyGroupNameActivity;
import com.renreren.talker.activity.message.MoreGroupMemberActivity;
import com.renreren.talker.activity.message.PersonInfoActivity;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.event.ConversationHolder;
import com.renreren.talker.fragment.MessageFragment;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.Department;
import com.renreren.talker.model.MsgCustomModel;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.DeviceManager;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.JsonUtils;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.qcloud.tim.uikit.component.photoview.PhotoViewActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import server.ApiServer;

import static com.renreren.talker.TestSupport.await;
import static com.renreren.talker.TestSupport.shown;
import static com.renreren.talker.TestSupport.click;
import static com.renreren.talker.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16 conversation list, J17 chat, J18 groups, J19 search, J20 scan, J21 complain, J22 contacts. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * Some tests stop this server and start a new one on the same port, then store the new one
     * here, so tearDown always stops the server that is running at the end.
     */
    private ApiServer server;
    private UserModel a;
    private UserModel b;
    /**
     * Stays null until teamWithBothUsers runs; departmentGroupChatReachesItsMembers relies on that
     * call having set it.
     */
    private String department;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts with its own server and two users registered
        // on it, and no group, team or message carries over from another test.
        server = TestSupport.serve(null);
        a = TestSupport.newUser(server, "13900000001");
        b = TestSupport.newUser(server, "13900000002");
    }

    @After
    public void tearDown() {
        // Stops whichever server the field holds now, including one that a test restarted part-way
        // through.
        TestSupport.stop(server);
    }

    /**
     * Sets the app's current user before logging in, so app code that reads UserModel while the
     * login is handled already sees this user. No callback is passed, so a failed login shows only
     * through later assertions. Idling the main looper lets the work posted by the login finish
     * before the test goes on.
     */
    private static void imLogin(UserModel user) {
        UserModel.setUserModel(user);
        TIMManager.getInstance().login(user.userId, user.userSig, null);
        ShadowLooper.idleMainLooper();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so calling this twice on the same
     * source takes that source's successive intents. The activity is built from the real intent so
     * that its extras arrive as they would in the app. If nothing was started, next is null and
     * the test fails here.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Opens the one group of contacts the chooser lists, ticks the one contact in it and confirms. */
    private static void chooseOnlyContact(ChooseContactActivity choose) {
        // The chooser first shows a single collapsed group row. Tapping it expands the group to
        // two rows, with the contact at index 1, and the tick is placed on that row's iv_choose
        // view.
        RecyclerView contacts = choose.findViewById(R.id.recyclerView);
        await(() -> contacts.getChildCount() == 1);
        contacts.getChildAt(0).performClick();
        await(() -> contacts.getChildCount() == 2);
        contacts.getChildAt(1).findViewById(R.id.iv_choose).performClick();
        // Lets the tick update the chosen state before confirm reads it.
        ShadowLooper.idleMainLooper();
        click(choose, R.id.btn_confirm);
    }

    /** The newest text of the conversation as the app reads its history (group tips pass over), or null. */
    private static String lastText(TIMConversation conversation) {
        // A one-element array is used because the anonymous callback cannot assign a local
        // variable; the element stays null if onError runs or if no text is found.
        String[] text = new String[1];
        // Integer.MAX_VALUE asks for every stored message. The loop keeps the first message in the
        // returned order whose first element is a text element. A message that starts with any
        // other element, such as a group tip, is skipped.
        conversation.getLocalMessage(Integer.MAX_VALUE, null, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(List<TIMMessage> messages) {
                for (TIMMessage message : messages) {
                    if (text[0] == null && message.getElement(0) instanceof TIMTextElem) {
                        text[0] = ((TIMTextElem) message.getElement(0)).getText();
                    }
                }
            }
        });
        // The result is read only after the looper is idled, so any callback posted to the main
        // thread has run by then.
        ShadowLooper.idleMainLooper();
        return text[0];
    }

    /** The logged-in user's chat with b, opened. */
    private ChatActivity chatWithB() {
        // The conversation type is set twice, once as the enum and once as its ordinal, because
        // ChatModel carries both fields.
        ChatModel model = new ChatModel();
        model.convId = b.userId;
        model.conversationType = TIMConversationType.C2C;
        model.convType = TIMConversationType.C2C.ordinal();
        model.chatWith = "B";
        Application app = RuntimeEnvironment.getApplication();
        // The chat is started from the application context, so its intent is taken from the
        // application's shadow and not from an activity's.
        ChatActivity.start(app, model);
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ChatActivity.class, next).setup().get();
    }

    @Test
    public void chatSendsTextThatTheOtherUserReceives() {
        // a sends the text. b then logs in on the same SDK instance and finds it stored as one
        // unread message in the C2C conversation keyed by a's id. The emptied input field shows
        // that sending clears what was typed.
        imLogin(a);
        ChatActivity chat = chatWithB();

        type(chat, R.id.et_message, "hello B");
        click(chat, R.id.btn_send);
        ShadowLooper.idleMainLooper();
        assertNotNull(shown(chat.findViewById(R.id.recyclerView), "hello B"));
        assertEquals("", ((TextView) chat.findViewById(R.id.et_message)).getText().toString());

        imLogin(b);
        TIMConversation received = TIMManager.getInstance().getConversation(TIMConversationType.C2C, a.userId);
        assertEquals("hello B", lastText(received));
        assertEquals(1, received.getUnreadMessageNum());
    }

    /** The message tab, on a screen of its own. */
    private static MessageFragment messageTab() {
        // commitNow adds the fragment synchronously, so its view exists as soon as this returns
        // and callers can look up views in it at once.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        MessageFragment fragment = new MessageFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * A's text to B, then B's login: two logins against the server, as two runs of the app would be.
     * Had the text come on this day of last year, its row would show its full date, not the time alone.
     */
    @Test
    public void conversationListShowsReceivedMessageWithUnreadCount() {
        // The text is sent while a is logged in. b's login afterwards picks it up as one unread
        // message, and the title and the badge both show the count 1.
        imLogin(a);
        TestSupport.sendText(b.userId, "are you there");

        imLogin(b);
        MessageFragment fragment = messageTab();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        await(() -> shown(list, "are you there") != null);
        View row = list.getChildAt(0);
        assertEquals("1", ((TextView) row.findViewById(R.id.badge_view)).getText().toString());
        assertEquals("消息(1)", fragment.getTitle());

        // Builds a moment one year back on the same day of the year. If today is day 100 of year
        // Y, lastYear is day 100 of Y-1. Setting DAY_OF_YEAR again keeps the day the same even
        // when only one of the two years is a leap year.
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        lastYear.set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        // The message keeps its timestamp in seconds, hence the division by 1000. The field is
        // written by reflection so that the stored message looks a year old without a new message
        // being sent.
        ReflectionHelpers.setField(TIMManager.getInstance().getConversation(TIMConversationType.C2C, a.userId).getLastMsg(),
                "timestamp", lastYear.getTimeInMillis() / 1000);
        // The refresh event makes the list bind its rows again, so the row reads the changed
        // timestamp. Its time text must then begin with the year Y-1 and the year character.
        MessageFragment.postRefreshEvent();
        ShadowLooper.idleMainLooper();
        String time = ((TextView) list.getChildAt(0).findViewById(R.id.tv_time)).getText().toString();
        assertTrue(time, time.startsWith(lastYear.get(Calendar.YEAR) + "年"));
    }

    /** The tab's view is made again (back from the back stack); then locks are answered, refused and granted, after the tab has gone. */
    @Test
    public void tabTakesItsViewAgainAndLetsLocksAnsweredAfterItWent() {
        // Detaching and attaching again destroys the fragment's view and makes a new one, as a
        // return from the back stack does, and the later lock events must work on that second
        // view.
        imLogin(a);
        MessageFragment fragment = messageTab();
        FragmentManager tabs = fragment.getParentFragmentManager();
        tabs.beginTransaction().detach(fragment).commitNow();
        tabs.beginTransaction().attach(fragment).commitNow();

        // The same lock event is posted twice: first with no current user, then with a as the
        // current user. The fragment is removed before the queued calls are answered, so their
        // replies arrive after the tab has gone. The test passes only if the talk service was
        // started and nothing failed along the way.
        talkServiceWithNoServer();
        ConversationHolder lock = new ConversationHolder();
        lock.peerId = b.userId;
        lock.type = TIMConversationType.C2C;
        UserModel.setUserModel(null);
        EventBus.getDefault().post(lock);
        UserModel.setUserModel(a);
        EventBus.getDefault().post(lock);
        tabs.beginTransaction().remove(fragment).commitNow();
        TestSupport.answerCalls();
        assertEquals(InterpttService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Disconnects the DeviceManager singleton so that its connection does not outlast this
        // test.
        DeviceManager.getInstance().disconnect();
    }

    /** The talk service bound as the app binds it; its logins go to a port where no talk server listens. */
    private static void talkServiceWithNoServer() {
        // The domain is changed only while the new DeviceManager is being made, so that instance
        // takes the unreachable address. Every other ApiClient call still goes to the test server
        // once the old domain is put back.
        String domain = ApiClient.getInstance().domain;
        ApiClient.getInstance().domain = "127.0.0.1:1";
        // Clearing the static instance makes getInstance build a new manager now, while the
        // unreachable domain is in place.
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        DeviceManager.getInstance();
        ApiClient.getInstance().domain = domain;
        Application app = RuntimeEnvironment.getApplication();
        // After this call, a bindService from the app for InterpttService receives the binder of a
        // service made by Robolectric instead of failing.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InterpttService.class),
                Robolectric.buildService(InterpttService.class).create().get().onBind(null));
    }

    /** B's lock of the chat with A (B's id sorts after A's), kept by the server from an earlier run, is taken up again with A. */
    @Test
    public void lockKeptFromAnEarlierRunIsTakenUpAgainWithThePeer() {
        imLogin(b);
        // The channel name and key come from DeviceManager itself, so the lock placed on the
        // server below is the same one that the app's lookup will look for.
        String name = DeviceManager.getInstance().buildConversationName(a.userId, TIMConversationType.C2C.ordinal());
        String key = DeviceManager.getInstance().getConversationKey(a.userId, TIMConversationType.C2C.ordinal());
        // Locks the channel on the server as b's earlier run would have left it, before the tab
        // starts.
        TestSupport.call(server, "userChannel/requestUserChannel", "{\"userToken\":\"" + b.userToken + "\",\"user_channel_id\":\"" + key
                + "\",\"source_id\":\"" + name + "\"}");
        talkServiceWithNoServer();
        messageTab();
        TestSupport.answerCalls();
        // After the tab has started and the queued calls are answered, the server must report
        // exactly one checked locked channel for b, and its source_id must be the name built
        // above.
        JsonArray channels = TestSupport.call(server, "userChannel/getCheckedLockedUserChannels", "{\"userToken\":\"" + b.userToken + "\"}").getAsJsonArray("data");
        assertEquals(1, channels.size());
        assertEquals(name, channels.get(0).getAsJsonObject().get("source_id").getAsString());
        DeviceManager.getInstance().disconnect();
    }

    /** The system lists no task of the app (as when it is in the background): a received text is told by the unread notification. */
    @Test
    public void textReceivedWithNoTaskListedIsNotified() {
        // The preference is switched on before any message arrives, so b's login delivers the text
        // with notifications already enabled.
        AppPrefs.getInstance().setNewMessageReceive(true);
        imLogin(a);
        TestSupport.sendText(b.userId, "are you there");
        imLogin(b);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void titleTellsWhileTheServerCannotBeReached() throws Exception {
        imLogin(a);
        MessageFragment fragment = messageTab();
        // The server is stopped and then started again on the same port, so the address the app
        // already uses reaches it again. The restarted server is stored in the field so that
        // tearDown stops it. The title first has to show the not-connected form and then return to
        // the plain title.
        int port = server.port();
        server.stop();
        await(() -> "消息(未连接)".equals(fragment.getTitle()));
        server = ApiServer.start(port, null);
        await(() -> "消息".equals(fragment.getTitle()));
    }

    @Test
    public void blacklistedPartnersTextsNoLongerArrive() {
        imLogin(a);
        ChatModel model = new ChatModel();
        model.convId = b.userId;
        model.chatWith = "B";
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // a opens b's profile. The label's parent row is the element that takes the click, and the
        // confirm button in the dialog adds b to the blacklist.
        PersonInfoActivity.start(host, model);
        PersonInfoActivity info = follow(host, PersonInfoActivity.class);
        ((View) shown(info.getWindow().getDecorView(), "加入黑名单").getParent()).performClick();
        TestSupport.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");

        imLogin(b);
        // b sends to a after being blacklisted. When a logs in again, the C2C conversation with b
        // must have no last message at all.
        TestSupport.sendText(a.userId, "still there?");
        imLogin(a);
        assertNull(TIMManager.getInstance().getConversation(TIMConversationType.C2C, b.userId).getLastMsg());
    }

    /** a's team holds a department with a and b (kept in department), as the contact picker lists them; returns the team id. */
    private String teamWithBothUsers() {
        // The order of these calls matters. a creates the team and then the Sales department, b
        // applies to the team, and a approves b with status 1 and the Sales department id. Finally
        // a adds itself to Sales. The approval must follow b's application, and the chained
        // assignment stores the department id in the field as well.
        String team = TestSupport.call(server, "teamHead/saveTeamHead", "{\"userToken\":\"" + a.userToken + "\",\"team_name\":\"T\"}")
                .getAsJsonObject("data").get("team_head_id").getAsString();
        String dept = department = TestSupport.call(server, "departmentHead/saveDepartmentHead", "{\"userToken\":\"" + a.userToken
                + "\",\"team_head_id\":\"" + team + "\",\"department_name\":\"Sales\"}").getAsJsonObject("data").get("department_head_id").getAsString();
        TestSupport.call(server, "teamHead/saveDetail", "{\"userToken\":\"" + b.userToken + "\",\"team_head_id\":\"" + team + "\"}");
        TestSupport.call(server, "teamHead/updateDetailStatus", "{\"userToken\":\"" + a.userToken + "\",\"team_head_id\":\"" + team
                + "\",\"user_id\":\"" + b.userId + "\",\"status\":1,\"department_head_id\":\"" + dept + "\"}");
        TestSupport.call(server, "departmentHead/saveDetail", "{\"userToken\":\"" + a.userToken + "\",\"department_head_id\":\"" + dept
                + "\",\"user_id\":\"" + a.userId + "\"}");
        return team;
    }

    /** A new user whom a, the team's manager, let into the team. */
    private UserModel teamMember(String team, String phone) {
        UserModel user = TestSupport.newUser(server, phone);
        // The user applies and a approves with status 1 but gives no department id, so this user
        // is in the team but in no department. departmentContactsListOnlyItsMembers depends on
        // that.
        TestSupport.call(server, "teamHead/saveDetail", "{\"userToken\":\"" + user.userToken + "\",\"team_head_id\":\"" + team + "\"}");
        TestSupport.call(server, "teamHead/updateDetailStatus", "{\"userToken\":\"" + a.userToken + "\",\"team_head_id\":\"" + team
                + "\",\"user_id\":\"" + user.userId + "\",\"status\":1}");
        return user;
    }

    /** a, the team's manager, makes a second department, Ops, with these users (ids joined by commas). */
    private void opsWith(String team, String userIds) {
        // The ids go to the server as a single comma-joined user_id value, so one call adds every
        // listed user to Ops.
        String ops = TestSupport.call(server, "departmentHead/saveDepartmentHead", "{\"userToken\":\"" + a.userToken + "\",\"team_head_id\":\""
                + team + "\",\"department_name\":\"Ops\"}").getAsJsonObject("data").get("department_head_id").getAsString();
        TestSupport.call(server, "departmentHead/saveDetail", "{\"userToken\":\"" + a.userToken + "\",\"department_head_id\":\"" + ops
                + "\",\"user_id\":\"" + userIds + "\"}");
    }

    /** The chooser's second department (Ops, with c), tapped open while the first (Sales) closes, lists c right under it. */
    @Test
    public void departmentOpenedWhileTheOneAboveClosesListsItsMemberUnderIt() {
        // c is only in Ops, and a is in both Sales and Ops. At the start the chooser lists two
        // rows, Sales and Ops. Opening Sales gives three rows (Sales, b, Ops), which shows that a
        // gets no row of its own.
        String team = teamWithBothUsers();
        UserModel c = teamMember(team, "13900000003");
        opsWith(team, a.userId + "," + c.userId);
        imLogin(a);
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ChooseContactActivity.start(host, null, null);
        RecyclerView contacts = follow(host, ChooseContactActivity.class).findViewById(R.id.recyclerView);
        await(() -> contacts.getChildCount() == 2);
        contacts.getChildAt(0).performClick();
        await(() -> contacts.getChildCount() == 3);
        // Ops is tapped first and Sales straight after, with no wait in between, so one department
        // closes while the other opens. The result must be three rows: Sales, Ops, and c under Ops
        // at index 2.
        contacts.getChildAt(2).performClick();
        contacts.getChildAt(0).performClick();
        await(() -> contacts.getChildCount() == 3 && shown(contacts.getChildAt(2), "13900000003") != null);
        assertNotNull(shown(contacts.getChildAt(1), "Ops"));
    }

    @Test
    public void departmentGroupChatReachesItsMembers() {
        // b opens Sales from the department screen and sends to its group chat. a then finds a
        // group conversation whose id is the department id and whose name is Sales, holding the
        // text as one unread message.
        teamWithBothUsers();
        imLogin(b);
        Department sales = new Department();
        sales.department_head_id = department;
        sales.department_name = "Sales";
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        IntentHelper.startActivityWithData(host, sales, EditDepartmentActivity.class);
        EditDepartmentActivity edit = follow(host, EditDepartmentActivity.class);
        TestSupport.clickText(edit, "部门群聊");
        ChatActivity chat = follow(edit, ChatActivity.class);
        type(chat, R.id.et_message, "stand-up at nine");
        click(chat, R.id.btn_send);
        ShadowLooper.idleMainLooper();

        imLogin(a);
        TIMConversation group = TIMManager.getInstance().getConversation(TIMConversationType.Group, department);
        assertEquals("stand-up at nine", lastText(group));
        assertEquals(1, group.getUnreadMessageNum());
        assertEquals("Sales", group.getGroupName());
    }

    @Test
    public void createsGroupWithChosenContactAndRenamesIt() {
        // The group is created asynchronously after confirm, so the test waits until the chooser
        // has started the chat before following it.
        teamWithBothUsers();
        imLogin(a);
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ChooseContactActivity.start(host, null, null);
        ChooseContactActivity choose = follow(host, ChooseContactActivity.class);
        chooseOnlyContact(choose);
        await(() -> shadowOf(choose).peekNextStartedActivity() != null);
        ChatActivity chat = follow(choose, ChatActivity.class);

        // Takes the group id out of the JSON in the chatModel extra by capturing the convId value.
        // For an extra such as {"convId":"g1",...} the result is g1.
        String groupId = chat.getIntent().getStringExtra("chatModel").replaceAll(".*\"convId\":\"([^\"]+)\".*", "$1");
        assertEquals(new HashSet<>(Arrays.asList(a.userId, b.userId)), groupMembers(groupId));

        ModifyGroupNameActivity.start(chat, groupId, "old");
        ModifyGroupNameActivity rename = follow(chat, ModifyGroupNameActivity.class);
        // A name of blank spaces must be rejected with a toast, and the screen must stay open. A
        // real name must make the screen finish.
        type(rename, R.id.et_name, "  ");
        click(rename, R.id.btn_confirm);
        ShadowLooper.idleMainLooper();
        assertEquals("请输入名字", ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isFinishing());
        type(rename, R.id.et_name, "Night shift");
        click(rename, R.id.btn_confirm);
        ShadowLooper.idleMainLooper();
        assertTrue(rename.isFinishing());

        imLogin(b);
        TIMConversation group = TIMManager.getInstance().getConversation(TIMConversationType.Group, groupId);
        assertEquals("Night shift", group.getGroupName());
        // After b logs in, the group carries the new name. Its newest text is a group tip that
        // begins with the expected greeting prefix.
        assertTrue(lastText(group).startsWith("欢迎"));
    }

    /** An IM session of the user's own, as another run of the app holds it. */
    private String imSession(UserModel user) {
        // Logs the user in directly through the server's im endpoint. This gives a second session,
        // separate from the SDK login in the test, through which a message can be sent as if from
        // another device.
        return TestSupport.call(server, "im/login", "{\"user\":\"" + user.userId + "\",\"sig\":\"" + user.userSig + "\"}")
                .get("session").getAsString();
    }

    /** b's other run sends a pictures (PNGs 20 + i wide, 10 high); a's chat with b opens on them, those shown downloaded. */
    private ChatActivity pictureChat(int count) {
        // Each picture is a PNG 20 + i pixels wide and 10 high, so picture i can be told apart by
        // its width. The first is 20 wide, and with 12 pictures the last is 31 wide. Each upload
        // returns a file id, and that id is used for both the thumbnail and the original image of
        // the message.
        String session = imSession(b);
        for (int i = 0; i < count; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(20 + i, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            String file = TestSupport.call(server, "imuser/uploadPhoto", "{\"userToken\":\"" + b.userToken + "\",\"fileBase64Str\":\""
                    + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}").get("data").getAsString();
            TestSupport.call(server, "im/send", "{\"session\":\"" + session + "\",\"type\":\"C2C\",\"peer\":\"" + a.userId
                    + "\",\"online\":false,\"msg\":{\"elems\":[{\"images\":[{\"type\":\"Thumb\",\"uuid\":\"" + file
                    + "\"},{\"type\":\"Original\",\"uuid\":\"" + file + "\"}]}]}}");
        }
        // a logs in only after all pictures are sent, so the chat opens on them. The wait ends
        // once the first visible row has a drawable, meaning at least one download has finished.
        imLogin(a);
        ChatActivity chat = chatWithB();
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        await(() -> list.getChildCount() > 0 && ((ImageView) list.getChildAt(0).findViewById(R.id.content_image_iv)).getDrawable() != null);
        return chat;
    }

    /** A long press on a picture opens its menu, and its release no preview; a tap opens the preview. */
    @Test
    public void longPressOnAPictureOpensOnlyItsMenu() {
        View picture = pictureChat(1).findViewById(R.id.content_image_iv);
        // The down event is held for a full second of looper time before the up event, which is
        // longer than a long press takes. The up event reuses the down time, so both events belong
        // to the same gesture.
        long down = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        picture.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        Application app = RuntimeEnvironment.getApplication();
        // The long press must leave a popup menu showing and must start no activity. Only a
        // separate tap may open the photo viewer.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        picture.performClick();
        assertEquals(PhotoViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Pictures scrolled away and back before their downloads end each show their own picture. */
    @Test
    public void picturesScrolledAwayAndBackShowTheirOwn() {
        RecyclerView list = pictureChat(12).findViewById(R.id.recyclerView);
        // Scrolling to the top and back again rebinds rows while downloads may still be pending. A
        // row at adapter position 5 must end up showing the 25-pixel-wide picture and not one from
        // a recycled row.
        list.scrollBy(0, -10_000);
        list.scrollBy(0, 10_000);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Drawable shown = ((ImageView) row.findViewById(R.id.content_image_iv)).getDrawable();
            // The cast assumes that every loaded picture is shown as a RoundedBitmapDrawable.
            assertEquals(20 + list.getChildAdapterPosition(row), ((RoundedBitmapDrawable) shown).getBitmap().getWidth());
        }
    }

    /** A renames a group in A's run (played through the server): B's running list shows the new name and the change. */
    @Test
    public void runningListShowsGroupChangedByAnotherMember() {
        imLogin(a);
        // a creates the group with b as a member before b logs in. The rename is then sent through
        // a's server session, outside the SDK, while b's list is showing, and the list must pick
        // up the new name and add a change tip.
        String groupId = group("Day shift", b.userId);
        imLogin(b);
        RecyclerView list = messageTab().getView().findViewById(R.id.recyclerView);
        await(() -> shown(list, "Day shift") != null);
        TestSupport.call(server, "im/group/modify", "{\"session\":\"" + imSession(a) + "\",\"group\":\"" + groupId + "\",\"name\":\"Night shift\"}");
        await(() -> shown(list, "Night shift") != null);
        assertNotNull(shown(list, "[群信息变更]"));
    }

    @Test
    public void searchFindsSentTextAndOpensItsChat() {
        imLogin(a);
        // The message that sendText returns is kept, so its unique id can later be found in the
        // chat that the search result opens.
        TIMMessage message = TestSupport.sendText(b.userId, "meet at gate 7");

        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        SearchActivity.start(host);
        SearchActivity search = follow(host, SearchActivity.class);
        type(search, R.id.et_search, "gate 7");
        ((EditText) search.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = search.findViewById(R.id.recyclerView);
        await(() -> shown(results, "meet at gate 7") != null);
        View row = shown(results, "meet at gate 7");
        // shown returns the matching text view, so the loop climbs its parents until it reaches
        // the row that is a direct child of the list, because that row is what takes the click.
        while (row.getParent() != results) {
            row = (View) row.getParent();
        }
        row.performClick();
        ChatActivity chat = follow(search, ChatActivity.class);
        // The opened chat must point at the message that was found, through the msgId field in its
        // chatModel extra.
        assertTrue(chat.getIntent().getStringExtra("chatModel").contains("\"msgId\":" + message.getMsgUniqueId()));
    }

    /** A private group that the logged-in user owns, with these other members. */
    private static String group(String name, String... members) {
        // The group is made with type Private. The id stays null if creation fails or its callback
        // has not run by the time the looper is idle. When no members are given, the logged-in
        // owner is the only member.
        TIMGroupManager.CreateGroupParam param = new TIMGroupManager.CreateGroupParam("Private", name);
        List<TIMGroupMemberInfo> infos = new ArrayList<>();
        for (String member : members) {
            infos.add(new TIMGroupMemberInfo(member));
        }
        param.setMembers(infos);
        String[] id = new String[1];
        TIMGroupManager.getInstance().createGroup(param, new TIMValueCallBack<String>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(String groupId) {
                id[0] = groupId;
            }
        });
        ShadowLooper.idleMainLooper();
        return id[0];
    }

    /**
     * Collects the group's member ids into a set, so their order does not matter. The set is empty
     * if the request fails or its callback has not run after the looper is idled.
     */
    private static Set<String> groupMembers(String groupId) {
        Set<String> members = new HashSet<>();
        TIMGroupManager.getInstance().getGroupMembers(groupId, new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(List<TIMGroupMemberInfo> infos) {
                for (TIMGroupMemberInfo info : infos) {
                    members.add(info.getUser());
                }
            }
        });
        ShadowLooper.idleMainLooper();
        return members;
    }

    @Test
    public void albumScanOfGroupCardAsksOwnerAndOpensGroupChat() throws Exception {
        imLogin(a);
        // a makes a group of its own and renders its card. The card's bitmap is saved as a PNG in
        // the cache, so that b can pick it as an album image.
        String groupId = group("Night shift");
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        GroupCodeActivity.start(host, groupId, "Night shift");
        GroupCodeActivity code = follow(host, GroupCodeActivity.class);
        File card = new File(code.getCacheDir(), "group_card.png");
        try (FileOutputStream out = new FileOutputStream(card)) {
            ((BitmapDrawable) ((ImageView) code.findViewById(R.id.iv_code)).getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        imLogin(b);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The album menu item must start a GET_CONTENT pick. The result handed back is the card
        // file, as if b had chosen it.
        shadowOf(scan).clickMenuItem(R.id.menu_album);
        ShadowActivity.IntentForResult pick = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(card)));
        List<MsgCustomModel> toOwner = new ArrayList<>();
        // This listener, added while b is logged in, records every custom message that arrives, so
        // the join request can be inspected. It returns false so that each message still goes on
        // to the app's other listeners.
        TIMManager.getInstance().addMessageListener(msgs -> {
            for (TIMMessage msg : msgs) {
                if (msg.getElement(0) instanceof TIMCustomElem) {
                    toOwner.add(JsonUtils.fromJson(new String(((TIMCustomElem) msg.getElement(0)).getData()), MsgCustomModel.class));
                }
            }
            return false;
        });
        // The owner's phone, still online, gets the request: its ImManager adds b and answers b's phone.
        imLogin(a);
        // Handling the request adds b to the group, so the group then holds exactly a and b.
        assertEquals(MsgCustomModel.JoinGroup, toOwner.get(0).type);
        assertEquals(new HashSet<>(Arrays.asList(a.userId, b.userId)), groupMembers(groupId));

        imLogin(b);
        // Once b logs in again, the scan screen must have opened the group's chat and finished
        // itself.
        ChatActivity chat = follow(scan, ChatActivity.class);
        assertTrue(chat.getIntent().getStringExtra("chatModel").contains("\"convId\":\"" + groupId + "\""));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void complainGoesFromReasonThroughConfirmToDone() {
        ComplainSelectActivity select = Robolectric.buildActivity(ComplainSelectActivity.class).setup().get();
        ((View) shown(select.getWindow().getDecorView(), "存在骚扰行为").getParent()).performClick();
        assertTrue(select.isFinishing());
        ComplainDoActivity confirm = follow(select, ComplainDoActivity.class);
        ArrayList<View> withText = new ArrayList<>();
        confirm.getWindow().getDecorView().findViewsWithText(withText, "确认投诉", View.FIND_VIEWS_WITH_TEXT);
        // Several views may carry the confirm text, so the first clickable one is used.
        // performClick returns true only if a click listener handled the click.
        assertTrue(withText.stream().filter(View::isClickable).findFirst().get().performClick());
        assertTrue(confirm.isFinishing());
        ComplainCompleteActivity done = follow(confirm, ComplainCompleteActivity.class);
        assertNotNull(shown(done.getWindow().getDecorView(), "投诉已提交"));
    }

    @Test
    public void departmentContactsListOnlyItsMembers() {
        // c is in the team but in no department. The Sales list must therefore show exactly two
        // rows, for a and b.
        teamMember(teamWithBothUsers(), "13900000003");
        imLogin(a);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class)
                .putExtra("type", 2).putExtra("queryId", "Sales").putExtra("title", "Sales");
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
        RecyclerView list = contacts.findViewById(R.id.recyclerView);
        await(() -> shown(list, "13900000001") != null && shown(list, "13900000002") != null);
        assertEquals(2, list.getChildCount());
        assertNull(shown(list, "13900000003"));
    }

    /** b, in two departments that a ticks whole, is no longer chosen once a unticks both. */
    @Test
    public void userChosenThroughTwoDepartmentsIsDroppedWhenBothAreUnticked() {
        String team = teamWithBothUsers();
        // b is now in both Sales and Ops. Opening Sales gives the rows Sales, b and Ops, and then
        // opening Ops gives four rows: Sales, b, Ops, b.
        opsWith(team, b.userId);
        imLogin(a);
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ChooseContactActivity.start(host, null, null);
        ChooseContactActivity choose = follow(host, ChooseContactActivity.class);
        RecyclerView contacts = choose.findViewById(R.id.recyclerView);
        await(() -> contacts.getChildCount() == 2);
        contacts.getChildAt(0).performClick();
        await(() -> contacts.getChildCount() == 3);
        contacts.getChildAt(2).performClick();
        await(() -> contacts.getChildCount() == 4);
        // The ticks go to rows 0, 2, 0 and 2: Sales is ticked, then Ops, then Sales is unticked
        // and then Ops. b was chosen through two departments, and the chosen list must be empty
        // once neither department is ticked. Idling after each tap lets the chosen list update
        // before the next tap.
        for (int row : new int[]{0, 2, 0, 2}) {
            contacts.getChildAt(row).findViewById(R.id.iv_choose).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, ((RecyclerView) choose.findViewById(R.id.choose_recyclerView)).getAdapter().getItemCount());
    }

    /** Leaving a group while the server cannot be reached says so, and the group's conversation stays. */
    @Test
    public void failedLeaveKeepsTheGroup() throws Exception {
        imLogin(a);
        String groupId = group("Night shift", b.userId);
        imLogin(b);
        ChatModel model = new ChatModel();
        model.convId = groupId;
        model.convType = TIMConversationType.Group.ordinal();
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        GroupInfoActivity.start(host, model);
        GroupInfoActivity info = follow(host, GroupInfoActivity.class);
        // The server is stopped before leaving, so the exit request fails. It is started again
        // before the assertions, and tearDown stops it.
        int port = server.port();
        server.stop();
        click(info, R.id.btn_exit);
        TestSupport.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        ShadowLooper.idleMainLooper();
        server = ApiServer.start(port, null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // The failure must produce a toast, and the group must still be in the SDK's conversation
        // list.
        assertTrue(TIMManager.getInstance().getConversationList().stream().anyMatch(c -> groupId.equals(c.getPeer())));
    }

    /** The member screens, recreated (a rotation) after they took their member list, close instead of failing. */
    @Test
    public void memberScreensRecreatedWithoutTheirListClose() {
        imLogin(a);
        List<TIMGroupMemberInfo> members = Arrays.asList(new TIMGroupMemberInfo(a.userId), new TIMGroupMemberInfo(b.userId));
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Two members are passed in and the screen shows one row. After a recreate, both member
        // screens must finish instead of running without their list.
        DeleteGroupMemberActivity.start(host, "g", members);
        ActivityController<DeleteGroupMemberActivity> delete = Robolectric.buildActivity(DeleteGroupMemberActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        assertEquals(1, ((RecyclerView) delete.get().findViewById(R.id.recyclerView)).getChildCount());
        assertTrue(delete.recreate().get().isFinishing());
        MoreGroupMemberActivity.start(host, "g", true, false, members);
        assertTrue(Robolectric.buildActivity(MoreGroupMemberActivity.class, shadowOf(host).getNextStartedActivity()).setup()
                .recreate().get().isFinishing());
    }

    /** Scrolling the list of members to remove: a row whose member is still being fetched shows no other member meanwhile. */
    @Test
    public void removalRowsScrolledInShowNoOtherMemberWhileTheirsLoads() {
        List<TIMGroupMemberInfo> members = new ArrayList<>();
        // Makes 20 users, with numbers ending 10 to 29, so that adapter position p should show the
        // number ending 10 + p.
        for (int i = 10; i < 30; i++) {
            members.add(new TIMGroupMemberInfo(TestSupport.newUser(server, "139000000" + i).userId));
        }
        ((Map<?, ?>) ReflectionHelpers.getField(ApiClient.getInstance(), "users")).clear();
        // The users map was cleared just before this login, so the rows must fetch their members
        // again while they are bound.
        imLogin(a);
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        DeleteGroupMemberActivity.start(host, group("Crew"), members);
        RecyclerView rows = follow(host, DeleteGroupMemberActivity.class).findViewById(R.id.recyclerView);
        await(() -> shown(rows, "13900000010") != null);
        // Scrolls one screen down. Every row that is still loading must show an empty name, and a
        // row at position 3 may show only the number ending 13.
        rows.scrollBy(0, rows.getHeight());
        for (int i = 0; i < rows.getChildCount(); i++) {
            String name = ((TextView) rows.getChildAt(i).findViewById(R.id.tv_name)).getText().toString();
            int at = rows.getChildAdapterPosition(rows.getChildAt(i));
            assertTrue(name + " at " + at, name.isEmpty() || name.equals("139000000" + (10 + at)));
        }
    }

    @Test
    public void ownerRemovesMemberAndInvitesThemBack() {
        teamWithBothUsers();
        imLogin(a);
        // The text sent to the group before the removal must still be the newest text afterwards,
        // which shows that removing b adds no text message.
        String groupId = group("Night shift", b.userId);
        TIMMessage message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText("welcome");
        message.addElement(elem);
        TIMManager.getInstance().getConversation(TIMConversationType.Group, groupId).sendMessage(message, null);
        ChatModel model = new ChatModel();
        model.convId = groupId;
        model.convType = TIMConversationType.Group.ordinal();
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        GroupInfoActivity.start(host, model);
        ActivityController<GroupInfoActivity> info = Robolectric.buildActivity(GroupInfoActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        RecyclerView cells = info.get().findViewById(R.id.recyclerView);
        // With members a and b the grid holds four cells, and the last of them opens the removal
        // screen. The removal screen shows one row, and confirming it leaves a as the only member.
        await(() -> cells.getChildCount() == 4);
        cells.getChildAt(3).performClick();
        DeleteGroupMemberActivity delete = follow(info.get(), DeleteGroupMemberActivity.class);
        RecyclerView rows = delete.findViewById(R.id.recyclerView);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        click(delete, R.id.btn_confirm);
        ShadowLooper.idleMainLooper();
        assertTrue(delete.isFinishing());
        assertEquals(Collections.singleton(a.userId), groupMembers(groupId));
        assertEquals("welcome", lastText(TIMManager.getInstance().getConversation(TIMConversationType.Group, groupId)));

        // Pausing and resuming makes the screen reload its grid, which now has three cells. The
        // cell after a's opens the chooser.
        info.pause().resume();
        await(() -> cells.getChildCount() == 3);
        cells.getChildAt(1).performClick();
        ChooseContactActivity choose = follow(info.get(), ChooseContactActivity.class);
        // b is picked through the chooser again, so the chooser finishes and the group holds a and
        // b once more.
        chooseOnlyContact(choose);
        ShadowLooper.idleMainLooper();
        assertTrue(choose.isFinishing());
        assertEquals(new HashSet<>(Arrays.asList(a.userId, b.userId)), groupMembers(groupId));
    }
}
