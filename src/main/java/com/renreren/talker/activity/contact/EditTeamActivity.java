/*
 * Team management screen: lists the team's departments, an add-department row for admins, and a
 * section of active team members, all in one items list shared with EditTeamAdapter.
 * initRecyclerView reads the team from the intent, and onResume, which runs after onCreate, loads
 * the departments. Each department load clears items and then chains loadTeamMembers, so member
 * rows come after the department rows. Tapping a row opens the department editor, the
 * create-department dialog or a person's profile. The overflow menu offers quitting to members and
 * dismissing to admins, each behind a confirmation.
 */
package com.renreren.talker.activity.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.widget.alert.OnAlertItemClickListener;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renreren.talker.R;
import com.renreren.talker.activity.message.PersonDetailActivity;
import com.renreren.talker.adapter.EditTeamAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.item.HeaderItem;
import com.renreren.talker.util.AlertDialogHelper;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.TeamDepartmentApi;
import com.renreren.talker.util.ListUtils;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.view.CenterToast;
import com.renreren.talker.model.Department;
import com.renreren.talker.model.TeamDetailInfo;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.UserTeamInfo;
import com.renreren.talker.model.req.GetTeamDetailReq;
import com.renreren.talker.model.req.GetUserDepartmentsReq;
import com.renreren.talker.model.req.QuitTeamReq;
import com.renreren.talker.model.req.SaveDepartmentHeadReq;
import com.renreren.talker.model.resp.GetTeamDetailResp;
import com.renreren.talker.model.resp.GetUserDepartmentsResp;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 功能：管理团队
 */

public class EditTeamActivity extends BaseActivity {
    private SmartRefreshLayout refreshLayout;
    private EditTeamAdapter adapter;
    /**
     * Backing list the adapter renders; it is only cleared, appended to or pruned and never
     * reassigned, so the adapter keeps drawing the same object.
     */
    private List<HeaderItem> items=new ArrayList<>();
    private UserTeamInfo teamInfo;

