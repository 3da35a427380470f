/*
 * Drives the account screens under Robolectric against a local ApiServer. Each test builds an
 * activity, types and clicks through TestSupport helpers and waits with await for the server round
 * trip. It then checks the activity that was started, the latest toast, or the user record the
 * server holds. setUp starts a new server and clears the stored UserModel so no test inherits a
 * login, and tearDown stops the server. Verification codes are read back with sentCode, so no real
 * SMS is needed.
 */
package com.renreren.talker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.renreren.talker.activity.MainActivity;
import com.renreren.talker.activity.login.LoginActivity;
import com.renreren.talker.activity.login.PerfectInfoActivity;
import com.renreren.talker.activity.login.RegistActivity;
import com.renreren.talker.activity.me.ChangeAccountActivity;
import com.renreren.talker.activity.me.ChangePasswordActivity;
import com.renreren.talker.activity.me.EditMyInfoActivity;
import com.renreren.talker.activity.me.FeedbackActivity;
import com.renreren.talker.activity.me.MyCardActivity;
import com.renreren.talker.activity.me.MyHeadActivity;
import com.renreren.talker.activity.me.MyInfoActivity;
import com.renreren.talker.activity.me.SettingActivity;
import com.renreren.talker.activity.me.SettingTalkActivity;
import com.renreren.talker.base.WebActivity;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.CodeModel;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.util.JsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import server.ApiServer;

