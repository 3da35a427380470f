/*
 * Drives the team screens end to end under Robolectric against a local ApiServer that is started
 * before each test and stopped after it. Each test seeds users, teams and departments either
 * through the screens or directly through post, which calls the server over HTTP and insists on a
 * success code. It then starts activities with start, or follows the ones a screen launched with
 * startNext, and checks both what the views show and what the server now holds. Server answers
 * arrive asynchronously, so every check on a list or on a finishing screen goes through await.
 * Tests that point the shared ApiClient at an unreachable port restore its baseUrl afterwards.
 */
package com.renreren.talker;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.belletor.pttlib.service.InterpttService;
import com.renreren.talker.activity.MainActivity;
import com.renreren.talker.activity.SearchActivity;
import com.renreren.talker.activity.contact.CreateTeamActivity;
import com.renreren.talker.activity.contact.EditAdminActivity;
import com.renreren.talker.activity.contact.EditDepartmentActivity;
import com.renreren.talker.activity.contact.EditDepartmentPeopleActivity;
import com.renreren.talker.activity.contact.EditTeamActivity;
import com.renreren.talker.activity.contact.TableQrCodeActivity;
import com.renreren.talker.activity.contact.TeamDetailActivity;
import com.renreren.talker.activity.contact.TeamValidActivity;
import com.renreren.talker.activity.me.InviteActivity;
import com.renreren.talker.activity.me.NewPeopleActivity;
import com.renreren.talker.activity.me.NewPeopleValidActivity;
import com.renreren.talker.dialog.ShareDialog;
import com.renreren.talker.model.ChooseModel;
import com.renreren.talker.model.Department;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.JsonUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import server.ApiServer;

