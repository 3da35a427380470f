/*
 * Builds the contact screen for the signed-in user's first team as one sectioned, pull-to-refresh
 * list. loadTeams fetches the user's teams and picks one of three states: a create-team header, an
 * applying header with a quit action, or an edit-team header. In the edit-team state it chains
 * loadGroups and then loadDepartments. Each step removes and re-adds its own slice of the shared
 * items list that the adapter renders. Reloads are triggered by EventBus events, pull-to-refresh,
 * later resumes and successful saves or quits. EventBus registration happens in onCreate and is
 * undone in onDestroy.
 */
package com.renreren.talker.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.widget.alert.AlertPopup;
import com.renreren.talker.R;
import com.renreren.talker.activity.chat.ChatActivity;
import com.renreren.talker.activity.contact.CreateTeamActivity;
import com.renreren.talker.activity.contact.EditTeamActivity;
import com.renreren.talker.activity.contact.EditDepartmentActivity;
import com.renreren.talker.adapter.ContactAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.BooleanHolder;
import com.renreren.talker.event.GroupChangedHolder;
import com.renreren.talker.event.ImLoginHolder;
import com.renreren.talker.event.StringFlagHolder;
import com.renreren.talker.event.StringWrapper;
import com.renreren.talker.item.SectionItem;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.Department;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.UserTeamInfo;
import com.renreren.talker.model.req.GetUserDepartmentsReq;
import com.renreren.talker.model.req.GetUserTeamsReq;
import com.renreren.talker.model.req.QuitTeamReq;
import com.renreren.talker.model.req.SaveDepartmentHeadReq;
import com.renreren.talker.model.resp.GetUserDepartmentsResp;
import com.renreren.talker.model.resp.GetUserTeamsResp;
import com.renreren.talker.util.AlertDialogHelper;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.ListUtils;
import com.renreren.talker.util.StringUtils;
import com.renreren.talker.util.TeamDepartmentApi;
import com.renreren.talker.view.CenterToast;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupBaseInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps one shared items list for the adapter, with the team header expected at index 0 whenever
 * groups and departments are loaded.
 */
public class ContactFragment extends ActionMenuFragment {

    /**
     * Besides rendering rows, the adapter holds state this fragment sets: actionListener,
     * tableItem, tableExpanded, and the enabled flag that gates department rows.
     */
    private ContactAdapter adapter;
    private SmartRefreshLayout refreshLayout;
    /**
     * Set to true when loadTeams starts and false in either of its callbacks; only refreshIfIdle
     * reads it, so other triggers can still start overlapping loads.
     */
    private boolean loading;

