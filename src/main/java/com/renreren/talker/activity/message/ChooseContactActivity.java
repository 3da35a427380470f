/*
 * Lets the user pick contacts from their team's departments, then either invites them into an
 * existing IM group or creates a new private group with them. A caller launches it through start,
 * which passes the group id as an intent extra and the current members as a sticky EventBus event
 * that onCreate reads back. Selection changes arrive as UserListHolder events on the main thread
 * and are kept in selectedUsers, which the horizontal bar under the list shows. The confirm button
 * branches on groupId: when it is null a group is created, otherwise inviteMembers adds to the
 * group; both paths send a welcome text and finish on success.
 */
package com.renreren.talker.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.renreren.talker.R;
import com.renreren.talker.activity.SearchActivity;
import com.renreren.talker.activity.chat.ChatActivity;
import com.renreren.talker.adapter.ChooseContactAdapter;
import com.renreren.talker.adapter.ChoosedContactAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.GroupMemberListHolder;
import com.renreren.talker.event.UserListHolder;
import com.renreren.talker.item.DepartmentItem;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.Department;
import com.renreren.talker.model.DepartmentInfo;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.UserTeamInfo;
import com.renreren.talker.model.req.GetUserDepartmentsReq;
import com.renreren.talker.model.req.GetUserTeamsReq;
import com.renreren.talker.model.resp.GetUserDepartmentsResp;
import com.renreren.talker.model.resp.GetUserInfoResp;
import com.renreren.talker.model.resp.GetUserTeamsResp;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.util.TeamDepartmentApi;
import com.renreren.talker.util.ListUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupMemberResult;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChooseContactActivity extends BaseActivity {

    /**
     * Bottom bar holding the chosen contacts. It is shown only while the chosen adapter has data,
     * and it is hidden again on each pull-to-refresh and when loading teams fails.
     */
    private AutoRelativeLayout chooseLayout;
    private ChooseContactAdapter contactAdapter;
    private ChoosedContactAdapter choosedAdapter;
    private SmartRefreshLayout refreshLayout;
    private String groupId;
    /**
     * Department rows for the main list. This same list object is handed to contactAdapter, so
     * loadDepartments refills it in place and then notifies the adapter.
     */
    private List<MultiItemEntity> contactItems = new ArrayList<>();
    /**
     * Users picked so far, in pick order. It is the list given to choosedAdapter and the source of
     * ids and names when inviting or creating a group. It is cleared and set to null in onDestroy.
     */
    private List<UserInfo> selectedUsers = new ArrayList<>();
    private RecyclerView choosedRecyclerView;
    /**
     * First member of the list passed to start, or null when none came. It is added first to a
     * newly created group, and its name card joins the group name.
     */
    private TIMGroupMemberInfo preselectedMember;
    /**
     * Records of users who were selected again while already in the chosen list. The deselect
     * branch uses up one record before it really removes a user.
     */
    private List<UserInfo> existingUsers = new ArrayList<>();

    /**
     * Launches the screen for groupId, which may be null to create a new group. The members travel
     * as a sticky event rather than an intent extra, and they are posted before startActivity so
     * that onCreate can find them.
     */
    public static void start(Context context, String groupId, List<TIMGroupMemberInfo> members) {
        Intent myIntent = new Intent(context, ChooseContactActivity.class);
        myIntent.putExtra("convId", groupId);
        GroupMemberListHolder groupMemberListHolder = new GroupMemberListHolder();
        groupMemberListHolder.members = members;
        EventBus.getDefault().postSticky(groupMemberListHolder);
        context.startActivity(myIntent);
    }

    /**
     * Applies a batch of selection changes on the main thread. For a select, users already shown,
     * matched by user_id, are not added twice and are only recorded in existingUsers; new users
     * are appended through choosedAdapter. Afterwards the adapter is rebound to selectedUsers, and
     * the bottom bar follows whether that data is empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserListHolder userList) {
        if (userList.selected) {
            for(UserInfo user: userList.users) {
                boolean exists = false;
                for(UserInfo searchUser: choosedAdapter.getData()) {
                    if (user.user_id.equals(searchUser.user_id)) {
                        existingUsers.add(searchUser);//放入已有成员 避免被移除
                        exists = true;//找到上一个用户
                        break;
                    }
                }
                if (!exists) {//如果之前并没有被添加
                    choosedAdapter.addData(user);
                }
            }
        } else {
            // A deselect removes the first matching entry from selectedUsers unless that entry is
            // recorded in existingUsers, where it then drops one record: the user stays chosen
            // while another selection still holds them. Each change inside the loop is followed at
            // once by break, so the iteration never continues over the changed list.
            for(UserInfo user: userList.users) {
                for(UserInfo searchUser: selectedUsers) {
                    if (user.user_id.equals(searchUser.user_id)) {
                        //检查是否在原有列表
                        if (existingUsers.remove(searchUser)) {
                            break;//原有列表中没有 才可以真正remove
                        }
                        selectedUsers.remove(searchUser);
                        break;
                    }
                }
            }
        }
        choosedAdapter.setNewData(selectedUsers);
        //处理下面的choose layout
        if (choosedAdapter.getData().isEmpty()) {
            chooseLayout.setVisibility(View.GONE);
        } else {
            chooseLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Invites every selected user, by id, into groupId. Names are joined with 、 and no separator
     * follows the last one. For example, Ann and Bo give 'Ann、Bo' and the welcome text
     * '欢迎Ann、Bo加入群聊'.
     */
    private void inviteMembers() {
        String names = "";
        List<String> users = new ArrayList<>();
        for(UserInfo user: selectedUsers) {
            users.add(user.user_id);
            names += user.user_name;
            if (user != selectedUsers.get(selectedUsers.size() - 1)) {
                names += "、";
            }
        }
        // Copied into an effectively final local so the anonymous callback can capture it.
        String finalNames = names;
        TIMValueCallBack inviteCallback = new TIMValueCallBack<List<TIMGroupMemberResult>>() {
            @Override
            public void onSuccess(List<TIMGroupMemberResult> timGroupMemberResults) {
                // The welcome text goes to the group only after the invite succeeds. The result of
                // sending it is ignored, and the screen finishes without waiting for it.
                TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, groupId);
                TIMMessage message = new TIMMessage();
                TIMTextElem textElem = new TIMTextElem();
                textElem.setText("欢迎" + finalNames + "加入群聊");
                message.addElement(textElem);
                conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
                    @Override
                    public void onSuccess(TIMMessage timMessage) {

                    }

                    @Override
                    public void onError(int i, String s) {

                    }
                });
                finish();
            }

            @Override
            public void onError(int i, String s) {
                // On failure the error text is shown, and the screen stays open with the selection
                // kept.
                showToast(s);
            }
        };
        TIMGroupManager.getInstance().inviteGroupMember(groupId, users, inviteCallback);
    }

    /**
     * Creates a private group from the current user, the preselected member and every selected
     * user, then opens its chat. chatWith starts as the current user's name and becomes the group
     * name: the preselected member's name card is always appended, but each selected name is
     * appended only if the result stays under 10 characters.
     */
    private void createGroup(String chatWith) {
        String name;
        if (preselectedMember == null) {
            name = "";
        } else {
            chatWith += "、" + preselectedMember.getNameCard();
            name = preselectedMember.getNameCard();
        }
        // Each name is checked on its own, so a short name can still fit after a longer one was
        // skipped. For example, 'Tom、Ann' plus Bo gives 'Tom、Ann、Bo' at 10 characters, which is
        // dropped, while a following X gives 'Tom、Ann、X' at 9 characters, which is kept.
        for (UserInfo user: selectedUsers) {
            String currentName = chatWith + "、" + user.user_name;
            if (currentName.length() < 10) {
                chatWith = currentName;
            }
            name += user.user_name;
            if (user != selectedUsers.get(selectedUsers.size() - 1)) {
                name += "、";
            }
        }
        String finalName = name;
        String finalChatWith = chatWith;
        // The trimmed chatWith is the group's name, and below it is also the chat title.
        TIMGroupManager.CreateGroupParam createGroupParam = new TIMGroupManager.CreateGroupParam("Private", finalChatWith);
        // The preselected member comes first, followed by a new member entry for each selected
        // user id.
        List<TIMGroupMemberInfo> members = new ArrayList<>();
        if (preselectedMember != null) {
            members.add(preselectedMember);
        }
        for (UserInfo user: selectedUsers) {
            TIMGroupMemberInfo memberInfo = new TIMGroupMemberInfo(user.user_id);
            members.add(memberInfo);
        }
        createGroupParam.setMembers(members);
        // Both callbacks hide the loading indicator, so every outcome of the request ends it.
        showLoading();
        TIMGroupManager.getInstance().createGroup(createGroupParam, new TIMValueCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                hideLoading();
                // s is the id of the new group. The welcome text goes to its conversation, and the
                // chat screen opened next is keyed by the same id.
                TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, s);
                TIMMessage message = new TIMMessage();
                TIMTextElem textElem = new TIMTextElem();
                textElem.setText("欢迎"+ finalName + "加入群聊");
                message.addElement(textElem);
                conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
                    @Override
                    public void onSuccess(TIMMessage timMessage) {

                    }

                    @Override
                    public void onError(int i, String s) {

                    }
                });
                ChatModel chatModel = new ChatModel();
                chatModel.convType = TIMConversationType.Group.ordinal();
                chatModel.convId = s;
                chatModel.chatWith = finalChatWith;
                chatModel.conversationType = TIMConversationType.Group;
                // ChatActivity is started before finish, so the user lands in the new conversation
                // instead of coming back here.
                ChatActivity.start(getActivity(),chatModel);
                finish();
            }

            @Override
            public void onError(int i, String s) {
                hideLoading();
                showToast(s);
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        this.existingUsers.clear();
        this.existingUsers = null;
        this.selectedUsers.clear();
        this.selectedUsers = null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        setToolbarTitle("选择联系人");

        LayoutInflater.from(this).inflate(R.layout.activity_choose_contacts, contentView);

        // This is null when start was given no group, and then the confirm button creates a group
        // instead of inviting.
        groupId = getIntent().getStringExtra("convId");

        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        refreshLayout.setEnableLoadMore(false);
        // A pull hides the chosen bar and reloads teams and departments. The selection lists
        // themselves are left as they are.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                chooseLayout.setVisibility(View.GONE);
                loadUserTeams();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        contactAdapter = new ChooseContactAdapter(this, contactItems);
        GroupMemberListHolder groupMemberListHolder = EventBus.getDefault().getStickyEvent(GroupMemberListHolder.class);
        // The holder (gone when the process was restored) and its members may be null. When
        // present, its first entry becomes the preselected member included in a new group.
        if (groupMemberListHolder != null && groupMemberListHolder.members != null) {
            contactAdapter.setMembers(groupMemberListHolder.members);
            if (groupMemberListHolder.members.size() > 0) {
                preselectedMember = groupMemberListHolder.members.get(0);
            }
        }
        recyclerView.setAdapter(contactAdapter);

        chooseLayout = findViewById(R.id.arl_choose);
        choosedRecyclerView = findViewById(R.id.choose_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        choosedRecyclerView.setLayoutManager(layoutManager);
        // choosedAdapter is built on selectedUsers, the same list that the invite and create paths
        // read.
        choosedAdapter = new ChoosedContactAdapter(this, selectedUsers);
        choosedRecyclerView.setAdapter(choosedAdapter);

        Button confirmBtn = findViewById(R.id.btn_confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no group id a new group is created, and the creator's name is needed first
                // to build the group name.
                if (groupId == null) {
                    // getUserInfo may return a user right away, in which case createGroup runs
                    // with that name here. The callback creates the group with the fetched name,
                    // or with an empty name when the request ends in a string result.
                    UserInfo userInfo = ApiClient.getInstance().getUserInfo(UserModel.getUserModel().userId, new ResultCallback() {
                        @Override
                        public void onFlagResult(String path, String json, boolean isCache) {
                            GetUserInfoResp getUserInfoResp = JsonUtils.fromJson(json, GetUserInfoResp.class);
                            createGroup(getUserInfoResp.data.user_name);
                        }

                        @Override
                        public void onStringResult(String path, String message, String code) {
                            createGroup("");
                        }
                    });
                    if (userInfo != null) {
                        createGroup(userInfo.user_name);
                    }
                } else {
                    inviteMembers();
                }
            }
        });

        loadUserTeams();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contacts_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the search item opens another screen, and every item is still passed on to the base
        // class.
        if (id == R.id.menu_search) {
            SearchActivity.start(this.getActivity());
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Loads the current user's teams and uses only the first one. Its departments are loaded when
     * the user is that team's admin or has user_status 1. If there are no teams, or neither
     * condition holds, the refresh just ends and the list stays as it was.
     */
    private void loadUserTeams() {
        GetUserTeamsReq req = new GetUserTeamsReq(UserModel.getUserModel().userId);
        TeamDepartmentApi.getUserTeams(req, this.getActivity(), new TeamDepartmentApi.DataCallback<GetUserTeamsResp>() {
            @Override
            public void onSuccess(GetUserTeamsResp resp) {
                if (ListUtils.isListEmpty(resp.data)) {
                    refreshLayout.finishRefresh();
                } else {
                    if (resp.data.get(0).isCurrentUserAdmin() || resp.data.get(0).user_status == 1) {
                        UserTeamInfo teamInfo = resp.data.get(0);
                        loadDepartments(teamInfo);
                    } else {
                        refreshLayout.finishRefresh();
                    }
                }
            }

            @Override
            public void onFailure() {
                refreshLayout.finishRefresh();
                chooseLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches the departments of the team given by team_head_id and rebuilds the main list from
     * them. The list is cleared before refilling, so repeated refreshes do not stack rows.
     */
    private void loadDepartments(UserTeamInfo teamInfo) {
        GetUserDepartmentsReq req = new GetUserDepartmentsReq(UserModel.getUserModel().userId, teamInfo.team_head_id);
        TeamDepartmentApi.getUserDepartments(req, new TeamDepartmentApi.DataCallback<GetUserDepartmentsResp>() {
            @Override
            public void onSuccess(GetUserDepartmentsResp resp) {
                refreshLayout.finishRefresh();
                contactItems.clear();
                for(Department department: resp.data) {
                    DepartmentItem departmentItem = new DepartmentItem();
                    DepartmentInfo departmentInfo = new DepartmentInfo();
                    // The two values are crossed over: department_head_id goes into
                    // departmentName, and department_name goes into departRealName.
                    departmentInfo.departmentName = department.department_head_id;
                    departmentInfo.departRealName = department.department_name;
                    departmentItem.department = departmentInfo;
                    contactItems.add(departmentItem);
                }
                contactAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure() {
                // On failure the refresh ends and the previous rows stay.
                refreshLayout.finishRefresh();
            }
        });
    }

}