    /**
     * Header labels double as markers: click handling finds the add row by ADD_DEPARTMENT_HEADER,
     * and removeMemberItems finds the member header by TEAM_MEMBER_HEADER.
     */
    public static String ADD_DEPARTMENT_HEADER="添加部门";
    public static String TEAM_MEMBER_HEADER="团队成员";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater.from(getActivity()).inflate(R.layout.activity_edit_team, contentView);
        initRecyclerView();
    }

    /**
     * Only position 0, the '确定' entry, triggers creation; the typed name is passed on as is,
     * including an empty one.
     */
    public void showCreateDepartmentDialog() {
        ViewGroup dlgView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.alert_input_department, null);
        final EditText departmentEdit = (EditText) dlgView.findViewById(R.id.et_department);

        com.widget.alert.AlertPopup dialog = new com.widget.alert.AlertPopup(null, null, "取消", null, new String[]{"确定"}, this, com.widget.alert.AlertPopup.Style.Alert,
                new OnAlertItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            String text = departmentEdit.getText().toString();
                            createDepartment(text);
                        }
                    }
                }, R.color.kColorButtonCancel, R.color.kColorButtonOther);

        dialog.addCustomView(dlgView);
        dialog.show();
    }

    /**
     * Posts the new department for the current team and user. The flag callback is treated as
     * success and reloads the list, while the string callback is treated as failure; both hide the
     * loading indicator first.
     */
    private void createDepartment(String text) {
        showLoadingWithMessage("新增部门中...");
        final String url="departmentHead/saveDepartmentHead";

        SaveDepartmentHeadReq req = new SaveDepartmentHeadReq();
        req.user_id= UserModel.getUserModel().userId;
        req.team_head_id=teamInfo.team_head_id;
        req.department_name=text;

        ApiClient.getInstance().postRequest(url, req, true, new ResultCallback() {
            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                hideLoading();

                CenterToast.show(EditTeamActivity.this,"新增部门成功...");
                loadDepartments();
            }

            @Override
            public void onStringResult(String path, String message, String code) {

                hideLoading();
                CenterToast.show(EditTeamActivity.this,"新增部门失败...");
            }
        });
    }

    private void initRecyclerView() {
        refreshLayout = (SmartRefreshLayout) contentView.findViewById(R.id.refreshLayout);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                loadDepartments();
            }
        });

        RecyclerView recyclerView = (RecyclerView)contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new EditTeamAdapter(R.layout.head_edit_team, items);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                HeaderItem item = (HeaderItem) adapter.getItem(position);
                // Checks run in order: type 2 rows are departments, the add-department header
                // opens the dialog, and type 1 rows are members whose user id opens their profile.
                // Any other row does nothing.
                if (item.getItemType()==2) {
                    IntentHelper.startActivityWithData(EditTeamActivity.this,item.department, EditDepartmentActivity.class);
                } else if(item.isHeader && ADD_DEPARTMENT_HEADER.equals(item.header)) {
                    showCreateDepartmentDialog();
                } else if(item.getItemType()==1) {
                    UserInfo user = item.user;
                    PersonDetailActivity.start(getActivity(),user.user_id);
                }
            }
        });

        recyclerView.setAdapter(adapter);

        // teamInfo must be set here because onResume, which runs afterwards, starts
        // loadDepartments, and that reads team_head_id.
        teamInfo = IntentHelper.parseExtra(this, UserTeamInfo.class);
        setToolbarTitle(teamInfo.team_name);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up changes made in screens opened from here.
        loadDepartments();
    }
    private void loadDepartments() {
        GetUserDepartmentsReq req = new GetUserDepartmentsReq("-1", teamInfo.team_head_id);
        TeamDepartmentApi.getUserDepartments(req, new TeamDepartmentApi.DataCallback<GetUserDepartmentsResp>() {
            @Override
            public void onSuccess(GetUserDepartmentsResp result) {
                // Clears everything, member rows included, before rebuilding, so the member
                // section is absent until loadTeamMembers finishes.
                items.clear();
                refreshLayout.finishRefresh();
                for (int i = 0; i < result.data.size(); i++) {
                    Department dep = result.data.get(i);
                    // The team manager id is copied into each department, so the department object
                    // passed to EditDepartmentActivity carries it.
                    dep.user_id_manager = teamInfo.user_id_manager;

                    HeaderItem item = new HeaderItem(2, dep.department_name);
                    item.department = dep;
                    // Only the last department is marked expanded.
                    if ((i == result.data.size() - 1)) {
                        item.setExpanded(true);
                    }

                    items.add(item);
                }

                if (teamInfo.isCurrentUserAdmin()) {
                    items.add(new HeaderItem(true,ADD_DEPARTMENT_HEADER));
                }

                adapter.notifyDataSetChanged();

                // Members load only after the departments succeed, so they are appended below the
                // department rows; a failed department load leaves the members unloaded.
                loadTeamMembers();
            }

            @Override
            public void onFailure() {
                refreshLayout.finishRefresh();
                showToast("加载部门失败...");
            }
        });

    }

    /**
     * Drops the member header and every row carrying a user, so appending a new member section
     * never duplicates an earlier one.
     */
    private void removeMemberItems() {
        Iterator<HeaderItem> iterator = items.iterator();

        while (iterator.hasNext()) {
            HeaderItem item = iterator.next();
            if ((item.isHeader && item.header.equals(TEAM_MEMBER_HEADER)) || item.user != null) {
                iterator.remove();
            }
        }

    }

    /**
     * Keeps only entries with status 1 and copies name, avatar and id into UserInfo; statuses 1,
     * 0, 1 give two users.
     */
    private List<UserInfo> toUserInfos(List<TeamDetailInfo> teamInfos) {
        List<UserInfo> list = new ArrayList<>();
        for (TeamDetailInfo detail : teamInfos) {
            if (detail.status != 1) {
                continue;
            }

            UserInfo info = new UserInfo();
            info.user_name = detail.nickname;
            info.file_name_head = detail.file_name_head;
            info.user_id = detail.user_id;

            list.add(info);
        }
        return list;
    }


    private void loadTeamMembers() {
        GetTeamDetailReq req = new GetTeamDetailReq(teamInfo.team_head_id);
        TeamDepartmentApi.getTeamDetail(req, this, new TeamDepartmentApi.DataCallback<GetTeamDetailResp>() {
            @Override
            public void onSuccess(GetTeamDetailResp result) {
                // An empty reply returns early, leaving no member section, since loadDepartments
                // already cleared it.
                if (ListUtils.isListEmpty(result.data)) {
                    return;
                }

                removeMemberItems();

                List<UserInfo> infos = toUserInfos(result.data);

                HeaderItem header = new HeaderItem(true, TEAM_MEMBER_HEADER);
                // The header's position holds the count of active members, not a list index.
                header.position = infos.size();
                items.add(header);

                for (UserInfo info : infos) {
                    // Member rows are type 1, the type the click handler opens profiles for.
                    HeaderItem item = new HeaderItem(1, TEAM_MEMBER_HEADER);
                    item.user = info;
                    items.add(item);
                }


                adapter.notifyDataSetChanged();


            }

            @Override
            public void onFailure() {

            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.head_team_edit, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Over the first item's submenu, hides quit for admins and dismiss for everyone else.
        boolean isAdmin = teamInfo.isCurrentUserAdmin();

        for (int i = 0; i < menu.getItem(0).getSubMenu().size(); i++) {
            MenuItem item = menu.getItem(0).getSubMenu().getItem(i);

            if ((isAdmin && item.getItemId() == R.id.it_quit) || (!isAdmin && item.getItemId()==R.id.it_dismiss)) {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Quit and dismiss both send the team and the current user in a QuitTeamReq, and close the
        // screen only on success.
        if (item.getItemId() == R.id.it_quit) {
            AlertDialogHelper.showAlert(this, "您确定要退出该团队吗？", new AlertDialogHelper.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    QuitTeamReq req = new QuitTeamReq();
                    req.team_head_id = teamInfo.team_head_id;
                    req.user_id = UserModel.getUserModel().userId;

                    TeamDepartmentApi.quitTeam(req, EditTeamActivity.this, new TeamDepartmentApi.ActionCallback() {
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


        } else if (item.getItemId() == R.id.it_dismiss) {
            AlertDialogHelper.showAlert(this, "您确定要解散该团队吗？", new AlertDialogHelper.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    QuitTeamReq req = new QuitTeamReq();
                    req.team_head_id = teamInfo.team_head_id;
                    req.user_id = UserModel.getUserModel().userId;

                    TeamDepartmentApi.dismissTeam(req, EditTeamActivity.this, new TeamDepartmentApi.ActionCallback() {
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
        return super.onOptionsItemSelected(item);
    }
}
