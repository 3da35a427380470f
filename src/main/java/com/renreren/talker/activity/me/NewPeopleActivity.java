/*
 * Lists the join requests of one team and sends each one to a review screen. The team head id
 * comes from the launching intent. On every resume getTeamDetail fetches the team's entries, drops
 * the signed-in user's own entry and puts status 0 entries ahead of the rest. Tapping a row or its
 * action button opens NewPeopleValidActivity with that entry. The validating flag makes the next
 * resume also post an app-wide refresh event.
 */
package com.renreren.talker.activity.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreren.talker.R;
import com.renreren.talker.adapter.NewPeopleAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.item.TeamItem;
import com.renreren.talker.model.TeamDetailInfo;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.GetTeamDetailReq;
import com.renreren.talker.model.resp.GetTeamDetailResp;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.StringUtils;
import com.renreren.talker.util.TeamDepartmentApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Join requests of my team (DATA = team_head_id), pending ones first. A request opens
 * NewPeopleValidActivity to approve or ignore it; the list reloads on return.
 */
public class NewPeopleActivity extends BaseActivity {
    /**
     * Null when the intent carries no such extra; loadRequests then sends nothing and the list
     * stays empty.
     */
    private String teamHeadId;
    private NewPeopleAdapter adapter;
    private View emptyView;
    /**
     * Set when a review screen opens and cleared on the next resume, so the refresh event is
     * posted once per review and never on the first display.
     */
    private boolean validating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("新成员");
        LayoutInflater.from(this).inflate(R.layout.activity_new_people, contentView);
        teamHeadId = IntentHelper.parseExtra(this, String.class);
        emptyView = findViewById(R.id.tv_empty);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NewPeopleAdapter();
        // The row and its button do the same thing: both open the review screen for that entry.
        adapter.setListener(new NewPeopleAdapter.ItemActionListener() {
            @Override
            public void onItemClick(TeamItem item) {
                validate(item);
            }

            @Override
            public void onActionClick(TeamItem item) {
                validate(item);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadRequests();
        if (validating) {
            validating = false;
            AppPrefs.getInstance().postRefreshEvent();
        }
    }

    private void validate(TeamItem item) {
        validating = true;
        IntentHelper.startActivityWithData(this, item, NewPeopleValidActivity.class);
    }

    private void loadRequests() {
        if (teamHeadId == null) {
            return;
        }
        // onFailure is empty, so a failed request leaves the previous list and empty view as they
        // were.
        TeamDepartmentApi.getTeamDetail(new GetTeamDetailReq(teamHeadId), this, new TeamDepartmentApi.DataCallback<GetTeamDetailResp>() {
            @Override
            public void onSuccess(GetTeamDetailResp data) {
                UserModel me = UserModel.getUserModel();
                List<TeamItem> pending = new ArrayList<>();
                List<TeamItem> handled = new ArrayList<>();
                if (data.data != null) {
                    for (TeamDetailInfo info : data.data) {
                        // The signed-in user's own entry is never listed; if no user is signed in,
                        // no entry is skipped.
                        if (me != null && StringUtils.isEqual(me.userId, info.user_id)) {
                            continue;
                        }
                        TeamItem item = new TeamItem(info);
                        // Checks for null first because status is boxed, and comparing a null
                        // Integer with 0 would throw. Entries with a null or nonzero status count
                        // as handled.
                        if (info.status != null && info.status == 0) {
                            pending.add(item);
                        } else {
                            handled.add(item);
                        }
                    }
                }
                // Appends the handled entries after the pending ones and keeps server order within
                // each group; for example, statuses 1, 0, null, 0 come out as 0, 0, 1, null.
                pending.addAll(handled);
                adapter.setNewData(pending);
                // The empty view also shows when the only entry returned was the user's own, since
                // it was filtered out.
                emptyView.setVisibility(pending.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure() {
            }
        });
    }
}
