/*
 * Builds the "me" tab: a header with the user's name, company and post, rows that open profile, QR
 * card, head-image, invite, message-setting, feedback and setting screens, and a silence-mode
 * switch kept in AppPrefs. loadData fires two independent requests, one for user info and one for
 * the user's teams. The team result decides whether the new-member and invite rows show. For an
 * admin it also starts a team-detail request, whose pending-member count sets the badge and is
 * posted on the EventBus. Pull-to-refresh, a BooleanHolder event and the first lazyLoad call start
 * loadData, while a StringWrapper event reloads team info only. The fragment registers with
 * EventBus in onCreate and unregisters in onDestroy.
 */
package com.renreren.talker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreren.talker.R;
import com.renreren.talker.activity.me.FeedbackActivity;
import com.renreren.talker.activity.me.InviteActivity;
import com.renreren.talker.activity.me.MessageSettingActivity;
import com.renreren.talker.activity.me.MyCardActivity;
import com.renreren.talker.activity.me.MyHeadActivity;
import com.renreren.talker.activity.me.MyInfoActivity;
import com.renreren.talker.activity.me.NewPeopleActivity;
import com.renreren.talker.activity.me.SettingActivity;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.base.BaseFragment;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.BooleanHolder;
import com.renreren.talker.event.PendingCountHolder;
import com.renreren.talker.event.StringWrapper;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.UserTeamInfo;
import com.renreren.talker.model.req.GetTeamDetailReq;
import com.renreren.talker.model.req.GetUserInfoReq;
import com.renreren.talker.model.req.GetUserTeamsReq;
import com.renreren.talker.model.resp.GetTeamDetailResp;
import com.renreren.talker.model.resp.GetUserInfoResp;
import com.renreren.talker.model.resp.GetUserTeamsResp;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.util.TeamDepartmentApi;
import com.renreren.talker.util.ListUtils;
import com.matrixxun.starry.badgetextview.MaterialBadgeTextView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.suke.widget.SwitchButton;
import com.tencent.imsdk.TIMManager;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//"我的"Fragment
public class MeFragment extends BaseFragment {

    /**
     * Its refresh is ended only by the user-info request, on success or error. The team requests
     * never call finishRefresh.
     */
    private SmartRefreshLayout refreshLayout;
    private MaterialBadgeTextView badgeView;
    /**
     * Last user info received. The head-image and invite clicks read it at click time.
     */
    private UserInfo userInfo;
    /**
     * First team of the user's team list. It is null when the list is empty, or when that team's
     * user is neither admin nor has user_status 1. It drives row visibility and the invite and
     * new-member clicks.
     */
    private UserTeamInfo teamInfo;
    private ImageView headImage;
    private TextView nameText;
    private TextView placeText;
    private TextView companyText;
    private TextView departmentText;
    /**
     * Set by the first loadData. After that lazyLoad does nothing, while refresh and events call
     * loadData directly.
     */
    private boolean loaded;

    //回显用户信息
    private void showUserInfo(UserInfo userInfo) {
        // Stored even when null, so the head-image click sees the latest response. A null response
        // leaves the text views showing their previous values; either way the refresh ends.
        this.userInfo = userInfo;
        refreshLayout.finishRefresh();
        if (userInfo != null) {
            nameText.setText(userInfo.user_name);
            companyText.setText(userInfo.companyName);
            placeText.setText(userInfo.postName);
            ImageUtils.loadHeadImage(userInfo.file_name_head, headImage);
        }
    }

