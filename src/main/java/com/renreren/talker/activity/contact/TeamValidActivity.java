/*
 * Gathers what is needed to apply to join a team and sends the request. A department is either
 * fixed by the departmentID and departmentName extras or picked from a dropdown filled by a
 * departments request. An invitor extra swaps the typed remark for one built from the invitor's
 * name, which is fetched asynchronously. onSubmit builds a TeamSaveDetailReq from these fields,
 * and on success posts a refresh event and closes.
 */
package com.renreren.talker.activity.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galrovan.dropwidget.DropDownButton;
import com.galrovan.dropwidget.DropItem;
import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.model.Department;
import com.renreren.talker.model.DropBean;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.UserTeamInfo;
import com.renreren.talker.model.req.GetUserDepartmentsReq;
import com.renreren.talker.model.req.GetUserInfoReq;
import com.renreren.talker.model.req.TeamSaveDetailReq;
import com.renreren.talker.model.resp.GetUserDepartmentsResp;
import com.renreren.talker.model.resp.GetUserInfoResp;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.util.TeamDepartmentApi;
import com.renreren.talker.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class TeamValidActivity extends BaseActivity {

    @BindView(R.id.et_valid)
    EditText validEditText;
    @BindView(R.id.tv_company)
    TextView companyTextView;
    @BindView(R.id.iv_company)
    ImageView companyImageView;
    @BindView(R.id.ddb_company)
    DropDownButton ddbDropDownButton;
    @BindView(R.id.fl_mask)
    FrameLayout maskFrameLayout;

    private UserTeamInfo teamInfo;
    private GetUserDepartmentsResp departmentsResp;

    private String departmentId;
    private String departmentName;
    private String invitorName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater.from(this).inflate(R.layout.activity_team_valid, contentView, true);
        setToolbarTitle("验证");
        ButterKnife.bind(this);
        // 显示团队信息
        departmentId = getIntent().getStringExtra("departmentID");
        departmentName = getIntent().getStringExtra("departmentName");
        showTeamInfo();

        // The list is requested only when no department is preset. With a preset one, the dropdown
        // keeps its name and onSubmit uses departmentId directly.
        if(departmentId==null){
            // 部门列表加载
            loadDepartments();
        }

        // 是否带邀请人
        String invitor = getIntent().getStringExtra("invitor");
        if(invitor != null){
            loadInviterName(invitor);
            // With an invitor the remark is built from the invitor's name, so the free-text field
            // is hidden.
            validEditText.setVisibility(View.GONE);
        }
    }

    private void showTeamInfo(){
        // 显示团队信息
        teamInfo = IntentHelper.parseExtra(this, UserTeamInfo.class);
        companyTextView.setText(teamInfo.team_name);
        ImageUtils.loadImage(teamInfo.file_name_logo, companyImageView, R.mipmap.icon_company);

        if(departmentId != null){
            ddbDropDownButton.setTitle(departmentName);
        }
        else {
            ddbDropDownButton.setTitle("所属部门");
        }
    }

    private void loadDepartments(){
        // 加载部门信息
        GetUserDepartmentsReq departmentsReq = new GetUserDepartmentsReq("-1", teamInfo.team_head_id);
        TeamDepartmentApi.getUserDepartments(departmentsReq, new TeamDepartmentApi.DataCallback<GetUserDepartmentsResp>() {
            @Override
            public void onSuccess(GetUserDepartmentsResp data) {
                // An empty list leaves departmentsResp unset and the dropdown uninitialised, so
                // onSubmit sends no department_head_id.
                if(ListUtils.isListEmpty(data.data))
                    return;

                departmentsResp = data;

                List<DropItem> items = new ArrayList<>();
                // Items are added in list order, so the dropdown's checked position also serves as
                // an index into departmentsResp.data. Picking the third entry gives position 2 and
                // data.get(2).
                for (int i=0; i<data.data.size(); i++){
                    Department department = data.data.get(i);
                    items.add(new DropBean(i, department.department_name));
                }

                ddbDropDownButton.init(TeamValidActivity.this, items, 0, 0.5f, maskFrameLayout, new DropDownButton.OnDropStateChangeListener() {
                    @Override
                    public void onDropStateChanged(View v, boolean isExpand) {

                    }
                });

                ddbDropDownButton.setTitle("所属部门");
                // A checked position of -1 means nothing is chosen, and onSubmit then sends no
                // department.
                ddbDropDownButton.setCurrCheckPos(-1);
            }

            @Override
            public void onFailure() {}
        });
    }

    private void loadInviterName(String user_id){
        GetUserInfoReq request = new GetUserInfoReq();
        request.user_id = user_id;
        ApiClient.getInstance().postRequest("imuser/getUserById", request, true, new ResultCallback() {
            @Override
            public void onStringResult(String path, String message, String code) {

            }

            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                GetUserInfoResp result = JsonUtils.fromJson(json, GetUserInfoResp.class);
                // Only the user name is kept, and onSubmit reads it to build the remark.
                invitorName = result.data.user_name;
            }
        });
    }

    public void onSubmit(View view) {
        TeamSaveDetailReq request = new TeamSaveDetailReq();
        request.user_id = UserModel.getUserModel().userId;
        request.team_head_id = teamInfo.team_head_id;

        // 带入部门
        if(departmentId != null){
            request.department_head_id = departmentId;
        }
        else {
            int postion = ddbDropDownButton.getCurrCheckPos();
            // The check covers an unchosen entry (-1), a list that never loaded, and a position
            // past the list's end. In each of those cases department_head_id stays unset and
            // departmentName keeps its earlier value.
            if (postion > -1 && departmentsResp != null && departmentsResp.data != null && departmentsResp.data.size() > postion) {
                request.department_head_id = departmentsResp.data.get(postion).department_head_id;
                // departmentName is overwritten so the invitation remark below names the picked
                // department.
                departmentName = departmentsResp.data.get(postion).department_name;
            }
        }

        if(invitorName != null){
            // Example: invitor name X and department Y give the remark X + 邀请加入 + Y + 部门.
            request.remark = invitorName + "邀请加入" + departmentName + "部门";
        }
        else {
            request.remark = validEditText.getText().toString();
        }

        TeamDepartmentApi.saveTeamDetail("申请加入团队", request,
                this, new TeamDepartmentApi.ActionCallback() {
            @Override
            public void onSuccess() {
                // On success a refresh event goes out through AppPrefs before the screen closes.
                // On failure it stays open with the entered values.
                AppPrefs.getInstance().postRefreshEvent();
                TeamValidActivity.this.finish();
            }

            @Override
            public void onFailure() {}
        });
    }
}
