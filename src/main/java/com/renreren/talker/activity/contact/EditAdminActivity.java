/*
 * Lets the user pick one member of a department as its manager and submit that choice. The
 * department comes from the launching intent, and its members are fetched and shown in a
 * five-column grid. Tapping a member marks only that entry as manager in the details list and
 * refreshes the menu. The menu's confirm button carries a request built from the marked member
 * when the menu is created. Confirming in a dialog sends that request and closes the screen on
 * success.
 */
package com.renreren.talker.activity.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renreren.talker.R;
import com.renreren.talker.adapter.DepartmentAdminAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.util.AlertDialogHelper;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.StringUtils;
import com.renreren.talker.util.TeamDepartmentApi;
import com.renreren.talker.model.Department;
import com.renreren.talker.model.DepartmentDetailInfo;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.AddDepartmentPeopleReq;
import com.renreren.talker.model.req.GetDepartmentDetailReq;
import com.renreren.talker.model.resp.GetDepartmentDetailResp;
import com.renreren.talker.util.ListUtils;

import java.util.List;

/**
 * Description:
 * 编辑部门管理员
 *
 */
public class EditAdminActivity extends BaseActivity {

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    private DepartmentAdminAdapter adapter;
    private Department department;
    /**
     * Holds the list last passed to the adapter by onDetailsLoaded; setManager rewrites is_manager
     * in these entries and buildManagerRequest reads them. It stays null until a load returns at
     * least one member.
     */
    private List<DepartmentDetailInfo> details;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater.from(this).inflate(R.layout.activity_edit_department_admin, contentView);
        ButterKnife.bind(this);

        // initDepartment must run before the load, because it sets department, whose
        // department_head_id loadDetails sends, and creates the adapter that the load callback
        // fills.
        initDepartment();
        initData();
    }

    private void initData() {
        loadDetails();
    }

    private void initDepartment() {
        department = IntentHelper.parseExtra(this, Department.class);
        setToolbarTitle(department.department_name);
        initRecyclerView();
    }

    private void initRecyclerView() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 5);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new DepartmentAdminAdapter(this);
        // The grid starts empty and is filled only when loadDetails returns a non-empty list.
        adapter.setNewData(null);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                DepartmentDetailInfo info = (DepartmentDetailInfo) adapter.getData().get(position);
                setManager(info);
            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Entries are compared by reference, so the entry identical to info gets 1 and every other
     * entry gets 0. For example, tapping the third of five members leaves the flags 0,0,1,0,0.
     */
    private void setManager(DepartmentDetailInfo info) {
        for (DepartmentDetailInfo departmentDetailInfo : details) {
            if (departmentDetailInfo == info) {
                departmentDetailInfo.is_manager = 1;
            } else {
                departmentDetailInfo.is_manager = 0;
            }
        }

        adapter.notifyDataSetChanged();
        // The confirm button's request is fixed when onCreateOptionsMenu runs, so the menu is
        // refreshed after every change of choice to pick up the new manager.
        refreshOptionsMenu();
    }

    /**
     * 构造设置部门管理员的请求，没有选中人时返回 null
     */
    private AddDepartmentPeopleReq buildManagerRequest() {
        // With no list yet or an empty one, this returns null, and onCreateOptionsMenu disables
        // the button.
        if (ListUtils.isListEmpty(details)) {
            return null;
        }

        // Returns the first entry with a positive is_manager. After a tap that is the tapped
        // member, but before any tap it is whichever member the server already flagged as manager.
        for (DepartmentDetailInfo info : details) {
            if (info.is_manager > 0) {
                AddDepartmentPeopleReq request = new AddDepartmentPeopleReq();

                request.department_head_id = department.department_head_id;
                request.department_detail_id = info.department_detail_id;
                request.user_id = info.user_id;
                request.nickname = info.nickname;

                return request;
            }
        }

        // Reached when no entry is flagged, which also leaves the confirm button disabled.
        return null;
    }

    private void loadDetails() {
        GetDepartmentDetailReq request = new GetDepartmentDetailReq(department.department_head_id);
        TeamDepartmentApi.getDepartmentDetail(request, new TeamDepartmentApi.DataCallback<GetDepartmentDetailResp>() {
            @Override
            public void onSuccess(GetDepartmentDetailResp resp) {
                // An empty result only changes the title to a count of 0. In that case details,
                // the grid and the menu keep their previous state.
                if (ListUtils.isListEmpty(resp.data)) {
                    setToolbarTitle(department.department_name + "(0)");
                } else {
                    for (DepartmentDetailInfo info : resp.data) {
                        if (StringUtils.isEqual(UserModel.getUserModel().userId, info.user_id)) {
                            boolean isAdmin = info.is_manager > 0;
                            break;
                        }
                    }
                    onDetailsLoaded(resp.data);
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    private void showDetails(List<DepartmentDetailInfo> details) {
        adapter.setNewData(details);
    }

    private void onDetailsLoaded(List<DepartmentDetailInfo> details) {
        // The title shows the member count, so four members under a department named Sales gives
        // "Sales(4)".
        setToolbarTitle(department.department_name + "(" + details.size() + ")");
        showDetails(details);
        this.details = details;

        refreshOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.head_people_add_delete, menu);

        // This expects the first item of head_people_add_delete to have an action view containing
        // bt_add_delete. That button is used instead of a plain menu item.
        MenuItem item = menu.getItem(0);
        View actionView = item.getActionView();
        Button button = actionView.findViewById(R.id.bt_add_delete);
        button.setText("确认");
        button.setBackgroundResource(R.drawable.selector_button_add);
        // 构建一个请求
        final AddDepartmentPeopleReq request = buildManagerRequest();
        if (request != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSetManager(request);
                }
            });

            button.setEnabled(true);
        } else {
            // 没有选中人，不能设置成为管理员
            button.setEnabled(false);
        }

        return true;
    }

    private void confirmSetManager(final AddDepartmentPeopleReq request) {
        // The dialog names the chosen member by the nickname copied into the request.
        AlertDialogHelper.showAlert(this, "您确定设置" + request.nickname + "为部门管理员吗？",
                new AlertDialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        TeamDepartmentApi.setDepartmentManager(request, EditAdminActivity.this,
                                new TeamDepartmentApi.ActionCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // The screen closes only after the server call succeeds.
                                        finish();
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                    }
                });
    }

}
