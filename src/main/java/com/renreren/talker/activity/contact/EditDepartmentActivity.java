/*
 * Shows a department's members in a five-column grid and offers actions that depend on the current
 * user's role. The department comes from the launching intent, and its admin flag seeds isAdmin.
 * Each load, at creation and in onResume, refetches the members, recomputes isAdmin and isMember,
 * then updates the grid, title, bottom bar and menu. In manage mode the last two grid cells open
 * the add and remove screens, and other cells open a member's profile. The menu offers dismiss for
 * admins and quit for members behind confirmation dialogs, while the department named "其他" gets
 * neither the menu nor the bottom bar.
 */
package com.renreren.talker.activity.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renreren.talker.R;
import com.renreren.talker.activity.chat.ChatActivity;
import com.renreren.talker.activity.message.PersonDetailActivity;
import com.renreren.talker.adapter.DepartmentMemberAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.util.AlertDialogHelper;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.StringUtils;
import com.renreren.talker.util.TeamDepartmentApi;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.ChooseModel;
import com.renreren.talker.model.Department;
import com.renreren.talker.model.TeamDetailInfo;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.DismissDepartmentReq;
import com.renreren.talker.model.req.GetDepartmentDetailReq;
import com.renreren.talker.model.resp.GetTeamDetailResp;
import com.renreren.talker.util.ListUtils;
import com.tencent.imsdk.TIMConversationType;

import java.util.List;

/**
 * Description:
 * 编辑部门成员
 *
 */
public class EditDepartmentActivity extends BaseActivity {

    @BindView(R.id.arl_bottom)
    View bottomView;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    private DepartmentMemberAdapter adapter;
    private Department department;

    // 加载数据之后才进行判断
    private boolean membersLoaded;
    /**
     * Seeded from the extra in initDepartment and recomputed on each successful load. It drives
     * the adapter's manage mode, the click handling and the dismiss item.
     */
    private boolean isAdmin;
    /**
     * True only when the current user's id appears in the last non-empty member list.
     */
    private boolean isMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater.from(this).inflate(R.layout.activity_edit_department, contentView);
        ButterKnife.bind(this);

