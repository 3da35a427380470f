/*
 * Shows a pending team member's join request and lets the user approve or ignore it, optionally
 * assigning a department. onCreate inflates and binds the views, then initViews reads the TeamItem
 * extra into pendingUser, fills in the header and starts loadDepartments. The department reply is
 * kept in departments and copied into the drop-down. onSubmit later uses the drop-down's checked
 * position as an index into departments.data. Both buttons end in onSubmit, which sends one status
 * update and closes the screen only when that update succeeds.
 */
package com.renreren.talker.activity.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galrovan.dropwidget.DropDownButton;
import com.galrovan.dropwidget.DropItem;
import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.item.TeamItem;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.StringUtils;
import com.renreren.talker.util.TeamDepartmentApi;
import com.renreren.talker.model.Department;
import com.renreren.talker.model.DropBean;
import com.renreren.talker.model.req.GetUserDepartmentsReq;
import com.renreren.talker.model.req.TeamSaveDetailReq;
import com.renreren.talker.model.resp.GetUserDepartmentsResp;
import com.renreren.talker.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class NewPeopleValidActivity extends BaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated into contentView before ButterKnife.bind, or the
        // required-view lookups find nothing and fail.
        LayoutInflater.from(this).inflate(R.layout.activity_new_people_valid, contentView);
        ButterKnife.bind(this);
        initViews();
    }

    @BindView(R.id.iv_head)
    ImageView headImageView;
    @BindView(R.id.tv_name)
    TextView nameTextView;
    @BindView(R.id.tv_valid)
    TextView validTextView;
    @BindView(R.id.ddb_company)
    DropDownButton ddbDropDownButton;
    @BindView(R.id.fl_mask)
    FrameLayout maskFrameLayout;

    /**
     * Set once in initViews from the intent extra. Later methods read it without a null check, so
     * it must be parsed before loadDepartments runs.
     */
    private TeamItem pendingUser;
    /**
     * Holds the last non-empty department reply; onSubmit indexes its data list with the
     * drop-down's checked position.
     */
    private GetUserDepartmentsResp departments;

    // 更新数据
    private void loadDepartments() {
        GetUserDepartmentsReq req = new GetUserDepartmentsReq("-1", pendingUser.teamHeadId);
        TeamDepartmentApi.getUserDepartments(req, new TeamDepartmentApi.DataCallback<GetUserDepartmentsResp>() {
            @Override
            public void onSuccess(GetUserDepartmentsResp resp) {
                // An empty or missing list returns here, leaving departments and the drop-down as
                // they were, with the title set in initViews.
                if (ListUtils.isListEmpty(resp.data)) return;
                departments = resp;
                List<DropItem> departmentsForDrop = new ArrayList<>();
                int defaultTitle = -1;
                for (int index = 0; index < departments.data.size(); index++) {
                    Department department = departments.data.get(index);
                    // Each item's id is its list index, so a checked position maps straight back
                    // to departments.data; if several departments match below, the last one wins.
                    departmentsForDrop.add(new DropBean(index, department.department_name));
                    if (StringUtils.isEqual(department.department_head_id, pendingUser.departmentHeadId)) {
                        defaultTitle = index;
                    }
                }
                // Example: for departments A, B, C where B matches pendingUser.departmentHeadId,
                // defaultTitle is 1 and B is preselected; with no match the widget starts at 0 and
                // is then reset below.
                boolean needDefault = defaultTitle != -1;
                ddbDropDownButton.init(NewPeopleValidActivity.this, departmentsForDrop, needDefault ? defaultTitle : 0,
                        0.5f, maskFrameLayout, null);
                if (!needDefault) { // 没有设置默认部门
                    ddbDropDownButton.setTitle("所属部门");
                    // Position -1 makes onSubmit leave department_head_id unset.
                    ddbDropDownButton.setCurrCheckPos(-1);
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    private void initViews() {
        setToolbarTitle("验证消息");
        ddbDropDownButton.setTitle("所属部门");
        pendingUser = IntentHelper.parseExtra(this, TeamItem.class);
        nameTextView.setText(pendingUser.nickname);
        validTextView.setText(pendingUser.remark);
        ImageUtils.loadRoundedImage(pendingUser.fileNameHead, headImageView, R.mipmap.ic_head_big);
        loadDepartments();
    }

    /**
     * Set by onIgnore only while its submit builds the request, so a later submit (after a failed
     * ignore) sends status 1.
     */
    private boolean ignored;

    /**
     * onSubmit builds its request synchronously, so the flag is read before it is cleared on the
     * next line.
     */
    public void onIgnore(View view) {
        ignored = true;
        onSubmit(view);
        ignored = false;
    }

    public void onSubmit(View view) {
        final TeamSaveDetailReq req = new TeamSaveDetailReq();
        req.user_id = pendingUser.userId;
        req.team_head_id = pendingUser.teamHeadId;
        // Status 2 when reached through onIgnore, otherwise 1.
        req.status = ignored ? 2 : 1;
        req.team_detail_id = pendingUser.teamDetailId;
        // A position above -1 means a department is chosen, either by the user or by the default
        // match in loadDepartments.
        int checkPos = ddbDropDownButton.getCurrCheckPos();
        if (checkPos > -1) {
            req.department_head_id = departments.data.get(checkPos).department_head_id;
        }
        TeamDepartmentApi.updateTeamDetailStatus(null, req, this, new TeamDepartmentApi.ActionCallback() {
            @Override
            public void onSuccess() {
                // Only success closes the screen; on failure nothing happens and the user can tap
                // again.
                finish();
            }

            @Override
            public void onFailure() {

            }
        });
    }
}
