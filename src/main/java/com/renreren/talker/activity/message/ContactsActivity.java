/*
 * Lists the members of either an IM group or a department, chosen by the intent's type extra, and
 * opens a person's detail screen when a row is tapped. onCreate reads title, type and queryId from
 * the intent. loadMembers then fetches once at start and again on each pull-to-refresh. Each fetch
 * rebuilds contactItems from scratch and hands it to the adapter with setNewData, and every result
 * path ends the refresh animation.
 */
package com.renreren.talker.activity.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renreren.talker.R;
import com.renreren.talker.adapter.ContactsAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.item.ContactItem;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.req.GetDepartmentMembersReq;
import com.renreren.talker.model.resp.GetDepartmentMembersResp;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.JsonUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

public class ContactsActivity extends BaseActivity {

    private SmartRefreshLayout refreshLayout;
    private ContactsAdapter contactsAdapter;
    private List<ContactItem> contactItems = new ArrayList<>();
    /**
     * With 1, the IM group whose id is queryId is loaded; with 2, the department named queryId is
     * loaded over HTTP. The default 0 and any other value load nothing.
     */
    private int contactType;
    /**
     * A group id or a department name, depending on contactType.
     */
    private String queryId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(getIntent().getStringExtra("title"));
        contactType = getIntent().getIntExtra("type", 0);
        queryId = getIntent().getStringExtra("queryId");

        LayoutInflater.from(this).inflate(R.layout.activity_contacts, contentView);

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadMembers();
            }
        });

        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no data, and rows arrive through setNewData once a load
        // succeeds.
        contactsAdapter = new ContactsAdapter(this, null);
        contactsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                ContactItem contactItem = (ContactItem) adapter.getItem(position);
                // userId is set in both load paths, and that id is what the detail screen
                // receives.
                PersonDetailActivity.start(getActivity(), contactItem.userId);
            }
        });
        recyclerView.setAdapter(contactsAdapter);
        loadMembers();
    }

    /**
     * Branches on contactType. The group path fills only userId from the SDK's member entries,
     * while the department path also keeps the full UserInfo on each item.
     */
    private void loadMembers() {
        if (contactType == 1) {
            TIMGroupManager.getInstance().getGroupMembers(queryId, new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
                @Override
                public void onSuccess(List<TIMGroupMemberInfo> timGroupMemberInfos) {
                    refreshLayout.finishRefresh();
                    // The list is cleared first so that a refresh replaces rows instead of adding
                    // to them, and the same list object is passed to the adapter again.
                    contactItems.clear();
                    for (TIMGroupMemberInfo memberInfo: timGroupMemberInfos) {
                        ContactItem contactItem = new ContactItem();
                        contactItem.userId = memberInfo.getUser();
                        contactItems.add(contactItem);
                    }
                    contactsAdapter.setNewData(contactItems);
                }

                @Override
                public void onError(int i, String s) {
                    // An SDK error ends the refresh and shows the error text, and the old rows
                    // stay.
                    refreshLayout.finishRefresh();
                    showToast(s);
                }
            });
        } else if (contactType == 2) {
            GetDepartmentMembersReq req = new GetDepartmentMembersReq();
            req.departmentName = queryId;
            // Asks for one page of up to 10000 members, so the whole department arrives in a
            // single call with no paging.
            req.pageNo = "1";
            req.pageSize = "10000";
            ApiClient.getInstance().postRequest("imuser/getUsersByOwnDepartmentName", req, true, new ResultCallback() {
                @Override
                public void onFlagResult(String path, String json, boolean isCache) {
                    refreshLayout.finishRefresh();
                    GetDepartmentMembersResp members = JsonUtils.fromJson(json, GetDepartmentMembersResp.class);
                    contactItems.clear();
                    for (UserInfo userInfo: members.data) {
                        ContactItem contactItem = new ContactItem();
                        contactItem.userId = userInfo.user_id;
                        contactItem.user = userInfo;
                        contactItems.add(contactItem);
                    }
                    contactsAdapter.setNewData(contactItems);
                }

                @Override
                public void onStringResult(String path, String message, String code) {
                    // onStringResult ends the refresh and shows the message it carries, and the
                    // rows stay as they were.
                    refreshLayout.finishRefresh();
                    showToast(message);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contacts_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
