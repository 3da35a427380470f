/*
 * Lets the user pick people for a department change, driven by chooseModel.type: 0 adds team
 * members to the department, 1 removes department members, and any other value picks one member to
 * become team manager. initTitle reads chooseModel from the intent, so it must run before
 * initViews and loadData, which both read it. Members are fetched, turned into letter-indexed
 * IndexedContact rows in contacts by showContacts, then copied through the search filter into
 * displayList, the list the adapter and section decoration draw. Each click recounts or resets the
 * selection and rebuilds the options menu. The menu button then submits comma-joined user ids or a
 * single manager request.
 */
package com.renreren.talker.activity.contact;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.util.AlertDialogHelper;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.PinyinUtils;
import com.renreren.talker.util.StringUtils;
import com.renreren.talker.util.TeamDepartmentApi;
import com.renreren.talker.util.ListUtils;
import com.renreren.talker.model.ChooseModel;
import com.renreren.talker.model.TeamDetailInfo;
import com.renreren.talker.model.req.AddDepartmentPeopleReq;
import com.renreren.talker.model.req.DeleteDepartmentPeopleReq;
import com.renreren.talker.model.req.GetDepartmentDetailReq;
import com.renreren.talker.model.req.GetTeamDetailReq;
import com.renreren.talker.model.req.TeamSaveDetailReq;
import com.renreren.talker.model.resp.GetTeamDetailResp;
import com.renreren.talker.view.index.ClearEditText;
import com.renreren.talker.view.index.IndexedContact;
import com.renreren.talker.view.index.ContactIndexAdapter;
import com.renreren.talker.view.index.IndexComparator;
import com.renreren.talker.view.index.SectionDecoration;
import com.xp.wavesidebar.WaveSideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 功能：编辑部门人员
 * type: 1移出 2设置管理员 0增加
 */

public class EditDepartmentPeopleActivity extends BaseActivity {

