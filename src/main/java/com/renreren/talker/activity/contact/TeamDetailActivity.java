/*
 * Shows a team's details from a UserTeamInfo passed in the intent and decides whether to reveal
 * the bottom join area. For a non-admin viewer it fetches the current user's teams without the
 * cache. It makes bottomView visible only when none of those teams has this team_head_id. onSubmit
 * forwards the team as JSON, together with the invitor and department extras this screen received,
 * to TeamValidActivity and closes.
 */
package com.renreren.talker.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.UserTeamInfo;
import com.renreren.talker.model.req.GetUserTeamsReq;
import com.renreren.talker.model.resp.GetUserTeamsResp;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.util.TeamDepartmentApi;

public class TeamDetailActivity extends BaseActivity {

    @BindView(R.id.tv_description)
    TextView descriptionTextView;
    @BindView(R.id.tv_profession)
    TextView professionTextView;
    @BindView(R.id.tv_scale)
    TextView scaleTextView;
    @BindView(R.id.tv_address)
    TextView addressTextView;
    @BindView(R.id.tv_code)
    TextView codeTextView;
    @BindView(R.id.tv_company)
    TextView companyTextView;
    @BindView(R.id.iv_company)
    ImageView companyImageView;
    @BindView(R.id.arl_bottom)
    View bottomView;

    private UserTeamInfo teamInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater.from(this).inflate(R.layout.activity_team_detail, contentView, true);
        setToolbarTitle("团队详细");
        // Binding must happen before loadTeamInfo, which writes straight into the bound views.
        ButterKnife.bind(this);
        // 设置团队详细部分
        loadTeamInfo();
    }

    // 设置团队详细信息
    private void loadTeamInfo(){
        teamInfo = IntentHelper.parseExtra(this, UserTeamInfo.class);
        // When no team is passed, the views stay unfilled, but checkMembership still runs and
        // returns at once.
        if (teamInfo != null){
            professionTextView.setText(teamInfo.hangye);
            scaleTextView.setText(teamInfo.scale);
            addressTextView.setText(teamInfo.address);
            codeTextView.setText(teamInfo.team_code);
            descriptionTextView.setText(teamInfo.company_info);
            companyTextView.setText(teamInfo.team_name);
            ImageUtils.loadImage(teamInfo.file_name_logo, companyImageView, R.mipmap.icon_company);
        }

        // 已经加入的团队不再显示底部
        checkMembership();
    }

    private void checkMembership(){
        // Admins, and a screen with no team, skip the membership lookup, so the bottom view keeps its layout visibility.
        if(teamInfo == null || teamInfo.isCurrentUserAdmin())
            return;

        // 他人需要判断有无加入其中
        GetUserTeamsReq request = new GetUserTeamsReq(UserModel.getUserModel().userId);
        // noUseCache forces a fresh team list, so a team the user has just joined is counted.
        request.noUseCache = true;
        TeamDepartmentApi.getUserTeams(request, this, new TeamDepartmentApi.DataCallback<GetUserTeamsResp>() {
            @Override
            public void onSuccess(GetUserTeamsResp data) {
                boolean hasMember = false;
                // Teams are matched by team_head_id and the scan stops at the first hit. Example:
                // if the user belongs to A and B and this screen shows B, the loop stops at B and
                // bottomView keeps its layout visibility.
                for (UserTeamInfo info : data.data){
                    if(info.team_head_id.equals(teamInfo.team_head_id)){
                        hasMember = true;
                        break;
                    }
                }
                if(!hasMember){
                    // 没有加入该团队时，显示底部
                    bottomView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure() {}
        });
    }

    public void onSubmit(View view) {
        Intent intent = new Intent(this, TeamValidActivity.class);
        // TeamValidActivity reads the team back through IntentHelper.parseExtra as a UserTeamInfo.
        intent.putExtra("DATA", JsonUtils.toJson(teamInfo));

        Intent currIntent = getIntent();
        // These extras are passed on unchanged, even when null. TeamValidActivity uses their
        // presence to skip the department list and hide the remark field.
        intent.putExtra("invitor", currIntent.getStringExtra("invitor"));
        intent.putExtra("departmentID", currIntent.getStringExtra("departmentID"));
        intent.putExtra("departmentName", currIntent.getStringExtra("departmentName"));

        startActivity(intent);
        // Finishing here means returning from the validation screen does not land back on this
        // one.
        finish();
    }
}
