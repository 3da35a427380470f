/*
 * Lets the user pick another group member and hand group ownership to them. Members come from the
 * sticky GroupMemberListHolder, which is read but left posted, unlike in MoreGroupMemberActivity.
 * The logged-in user is left out, and the rest are shown as a single-choice grid. The menu action
 * asks for confirmation in an action sheet, then calls modifyGroupOwner and closes on success.
 */
package com.renreren.talker.activity.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.widget.alert.AlertPopup;
import com.widget.alert.OnAlertItemClickListener;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renreren.talker.R;
import com.renreren.talker.adapter.TransferGroupManagerAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.event.GroupMemberListHolder;
import com.renreren.talker.item.MemberSelectionItem;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TransferGroupManagerActivity extends BaseActivity {


    private String convId;
    /**
     * Stays null until a member is tapped. The menu handler checks it before transferOwner can
     * run.
     */
    private TIMGroupMemberInfo selectedMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("转让管理员");

        // The group id that modifyGroupOwner acts on.
        convId = getIntent().getStringExtra("convId");

        LayoutInflater.from(this).inflate(R.layout.activity_transfer_group_manager, contentView);

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        // The members come from the same GroupMemberListHolder type used by
        // MoreGroupMemberActivity. If no holder, or none with a list, is available, the screen closes.
        GroupMemberListHolder holder = EventBus.getDefault().getStickyEvent(GroupMemberListHolder.class);
        if (holder == null || holder.members == null) {
            finish();
            return;
        }
        List<TIMGroupMemberInfo> members = holder.members;
        List<MemberSelectionItem> items = new ArrayList<>();
        for (TIMGroupMemberInfo m : members) {
            // The logged-in user is dropped, so they cannot choose themself.
            if (m.getUser().equals(TIMManager.getInstance().getLoginUser())) {
                continue;
            }
            MemberSelectionItem item = new MemberSelectionItem();
            item.member = m;
            items.add(item);
        }
        TransferGroupManagerAdapter adapter = new TransferGroupManagerAdapter(this, items);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // Keeps exactly one item selected. For example, tapping position 2 after position
                // 0 sets item 0 to false and item 2 to true, and selectedMember becomes item 2's
                // member. notifyDataSetChanged then redraws every cell.
                for (int j = 0; j < baseQuickAdapter.getData().size(); j++) {
                    MemberSelectionItem item = (MemberSelectionItem) baseQuickAdapter.getData().get(j);
                    if (j == position) {
                        item.selected = true;
                        selectedMember = item.member;
                    } else {
                        item.selected = false;
                    }
                }
                baseQuickAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.transfer_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Requires selectedMember to be non-null. On error the SDK's message is shown as a toast, and
     * on success the screen closes.
     */
    private void transferOwner() {
        TIMGroupManager.getInstance().modifyGroupOwner(convId, selectedMember.getUser(), new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                showToast(s);
            }

            @Override
            public void onSuccess() {
                showToast("转让成功");
                finish();
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_transfer) {
            if (selectedMember == null) {
                showToast("请选择管理员");
            } else {
                // Only position 0 starts the transfer, and any other choice just closes the sheet.
                actionSheet = new AlertPopup("确定将管理员转让给" + selectedMember.getUser() + "?", null, null, new String[]{"确定"}, new String[]{"取消"}, this, AlertPopup.Style.ActionSheet, new OnAlertItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            transferOwner();
                        }
                    }
                });
                actionSheet.show();

            }
        }
        // The super result is returned even after the transfer item has been handled here.
        return super.onOptionsItemSelected(item);
    }

}
