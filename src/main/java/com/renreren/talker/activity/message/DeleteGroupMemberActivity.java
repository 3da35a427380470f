/*
 * Lets the user pick group members and removes them in one request. start() passes the
 * conversation ID as an extra and the member list as a sticky GroupMemberListHolder. onCreate
 * takes that list, drops the logged-in user and fills the main list. Each GroupMemberHolder event
 * adds a member to chosenMembers or removes one from it, and that list drives the horizontal strip
 * and whether its container is shown. The confirm button sends the chosen members' IDs to the SDK
 * and closes the screen on success.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreren.talker.R;
import com.renreren.talker.adapter.DeleteChoosedMemberAdapter;
import com.renreren.talker.adapter.DeleteGroupMemberAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.event.GroupMemberHolder;
import com.renreren.talker.event.GroupMemberListHolder;
import com.renreren.talker.item.MemberItem;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupMemberResult;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeleteGroupMemberActivity extends BaseActivity {

    /**
     * Callers pass the full member list. It is posted before startActivity, so it is already in
     * the bus when onCreate reads it.
     */
    public static void start(Context context, String convId, List<TIMGroupMemberInfo> members) {
        Intent intent = new Intent(context, DeleteGroupMemberActivity.class);
        intent.putExtra("convId", convId);
        // The member list is handed over as a sticky event instead of an intent extra
        GroupMemberListHolder memberListHolder = new GroupMemberListHolder();
        memberListHolder.members = members;
        EventBus.getDefault().postSticky(memberListHolder);
        context.startActivity(intent);
    }

    private String convId;
    private DeleteChoosedMemberAdapter chosenAdapter;
    private RecyclerView chosenRecyclerView;
    /**
     * Members currently marked for removal, in the order their select events arrived;
     * deleteMembers builds its request from this list.
     */
    private List<TIMGroupMemberInfo> chosenMembers = new ArrayList<>();
    /**
     * Container of the chosen strip; it is shown only while chosenAdapter has at least one entry.
     */
    private AutoRelativeLayout chooseLayout;

    /**
     * Delivered on the main thread whatever thread posted it, because it changes adapter and view
     * state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupMemberHolder groupMemberHolder) {
        if (groupMemberHolder.selected)
            chosenMembers.add(groupMemberHolder.member);
        else
            chosenMembers.remove(groupMemberHolder.member);

        // The whole list is handed back to the adapter after each change. The container is then
        // hidden when that data is empty, for example after the last chosen member is deselected.
        chosenAdapter.setNewData(chosenMembers);
        if (chosenAdapter.getData().isEmpty())
            chooseLayout.setVisibility(View.GONE);
        else
            chooseLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Collects the user ID of each chosen member and asks the SDK to remove all of them from
     * convId in a single call.
     */
    private void deleteMembers() {
        ArrayList<String> users = new ArrayList<>();
        for (TIMGroupMemberInfo memberInfo : chosenMembers) {
            users.add(memberInfo.getUser());
        }

        TIMGroupManager.DeleteMemberParam param = new TIMGroupManager.DeleteMemberParam(convId, users);
        param.setReason("");
        TIMGroupManager.getInstance().deleteGroupMember(param, new TIMValueCallBack<List<TIMGroupMemberResult>>() {
            @Override
            public void onSuccess(List<TIMGroupMemberResult> timGroupMemberResults) {
                // Closing returns to GroupInfoActivity, whose onResume reloads the member grid.
                finish();
            }

            @Override
            public void onError(int code, String desc) {
                // On failure the screen and the selection stay as they are, so the user can press
                // confirm again.
                showToast(desc);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate. Without it the bus would still hold this
        // activity and deliver selection events to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, which covers every way out of onCreate,
        // including the early finish below.
        EventBus.getDefault().register(this);
        convId = getIntent().getStringExtra("convId");

        setToolbarTitle("删除成员");

        LayoutInflater.from(this).inflate(R.layout.activity_choose_contacts, contentView);

        SmartRefreshLayout smartRefreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        // Both gestures are off because the list is fixed to the members handed in.
        smartRefreshLayout.setEnableLoadMore(false);
        smartRefreshLayout.setEnableRefresh(false);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list is taken from the sticky event posted by start() and removed at once, so a
        // later launch cannot pick up this list. A screen recreated after that finds none and
        // closes, back to the group info, which posts a fresh list on the next start().
        GroupMemberListHolder memberListHolder = EventBus.getDefault().getStickyEvent(GroupMemberListHolder.class);
        if (memberListHolder == null) {
            finish();
            return;
        }
        EventBus.getDefault().removeStickyEvent(memberListHolder);

        List<MemberItem> data = new ArrayList<>();
        for (TIMGroupMemberInfo memberInfo : memberListHolder.members) {
            // The logged-in user cannot remove themselves
            if (memberInfo.getUser().equals(TIMManager.getInstance().getLoginUser()))
                continue;

            MemberItem item = new MemberItem();
            item.member = memberInfo;
            data.add(item);
        }
        // The adapter gets only the filtered items. For example, a group of five that includes the
        // logged-in user lists four.
        recyclerView.setAdapter(new DeleteGroupMemberAdapter(this, data));

        chooseLayout = (AutoRelativeLayout) findViewById(R.id.arl_choose);
        chosenRecyclerView = (RecyclerView) findViewById(R.id.choose_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        chosenRecyclerView.setLayoutManager(layoutManager);
        // Starts with no data; onMessageEvent fills it.
        chosenAdapter = new DeleteChoosedMemberAdapter(this, null);
        chosenRecyclerView.setAdapter(chosenAdapter);

        Button confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMembers();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only inflates the shared contacts menu; item selections go straight to the superclass
        // through onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.contacts_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