import static com.renreren.talker.TestSupport.await;
import static com.renreren.talker.TestSupport.call;
import static com.renreren.talker.TestSupport.click;
import static com.renreren.talker.TestSupport.clickText;
import static com.renreren.talker.TestSupport.newUser;
import static com.renreren.talker.TestSupport.serverUser;
import static com.renreren.talker.TestSupport.started;
import static com.renreren.talker.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs J2-J4, J8-J12, J14 through their screens against the ApiServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Account phone for every test; the login tests expect the account that newUser creates for it
     * to accept the password 123456 and refuse 654321.
     */
    private static final String PHONE = "13800000001";
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve(null);
        // Clears any login left in the static user, so checks such as registRefusesWrongCode's
        // assertNull start from no user.
        UserModel.setUserModel(null);
    }

    @After
    public void tearDown() {
        TestSupport.stop(server);
    }

    /**
     * Creates the account on the server and stores it as the current user, so screens that need a
     * login find one without going through LoginActivity.
     */
    private UserModel loggedIn() {
        UserModel user = newUser(server, PHONE);
        UserModel.setUserModel(user);
        return user;
    }

    /**
     * Callers put the expected literal first in equals, so while no toast has been shown await
     * simply keeps polling.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void j2_registerWithSmsCode() {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(regist, R.id.et_phone, PHONE);
        click(regist, R.id.btn_code);
        // Waiting for the code button to turn disabled gives the code request time to reach the
        // server before sentCode is read.
        await(() -> !regist.findViewById(R.id.btn_code).isEnabled());
        type(regist, R.id.et_code, server.sentCode(PHONE));
        click(regist, R.id.cb_protocol);
        click(regist, R.id.btn_regist);
        await(() -> started(regist, MyInfoActivity.class));
        // Registration is checked on the server: the record for the new current user's id must
        // carry the registered phone.
        assertEquals(PHONE, serverUser(server, UserModel.getUserModel().userId).get("phone").getAsString());
    }

    @Test
    public void registRefusesWrongCode() {
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        type(regist, R.id.et_phone, PHONE);
        click(regist, R.id.btn_code);
        await(() -> server.sentCode(PHONE) != null);
        // Always types a wrong code: if the server sent 000000 the test types 111111, otherwise it
        // types 000000.
        type(regist, R.id.et_code, server.sentCode(PHONE).equals("000000") ? "111111" : "000000");
        click(regist, R.id.cb_protocol);
        click(regist, R.id.btn_regist);
        // A refused code must toast the error, start no profile screen and leave no logged-in
        // user.
        await(() -> "验证码错误".equals(toast()));
        assertFalse(started(regist, MyInfoActivity.class));
        assertNull(UserModel.getUserModel());
    }

    @Test
    public void j3_loginWithPasswordAndWithCode() {
        newUser(server, PHONE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // tv_toggle switches the form to code login; asking for a code with the phone field empty
        // must only toast a prompt.
        click(login, R.id.tv_toggle);
        click(login, R.id.btn_code);
        // Asserted without await, so the empty-phone check must toast synchronously inside the
        // click.
        assertEquals("请输入手机号", toast());
        type(login, R.id.et_phone, PHONE);
        click(login, R.id.btn_code);
        await(() -> server.sentCode(PHONE) != null);
        type(login, R.id.et_code, server.sentCode(PHONE));
        click(login, R.id.btn_login);
        await(() -> started(login, MainActivity.class));

        // Second half: drop the code login, then log in with the password on a new LoginActivity.
        UserModel.setUserModel(null);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(again, R.id.et_phone, PHONE);
        type(again, R.id.et_password, "123456");
        click(again, R.id.btn_login);
        await(() -> started(again, MainActivity.class));
        // A password login must also leave a user with a non-empty userSig, the value that the IM
        // login takes.
        assertTrue(UserModel.getUserModel().userSig.length() > 0);
    }

    @Test
    public void loginRefusesWrongPassword() {
        newUser(server, PHONE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, PHONE);
        type(login, R.id.et_password, "654321");
        click(login, R.id.btn_login);
        await(() -> "密码错误".equals(toast()));
        assertFalse(started(login, MainActivity.class));
    }

    @Test
    public void j4_completeProfile() {
        UserModel user = loggedIn();
        Intent intent = new Intent().putExtra("phone", PHONE);
        PerfectInfoActivity perfect = Robolectric.buildActivity(PerfectInfoActivity.class, intent).setup().get();
        type(perfect, R.id.et_name, "张三");
        type(perfect, R.id.et_company, "公司");
        type(perfect, R.id.et_department, "研发部");
        type(perfect, R.id.et_place, "工程师");
        click(perfect, R.id.btn_finish);
        await(() -> started(perfect, MainActivity.class));
        // The server record must hold the submitted name and department under its own keys,
        // user_name and departmentName.
        assertEquals("张三", serverUser(server, user.userId).get("user_name").getAsString());
        assertEquals("研发部", serverUser(server, user.userId).get("departmentName").getAsString());
    }

    @Test
    public void j8_logOutFromSettings() {
        loggedIn();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(setting, R.id.btn_exit);
        // The exit button only opens a confirmation dialog; logout happens after its 确定 button is
        // pressed, and it must end on LoginActivity with no stored user.
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickInDialog(dialog, "确定");
        await(() -> started(setting, LoginActivity.class));
        assertNull(UserModel.getUserModel());
    }

    /** J8: a document row opens WebActivity on the server's doc/ address, where the server serves a page naming it. */
    @Test
    public void j8_privacyPageFromSettings() {
        // No login is set up, so the privacy row must work without one.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(setting, R.id.arl_privacy_agreement);
        Intent page = shadowOf(setting).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // Fetches the address that the intent carries and checks the page text, so the row must
        // point at a URL the local server answers.
        assertTrue(TestSupport.get(page.getStringExtra("url")).contains("嗒嗒对讲隐私协议"));
    }

    /**
     * Clicks the first view in the dialog's window whose text matches; found.get(0) throws when
     * nothing matches, and performClick returns false, failing the assert, when the view has no
     * click listener.
     */
    private static void clickInDialog(Dialog dialog, String text) {
        View root = dialog.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).performClick());
    }

    @Test
    public void j9_changeAccountPhone() {
        UserModel user = loggedIn();
        // Differs from PHONE, so the server record must really be rewritten.
        String newPhone = "13900000002";
        ChangeAccountActivity change = Robolectric.buildActivity(ChangeAccountActivity.class).setup().get();
        type(change, R.id.et_phone, newPhone);
        click(change, R.id.btn_code);
        await(() -> server.sentCode(newPhone) != null);
        type(change, R.id.et_code, server.sentCode(newPhone));
        clickText(change, "提交");
        // The screen finishes after a successful change; the toast and the server record are
        // checked only after that.
        await(change::isFinishing);
        assertEquals("修改成功", toast());
        assertEquals(newPhone, serverUser(server, user.userId).get("phone").getAsString());
    }

    @Test
    public void j10_changePassword() {
        loggedIn();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        TextView title = change.findViewById(R.id.tv_verify_title);
        // Waits for the title to show the account phone before asking for a code, so
        // sentCode(PHONE) returns the code this screen requested.
        await(() -> title.getText().toString().endsWith(PHONE));
        click(change, R.id.btn_code);
        await(() -> server.sentCode(PHONE) != null);
        type(change, R.id.et_code, server.sentCode(PHONE));
        clickText(change, "下一步");
        // The password step appears only once the code is accepted.
        await(() -> change.findViewById(R.id.arl_step_two).getVisibility() == View.VISIBLE);
        type(change, R.id.et_password, "abc12345");
        type(change, R.id.et_password_again, "abc12345");
        clickText(change, "完成");
        await(change::isFinishing);
        // Checks the new password with a direct imuser/login call; the test treats error_code 0000
        // as success.
        assertEquals("0000", call(server, "imuser/login", "{\"user_code\":\"" + PHONE + "\",\"password\":\"abc12345\"}")
                .get("error_code").getAsString());
    }

    @Test
    public void j11_editMyName() {
        UserModel user = loggedIn();
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        TextView name = info.findViewById(R.id.tv_name);
        // Waits until the name view shows the phone, which this new account displays as its name,
        // before opening the editor.
        await(() -> PHONE.contentEquals(name.getText()));
        click(info, R.id.arl_name);
        Intent next = shadowOf(info).getNextStartedActivity();
        // The editor is built from the intent MyInfoActivity started, so it gets the extras that
        // say which field to edit.
        EditMyInfoActivity edit = Robolectric.buildActivity(EditMyInfoActivity.class, next).setup().get();
        type(edit, R.id.et_info, "李四");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        // Saving finishes the editor at once; the server update arrives later, so it is awaited.
        assertTrue(edit.isFinishing());
        await(() -> "李四".equals(serverUser(server, user.userId).get("user_name").getAsString()));
        // No lifecycle step runs on MyInfoActivity, yet its name view must already show the saved
        // value.
        assertEquals("李四", name.getText().toString());
    }

    @Test
    public void j11_setMyHeadPhoto() throws Exception {
        UserModel user = loggedIn();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // MyHeadActivity.start needs an activity to start from; a bare host is built so its
        // started intent can be fed to a new MyHeadActivity.
        MyHeadActivity.start(host, null);
        MyHeadActivity head = Robolectric.buildActivity(MyHeadActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        click(head, R.id.btn_change);
        ShadowActivity.IntentForResult pick = shadowOf(head).getNextStartedActivityForResult();
        // The change button must ask for an image with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(head.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 800 by 600 PNG in the cache directory is the file the pick returns.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the pick result as the system would, with the file URI as the data.
        shadowOf(head).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(() -> "头像已更新".equals(toast()));
        String name = serverUser(server, user.userId).get("file_name_head").getAsString();
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/file/" + name).openStream()) {
            Bitmap stored = BitmapFactory.decodeStream(in);
            // Only the longer side is checked: for the 800 by 600 pick it must come out as 640, so
            // the upload was scaled down; at the same ratio that gives 640 by 480.
            assertEquals(640, Math.max(stored.getWidth(), stored.getHeight()));
        }
    }

    /** My card's share sheet, its link tile (the system chooser) tapped, with the media store that the host plays. */
    private MyCardActivity shareMyCard(UserModel user) {
        // The media host is registered before the card opens, so the share can write its image
        // through it.
        TestSupport.MediaHost.register();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MyCardActivity.start(host, user.userId);
        MyCardActivity card = Robolectric.buildActivity(MyCardActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        TextView name = card.findViewById(R.id.tv_name);
        // The card's name loads asynchronously; sharing waits for it so that the QR content
        // includes it.
        await(() -> name.getText().length() > 0);
        clickText(card, "分享");
        RecyclerView tiles = ShadowDialog.getLatestDialog().findViewById(R.id.rv_share);
        // getChildAt only sees laid-out children, so the test waits until all six tiles are
        // present and then taps the last one, index 5.
        await(() -> tiles.getChildCount() == 6);
        tiles.getChildAt(5).performClick();
        return card;
    }

    /** The card's share tile for the system chooser hands on the QR image that the media store keeps. */
    @Test
    public void j11_mySharedCardCarriesChatWithMe() throws Exception {
        UserModel user = loggedIn();
        MyCardActivity card = shareMyCard(user);
        TextView name = card.findViewById(R.id.tv_name);
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Bitmap qr;
        // The shared stream URI must be readable through the content resolver, which is where the
        // media store put the QR image.
        try (InputStream in = card.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
            qr = BitmapFactory.decodeStream(in);
        }
        // Copies the bitmap's ARGB pixels into an array for ZXing: RGBLuminanceSource turns them
        // into luminance, HybridBinarizer thresholds it, and MultiFormatReader finds and decodes
        // the code.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The QR text is JSON for a CodeModel; the test expects type 1 and a content string that
        // is JSON for a ChatModel.
        CodeModel code = JsonUtils.fromJson(text, CodeModel.class);
        assertEquals(1, code.type);
        ChatModel chat = JsonUtils.fromJson(code.content, ChatModel.class);
        // Scanning the card must lead to a one-to-one chat with this user, titled with the name
        // the card shows.
        assertEquals(user.userId, chat.convId);
        assertEquals(user.userId, chat.memberId);
        assertEquals(name.getText().toString(), chat.chatWith);
    }

    /** A media store that can't write the image (its folder can't be made): the tile says so and hands nothing on. */
    @Test
    public void j11_cardShareTellsWhenTheMediaStoreFails() throws Exception {
        UserModel user = loggedIn();
        // A plain file named media in the cache directory takes the path the media folder would
        // need.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "media").createNewFile());
        MyCardActivity card = shareMyCard(user);
        // On failure no chooser is started, and the failure toast is the latest one.
        assertNull(shadowOf(card).getNextStartedActivity());
        assertEquals("分享失败", toast());
    }

    @Test
    public void j12_sendFeedback() {
        loggedIn();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(feedback, R.id.text_feedback, "声音太小");
        click(feedback, R.id.button_feedback);
        await(feedback::isFinishing);
        // The success toast is read only after the screen has finished.
        assertEquals("反馈成功!", toast());
    }

    @Test
    public void j14_talkSettingsStored() {
        SettingTalkActivity talk = Robolectric.buildActivity(SettingTalkActivity.class).setup().get();
        ((SeekBar) talk.findViewById(R.id.sb_volume_tip)).setProgress(30);
        Switch sco = talk.findViewById(R.id.sw_often_close_sco);
        // Expects the opposite of whatever state the switch starts in, so the test does not depend
        // on the stored default.
        boolean checked = !sco.isChecked();
        click(talk, R.id.sw_often_close_sco);
        // A second activity reads the settings back, which shows they were persisted and not just
        // held in the first one's views.
        SettingTalkActivity again = Robolectric.buildActivity(SettingTalkActivity.class).setup().get();
        assertEquals(30, ((SeekBar) again.findViewById(R.id.sb_volume_tip)).getProgress());
        assertEquals(checked, ((Switch) again.findViewById(R.id.sw_often_close_sco)).isChecked());
    }
}
