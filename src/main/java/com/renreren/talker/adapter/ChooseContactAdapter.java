/*
 * Builds the contact chooser rows for a department list and turns taps into selection events.
 * Department rows load their users through TeamDepartmentApi the first time they are expanded or
 * their checkbox is tapped. Each loaded UserItem keeps a link back to its DepartmentItem, so a tap
 * on a user can recompute the department's allSelected flag. Users in the group list set by
 * setMembers are shown checked with a disabled checkbox, and toggleDepartment leaves them out of
 * the posted user list. Most changes end in notifyDataSetChanged, so every visible row is re-bound
 * from the item fields.
 */
package com.renreren.talker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.renreren.talker.R;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.UserListHolder;
import com.renreren.talker.item.DepartmentItem;
import com.renreren.talker.item.UserItem;
import com.renreren.talker.model.TeamDetailInfo;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.req.GetDepartmentDetailReq;
import com.renreren.talker.model.resp.GetGroupHeadInfoResp;
import com.renreren.talker.model.resp.GetTeamDetailResp;
import com.renreren.talker.model.resp.GroupHeadInfo;
import com.renreren.talker.order.CircleTransform;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.LogUtils;
import com.renreren.talker.util.TeamDepartmentApi;
import com.renreren.talker.util.ListUtils;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-level chooser list: department rows (view type 0) with user rows (view type 1) below them.
 * Nothing here stores the selection. Each change is posted as a UserListHolder event on the
 * default EventBus. The department's public allSelected field is its "all users selected"
 * flag. The expand arrow follows isExpanded().
 */
public class ChooseContactAdapter extends BaseMultiItemQuickAdapter {
    /**
     * Current group members. This stays null until setMembers is called, and while it is null
     * isMember returns false for everyone.
     */
    private List<TIMGroupMemberInfo> members;

    public ChooseContactAdapter(Context context, List<MultiItemEntity> list) {
        super(list);
        addItemType(0, R.layout.item_choose_contact_group);
        addItemType(1, R.layout.item_choose_contact);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Object item) {
        MultiItemEntity multiItemEntity = (MultiItemEntity) item;
        convertItem(baseViewHolder, multiItemEntity);
    }

    public void setMembers(List<TIMGroupMemberInfo> groupMembers) {
        members = groupMembers;
    }

    /**
     * Linear scan comparing each member's user id with user_id. For example, members [a, b] and
     * user b return true on the second element. It runs for every bound user row and for every
     * user in toggleDepartment.
     */
    public boolean isMember(UserInfo userInfo) {
        if (members == null) {
            return false;
        }
        for (TIMGroupMemberInfo member: members) {
            if (member.getUser().equals(userInfo.user_id)) {
                return true;
            }
        }
        return false;
    }

