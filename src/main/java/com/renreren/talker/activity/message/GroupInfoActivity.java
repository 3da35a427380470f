/*
 * Shows the settings screen for the group described by the ChatModel passed in as JSON. Each
 * onResume calls loadGroupInfo, which sets the title, the name and the isOwner and isPublicGroup
 * flags, and only then calls loadMembers, so the grid is built with those flags. The grid shows up
 * to 19 members followed by one or two empty entries that act as buttons. The click listener maps
 * positions back to actions using the same flags. Other rows open the rename, QR code, search and
 * complaint screens, toggle a per-conversation preference, clear local history or quit the group.
 */
package com.renreren.talker.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renreren.talker.R;
import com.renreren.talker.activity.MainActivity;
import com.renreren.talker.activity.SearchActivity;
import com.renreren.talker.adapter.GroupMemberAdapter;
import com.renreren.talker.base.ActivityStack;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.event.ClearMessageHolder;
import com.renreren.talker.event.StringFlagHolder;
import com.renreren.talker.util.AlertDialogHelper;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.util.ListUtils;
import com.suke.widget.SwitchButton;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfoResult;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GroupInfoActivity extends BaseActivity {

    /**
     * The ChatModel travels as a JSON string extra and is parsed back in onCreate.
     */
    public static void start(Context context, ChatModel chatModel) {
        Intent intent = new Intent(context, GroupInfoActivity.class);
        intent.putExtra("chatModel", JsonUtils.toJson(chatModel));
        context.startActivity(intent);
    }

    private TextView moreMemberText;
    private GroupMemberAdapter memberAdapter;
    private AutoRelativeLayout complainLayout;
    private ChatModel chatModel;
    private TextView groupNameText;
    /**
     * Set by loadGroupInfo from the group owner field. It is read by loadMembers and by the grid
     * click listener, which must agree on how many trailing button entries there are.
     */
    private boolean isOwner;
    /**
     * Only ever assigned true, by loadGroupInfo, for a group of type Public; it removes the button
     * entries from the grid.
     */
    private boolean isPublicGroup;
    /**
     * Full member list from the last successful load, and null before one. It is handed to the
     * add, delete and more-members screens, while the grid shows only its first 19 entries.
     */
    private List<TIMGroupMemberInfo> groupMembers;

    /**
     * Fetches every member of convId, keeps them in groupMembers and rebuilds the grid from them.
     */
    private void loadMembers() {
        TIMValueCallBack<List<TIMGroupMemberInfo>> callBack = new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(List<TIMGroupMemberInfo> timGroupMemberInfos) {
                // When ListUtils.isListEmpty returns true for the result, the grid and groupMembers keep their
                // previous contents.
                if (ListUtils.isListEmpty(timGroupMemberInfos))
                    return;

                groupMembers = timGroupMemberInfos;
                int count = timGroupMemberInfos.size();
                // The cap of 19 leaves room for the button entries. For example, 25 members show
                // the first 19 plus the more-members link, while 12 members show all 12 and hide
                // the link.
                if (count > 19) {
                    moreMemberText.setVisibility(View.VISIBLE);
                    count = 19;
                } else {
                    moreMemberText.setVisibility(View.GONE);
                }

                List<TIMGroupMemberInfo> memberInfos = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    memberInfos.add(timGroupMemberInfos.get(i));
                }
                // Empty entries act as the "add member" and, for the owner, "remove member" buttons
                if (!isPublicGroup) {
                    // The owner of a private group gets two trailing entries, add and then remove,
                    // so 19 members make 21 grid items. Other members get only the add entry.
                    if (isOwner) {
                        memberInfos.add(new TIMGroupMemberInfo());
                        memberInfos.add(new TIMGroupMemberInfo());
                    } else {
                        memberInfos.add(new TIMGroupMemberInfo());
                    }
                } else {
                    // Public groups get no button entries; the adapter's isManager flag is set
                    // instead.
                    memberAdapter.isManager = true;
                }

                memberAdapter.setNewData(memberInfos);
            }
        };

        // This must run after isOwner and isPublicGroup are set, because the callback reads both.
        TIMGroupManager.getInstance().getGroupMembers(chatModel.convId, callBack);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return, so the name, member count and grid pick up
        // changes made in the screens launched from here.
        loadGroupInfo();
    }

    /**
     * Requests details for the single ID convId. For each result returned, the callback updates
     * the header, the flags and the public-group views, then starts loadMembers.
     */
    private void loadGroupInfo() {
        TIMValueCallBack<List<TIMGroupDetailInfoResult>> callback = new TIMValueCallBack<List<TIMGroupDetailInfoResult>>() {
            @Override
            public void onSuccess(List<TIMGroupDetailInfoResult> groupInfoResult) {
                for (TIMGroupDetailInfoResult detailInfoResult : groupInfoResult) {
                    groupNameText.setText(detailInfoResult.getGroupName());
                    // The title shows the server's member count, which can be higher than the 19
                    // members shown in the grid.
                    setToolbarTitle("群信息(" + detailInfoResult.getMemberNum() + ")");
                    // The owner sees no complaint row and gets edit mode in the adapter plus the
                    // remove-member entry.
                    if (detailInfoResult.getGroupOwner().equals(TIMManager.getInstance().getLoginUser())) {
                        complainLayout.setVisibility(View.GONE);
                        isOwner = true;
                    } else {
                        complainLayout.setVisibility(View.VISIBLE);
                        isOwner = false;
                    }

                    if ("Public".equals(detailInfoResult.getGroupType())) {
                        // A public group hides quitting and its QR code, and blocks renaming: the
                        // name row stops taking clicks and its arrow is hidden.
                        findViewById(R.id.btn_exit).setVisibility(View.GONE);
                        findViewById(R.id.arl_group_code).setVisibility(View.GONE);
                        findViewById(R.id.arl_group_name).setClickable(false);
                        findViewById(R.id.iv_group_go).setVisibility(View.GONE);
                        isPublicGroup = true;
                    }

                    // Called after the flags are set and before loadMembers, so the grid rebuilt
                    // there uses the current mode.
                    memberAdapter.setEditMode(isOwner);
                    loadMembers();
                }
            }

            @Override
            public void onError(int i, String s) {
            }
        };

        ArrayList<String> ids = new ArrayList<>();
        ids.add(chatModel.convId);
        TIMGroupManager.getInstance().getGroupInfo(ids, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("群信息");

        LayoutInflater.from(this).inflate(R.layout.activity_group_info, contentView);

        String json = getIntent().getStringExtra("chatModel");
        chatModel = JsonUtils.fromJson(json, ChatModel.class);

        moreMemberText = (TextView) findViewById(R.id.tv_more_member);

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        // Five columns, so 19 members plus one add entry fill exactly four rows.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        // Created with no data; loadMembers supplies it.
        memberAdapter = new GroupMemberAdapter(this, null);
        memberAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Positions are counted from the end because the button entries are always
                // appended last. For the owner of a private group with 21 items, position 19 opens
                // add, position 20 opens remove, and positions 0 to 18 open a member's details.
                if (isOwner) {
                    if (!isPublicGroup && position == adapter.getData().size() - 2) {
                        ChooseContactActivity.start(GroupInfoActivity.this, chatModel.convId, groupMembers);
                    } else if (!isPublicGroup && position == adapter.getData().size() - 1) {
                        DeleteGroupMemberActivity.start(GroupInfoActivity.this, chatModel.convId, groupMembers);
                    } else {
                        TIMGroupMemberInfo memberInfo = (TIMGroupMemberInfo) adapter.getItem(position);
                        PersonDetailActivity.start(getActivity(), memberInfo.getUser());
                    }
                } else {
                    // For a non-owner in a private group, only the last entry is a button and
                    // every other position is a member.
                    if (!isPublicGroup && position == adapter.getData().size() - 1) {
                        ChooseContactActivity.start(GroupInfoActivity.this, chatModel.convId, groupMembers);
                    } else {
                        TIMGroupMemberInfo memberInfo = (TIMGroupMemberInfo) adapter.getItem(position);
                        PersonDetailActivity.start(getActivity(), memberInfo.getUser());
                    }
                }
            }
        });
        recyclerView.setAdapter(memberAdapter);

        groupNameText = (TextView) findViewById(R.id.tv_group_name);

        // Visible only when the group has more than 19 members.
        moreMemberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes both flags and the full groupMembers list, not just the 19 entries shown
                // in the grid.
                MoreGroupMemberActivity.start(GroupInfoActivity.this, chatModel.convId, isOwner, isPublicGroup, groupMembers);
            }
        });

        AutoRelativeLayout groupNameLayout = (AutoRelativeLayout) findViewById(R.id.arl_group_name);
        groupNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefills the current displayed name. After that screen finishes, onResume
                // reloads the group, so the rename shows here.
                ModifyGroupNameActivity.start(GroupInfoActivity.this, chatModel.convId, groupNameText.getText().toString());
            }
        });

        AutoRelativeLayout groupCodeLayout = (AutoRelativeLayout) findViewById(R.id.arl_group_code);
        groupCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the name as displayed, which loadGroupInfo sets.
                GroupCodeActivity.start(GroupInfoActivity.this, chatModel.convId, groupNameText.getText().toString());
            }
        });

        SwitchButton switchButton = (SwitchButton) findViewById(R.id.sb_trouble);
        // The switch state is kept per conversation ID in AppPrefs.
        switchButton.setChecked(AppPrefs.getInstance().isTroubleEnabled(chatModel.convId));
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Saved on each toggle, with no call to the server.
                AppPrefs.getInstance().setTroubleEnabled(chatModel.convId, isChecked);
            }
        });

        AutoRelativeLayout searchLayout = (AutoRelativeLayout) findViewById(R.id.arl_search);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.startWithChat(GroupInfoActivity.this, chatModel);
            }
        });

        // Kept in a field so loadGroupInfo can show or hide it.
        complainLayout = (AutoRelativeLayout) findViewById(R.id.arl_complain);

        AutoRelativeLayout deleteLayout = (AutoRelativeLayout) findViewById(R.id.arl_delete);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogHelper.showAlert(GroupInfoActivity.this, "聊天记录清空后将无法恢复", new AlertDialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Removes only the messages stored on this device for the group
                        // conversation.
                        TIMManager.getInstance().getConversation(TIMConversationType.Group, chatModel.convId).deleteLocalMessage(new TIMCallBack() {
                            @Override
                            public void onError(int code, String desc) {
                                showToast(getResources().getString(R.string.remove_local_msg_failed));
                            }

                            @Override
                            public void onSuccess() {
                                showToast(getResources().getString(R.string.remove_local_msg_success));
                                // Posted only on success, telling subscribers that the group's
                                // local history is gone.
                                EventBus.getDefault().post(new ClearMessageHolder());
                            }
                        });
                    }
                });
            }
        });

        // Hidden for public groups by loadGroupInfo.
        RelativeLayout exitLayout = (RelativeLayout) findViewById(R.id.btn_exit);
        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogHelper.showAlert(GroupInfoActivity.this, "退出后将不再会接收群消息", new AlertDialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Only once quitGroup succeeds is the local conversation deleted, the
                        // StringFlagHolder posted and every activity except MainActivity
                        // finished. On failure the SDK's message is shown and nothing changes.
                        TIMGroupManager.getInstance().quitGroup(chatModel.convId, new TIMCallBack() {
                            @Override
                            public void onError(int i, String s) {
                                showToast(s);
                            }

                            @Override
                            public void onSuccess() {
                                TIMManager.getInstance().deleteConversation(TIMConversationType.Group, chatModel.convId);
                                StringFlagHolder stringFlagHolder = new StringFlagHolder();
                                stringFlagHolder.text = chatModel.convId;
                                EventBus.getDefault().post(stringFlagHolder);
                                ActivityStack.finishAllExcept(MainActivity.class);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The View parameter matches the signature Android uses for a layout's onClick attribute. It
     * opens ComplainSelectActivity with no data.
     */
    public void onComplain(View view) {
        IntentHelper.startActivityWithData(this, null, ComplainSelectActivity.class);
    }
}