import static com.renreren.talker.TestSupport.await;
import static com.renreren.talker.TestSupport.shown;
import static com.renreren.talker.TestSupport.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24 create a team (an empty name is refused), J25 edit it from the contact tab and add a department, J26 move a member in and set the admin, J27 apply to a team, J13 approve it. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest {
    /**
     * A new server is started for every test, so the users, teams and departments one test creates
     * never carry over into the next.
     */
    private ApiServer server;
    /**
     * Both users are registered again on each new server: owner creates the teams, and applicant
     * applies to them or is added to them.
     */
    private UserModel owner;
    private UserModel applicant;

    @Before
    public void setUp() throws Exception {
        // serve also points ApiClient at this server, so every screen started after this point
        // sends its requests here.
        server = TestSupport.serve(null);
        owner = TestSupport.newUser(server, "13800000001");
        applicant = TestSupport.newUser(server, "13800000002");
    }

    @After
    public void tearDown() {
        // stop first waits for the app's calls that are still running, so their answers land in
        // this test rather than in the next test's server.
        TestSupport.stop(server);
    }

    @Test
    public void createsTeamWithProfessionAndScale() {
        UserModel.setUserModel(owner);
        // The session is set before the screen starts, so the create request carries the owner's
        // token; the server then records the owner as user_id_manager.
        CreateTeamActivity create = start(CreateTeamActivity.class, new Intent());
        ((EditText) create.findViewById(R.id.et_team_name)).setText("Alpha");
        // pick opens the selection screen behind the row, chooses position 1 and hands the result
        // back, so tv_profession shows that entry.
        pick(create, R.id.arl_profession, R.id.lv_select_profession, 1);
        pick(create, R.id.arl_scale, R.id.lv_select_scale, 2);
        assertEquals("餐饮行业", ((TextView) create.findViewById(R.id.tv_profession)).getText().toString());
        assertEquals("51-100人", ((TextView) create.findViewById(R.id.tv_scale)).getText().toString());

        create.findViewById(R.id.btn_submit).performClick();
        // Submitting is asynchronous; the screen finishing shows that the server has answered, and
        // only then is the team list read back.
        await(create::isFinishing);
        // teams asks the server directly, so the checks below prove that the chosen values were
        // actually sent, not only shown.
        JsonObject team = teams(owner).get(0).getAsJsonObject();
        assertEquals("Alpha", team.get("team_name").getAsString());
        assertEquals("餐饮行业", team.get("hangye").getAsString());
        assertEquals("51-100人", team.get("scale").getAsString());
        assertEquals(owner.userId, team.get("user_id_manager").getAsString());
    }

    @Test
    public void emptyTeamNameIsRefused() {
        UserModel.setUserModel(owner);
        CreateTeamActivity create = start(CreateTeamActivity.class, new Intent());
        // With a profession chosen, only the name is left to fail; a name made of spaces alone
        // counts as empty.
        pick(create, R.id.arl_profession, R.id.lv_select_profession, 0);
        ((EditText) create.findViewById(R.id.et_team_name)).setText("  ");
        create.findViewById(R.id.btn_submit).performClick();
        // The refusal shows up on one looper pass, with no server round trip to await.
        ShadowLooper.idleMainLooper();
        assertEquals("请输入团队名称", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        // No team exists on the server, so nothing was created.
        assertEquals(0, teams(owner).size());
    }

    @Test
    public void appliesToTeamAndOwnerApproves() {
        JsonObject q = new JsonObject();
        q.addProperty("userToken", owner.userToken);
        q.addProperty("team_name", "Alpha");
        q.addProperty("hangye", "物业");
        // The team is made directly on the server; its data carries both team_head_id and the
        // team_code typed into the search below.
        JsonObject team = post("teamHead/saveTeamHead", q).getAsJsonObject("data");
        String teamId = team.get("team_head_id").getAsString();

        UserModel.setUserModel(applicant);
        SearchActivity search = start(SearchActivity.class, new Intent());
        // tv_team switches the search to teams before the code is typed.
        search.findViewById(R.id.tv_team).performClick();
        EditText box = search.findViewById(R.id.et_search);
        box.setText(team.get("team_code").getAsString());
        // The search is fired through the editor action, as the keyboard's search key would fire
        // it.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = search.findViewById(R.id.recyclerView);
        // This search yields two items in the list, and the team's row sits at position 1.
        await(() -> results.getAdapter().getItemCount() == 2);
        View row = row(results, 1);
        row.performClick();

        TeamDetailActivity detail = startNext(search, TeamDetailActivity.class);
        assertEquals("Alpha", ((TextView) detail.findViewById(R.id.tv_company)).getText().toString());
        View bottom = detail.findViewById(R.id.arl_bottom);
        // The bottom bar holding the apply action is awaited until it is visible before anything
        // in it is clicked.
        await(() -> bottom.getVisibility() == View.VISIBLE);
        clickText(detail, "申请加入");

        TeamValidActivity valid = startNext(detail, TeamValidActivity.class);
        ((EditText) valid.findViewById(R.id.et_valid)).setText("I am B");
        clickText(valid, "提交");
        await(valid::isFinishing);
        JsonObject application = member(teamId, applicant);
        // Status 0 is the application still pending; the approval below turns it into 1.
        assertEquals(0, application.get("status").getAsInt());
        assertEquals("I am B", application.get("remark").getAsString());

        UserModel.setUserModel(owner);
        // DATA carries the team id as a JSON string literal, hence the added quotes.
        Intent intent = new Intent().putExtra("DATA", "\"" + teamId + "\"");
        NewPeopleActivity people = start(NewPeopleActivity.class, intent);
        RecyclerView list = people.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() == 1);
        View request = row(list, 0);
        assertEquals("I am B", ((TextView) request.findViewById(R.id.tv_valid)).getText().toString());
        request.findViewById(R.id.bt_action).performClick();

        NewPeopleValidActivity approve = startNext(people, NewPeopleValidActivity.class);
        // An ignore that fails (no network) leaves the screen open; the approval after it still approves.
        String url = ApiClient.getInstance().baseUrl;
        // The unreachable port is set only around the ignore and restored before the approval, so
        // the approval does reach the server.
        ApiClient.getInstance().baseUrl = "http://127.0.0.1:1/";
        clickText(approve, "忽略");
        // The network-failure toast shows that the ignore request was attempted and failed.
        await(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        ApiClient.getInstance().baseUrl = url;
        clickText(approve, "通过");
        await(approve::isFinishing);
        assertEquals(1, member(teamId, applicant).get("status").getAsInt());
        // Once approved, the applicant's own team list holds the team.
        assertEquals(1, teams(applicant).size());
    }

    /** J24: a pull on the contact tab while the server can't be reached ends. */
    @Test
    public void contactTabPullEndsWhenTheTeamsCannotBeLoaded() throws Exception {
        String url = ApiClient.getInstance().baseUrl;
        // The shared client is pointed at a closed local port; the finally block restores it, so
        // the other tests are not affected.
        ApiClient.getInstance().baseUrl = "http://127.0.0.1:1/";
        ActivityController<MainActivity> controller = contactTab(owner);
        try {
            SmartRefreshLayout refresh = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_contact).getView()
                    .findViewById(R.id.refreshLayout);
            // The pull must end with its spinner hidden even though the team request fails.
            TestSupport.pullUntilItEnds(refresh);
        } finally {
            ApiClient.getInstance().baseUrl = url;
            // The controller is torn down in finally, so MainActivity does not outlive a failing
            // test.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void editTeamHeaderOpensTeamWhereOwnerCreatesDepartment() throws Exception {
        String teamId = createTeam();
        ActivityController<MainActivity> controller = contactTab(owner);
        try {
            MainActivity main = controller.get();
            // Clicking the team's header row on the contact tab opens EditTeamActivity for that
            // team.
            rowShowing(main, "Alpha").performClick();
            EditTeamActivity edit = startNext(main, EditTeamActivity.class);
            RecyclerView list = edit.findViewById(R.id.recyclerView);
            // The new team shows three rows; row 0 opens the add-department dialog, and the saved
            // department adds a fourth row.
            await(() -> list.getAdapter().getItemCount() == 3);
            row(list, 0).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.et_department)).setText("Sales");
            clickIn(dialog, "确定");
            // The server's department list is polled, because the dialog saves asynchronously.
            await(() -> departments(teamId).size() == 1);
            assertEquals("Sales", departments(teamId).get(0).getAsJsonObject().get("department_name").getAsString());
            await(() -> list.getAdapter().getItemCount() == 4);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** The applicant applies to the team, the owner approves and creates the department Sales (answered here). */
    private JsonObject applicantApprovedAndSalesCreated(String teamId) {
        // The application is made as the applicant; because post asserts success on each step, a
        // failure stops the test at this point.
        JsonObject q = new JsonObject();
        q.addProperty("userToken", applicant.userToken);
        q.addProperty("team_head_id", teamId);
        post("teamHead/saveDetail", q);
        q = new JsonObject();
        q.addProperty("userToken", owner.userToken);
        q.addProperty("team_head_id", teamId);
        q.addProperty("user_id", applicant.userId);
        // Status 1 approves the application that was just made.
        q.addProperty("status", 1);
        post("teamHead/updateDetailStatus", q);
        q = new JsonObject();
        q.addProperty("userToken", owner.userToken);
        q.addProperty("team_head_id", teamId);
        q.addProperty("department_name", "Sales");
        // The caller gets the saved department's data: its department_head_id, and a JSON body
        // that some tests pass as DATA.
        return post("departmentHead/saveDepartmentHead", q).getAsJsonObject("data");
    }

    @Test
    public void ownerMovesMemberInAndSetsAdmin() {
        String teamId = createTeam();
        JsonObject dept = applicantApprovedAndSalesCreated(teamId);
        String deptId = dept.get("department_head_id").getAsString();

        UserModel.setUserModel(owner);
        // The screen gets the team and department ids wrapped in a ChooseModel serialised to JSON.
        Intent intent = new Intent().putExtra("DATA", JsonUtils.toJson(new ChooseModel(0, teamId, deptId)));
        EditDepartmentPeopleActivity people = start(EditDepartmentPeopleActivity.class, intent);
        RecyclerView list = people.findViewById(R.id.rv);
        // Owner and applicant are both listed, and their order isn't relied on, so the applicant's
        // row is picked by the phone number it shows.
        await(() -> list.getAdapter().getItemCount() == 2);
        View candidate = shown(row(list, 0), "13800000002") != null ? row(list, 0) : row(list, 1);
        assertTrue(shown(candidate, "13800000002") != null);
        candidate.performClick();
        ShadowLooper.idleMainLooper();
        TextView move = people.findViewById(R.id.bt_add_delete);
        // The move button's label counts the selected rows; one selection shows a count of 1.
        assertEquals("增加(1)", move.getText().toString());
        move.performClick();
        await(people::isFinishing);
        // The department now holds exactly one member, the applicant.
        JsonArray members = members(deptId);
        assertEquals(1, members.size());
        assertEquals(applicant.userId, members.get(0).getAsJsonObject().get("user_id").getAsString());

        // The department's own JSON opens the admin screen for it.
        EditAdminActivity admin = start(EditAdminActivity.class, new Intent().putExtra("DATA", dept.toString()));
        RecyclerView grid = admin.findViewById(R.id.recyclerView);
        await(() -> grid.getAdapter().getItemCount() == 1);
        row(grid, 0).performClick();
        ShadowLooper.idleMainLooper();
        admin.findViewById(R.id.bt_add_delete).performClick();
        // The confirm dialog must be accepted before the admin change is sent.
        clickIn(ShadowDialog.getLatestDialog(), "确定");
        await(admin::isFinishing);
        // is_manager 1 marks the applicant as the department's admin.
        assertEquals(1, members(deptId).get(0).getAsJsonObject().get("is_manager").getAsInt());
    }

    @Test
    public void contactTabShowsTeamAndDepartmentThatOpensItsMembers() throws Exception {
        String teamId = createTeam();
        // The applicant gets the name Bob on the server, so the department grid can be checked for
        // it.
        TestSupport.call(server, "imuser/updateUser", "{\"userToken\":\"" + applicant.userToken + "\",\"user_id\":\""
                + applicant.userId + "\",\"user_name\":\"Bob\"}");
        String deptId = applicantApprovedAndSalesCreated(teamId).get("department_head_id").getAsString();
        JsonObject q = new JsonObject();
        q.addProperty("userToken", owner.userToken);
        q.addProperty("department_head_id", deptId);
        q.addProperty("user_id", applicant.userId);
        // The applicant is added to Sales directly on the server, so the contact tab lists Sales
        // with one member.
        post("departmentHead/saveDetail", q);

        ActivityController<MainActivity> controller = contactTab(applicant);
        try {
            MainActivity main = controller.get();
            // Sales(1) is the department's name followed by its member count.
            View dept = rowShowing(main, "Sales(1)");
            assertTrue(rowShowing(main, "Alpha") != null);
            // started consumes the intents queued so far, which proves the tab opened no
            // department screen before the click.
            assertFalse(TestSupport.started(main, EditDepartmentActivity.class));
            dept.performClick();

            EditDepartmentActivity edit = startNext(main, EditDepartmentActivity.class);
            RecyclerView grid = edit.findViewById(R.id.recyclerView);
            await(() -> grid.getAdapter().getItemCount() == 1);
            assertTrue(shown(row(grid, 0), "Bob") != null);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** The department screen reloads on each return: the admin who lost the role, then the department, loses its manage cells and bar. */
    @Test
    public void departmentScreenFollowsLostRightsOnReturn() {
        JsonObject dept = applicantApprovedAndSalesCreated(createTeam());
        JsonObject q = new JsonObject();
        q.addProperty("userToken", owner.userToken);
        q.addProperty("department_head_id", dept.get("department_head_id").getAsString());
        q.addProperty("user_id", applicant.userId);
        q.addProperty("is_manager", 1);
        // The applicant is saved into the department with is_manager 1, so the screen first opens
        // with manage rights.
        post("departmentHead/saveDetail", q);

        UserModel.setUserModel(applicant);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDepartmentActivity.class).putExtra("DATA", dept.toString());
        ActivityController<EditDepartmentActivity> controller = Robolectric.buildActivity(EditDepartmentActivity.class, intent).setup();
        RecyclerView grid = controller.get().findViewById(R.id.recyclerView);
        View bar = controller.get().findViewById(R.id.arl_bottom);
        // With the applicant managing the department, the grid holds three cells and the bottom
        // bar is shown.
        await(() -> grid.getAdapter().getItemCount() == 3);
        TestSupport.answerCalls(); // the second load of the start (onCreate's and onResume's) answers before the change
        assertEquals(View.VISIBLE, bar.getVisibility());

        q.addProperty("user_id", owner.userId);
        // The owner is saved into the same department with is_manager 1; after the next reload the
        // grid drops to two cells.
        post("departmentHead/saveDetail", q);
        // Pausing and then resuming triggers the reload that runs on each return, and that reload
        // reads the server's new state.
        controller.pause().resume();
        await(() -> grid.getAdapter().getItemCount() == 2);
        q.addProperty("user_id", applicant.userId);
        // The applicant leaves the department; after a reload, one cell is left and the bar is
        // gone.
        post("departmentHead/quitDepartment", q);
        controller.pause().resume();
        await(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** Text typed in the search box before the team's members arrive (the stand-in holds its answers) filters them once they come. */
    @Test
    public void searchTypedBeforeMembersLoadFiltersThem() {
        String teamId = createTeam();
        String deptId = applicantApprovedAndSalesCreated(teamId).get("department_head_id").getAsString();
        UserModel.setUserModel(owner);
        Intent intent = new Intent().putExtra("DATA", JsonUtils.toJson(new ChooseModel(0, teamId, deptId)));
        EditDepartmentPeopleActivity people;
        // While this block holds the server's monitor, the server's answers wait, so the filter
        // text is in place before any member list arrives.
        synchronized (server) {
            people = start(EditDepartmentPeopleActivity.class, intent);
            ((EditText) people.findViewById(R.id.filter_edit)).setText("13800000002");
        }
        RecyclerView list = people.findViewById(R.id.rv);
        // Of the two candidates, only the applicant matches the typed phone number.
        await(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(shown(row(list, 0), "13800000002") != null);
    }

    /** A refresh whose department request fails (the team was dismissed meanwhile) ends and tells the user. */
    @Test
    public void failedRefreshEndsAndSaysSo() {
        String teamId = createTeam();
        UserModel.setUserModel(owner);
        // The screen opens with the team's JSON as the server lists it.
        EditTeamActivity edit = start(EditTeamActivity.class, new Intent().putExtra("DATA", teams(owner).get(0).toString()));
        RecyclerView list = edit.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter().getItemCount() == 3);
        JsonObject q = new JsonObject();
        q.addProperty("userToken", owner.userToken);
        q.addProperty("team_head_id", teamId);
        // Dismissing the team makes the next department request fail.
        post("teamHead/dismissTeam", q);

        SmartRefreshLayout refresh = edit.findViewById(R.id.refreshLayout);
        refresh.autoRefresh();
        await(() -> "加载部门失败...".equals(ShadowToast.getTextOfLatestToast()));
        // A hidden spinner shows that the refresh ended despite the failure.
        assertEquals(View.GONE, TestSupport.first(refresh, view -> view instanceof ProgressBar).getVisibility());
    }

    /**
     * Native graphics give the QR bitmap real pixels that ZXing can read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tableQrCodeCarriesDepartmentAndSaves() throws Exception {
        JsonObject q = new JsonObject();
        q.addProperty("userToken", owner.userToken);
        q.addProperty("team_head_id", createTeam());
        q.addProperty("department_name", "Table 1");
        // The table is a department saved on the server and parsed into the app's Department
        // model.
        Department table = JsonUtils.fromJson(post("departmentHead/saveDepartmentHead", q).get("data").toString(), Department.class);
        UserModel.setUserModel(owner);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The screen is launched as the app launches it, from a bare host activity.
        IntentHelper.startActivityWithData(host, table, TableQrCodeActivity.class);
        TableQrCodeActivity screen = startNext(host, TableQrCodeActivity.class);
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        // The bitmap's ARGB pixels feed ZXing's luminance source and binarizer, which decode the
        // code's text.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // Only the ending is checked: the text must end with the department_head_id query of this
        // table.
        assertTrue(text, text.endsWith("department_head_id=" + table.department_head_id));

        screen.findViewById(R.id.bt_action).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Saving writes exactly one non-empty file under com.renreren.talker/qr on external
        // storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "com.renreren.talker/qr").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        // The first insert recorded on the content resolver registers that file with the media
        // store under the file's own name.
        ShadowContentResolver.InsertStatement entry = shadowOf(screen.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry.getUri());
        assertEquals(saved[0].getName(), entry.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void inviteShowsTeamCodeAndOpensShare() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        InviteActivity.start(host, "100001", "Alpha", "Tom");
        InviteActivity invite = startNext(host, InviteActivity.class);
        assertEquals("Alpha", ((TextView) invite.findViewById(R.id.tv_team_name)).getText().toString());
        assertEquals("团队号：100001", ((TextView) invite.findViewById(R.id.tv_team_code)).getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) invite.findViewById(R.id.iv_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The invite code encodes team: followed by the team code.
        assertEquals("team:100001", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        invite.findViewById(R.id.btn_share_code).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareDialog && share.isShowing());
        assertEquals("Tom邀请你加入Alpha", ((TextView) share.findViewById(R.id.tv_title)).getText().toString());
        // The share dialog offers six share targets.
        assertEquals(6, ((RecyclerView) share.findViewById(R.id.rv_share)).getAdapter().getItemCount());
    }

    /**
     * Creates the team Alpha for the owner directly on the server and returns its team_head_id.
     */
    private String createTeam() {
        JsonObject q = new JsonObject();
        q.addProperty("userToken", owner.userToken);
        q.addProperty("team_name", "Alpha");
        q.addProperty("hangye", "物业");
        return post("teamHead/saveTeamHead", q).getAsJsonObject("data").get("team_head_id").getAsString();
    }

    /**
     * The team's departments as the server lists them; an empty array when there are none.
     */
    private JsonArray departments(String teamId) {
        JsonObject q = new JsonObject();
        q.addProperty("team_head_id", teamId);
        return post("departmentHead/getUserDepartments", q).getAsJsonArray("data");
    }

    /**
     * The members of one department, each carrying user_id and is_manager.
     */
    private JsonArray members(String deptId) {
        JsonObject q = new JsonObject();
        q.addProperty("department_head_id", deptId);
        return post("departmentHead/getDepartmentDetails", q).getAsJsonArray("data");
    }

    /**
     * Clicks the shown view with this text anywhere in the dialog's window, then idles the looper
     * so the click's effects run; the test fails when no such view is shown or the click isn't
     * handled.
     */
    private static void clickIn(Dialog dialog, String text) {
        View view = shown(dialog.getWindow().getDecorView(), text);
        assertTrue("no " + text, view != null && view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Plays a choice on a selection screen: it clicks the row that starts the screen for a result,
     * builds that activity from the recorded intent, clicks the item at position, and hands the
     * result code and intent back to screen as its activity result.
     */
    private void pick(Activity screen, int rowId, int listId, int position) {
        screen.findViewById(rowId).performClick();
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        Activity select = Robolectric.buildActivity(classOf(next.intent), next.intent).setup().get();
        ListView list = select.findViewById(listId);
        // An unmeasured list has no size, so it is laid out at 1000 by 2000 before the item view
        // is made and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(select.isFinishing());
        shadowOf(screen).receiveResult(next.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets the intent's component to cls, then runs the activity through create, start, resume and
     * visible.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Takes the next intent the screen started, checks that it targets cls, and runs it; each call
     * consumes one intent, so calls must follow the order in which the screen started them.
     */
    private static <T extends Activity> T startNext(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * A RecyclerView binds view holders only when laid out, so the list is measured and laid out
     * at 1000 by 2000 first; a position outside that area has no holder and ends in a
     * NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The main screen of a fresh app run for that user, on its contact tab. */
    private static ActivityController<MainActivity> contactTab(UserModel user) throws Exception {
        // AppPrefs' cached instance is cleared by reflection, so the new run reads its preferences
        // afresh, as a new app start would.
        Field prefs = AppPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        UserModel.setUserModel(user);
        Application app = RuntimeEnvironment.getApplication();
        // Bindings to InterpttService are answered with the binder of a freshly created service,
        // so MainActivity's bind connects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InterpttService.class),
                Robolectric.buildService(InterpttService.class).create().get().onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewGroup) controller.get().findViewById(R.id.tabbar)).getChildAt(1).performClick();
        return controller;
    }

    /** The contact tab's row that shows this text, once it has loaded. */
    private static View rowShowing(MainActivity main, String text) {
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.fragment_contact).getView().findViewById(R.id.recyclerView);
        // A one-element array lets the lambda keep the row it found; await reruns the scan until
        // the list shows the text.
        View[] found = new View[1];
        await(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount() && found[0] == null; i++) {
                found[0] = shown(row(list, i), text) != null ? row(list, i) : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The user's teams as the server reports them, looked up by user_id alone.
     */
    private JsonArray teams(UserModel user) {
        JsonObject q = new JsonObject();
        q.addProperty("user_id", user.userId);
        return post("teamHead/getUserTeamsByStatus", q).getAsJsonArray("data");
    }

    /**
     * The user's entry in the team's detail list, application or membership; the test fails when
     * there is none.
     */
    private JsonObject member(String teamId, UserModel user) {
        JsonObject q = new JsonObject();
        q.addProperty("team_head_id", teamId);
        for (JsonElement e : post("teamHead/getTeamDetails", q).getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("user_id").getAsString().equals(user.userId)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("not a member");
    }

    /**
     * Every direct server call must answer error_code 0000, or else the test fails with the whole
     * answer as its message.
     */
    private JsonObject post(String path, JsonObject q) {
        JsonObject answer = TestSupport.call(server, path, q.toString());
        assertEquals(answer.toString(), "0000", answer.get("error_code").getAsString());
        return answer;
    }
}