    protected void convertItem(final BaseViewHolder holder, MultiItemEntity item) {
        switch (holder.getItemViewType()) {
            case 0:
                // Captured at bind time and reused by the click handler below for collapse and
                // expand.
                final int position = holder.getAdapterPosition();
                final DepartmentItem departmentItem = (DepartmentItem) item;
                bindGroupHead(holder, departmentItem.department.departmentName, position);
                holder.setImageResource(R.id.iv_more, departmentItem.isExpanded() ? R.mipmap.ic_down : R.mipmap.ic_more);
                // Tapping the row collapses an open department. A closed department with no loaded
                // users fetches them and expands when the request returns. A closed department
                // that already has users expands at once.
                holder.itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (departmentItem.isExpanded()) {
                                    LogUtils.log("collapse: " + position);
                                    collapse(position);
                                } else {
                                    if (!departmentItem.hasSubItem()) {
                                        loadSubItems(holder, position, departmentItem, true);
                                    } else {
                                        LogUtils.log("expand: " + position);
                                        expand(position);
                                    }
                                }
                                // Runs right after the tap, even when a fetch is still pending;
                                // the fetched rows appear later through loadSubItems.
                                notifyDataSetChanged();
                            }
                        }
                );

                // The checkbox follows the allSelected field, not isExpanded(). The field is true
                // only when every user of the department is checked.
                if (departmentItem.allSelected) {
                    holder.setImageResource(R.id.iv_choose, R.mipmap.ic_choose);
                } else {
                    holder.setImageResource(R.id.iv_choose, R.mipmap.ic_unchoose);
                }
                ImageView chooseGroup = (ImageView) holder.getView(R.id.iv_choose);
                // If the users were never fetched, they are loaded first and the toggle runs in
                // the fetch callback with expand false, so the department stays closed.
                chooseGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<UserItem> userItems = departmentItem.getSubItems();
                        if (userItems == null) {
                            int position1 = holder.getAdapterPosition();
                            loadSubItems(holder, position1, departmentItem, false);
                        }

                        else {
                            toggleDepartment(departmentItem);
                        }


                    }
                });
                break;
            case 1:
                final UserItem userItem = (UserItem) item;
                final ImageView chooseView = (ImageView) holder.getView(R.id.iv_choose);
                // Flips this user and posts a one-user event with the new state, then recomputes
                // the department flag. Checking sets allSelected only if no sibling is still
                // unchecked: with three users of which two are checked, checking the third makes
                // it true. Unchecking any user clears it.
                chooseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        userItem.checked = !userItem.checked;
                        UserListHolder userListHolder = new UserListHolder();
                        List<UserInfo> selectUserList = new ArrayList<>();
                        selectUserList.add(userItem.user);
                        userListHolder.users = selectUserList;
                        if (userItem.checked) {
                            userListHolder.selected = true;
                            userItem.departmentItem.allSelected = true;
                            List<UserItem> userItems = userItem.departmentItem.getSubItems();
                            for (UserItem subItem: userItems) {
                                if (!subItem.checked) {
                                    userItem.departmentItem.allSelected = false;
                                    break;
                                }
                            }
                        } else {
                            userListHolder.selected = false;
                            userItem.departmentItem.allSelected = false;
                        }
                        EventBus.getDefault().post(userListHolder);
                        notifyDataSetChanged();
                    }
                });
                // Members are forced back to checked on every bind, even after a department toggle
                // cleared them.
                if (isMember(userItem.user)) {
                    userItem.checked = true;
                    chooseView.setEnabled(false);
                } else {
                    chooseView.setEnabled(true);
                }
                if (userItem.checked) {
                    holder.setImageResource(R.id.iv_choose, R.mipmap.ic_choose);
                } else {
                    holder.setImageResource(R.id.iv_choose, R.mipmap.ic_unchoose);
                }
                holder.setText(R.id.tv_name, userItem.user.user_name);
                holder.setText(R.id.tv_place, userItem.user.postName);
                ImageView headImage = (ImageView) holder.getView(R.id.iv_head);
                ImageUtils.loadHeadImage(userItem.user.file_name_head, headImage);
                // The whole row forwards to the checkbox handler, so tapping the row and tapping
                // the box run the same code.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chooseView.performClick();
                    }
                });
                LogUtils.log("convertitem");
                break;
        }
    }

    /**
     * Fetches the department's users by departmentName and builds UserItems with an empty
     * postName. It then either inserts them under the department row or stores them and toggles
     * the department. A null or empty response, or a failure, leaves the department unloaded, so
     * the next tap fetches again. Exceptions inside the callback are caught and only printed.
     */
    private void loadSubItems(final BaseViewHolder holder, final int position, final DepartmentItem departmentItem, final boolean expand) {
        TeamDepartmentApi.getDepartmentTeamDetail(new GetDepartmentDetailReq(departmentItem.department.departmentName), new TeamDepartmentApi.DataCallback<GetTeamDetailResp>() {
            @Override
            public void onSuccess(GetTeamDetailResp data) {
                try {
                    if (data == null || ListUtils.isListEmpty(data.data)) {

                    } else {
                        List<UserItem> items = new ArrayList<>();
                        for (TeamDetailInfo teamDetailInfo: data.data) {
                            // Skipped so that the logged-in user never appears as a choice.
                            if (teamDetailInfo.user_id.equals(TIMManager.getInstance().getLoginUser())) continue;
                            UserItem userItem = new UserItem();
                            UserInfo user = new UserInfo();
                            user.user_id = teamDetailInfo.user_id;
                            user.user_name = teamDetailInfo.nickname;
                            user.file_name_head = teamDetailInfo.file_name_head;
                            user.postName = "";
                            userItem.user = user;
                            userItem.departmentItem = departmentItem;
                            items.add(userItem);
                        }

                        if (expand) {
                            // Rows above may have opened or closed since the tap, so the group row
                            // is looked up again; its children go in directly after it.
                            int at = getData().indexOf(departmentItem);
                            ChooseContactAdapter.this.expand(at);
                            departmentItem.setSubItems(items);
                            // For example, a department at index 4 with three users gets them at
                            // 5, 6 and 7. expand(at) runs before the sub items are set, and the
                            // rows are added by hand here.
                            ChooseContactAdapter.this.getData().addAll(at + 1, items);
                            notifyDataSetChanged();
                        } else {
                            // Stored before toggling because toggleDepartment reads getSubItems().
                            departmentItem.setSubItems(items);
                            toggleDepartment(departmentItem);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure() {

            }
        });
    }


    /**
     * Flips a whole department. It finds the list's DepartmentItem with the same departmentName,
     * copies the sub items onto it and continues with that instance, so the flag changes on the
     * object that is bound. User rows in the list fail the cast; the exception is caught and the
     * scan moves on.
     */
    private void toggleDepartment(DepartmentItem department) {
        List<MultiItemEntity> existItems = getData();
        for (MultiItemEntity item: existItems) {
            try {
                DepartmentItem exist = (DepartmentItem) item;
                if (exist.department.departmentName.equals(department.department.departmentName)) {
                    exist.setSubItems(department.getSubItems());
                    department = exist;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        department.allSelected = !department.allSelected;
        List<UserItem> selectItems = department.getSubItems();
        List<UserInfo> selectUserList = new ArrayList<>();
        // The event lists only non-members: five users of whom two are members posts three users.
        // The checked flag below is still set on every user, members included, and binding forces
        // members back to checked.
        for (UserItem userItem: selectItems) {
            if (!isMember(userItem.user)) {
                selectUserList.add(userItem.user);
            }
        }
        UserListHolder userListHolder = new UserListHolder();
        userListHolder.users = selectUserList;
        if (department.allSelected) {
            userListHolder.selected = true;
            for (UserItem userItem: selectItems) {
                userItem.checked = true;
            }
        } else {
            userListHolder.selected = false;
            for (UserItem userItem: selectItems) {
                userItem.checked = false;
            }
        }
        EventBus.getDefault().post(userListHolder);
        notifyDataSetChanged();
    }

    /**
     * Binds the department title and a combined avatar built from the head images returned by
     * getDepartmentHeadInfo, looked up by department name. When the call returns null, the row
     * keeps whatever text and image it had. onFlagResult re-binds the row at position with
     * notifyItemChanged.
     */
    private void bindGroupHead(final BaseViewHolder holder, String groupId, final int position) {
        final DepartmentItem departmentItem = (DepartmentItem) getItem(position);
        ApiClient apiClient = ApiClient.getInstance();
        GetGroupHeadInfoResp resp = apiClient.getDepartmentHeadInfo(groupId, new ResultCallback() {
            @Override
            public void onStringResult(String flag, String s, String errMsg) {

            }

            @Override
            public void onFlagResult(String key, String tag, boolean flag) {
                notifyItemChanged(position);
            }
        });
        if (resp == null) {
            return;
        }
        holder.setText(R.id.tv_name, departmentItem.department.departRealName);

        ImageView imageView = (ImageView) holder.getView(R.id.iv_head);
        List<String> fileList = new ArrayList<>();
        // A head with a file name maps to baseUrl + "file/" + name, and an empty name maps to the
        // default head image URL. The URL count therefore equals the size of resp.data.
        for (GroupHeadInfo head : resp.data) {
            if (head.file_name_head.length() > 0) {
                fileList.add(ApiClient.getInstance().baseUrl + "file/" + head.file_name_head);
            } else {
                fileList.add(ApiClient.getInstance().baseUrl + "img/im/head_default_new.png");
            }
        }
        // Draws the URLs as one circular composite of size 90 with gaps of 3, showing the small
        // head placeholder until loaded.
        com.g.a.CombineBitmap.init(mContext)
                .setLayoutManager(new CircleTransform())
                .setSize(90)
                .setGap(3)
                .setGapColor(Color.parseColor("#E8E8E8"))
                .setPlaceholder(R.mipmap.ic_head_small)
                // 图片URL地址数组
                .setUrls(fileList.toArray(new String[fileList.size()]))
                // 控件
                .setImageView(imageView)
                .build();
    }
}