    /**
     * Runs on the main thread because loadData's callbacks end up touching views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BooleanHolder event) {
//        根据是否是管理员更新按钮
        loadData();
    }

    public void lazyLoad() {
        if (!loaded) {
            loadData();
        }
    }

    public void loadData() {
        // loaded is set before either request starts, so a first load that fails still stops
        // lazyLoad from trying again. The two requests may finish in either order.
        loaded = true;
        loadUserInfo();
        loadTeamInfo();
    }

    //通过事件总线发布数量
    public void postUnreadCount(long unreadCount) {
        // The count travels in the event's timestamp field. updateBadge posts through here for
        // every update, including 0.
        PendingCountHolder event = new PendingCountHolder();
        event.timestamp = unreadCount;
        EventBus.getDefault().post(event);
    }

    //收到自定义消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringWrapper wrapper) {
        loadTeamInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    //加载用户信息，使用 userId 进行查询
    private void loadUserInfo() {
        // Without a user model there is no user id to query, so no request is made.
        if (UserModel.getUserModel() == null) {

            return;
        }
        GetUserInfoReq req = new GetUserInfoReq();
        req.user_id = UserModel.getUserModel().userId;
        // Errors arrive in onStringResult, which only ends the refresh. Success arrives in
        // onFlagResult with the raw JSON.
        ApiClient.getInstance().postRequest("imuser/getUserById", req, true, new ResultCallback() {
            @Override
            public void onStringResult(String op, String flag, String errMsg) {
                refreshLayout.finishRefresh();
            }

            @Override
            public void onFlagResult(String op, String result, boolean flag) {
                // Errors reach onStringResult, which only ends the refresh, so the views keep
                // whatever they last showed.
                GetUserInfoResp resp = JsonUtils.fromJson(result, GetUserInfoResp.class);
                showUserInfo(resp.data);
            }
        });
    }

    // 根据团队信息显示或隐藏按钮
    private void updateTeamButtons() {
        // No qualifying team: both team rows are hidden.
        if (teamInfo == null) {
            contentView.findViewById(R.id.arl_new).setVisibility(View.GONE);
            contentView.findViewById(R.id.arl_invite).setVisibility(View.GONE);
            return;
        }

        // Only admins see the new-member row. Its listener is set again on each update and reads
        // the teamInfo field when clicked.
        if (teamInfo.isCurrentUserAdmin()) {
            contentView.findViewById(R.id.arl_new).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.arl_new).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentHelper.startActivityWithData(getContext(), teamInfo.team_head_id, NewPeopleActivity.class);
                }
            });
        } else {
            contentView.findViewById(R.id.arl_new).setVisibility(View.GONE);
        }
        // The invite row shows for an admin and for a member with user_status 1.
        contentView.findViewById(R.id.arl_invite).setVisibility(View.VISIBLE);
    }

    private void loadTeamInfo() {
        if (UserModel.getUserModel() == null) {

            return;
        }
        GetUserTeamsReq req = new GetUserTeamsReq(UserModel.getUserModel().userId);
        // me lets the anonymous callback assign this fragment's fields.
        MeFragment me = this;
        // The host activity is cast to BaseActivity. On failure the callback does nothing, so
        // teamInfo, the rows and the badge keep their previous state.
        TeamDepartmentApi.getUserTeams(req, (BaseActivity) getActivity(), new TeamDepartmentApi.DataCallback<GetUserTeamsResp>() {
            @Override
            public void onSuccess(GetUserTeamsResp data) {
                // Only the first team counts. Example: [{admin false, user_status 0}] gives
                // teamInfo null and badge 0. [{admin false, user_status 1}] gives teamInfo set,
                // badge 0 and the invite row shown. An admin's team gives teamInfo set and starts
                // the pending-member count.
                if (ListUtils.isListEmpty(data.data)
                        || (!data.data.get(0).isCurrentUserAdmin()
                        && data.data.get(0).user_status != 1)) {
                    me.teamInfo = null;
                    updateBadge(0);
                } else {
                    me.teamInfo = data.data.get(0);
                    if (me.teamInfo.isCurrentUserAdmin()) {
                        loadTeamMemberCount();
                    } else {
                        //非管理员不显示未审核信息
                        updateBadge(0);
                    }
                }
                // The rows update at once. For an admin, the badge follows later when the detail
                // request returns.
                updateTeamButtons();
            }

            @Override
            public void onFailure() {

            }
        });
    }


    private void loadTeamMemberCount() {
        // Relies on teamInfo being non-null; loadTeamInfo calls this only right after assigning an
        // admin's team.
        GetTeamDetailReq req = new GetTeamDetailReq(teamInfo.team_head_id);
        TeamDepartmentApi.getTeamDetail(req, (BaseActivity) getActivity(), new TeamDepartmentApi.DataCallback<GetTeamDetailResp>() {
            @Override
            public void onSuccess(GetTeamDetailResp data) {
                // Counts members whose status is 0. Example: statuses [0, 1, 0] give a badge of 2.
                int count = 0;
                for (int i = 0; i < data.data.size(); i++) {
                    if (data.data.get(i).status == 0) {
                        count++;
                    }
                }
                updateBadge(count);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //父类创建基础视图
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The page layout goes into contentView, the container made by the base class. Later
        // lookups through view also find these children.
        LayoutInflater.from(getActivity()).inflate(R.layout.fragment_me, contentView);
        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        badgeView = view.findViewById(R.id.badge_view);
        // Only pull-down refresh is used; load-more is turned off.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                //下拉刷新所有数据
                loadData();
            }
        });
        nameText = contentView.findViewById(R.id.tv_name);
        companyText = contentView.findViewById(R.id.tv_company);
        departmentText = contentView.findViewById(R.id.tv_department);
        placeText = contentView.findViewById(R.id.tv_place);
        //个人信息
        AutoLinearLayout all_me = view.findViewById(R.id.all_me);
        all_me.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyInfoActivity.start(getActivity());
            }
        });
        //设置我的二维码
        AutoLinearLayout all_code = view.findViewById(R.id.all_code);
        all_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card opens for the user currently logged in to the IM SDK.
                MyCardActivity.start(getActivity(), TIMManager.getInstance().getLoginUser());
            }
        });
        headImage = view.findViewById(R.id.iv_head);
        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a user-info response has arrived with data.
                if (userInfo != null) {
                    MyHeadActivity.start(getActivity(), userInfo.file_name_head);
                }
            }
        });
        MeFragment me = this;
        //邀请设置
        view.findViewById(R.id.arl_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (me.teamInfo != null) {
                    // Without user info (its request failed) the invitation names no inviter.
                    InviteActivity.start(me.getActivity(), me.teamInfo.team_code, me.teamInfo.team_name,
                            me.userInfo == null ? null : me.userInfo.user_name);
                } else {
                    // No team: a toast replaces the invite screen. It is skipped when the fragment
                    // is detached.
                    BaseActivity activity = (BaseActivity) me.getActivity();
                    if (activity != null) {
                        activity.showToast("您还没有加入团队");
                    }
                }
            }
        });
        //静默模式设置
        SwitchButton switchButton = (SwitchButton) view.findViewById(R.id.switch_silence);
        // The switch starts from the stored silence mode, and every change is written straight
        // back to AppPrefs.
        switchButton.setChecked(AppPrefs.getInstance().isSilenceMode());
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                AppPrefs.getInstance().setSilenceMode(isChecked);
            }
        });
        //消息设置
        ((AutoRelativeLayout) view.findViewById(R.id.arl_message)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageSettingActivity.start(getActivity());
            }
        });
        //问题反馈
        view.findViewById(R.id.arl_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackActivity.start(getActivity());
            }
        });
        view.findViewById(R.id.arl_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.start(getActivity());
            }
        });
        return view;
    }


    private void updateBadge(int num) {
        // The count is posted before the view changes. A positive number sets the badge count
        // without touching visibility, and 0 or less hides the badge view.
        postUnreadCount(num);
        if (num > 0) {
            badgeView.setBadgeCount(num);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }
}