    private WaveSideBar sideBar;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ContactIndexAdapter contactAdapter;
    private ClearEditText filterEdit;
    // Empty until the members load, so the search box filters nothing before then.
    private List<IndexedContact> contacts = new ArrayList<>();
    /**
     * Visible subset of contacts after the search filter; the adapter and SectionDecoration are
     * built on this same object.
     */
    private List<IndexedContact> displayList;
    private SectionDecoration itemDecoration;
    private ChooseModel chooseModel;
    /**
     * Number of selected contacts as of the last click; it is shown in the menu button label and
     * decides whether the button is enabled for add and remove.
     */
    private int selectedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater.from(getActivity()).inflate(R.layout.activity_edit_department_people, contentView);
        initTitle();
        initViews();
        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Removal lists current department members, so only the department call is needed; passing
        // null works because that branch never reads the team list.
        if (chooseModel.type == 1) {//移除成员
            filterExistingMembers(null);

        } else {//设置管理员；增加成员
            fetchTeamDetail();
        }
    }

    /**
     * Fetches the whole team for chooseModel.id. An empty team list leaves the screen empty. For
     * adding, the list is then trimmed of people already in the department; for choosing a manager
     * it is shown as is.
     */
    private void fetchTeamDetail() {
        GetTeamDetailReq teamReq = new GetTeamDetailReq(chooseModel.id);
        TeamDepartmentApi.getTeamDetail(teamReq, this, new TeamDepartmentApi.DataCallback<GetTeamDetailResp>() {
            @Override
            public void onSuccess(GetTeamDetailResp result) {
                if (ListUtils.isListEmpty(result.data)) {
                    return;
                }

                //增加成员
                if (chooseModel.type == 0) {
                    filterExistingMembers(result.data);
                } else {//设置成员为管理员
                    showContacts(result.data);
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Linear scan matching on user_id via StringUtils.isEqual; it runs once per team member, so
     * trimming costs team size times department size comparisons.
     */
    private boolean containsUser(List<TeamDetailInfo> collection, TeamDetailInfo user) {
        for (TeamDetailInfo teamInfo : collection) {
            if (StringUtils.isEqual(teamInfo.user_id,user.user_id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 过滤已经存在的成员
     */
    private void filterExistingMembers(List<TeamDetailInfo> teamMembers) {
        // Fetches the department's members for chooseModel.id_department; with type 1 they are
        // shown directly, otherwise they are the set to exclude from teamMembers.
        GetDepartmentDetailReq req = new GetDepartmentDetailReq(chooseModel.id_department);

        TeamDepartmentApi.getDepartmentTeamDetail(req, new TeamDepartmentApi.DataCallback<GetTeamDetailResp>() {
            @Override
            public void onSuccess(GetTeamDetailResp result) {

                //移除成员
                if (chooseModel.type == 1) {
                    showContacts(result.data);
                } else {//增加成员

                    // No department members means nothing to exclude, so the whole team is
                    // offered.
                    if (ListUtils.isListEmpty(result.data)) {
                        showContacts(teamMembers);
                    } else {
                        // Removes through the iterator so the list can shrink while it is walked,
                        // changing teamMembers in place; team users a, b and c with b already in
                        // the department leaves a and c.
                        Iterator<TeamDetailInfo> iterator = teamMembers.iterator();

                        while (iterator.hasNext()) {
                            TeamDetailInfo team = iterator.next();
                            if (containsUser(result.data, team)) {
                                iterator.remove();
                            }
                        }

                        showContacts(teamMembers);
                    }
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * The userId field holds the user_id. getSelectedUserIds reads it back as
     * the id to submit.
     */
    private void addContact(TeamDetailInfo teamInfo) {
        IndexedContact contact = new IndexedContact();

        contact.setUserId(teamInfo.user_id);
        contact.setName(teamInfo.nickname);
        contact.setAvatarUrl(teamInfo.file_name_head);
        // Keeps the source record so buildSaveRequest can read the team and detail ids back from
        // the selected row.
        contact.setTag(teamInfo);

        // The index letter is the upper-cased first letter of the pinyin; an empty pinyin or a
        // first character outside A-Z falls into the '#' group, so a pinyin starting with 'w'
        // gives 'W' and one starting with a digit gives '#'.
        String pinyin = PinyinUtils.getPinyin(teamInfo.nickname);
        String sortString = StringUtils.isEmpty(pinyin) ? "" : pinyin.substring(0, 1).toUpperCase();

        // 正则表达式，判断首字母是否是英文字母
        if (sortString.matches("[A-Z]")) {
            contact.setIndexLetter(sortString.toUpperCase());;
        } else {
            contact.setIndexLetter("#");
        }


        contacts.add(contact);
    }

    private void buildContactList(List<TeamDetailInfo> data) {
        // Replaces rather than clears the list, so each load builds new rows and any earlier
        // selection is dropped.
        contacts = new ArrayList<>();

        for (TeamDetailInfo teamInfo : data) {
            addContact(teamInfo);
        }

        // 论排序
        Collections.sort(contacts, new IndexComparator());
    }


    /**
     * Rebuilds the sorted list, refreshes the menu, and re-applies whatever is already typed in
     * the search box, so a filter entered before the load finished still applies.
     */
    private void showContacts(List<TeamDetailInfo> data) {
        buildContactList(data);
        refreshOptionsMenu();
        String filter = filterEdit.getText().toString();
        filterContacts(filter);
    }



    /**
     * Recounts over contacts rather than displayList, so selections hidden by the search filter
     * still count; invalidateOptionsMenu makes onCreateOptionsMenu run again and relabel the
     * button.
     */
    private void updateSelectedCount() {
        selectedCount=0;
        for (IndexedContact c : contacts) {
            if(c.isSelected())
                selectedCount++;
        }
        invalidateOptionsMenu();
    }

    /**
     * Joins selected user ids with commas and drops the trailing one: ids 12 and 34 give '12,34,'
     * and then '12,34'. The order follows contacts, which is the sorted order.
     */
    private String getSelectedUserIds() {
        String selectedIds="";
        for (IndexedContact c : contacts) {
            if(c.isSelected())
                selectedIds+=c.getUserId()+",";
        }
        return selectedIds.substring(0,selectedIds.length()-1);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.head_people_add_delete, menu);

        // The first menu item's action view holds the button; the menu is rebuilt on each
        // invalidate, so label, enabled state and listener are set afresh every time.
        View view = menu.getItem(0).getActionView();
        Button addDeleteButton = (Button) view.findViewById(R.id.bt_add_delete);


        if (chooseModel.type == 0) {//增加
            addDeleteButton.setText("增加("+selectedCount+")");
            addDeleteButton.setBackgroundResource(R.drawable.selector_button_add);

        }else if (chooseModel.type == 1) {//删除
            addDeleteButton.setText("删除("+selectedCount+")");
            addDeleteButton.setBackgroundResource(R.drawable.selector_button_delete);
        }else {
            addDeleteButton.setText("确定");
            addDeleteButton.setBackgroundResource(R.drawable.selector_button_add);

            // Manager mode enables the button only when buildSaveRequest finds a selected row, and
            // it captures that request now, so a click sends the selection as of this menu build.
            // The early return keeps the add/remove submit listener off this button.
            final TeamSaveDetailReq req = buildSaveRequest();
            if (req == null) {
                addDeleteButton.setEnabled(false);
            } else {
                addDeleteButton.setEnabled(true);
                addDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmSetAdmin(req);
                    }
                });
            }

            return true;

        }

        if (chooseModel.type != 2) {
            // Add and remove need at least one selection; with selectedCount at 0 the button stays
            // disabled and submitMembers cannot be reached from it.
            if(selectedCount > 0) {
                addDeleteButton.setEnabled(true);
            } else {
                addDeleteButton.setEnabled(false);
            }
        }

        addDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitMembers();
            }
        });



        return true;
    }

    /**
     * Returns null when there are no contacts or none is selected; otherwise it copies the ids and
     * nickname of the first selected row in contacts order. In manager mode onContactClicked keeps
     * at most one row selected.
     */
    private TeamSaveDetailReq buildSaveRequest() {
        if (ListUtils.isListEmpty(contacts)) {
            return null;
        }

        TeamSaveDetailReq req = new TeamSaveDetailReq();

        boolean selected = false;
        for (IndexedContact contact : contacts) {
            if (!contact.isSelected()) {
                continue;
            }

            TeamDetailInfo teamInfo = (TeamDetailInfo) contact.getTag();
            req.team_detail_id = teamInfo.team_detail_id;
            req.team_head_id = teamInfo.team_head_id;
            req.user_id = teamInfo.user_id;
            req.nickname = teamInfo.nickname;

            selected = true;
            break;
        }

        if (!selected) {
            return null;
        }

        return req;
    }


    /**
     * Asks for confirmation using the chosen nickname, then calls setTeamManager; the screen
     * closes only on success, and a failure leaves it open with the selection intact.
     */
    private void confirmSetAdmin(final TeamSaveDetailReq req) {
        AlertDialogHelper.showAlert(this, "您确定设置" + req.nickname + "为团队管理员吗？", new AlertDialogHelper.ConfirmCallback() {
            @Override
            public void onConfirm() {
                TeamDepartmentApi.setTeamManager(req, EditDepartmentPeopleActivity.this, new TeamDepartmentApi.ActionCallback() {
                    @Override
                    public void onSuccess() {
                        finish();
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        });

    }

    /**
     * Sends all selected user ids as one comma-joined string to the add or remove call for
     * chooseModel.id_department, and closes the screen only on success; any other type sends
     * nothing.
     */
    private void submitMembers() {
        String selectedIds = getSelectedUserIds();
        if (chooseModel.type == 0) {

            AddDepartmentPeopleReq req = new AddDepartmentPeopleReq();
            req.department_head_id=chooseModel.id_department;
            req.user_id = selectedIds;
            TeamDepartmentApi.addDepartmentPeople(req, this, new TeamDepartmentApi.ActionCallback() {
                @Override
                public void onSuccess() {
                    finish();
                }

                @Override
                public void onFailure() {

                }
            });

        } else if (chooseModel.type == 1) {

            DeleteDepartmentPeopleReq req = new DeleteDepartmentPeopleReq();
            req.department_head_id=chooseModel.id_department;
            req.user_id=selectedIds;
            TeamDepartmentApi.deleteDepartmentPeople(req, this, new TeamDepartmentApi.ActionCallback() {
                @Override
                public void onSuccess() {
                    finish();
                }

                @Override
                public void onFailure() {

                }
            });

        }
    }

    private void initTitle() {
        // Titles follow the type: 0 is move in, 1 is move out, and any other value is transfer
        // manager.
        chooseModel = IntentHelper.parseExtra(this, ChooseModel.class);
        if(chooseModel.type==0) {
            setToolbarTitle("移入成员");
        } else if(chooseModel.type==1) {
            setToolbarTitle("移出成员");
        } else {
            setToolbarTitle("转让管理员");
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        sideBar = (WaveSideBar) findViewById(R.id.sideBar);
        sideBar.setOnTouchLetterChangeListener(new WaveSideBar.OnTouchLetterChangeListener() {
            @Override
            public void onLetterChange(String letter) {
                // Maps the touched letter to the first row of its section; -1 means no row has
                // that letter, so the list does not move. Offset 0 puts the section's first row at
                // the top.
                int position = contactAdapter.getPositionForLetter(letter.charAt(0));
                if (position != -1) {
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        displayList = new ArrayList<>();
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        contactAdapter = new ContactIndexAdapter(this, displayList);
        contactAdapter.setOnContactClickListener(new ContactIndexAdapter.OnContactClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter position indexes displayList, so the clicked item is read through
                // the adapter rather than from contacts.
                IndexedContact contact = (IndexedContact) contactAdapter.getItem(position);

                onContactClicked(contact);
            }
        });
        recyclerView.setAdapter(contactAdapter);

        // 添加分割线
        itemDecoration = new SectionDecoration(this, displayList);
        recyclerView.addItemDecoration(itemDecoration);

        filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
        // Each keystroke re-filters from the full contacts list, so deleting characters widens the
        // result again.
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                filterContacts(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Add and remove only recount here, using whatever selection flags the rows hold after the
     * click. Manager mode makes the clicked row the only selected one, comparing by identity
     * across all of contacts so rows hidden by the filter are cleared too. It then redraws and
     * refreshes the menu so buildSaveRequest sees the new choice.
     */
    private void onContactClicked(IndexedContact contact) {
        if (chooseModel.type != 2) {
            updateSelectedCount();
            return;
        }

        for (IndexedContact loop : contacts) {
            if (loop == contact) {
                loop.setSelected(true);
            } else {
                loop.setSelected(false);
            }
        }

        contactAdapter.notifyDataSetChanged();
        refreshOptionsMenu();
    }

    /**
     * 根据输入框中的值来过滤数据并更新列表
     *
     * @param filterStr
     */
    private void filterContacts(String filterStr) {
        List<IndexedContact> filterList = new ArrayList<>();
        // An empty filter shows all contacts. Otherwise a row matches if its name contains the
        // text, or if its full pinyin starts with it as typed, lower-cased or upper-cased: if
        // getPinyinFull returned 'Zhangsan', both 'zh' and 'ZH' would match.
        if (TextUtils.isEmpty(filterStr)) {
            filterList = contacts;
        } else {
            for (IndexedContact contact : contacts) {
                String name = contact.getName();
                if ((name.indexOf(filterStr.toString()) != -1)
                        || PinyinUtils.getPinyinFull(name).startsWith(filterStr.toString())
                        || PinyinUtils.getPinyinFull(name).toLowerCase().startsWith(filterStr.toString())
                        || PinyinUtils.getPinyinFull(name).toUpperCase().startsWith(filterStr.toString())) {
                    filterList.add(contact);
                }
            }
        }

        // Refilled in place because the adapter and section decoration were given this list
        // object.
        displayList.clear();
        displayList.addAll(filterList);
        contactAdapter.notifyDataSetChanged();
    }
}
