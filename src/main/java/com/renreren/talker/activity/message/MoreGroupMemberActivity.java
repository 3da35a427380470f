/*
 * Shows a group's members as a five-column grid and opens a member's profile on tap. start() puts
 * the member list in a sticky EventBus GroupMemberListHolder and passes the conversation id and
 * two flags as Intent extras. onCreate takes that holder, removes it from EventBus and builds the
 * grid from its list.
 */
package com.renreren.talker.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renreren.talker.R;
import com.renreren.talker.adapter.GroupMemberAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.event.GroupMemberListHolder;
import com.tencent.imsdk.TIMGroupMemberInfo;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MoreGroupMemberActivity extends BaseActivity {

    private String convId;
    private boolean isManager;
    private boolean isPublicGroup;
    GroupMemberAdapter memberAdapter;
    private List<TIMGroupMemberInfo> members;

    /**
     * The list goes through EventBus, not the Intent. The holder is posted before startActivity,
     * so it is already there when onCreate looks it up.
     */
    public static void start(Context context, String convId, boolean isManager, boolean isPublicGroup, List<TIMGroupMemberInfo> members) {
        Intent intent = new Intent(context, MoreGroupMemberActivity.class);
        intent.putExtra("isManager", isManager);
        intent.putExtra("isPublicGroup", isPublicGroup);
        intent.putExtra("convId", convId);
        GroupMemberListHolder holder = new GroupMemberListHolder();
        holder.members = members;
        EventBus.getDefault().postSticky(holder);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater.from(this).inflate(R.layout.activity_more_group_member, contentView);
        setToolbarTitle("群成员");

        // convId and isPublicGroup are read from the extras and stored. Only isManager affects the
        // adapter.
        convId = getIntent().getStringExtra("convId");
        isManager = getIntent().getBooleanExtra("isManager", false);
        isPublicGroup = getIntent().getBooleanExtra("isPublicGroup", false);
        // This screen only gets its members through the holder handed over in start(). Opened
        // any other way, or recreated after the holder was removed, it finds none and closes.
        GroupMemberListHolder holder = EventBus.getDefault().getStickyEvent(GroupMemberListHolder.class);
        if (holder == null) {
            finish();
            return;
        }
        members = holder.members;
        // After removal, any later getStickyEvent for this type returns null until start() posts
        // again. This also applies in TransferGroupManagerActivity.
        EventBus.getDefault().removeStickyEvent(holder);

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        // The grid has five members per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        memberAdapter = new GroupMemberAdapter(this, members);
        // Edit mode follows the flag from the caller. The adapter's isManager field is then forced
        // to true regardless.
        memberAdapter.setEditMode(isManager);
        // The list holds only real members, so no row is drawn as an add or minus cell.
        memberAdapter.isManager = true;
        memberAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // Each item is one TIMGroupMemberInfo from the members list, and its user id is
                // handed to the profile screen.
                TIMGroupMemberInfo member = (TIMGroupMemberInfo) baseQuickAdapter.getItem(position);
                PersonDetailActivity.start(getActivity(), member.getUser());
            }
        });
        recyclerView.setAdapter(memberAdapter);
    }

}