        initDepartment();
        // onResume also calls loadMembers, so on first launch the members are requested twice.
        loadMembers();
    }

    private void loadMembers() {
        GetDepartmentDetailReq request = new GetDepartmentDetailReq(department.department_head_id);
        TeamDepartmentApi.getDepartmentTeamDetail(request, new TeamDepartmentApi.DataCallback<GetTeamDetailResp>() {
            @Override
            public void onSuccess(GetTeamDetailResp resp) {
                // Each load starts again from the extra, so a member removed or no longer a manager loses the flags.
                isAdmin = department.isCurrentUserAdmin();
                isMember = false;
                // With no members, isMember stays false, so the bottom bar hides. For a non-admin
                // the grid is hidden too.
                if (ListUtils.isListEmpty(resp.data)) {
                    setToolbarTitle(department.department_name + "(0)");
                    // isAdmin here is the value from the extra.
                    if (!isAdmin) {
                        recyclerView.setVisibility(View.GONE);
                    }
                    onMembersLoaded(resp.data);
                    return;
                }

                membersLoaded = true;

                // isMember and isAdmin are raised here from the members; each load starts them afresh above.
                for (TeamDetailInfo info : resp.data) {
                    // The current user's id is matched against each member's user_id.
                    if (StringUtils.isEqual(UserModel.getUserModel().userId, info.user_id)) {
                        isMember = true;
                        if (info.is_manager > 0) {
                            isAdmin = true;
                        }
                        // In the department named "其他" even a manager gets no admin rights.
                        if ("其他".equals(department.department_name)){
                            isAdmin = false;
                        }
                        // Only the first matching member is considered.
                        break;
                    }
                }

                onMembersLoaded(resp.data);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 重新加载数据
        loadMembers();
    }

    private void initDepartment() {
        department = IntentHelper.parseExtra(this, Department.class);
        // isAdmin is seeded before initRecyclerView, so manage mode and the click branch are set
        // before any members arrive.
        isAdmin = department.isCurrentUserAdmin();

        refreshPermissions();
        initRecyclerView();
    }

    private void initRecyclerView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5);
        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new DepartmentMemberAdapter(this);
        adapter.setManageMode(isAdmin);
        adapter.setNewData(null);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                TeamDetailInfo info = (TeamDetailInfo) adapter.getData().get(position);
                if (isAdmin) {
                    // 管理模式，两个加减号
                    if (position == (adapter.getData().size() - 2) || adapter.getData().size() == 1) {
                        // 加人
                        ChooseModel model = new ChooseModel(0, department.team_head_id,
                                department.department_head_id);
                        IntentHelper.startActivityWithData(EditDepartmentActivity.this, model,
                                EditDepartmentPeopleActivity.class);
                    } else if (position == adapter.getData().size() - 1) {
                        // 减人
                        ChooseModel model = new ChooseModel(1, department.team_head_id,
                                department.department_head_id);
                        IntentHelper.startActivityWithData(EditDepartmentActivity.this, model,
                                EditDepartmentPeopleActivity.class);
                    } else {
                        PersonDetailActivity.start(getActivity(), info.user_id);
                    }

                } else {
                    // 普通模式，群成员资料
                    PersonDetailActivity.start(getActivity(), info.user_id);
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    private void refreshPermissions() {
        if (isAdmin) {
            if (!membersLoaded) {
            }
        }
    }

    private void showMembers(List<TeamDetailInfo> members) {
        // Manage mode is reapplied on every load, since the load may have changed isAdmin.
        adapter.setManageMode(isAdmin);
        adapter.setNewData(members);
    }

    private void onMembersLoaded(List<TeamDetailInfo> members) {
        // A null list counts as zero, giving a title such as "Sales(0)".
        setToolbarTitle(department.department_name + "(" + (members == null ? 0 : members.size()) + ")");
        showMembers(members);
        refreshPermissions();

        // The menu is refreshed after the flags change so that onCreateOptionsMenu and
        // onPrepareOptionsMenu see the new role.
        refreshOptionsMenu();

        // 是否是群成员

        bottomView.setVisibility(isMember ? View.VISIBLE : View.GONE);

        // This runs after the membership check and overrides it, hiding the bar for "其他" even from
        // members.
        if ("其他".equals(department.department_name)){
            bottomView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu appears only if the flags were true when it was built; refreshOptionsMenu after a load
        // lets it show up later.
        if (isAdmin || isMember) { // 管理员或成员显示菜单
            getMenuInflater().inflate(R.menu.head_department_edit, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if ("其他".equals(department.department_name)){
            // Returning false keeps Android from showing the menu for this department.
            return false;
        }
        if (isAdmin || isMember) {
            // This expects item 0 of head_department_edit to hold a submenu, and entries are only
            // hidden. A member who is not an admin keeps quit but loses dismiss. An admin missing
            // from the list keeps dismiss but loses quit.
            for (int i = 0; i < menu.getItem(0).getSubMenu().size(); i++) {
                MenuItem item = menu.getItem(0).getSubMenu().getItem(i);
                // 不是群成员，去除退出；不是管理员，去除解散
                if ((!isMember && item.getItemId() == R.id.it_quit) || (!isAdmin && item.getItemId() == R.id.it_dismiss)) {
                    item.setVisible(false);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One request, carrying the department id and the current user's id, serves both dismiss
        // and quit.
        final DismissDepartmentReq request = new DismissDepartmentReq();
        request.department_head_id = department.department_head_id;
        request.user_id = UserModel.getUserModel().userId;

        if (item.getItemId() == R.id.it_dismiss) {
            AlertDialogHelper.showAlert(this, "您确定要解散该部门吗？", new AlertDialogHelper.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // 业务接口
                    TeamDepartmentApi.dismissDepartment(request, EditDepartmentActivity.this,
                            new TeamDepartmentApi.ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    finish();
                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                }
            });
        } else if (item.getItemId() == R.id.it_quit) {

            AlertDialogHelper.showAlert(this, "您确定要退出该部门吗？", new AlertDialogHelper.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // 业务接口
                    TeamDepartmentApi.quitDepartment(request, EditDepartmentActivity.this,
                            new TeamDepartmentApi.ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    finish();
                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                }
            });
        }

        // Every item, handled or not, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void onGroupTalk(View source) {
        ChatModel model = new ChatModel();
        // The department_head_id doubles as the group conversation id.
        model.convId = department.department_head_id;
        // convType holds the ordinal of the same enum value stored in conversationType.
        model.convType = TIMConversationType.Group.ordinal();
        model.chatWith = department.department_name;
        model.conversationType = TIMConversationType.Group;

        ChatActivity.start(getActivity(), model);
    }

    public void transfer(View source) {
        // The same department object is passed on, and EditAdminActivity reads it back from the
        // extra.
        IntentHelper.startActivityWithData(this, department, EditAdminActivity.class);
    }

}