    /**
     * The first team from the last team response, set in the edit-team and applying branches. Its
     * team_head_id is used when saving, and its admin and restaurant checks shape the department
     * section.
     */
    private UserTeamInfo teamInfo;
    /**
     * The adapter is built on this very list, so in-place mutations followed by
     * notifyDataSetChanged are what the user sees.
     */
    private List<SectionItem> items = new ArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ImLoginHolder o) {
        // An IM login makes the group list available again, so the whole chain reloads.
        loadTeams();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BooleanHolder o) {
        // Heads are posted from the items of the previous load, before loadTeams replaces them.
        if (o.flag) {
            postDepartmentHeads();
        }
        loadTeams();
    }

    /**
     * Posts one StringFlagHolder per item that has a department, carrying that department's
     * department_head_id; with no department items nothing is posted.
     */
    private void postDepartmentHeads() {
        for (SectionItem item : items) {
            if (item.department != null) {
                StringFlagHolder holder = new StringFlagHolder();
                holder.text = item.department.department_head_id;
                EventBus.getDefault().post(holder);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupChangedHolder o) {
        // Any chat group change rebuilds the list, including which departments show as expanded.
        loadTeams();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume only sets the flag, so only later resumes, such as returning from an
        // edit screen, trigger a reload.
        if (resumed) {
            loadTeams();
        }
        resumed = true;
    }
    /**
     * False until the first onResume completes.
     */
    private boolean resumed;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onCreate so no events reach a destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view exists; event handlers use refreshLayout and adapter, which
        // only exist after onCreateView.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The non-null root attaches the inflated layout as a child of contentView, so the lookups
        // below search inside it.
        LayoutInflater.from(getActivity()).inflate(R.layout.fragment_contact, contentView);

        refreshLayout = (SmartRefreshLayout) contentView.findViewById(R.id.refreshLayout);
        // Only pull-to-refresh is offered; each refresh rebuilds the list through loadTeams.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadTeams();
            }
        });

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ContactAdapter(R.layout.item_contact_section, items);
        adapter.context = getActivity();
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                SectionItem item = (SectionItem) adapter.getItem(position);
                // Type 9 rows are the chat group rows added in loadGroups; a row without a group
                // is ignored.
                if (item.getItemType() == 9) {

                    if (item.group == null) return;
                    ChatModel chatModel = new ChatModel();
                    chatModel.convId = item.group.getGroupId();
                    // convType stores the enum's ordinal, and conversationType stores the enum
                    // itself.
                    chatModel.convType = TIMConversationType.Group.ordinal();
                    chatModel.chatWith = item.group.getGroupName();
                    chatModel.conversationType =  TIMConversationType.Group;
                    ChatActivity.start(getActivity(), chatModel);

                } else if (item.getItemType() == 2 || item.getItemType() == 1 || item.getItemType() == 3 || item.getItemType() == 5) {
                    IntentHelper.startActivityWithData(getContext(), item.department, EditDepartmentActivity.class);
                } else if (item.isHeader && createTeamTitle.equals(item.header)) {
                    getContext().startActivity(new Intent(getContext(), CreateTeamActivity.class));
                } else if (item.isHeader && editTeamTitle.equals(item.header)) {
                    Context context = getContext();
                    if (context != null) {
                        // Uses index 0 rather than the clicked row, relying on loadTeams inserting
                        // the edit-team header at position 0.
                        IntentHelper.startActivityWithData(context, items.get(0).team, EditTeamActivity.class);
                    }
                } else if (item.isHeader && addDepartmentTitle.equals(item.header)) {
                    showAddDepartmentDialog();
                } else if (item.isHeader && addTableTitle.equals(item.header)) {
                    showAddTableDialog();
                } else if (item.isHeader && deskSetTitle.equals(item.header)) {
                    openDeskSet();
                }
            }
        });
        recyclerView.setAdapter(adapter);

        return view;
    }

    private void openDeskSet() {
        // The adapter holds the desk-set header in tableItem and flips its expanded state.
        adapter.toggleTable();
    }

    /**
     * The popup's button array has one entry, so index 0 is the confirm button handled in
     * onDepartmentNameInput.
     */
    public void showAddDepartmentDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup group = (ViewGroup) inflater.inflate(R.layout.alert_input_department, null);
        final EditText et_department = (EditText) group.findViewById(R.id.et_department);

        AlertPopup alertDialog = new AlertPopup
                (null, null, "取消", null, new String[]{"确定",}, getActivity(), AlertPopup.Style.Alert,
                        (dialog, which) -> onDepartmentNameInput(et_department, ContactFragment.this, dialog, which), R.color.kColorButtonCancel, R.color.kColorButtonOther);
        alertDialog.addCustomView(group);
        alertDialog.show();
    }

    /**
     * Only which == 0 (confirm) acts; other button indexes do nothing.
     */
    private static void onDepartmentNameInput(EditText et_department, ContactFragment fragment, Object dialog, int which) {
        if (which == 0) {
            String departmentName = et_department.getText().toString();
            // An empty name shows a toast and sends no request.
            if (StringUtils.isEmpty(departmentName)) {
                CenterToast.show(fragment.getContext(), "部门名称不能为空");
                return;
            }

            // false marks a department, so the toast labels read "部门".
            fragment.saveDepartment(departmentName, false);
        }
    }

    public void showAddTableDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup group = (ViewGroup) inflater.inflate(R.layout.alert_input_table, null);
        final EditText et_department = (EditText) group.findViewById(R.id.et_department);
        TextView tv_pre = (TextView) group.findViewById(R.id.tv_table_pre);
        // The same prefix is passed to onTableNameInput, so the label shown and the saved name
        // agree.
        tv_pre.setText("桌位-");

        AlertPopup alertDialog = new AlertPopup
                (null, null, "取消", null, new String[]{"确定",}, getActivity(), AlertPopup.Style.Alert,
                        (dialog, which) -> onTableNameInput(et_department, ContactFragment.this, "桌位-", dialog, which), R.color.kColorButtonCancel, R.color.kColorButtonOther);
        alertDialog.addCustomView(group);
        alertDialog.show();
    }

    private static void onTableNameInput(EditText et_department, ContactFragment fragment,
                                         String prefix, Object dialog, int which) {
        if (which == 0) {
            String departmentName = et_department.getText().toString();
            if (StringUtils.isEmpty(departmentName)) {
                CenterToast.show(fragment.getContext(), "桌位名称不能为空");
                return;
            }

            // For example, typing "8" saves "桌位-8", which loadDepartments later recognizes by its
            // prefix as a table rather than a department.
            fragment.saveDepartment(prefix + departmentName, true);
        }
    }

    /**
     * Requires teamInfo to be set and the host to be a BaseActivity. The label feeds both
     * messages, for example "新增桌位中..." then "新增桌位成功..." when isTable is true.
     */
    private void saveDepartment(String departmentName, boolean isTable) {
        BaseActivity activity = (BaseActivity) getActivity();
        String label = isTable ? "桌位" : "部门";
        activity.showLoadingWithMessage(String.format("新增%s中...", label));

        SaveDepartmentHeadReq req = new SaveDepartmentHeadReq();
        req.user_id = UserModel.getUserModel().userId;
        req.team_head_id = teamInfo.team_head_id;
        req.department_name = departmentName;
        ApiClient.getInstance().postRequest("departmentHead/saveDepartmentHead", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String rc, String resultMsg, boolean flag) {
                activity.hideLoading();
                CenterToast.show(activity, String.format("新增%s成功...", label));
                // Only groups and departments are rebuilt; the team header is unchanged, and
                // loadGroups always continues into loadDepartments.
                loadGroups();
            }

            @Override
            public void onStringResult(String rc, String resultMsg, String extra) {
                // This path shows the server's resultMsg and does not reload the list.
                activity.hideLoading();
                CenterToast.show(activity,resultMsg);
            }
        });
    }

    /**
     * Nothing is sent unless the user confirms; a failed quit leaves the list as it is.
     */
    private void quitTeam(UserTeamInfo team) {
        AlertDialogHelper.showAlert(getActivity(), "您确定要退出团队加入申请吗？", new AlertDialogHelper.ConfirmCallback() {
            @Override
            public void onConfirm() {
                QuitTeamReq req = new QuitTeamReq();
                req.team_head_id = team.team_head_id;
                req.user_id = UserModel.getUserModel().userId;
                TeamDepartmentApi.quitTeam(req, (BaseActivity) getActivity(), new TeamDepartmentApi.ActionCallback() {
                    @Override
                    public void onSuccess() {
                        // Reloading drops the applying header, because the team response is
                        // re-evaluated.
                        loadTeams();
                    }

                    @Override
                    public void onFailure() {
                    }

                });
            }
        });
    }

    /**
     * Public entry point that skips the request while a team load is still pending.
     */
    public void refreshIfIdle() {
        if (loading) return;
        loadTeams();
    }

    /**
     * Only resp.data.get(0) is considered; any further teams are ignored.
     */
    private void loadTeams() {
        loading = true;
        GetUserTeamsReq req = new GetUserTeamsReq(UserModel.getUserModel().userId);
        TeamDepartmentApi.getUserTeams(req, (BaseActivity) getActivity(), new TeamDepartmentApi.DataCallback<GetUserTeamsResp>() {
            @Override
            public void onSuccess(GetUserTeamsResp resp) {
                loading = false;
                // When ListUtils.isListEmpty(resp.data) holds, the list is reduced to the single create-team
                // header.
                if (ListUtils.isListEmpty(resp.data)) {
                    items.clear();

                    SectionItem sectionItem = new SectionItem(true, createTeamTitle);
                    sectionItem.itemType = 0;
                    items.add(sectionItem);

                    refreshLayout.finishRefresh();
                    adapter.notifyDataSetChanged();
                } else {
                    // An admin or a member with user_status 1 gets the full view; anyone else
                    // falls to the applying branch.
                    if (resp.data.get(0).isCurrentUserAdmin() || resp.data.get(0).user_status == 1) {
                        // Old group and department rows are kept here because loadGroups and
                        // loadDepartments replace their own slices; only the team headers are
                        // swapped.
                        removeTeamHeaders();

                        SectionItem sectionItem = new SectionItem(true, editTeamTitle);
                        sectionItem.itemType = 0;
                        teamInfo = resp.data.get(0);
                        sectionItem.team = teamInfo;
                        // Inserted at index 0 because loadDepartments and the edit-team click read
                        // items.get(0).team.
                        items.add(0, sectionItem);

                        if (sectionItem.team.isCurrentUserAdmin()) {
                            StringWrapper wrapper = new StringWrapper(sectionItem.team.team_head_id);
                            // Announces the team head id only when the current user administers
                            // the team.
                            EventBus.getDefault().post(wrapper);
                        }
                        // The refresh indicator is finished later in the loadGroups callbacks, not
                        // in this branch.
                        loadGroups();
                        adapter.notifyDataSetChanged();
                    } else {
                        // The applying state shows a single header with no groups or departments,
                        // and the adapter's action button triggers a quit of this team.
                        items.clear();
                        adapter.actionListener = () -> quitFirstTeam(resp);

                        SectionItem sectionItem = new SectionItem(true, applyingTitle);
                        sectionItem.itemType = 0;
                        teamInfo = resp.data.get(0);
                        sectionItem.team = teamInfo;
                        items.add(sectionItem);

                        refreshLayout.finishRefresh();
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            private void quitFirstTeam(GetUserTeamsResp resp) {
                quitTeam(resp.data.get(0));
            }

            @Override
            public void onFailure() {
                loading = false;
                // On failure the existing rows stay as they were; only the spinner stops.
                refreshLayout.finishRefresh();
            }
        });
    }

    private void loadDepartments() {
        // Reads index 0 without a size check, so the list must hold the team header. A header with
        // no team clears every department row instead of loading.
        if (items.get(0).team == null) {
            refreshLayout.finishRefresh();
            removeDepartmentItems();
            adapter.notifyDataSetChanged();
        } else {
            GetUserDepartmentsReq req = new GetUserDepartmentsReq(UserModel.getUserModel().userId,
                    items.get(0).team.team_head_id);
            TeamDepartmentApi.getUserDepartments(req, new TeamDepartmentApi.DataCallback<GetUserDepartmentsResp>() {
                @Override
                public void onSuccess(GetUserDepartmentsResp resp) {
                    refreshLayout.finishRefresh();

                    // Earlier department, table and admin headers are removed first so repeated
                    // loads do not duplicate them.
                    removeDepartmentItems();
                    // The directory header is added only when ListUtils.isListEmpty fails for the department list.
                    if (!ListUtils.isListEmpty(resp.data)) {
                        items.add(new SectionItem(true, enterpriseLogTitle));
                    }
                    // Tables are collected here as children of the desk-set header instead of
                    // being added as top-level rows.
                    List<SectionItem> itemList = new ArrayList<>();
                    for (Department department : resp.data) {
                        // Copies the team's manager id onto each department.
                        department.user_id_manager=teamInfo.user_id_manager;
                        // Names starting with "桌位-" are the tables saved through
                        // showAddTableDialog.
                        if (department.department_name.startsWith("桌位-")) {
                            itemList.add(new SectionItem(department.department_name, department));
                        } else {
                            SectionItem department_item = new SectionItem(2, department.department_name, true);
                            department_item.department = department;

                            // a department that has a matching chat group is shown expanded
                            for (SectionItem groupItem : items) {
                                // A department counts as having a group when its
                                // department_head_id equals a group id. This works because
                                // loadGroups has already added the group rows before calling this
                                // method.
                                if (groupItem.group != null && department_item.department.department_head_id.equals(groupItem.group.getGroupId())) {
                                    department_item.expanded = true;
                                    department_item.itemType = 1;
                                    break;
                                }
                            }
                            // "其他" is forced to type 3 even when a matching group made it type 1.
                            if ("其他".equals(department_item.department.department_name)) {
                                department_item.itemType = 3;
                            }
                            // When adapter.enabled is false, department rows are skipped, but
                            // tables and headers are still built.
                            if (adapter.enabled) {
                                items.add(department_item);
                            }
                        }
                    }
                    // Admins get an add-department header (type 6).
                    if (teamInfo.isCurrentUserAdmin()) {
                        SectionItem addSectionItem = new SectionItem(true, addDepartmentTitle);
                        addSectionItem.itemType = 6;
                        addSectionItem.team = teamInfo;
                        items.add(addSectionItem);
                    }
                    // The add-table header (type 7) needs both the admin role and a restaurant
                    // team.
                    if (teamInfo.isCurrentUserAdmin()&&teamInfo.isCurrentRestaurant()) {
                        SectionItem addSectionItem = new SectionItem(true, addTableTitle);
                        addSectionItem.itemType = 7;
                        addSectionItem.team = teamInfo;
                        items.add(addSectionItem);
                    }
                    // The desk-set header (type 4) holds the tables. It starts collapsed, and the
                    // adapter keeps it as tableItem for toggleTable.
                    if (teamInfo.isCurrentRestaurant()){
                        SectionItem sectionItem = new SectionItem(true, deskSetTitle);
                        sectionItem.itemType = 4;
                        sectionItem.team = teamInfo;
                        sectionItem.children = itemList;
                        if (!ListUtils.isListEmpty(itemList)) {
                            // Only the final table is flagged as the last child.
                            itemList.get(itemList.size() - 1).lastChild = true;
                        }
                        adapter.tableExpanded = false;
                        adapter.tableItem = sectionItem;
                        items.add(sectionItem);
                    }
                    // The list is passed to adapter.sortItems before the redraw.
                    adapter.sortItems(items);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    /**
     * These titles are both displayed and used as keys in the click handler and the remove
     * helpers.
     */
    public static String createTeamTitle = "创建团队";
    public static String applyingTitle = "申请当中";
    public static String editTeamTitle = "编辑团队";
    public static String addDepartmentTitle = "添加部门";
    public static String addTableTitle = "添加桌位";
    public static String deskSetTitle = "桌面集合";
    public static String enterpriseLogTitle = "企业通讯录";

    /**
     * Removes the enterprise header, the add-department, add-table and desk-set headers, and any
     * row carrying a department; group and team rows stay.
     */
    private void removeDepartmentItems() {
        for (Iterator<SectionItem> it = items.iterator(); it.hasNext(); ) {
            SectionItem item = it.next();
            if ((item.isHeader && item.header.equals(enterpriseLogTitle)) || item.department != null ||
                    (item.isHeader && item.header.equals(addDepartmentTitle))
            || (item.isHeader && item.header.equals(addTableTitle)) || (item.isHeader&&item.header.equals(deskSetTitle))) {
                it.remove();
            }
        }
    }

    /**
     * Header above the chat group rows; removeGroupItems matches on this text.
     */
    public static String contactGroupTitle = "联系群";


    /**
     * Departments are loaded in both callbacks, so a failed group fetch still refreshes
     * departments, but it keeps the previous group rows.
     */
    private void loadGroups() {
        TIMGroupManager.getInstance().getGroupList(new TIMValueCallBack() {
            @Override
            public void onError(int i, String s) {
                refreshLayout.finishRefresh();

                loadDepartments();
            }

            @Override
            public void onSuccess(Object o) {
                handleGroupList((List<TIMGroupBaseInfo>) o);
            }

            public void handleGroupList(List<TIMGroupBaseInfo> groupBaseInfoList) {
                refreshLayout.finishRefresh();

                // Group rows are replaced as a block. The header (type 8) is added only when there
                // is at least one group, followed by one type 9 row per group.
                removeGroupItems();
                if (!ListUtils.isListEmpty(groupBaseInfoList)) {
                    SectionItem sectionItem = new SectionItem(true, contactGroupTitle);
                    sectionItem.itemType = 8;
                    items.add(sectionItem);
                    for (TIMGroupBaseInfo groupInfo : groupBaseInfoList) {
                        SectionItem groupItem = new SectionItem(9, groupInfo.getGroupName(), true);
                        groupItem.group = groupInfo;
                        items.add(groupItem);
                    }
                }
                // Runs after the group rows are in place, which the expanded-department check
                // depends on.
                loadDepartments();
            }
        });
    }

    /**
     * Removes the group header and every row that carries a group.
     */
    private void removeGroupItems() {
        for (Iterator<SectionItem> it = items.iterator(); it.hasNext(); ) {
            SectionItem item = it.next();
            if ((item.isHeader && item.header.equals(contactGroupTitle)) || item.group != null) {
                it.remove();
            }
        }
    }

    /**
     * Removes any of the three team headers so that only one is present after loadTeams adds the
     * new one.
     */
    private void removeTeamHeaders() {
        for (Iterator<SectionItem> it = items.iterator(); it.hasNext(); ) {
            SectionItem item = it.next();
            if (item.isHeader && (editTeamTitle.equals(item.header) || createTeamTitle.equals(item.header) || applyingTitle.equals(item.header))) {
                it.remove();
            }
        }
    }
}
