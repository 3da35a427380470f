/*
 * Renders the contact page as a sectioned list. Section headers pick one of several header blocks
 * by their title, and items render by type: group chats (9), departments (1, 2, 3) or tables (5).
 * Table rows are kept in tableItem.children and are only in the list while tableExpanded is true;
 * toggleTable adds and re-sorts them or removes them again. Chat buttons open ChatActivity, table
 * rows open the QR code screen, and the pending-team action button is forwarded to actionListener.
 */
package com.renreren.talker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseSectionMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.renreren.talker.R;
import com.renreren.talker.activity.chat.ChatActivity;
import com.renreren.talker.activity.contact.TableQrCodeActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.fragment.ContactFragment;
import com.renreren.talker.item.SectionItem;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.resp.GetGroupHeadInfoResp;
import com.renreren.talker.model.resp.GroupHeadInfo;
import com.renreren.talker.order.CircleTransform;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.ListUtils;
import com.renreren.talker.util.StringUtils;
import com.tencent.imsdk.TIMConversationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ContactAdapter extends BaseSectionMultiItemQuickAdapter {
    /**
     * The constructor does not set this; callers assign it. ChatActivity.start, the QR screen and
     * CombineBitmap all use it.
     */
    public Context context;
    /**
     * Holds the table rows in children. toggleTable copies them into the list, and the table
     * header shows children.size() as its count.
     */
    public SectionItem tableItem;
    public boolean enabled = true;
    /**
     * Read by both toggleTable and the table header arrow.
     */
    public boolean tableExpanded = false;

    /**
     * Types 1, 2 and 3 share the department layout; convertItem tells them apart by type.
     */
    public ContactAdapter(int layoutResId, List data) {
        super(layoutResId, data);
        addItemType(9, R.layout.item_contact_group);
        addItemType(2, R.layout.item_contact_department);
        addItemType(3, R.layout.item_contact_department);
        addItemType(5, R.layout.item_contact_table);
        addItemType(1, R.layout.item_contact_department);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Object item) {
        SectionItem sectionMultiItemEntity = (SectionItem) item;
        convertItem(baseViewHolder, sectionMultiItemEntity);
    }

    @Override
    protected void convertHead(BaseViewHolder baseViewHolder, SectionMultiEntity sectionMultiEntity) {
        SectionItem sectionItem = (SectionItem) sectionMultiEntity;
        convertSectionHead(baseViewHolder, sectionItem);
    }

    /**
     * Follows the same pattern as department heads. getGroupHeadInfo's return value fills the name
     * and combined avatar now, and onFlagResult re-binds the row at position. The divider lines
     * are set even when resp is null.
     */
    private void bindGroupHead(final BaseViewHolder holder, String groupId, final int position) {
        final SectionItem groupItem = (SectionItem) getItem(position);
        final ApiClient apiClient = ApiClient.getInstance();
        GetGroupHeadInfoResp resp = apiClient.getGroupHeadInfo(groupId, new ResultCallback() {
            @Override
            public void onStringResult(String flag, String s, String errMsg) {

            }

            @Override
            public void onFlagResult(String key, String tag, boolean flag) {
                notifyItemChanged(position);
            }
        });
        if (resp != null) {
            holder.setText(R.id.tv_name, groupItem.group.getGroupName());
            holder.setImageResource(R.id.iv_head, R.mipmap.ic_head_small);
            ImageView imageView = (ImageView) holder.getView(R.id.iv_head);
            List<String> fileList = new ArrayList<>();
            for (GroupHeadInfo head : resp.data) {
                if (head.file_name_head.length() > 0) {
                    fileList.add(ApiClient.getInstance().baseUrl + "file/" + head.file_name_head);
                } else {
                    fileList.add(ApiClient.getInstance().baseUrl + "img/im/head_default_new.png");
                }
            }
            com.g.a.CombineBitmap.init(context)
                    .setLayoutManager(new CircleTransform())
                    .setSize(90)
                    .setGap(3)
                    .setGapColor(Color.parseColor("#E8E8E8"))
                    .setUrls(fileList.toArray(new String[fileList.size()]))
                    .setPlaceholder(R.mipmap.ic_head_small)
                    .setImageView(imageView)
                    .build();
        }

        // The last row in the adapter shows the full-width divider instead of the inset one.
        // setGone(id, true) makes a view visible, and false removes it.
        if (position == getItemCount() - 1) {
            holder.setGone(R.id.v_divider, false);
            holder.setGone(R.id.v_divider_all, true);
        } else {
            holder.setGone(R.id.v_divider, true);
            holder.setGone(R.id.v_divider_all, false);
        }
    }

    protected void convertItem(final BaseViewHolder holder, SectionItem item) {
        final int position = holder.getAdapterPosition();
        switch (holder.getItemViewType()) {
            case 1:
            case 2:
            case 3:
                holder.setVisible(R.id.iv_more, false);
                // Only type 1 departments get a chat button. It opens the department group chat
                // with department_head_id as the conversation id.
                holder.setVisible(R.id.btn_go_department_group, item.itemType == 1);
                if (item.itemType == 1) {
                    holder.getView(R.id.btn_go_department_group).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatModel chatModel = new ChatModel();
                            chatModel.convId = item.department.department_head_id;
                            chatModel.convType = TIMConversationType.Group.ordinal();
                            chatModel.chatWith = item.department.department_name;
                            chatModel.conversationType = TIMConversationType.Group;
                            ChatActivity.start(context, chatModel);
                        }
                    });
                }
                // The title reads name(count); a department of 12 users shows its name followed by
                // (12).
                holder.setText(R.id.tv_name, new StringBuffer().append(item.department.department_name).append("(").append(item.department.userCount).append(")").toString());
                if (holder.getItemViewType() == 3) {
                    // Only type 3 hides the separator line.
                    holder.setGone(R.id.v_sp_line, false);
                }
                break;
            case 9:
                holder.setVisible(R.id.iv_more, false);
                bindGroupHead(holder, item.group.getGroupId(), position);
                break;
            case 5:
                holder.setText(R.id.tv_name, new StringBuffer().append(item.department.department_name).append("(").append(item.department.userCount).append(")").toString());
                // The last table row draws the full line; every other row draws the half line.
                if (!item.lastChild) {
                    holder.setVisible(R.id.v_line_half, true);
                    holder.setVisible(R.id.v_line_full, false);
                } else {
                    holder.setVisible(R.id.v_line_half, false);
                    holder.setVisible(R.id.v_line_full, true);
                }
                // The QR icon opens TableQrCodeActivity with the row's department as extra data.
                holder.getView(R.id.iv_qr_code).setOnClickListener((v) -> openQrCode(item, v));
                break;
            default:
                break;

        }
    }

    private void openQrCode(SectionItem sectionItem, View v) {
        IntentHelper.startActivityWithData(context, sectionItem.department, TableQrCodeActivity.class);
    }

    /**
     * Collapse removes every row whose departmentRoot flag is set, not only the rows copied from
     * tableItem.children. Table children therefore need that flag to be removed, and any other row
     * carrying it goes too.
     */
    public void toggleTable() {
        List<SectionItem> sectionItems = getData();
        tableExpanded = !tableExpanded;
        if (tableExpanded) {
            // Appended at the end and then ordered by sortItems, so each table row lands among the
            // items of its type.
            getData().addAll(tableItem.children);
            sortItems(getData());
        } else {
            Iterator<SectionItem> iterator = sectionItems.iterator();
            while (iterator.hasNext()) {
                SectionItem sectionItem = iterator.next();
                if (sectionItem.departmentRoot) {
                    iterator.remove();
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Orders ascending by itemType: types 2 and 5 give -3, so type 2 comes first.
     */
    private static int compareOrder(final SectionItem sectionItem1, final SectionItem sectionItem2) {
        return sectionItem1.itemType - sectionItem2.itemType;
    }

    public void sortItems(List<SectionItem> sectionItemList) {
        // Collections.sort is stable, so items of equal type keep their existing order.
        Collections.sort(sectionItemList, (o1, o2) -> compareOrder(o1, o2));
    }

    protected void convertSectionHead(BaseViewHolder helper, SectionItem sectionItem){
        // Every header block is hidden first because holders are reused across headers; the
        // branches below show only the block for this title.
        helper.setGone(R.id.all_group, false);
        helper.setGone(R.id.all_add, false);
        helper.setGone(R.id.all_table, false);
        helper.setGone(R.id.all_company, false);
        helper.setGone(R.id.all_company_apply, false);
        helper.setGone(R.id.all_company_detail, false);
        // The enterprise log title shows no block at all.
        if (ContactFragment.enterpriseLogTitle.equals(sectionItem.header)) {
        } else if (sectionItem.header.equals("联系群")) {
            helper.setGone(R.id.all_group, true);
            helper.setText(R.id.tv_title, sectionItem.header);
        } else if (ContactFragment.addDepartmentTitle.equals(sectionItem.header)) {
            // The add entry is shown only to the team's manager, found by comparing
            // user_id_manager with the logged-in userId. A null team hides it.
            if (sectionItem.team != null && sectionItem.team.user_id_manager.equals(UserModel.getUserModel().userId)) {
                helper.setGone(R.id.all_add, true);
            } else {
                helper.setGone(R.id.all_add, false);
            }
            helper.setText(R.id.tv_add, "添加部门");
        } else if (ContactFragment.addTableTitle.equals(sectionItem.header)) {
            // Same manager check as for departments, here for the add-table entry.
            if (sectionItem.team != null && sectionItem.team.user_id_manager.equals(UserModel.getUserModel().userId)) {
                helper.setGone(R.id.all_add, true);
            } else {
                helper.setGone(R.id.all_add, false);
            }
            helper.setText(R.id.tv_add, "添加桌位");
        } else if (ContactFragment.deskSetTitle.equals(sectionItem.header)) {
            helper.setGone(R.id.all_table, true);
            // With no table rows, the expand arrow and tag are hidden. Otherwise the arrow shows
            // ic_down while collapsed, and ic_up plus the tag while expanded.
            if (ListUtils.isListEmpty(sectionItem.children)) {
                helper.setGone(R.id.iv_all_table_down, false);
                helper.setGone(R.id.v_tag, false);
            } else {
                helper.setGone(R.id.iv_all_table_down, true);
                if (!tableExpanded) {
                    helper.setBackgroundRes(R.id.iv_all_table_down, R.mipmap.ic_down);
                    helper.setGone(R.id.v_tag, false);
                } else {
                    helper.setBackgroundRes(R.id.iv_all_table_down, R.mipmap.ic_up);
                    helper.setGone(R.id.v_tag, true);
                }
            }
            // The label carries the child count, so four table rows show 4 in parentheses.
            helper.setText(R.id.tv_all_table, "桌位(" + sectionItem.children.size() + ")");
        } else if (sectionItem.header.equals(ContactFragment.createTeamTitle)){
            helper.setGone(R.id.all_company, true);
        } else if (sectionItem.header.equals(ContactFragment.applyingTitle)){
            helper.setGone(R.id.all_company_apply, true);
            // A pending team shows its name with a pending suffix, and its logo from
            // file_name_logo or the default company icon.
            helper.setText(R.id.tv_company_apply_name, sectionItem.team.team_name+"(待审核)");
            if (StringUtils.isEmpty(sectionItem.team.file_name_logo)){
                helper.setImageResource(R.id.iv_icon_company_apply, R.mipmap.icon_company);
                helper.setGone(R.id.btn_go_company_group, false);
            }else {
                ImageUtils.loadRoundedImage(sectionItem.team.file_name_logo,
                        (ImageView) helper.getView(R.id.iv_icon_company_apply), R.mipmap.icon_company);
            }
            // The action button does nothing until the owner sets actionListener.
            helper.getView(R.id.bt_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onClick();
                    }
                }
            });

        } else if (sectionItem.header.equals(ContactFragment.editTeamTitle)){
            helper.setGone(R.id.all_company_detail, true);
            helper.setText(R.id.tv_company_detail_name, sectionItem.team.team_name);
            // Without team_head_id there is no team chat, so the chat button is hidden and the
            // default icon is shown. Otherwise the logo loads from file_name_logo and the button
            // opens the team group chat.
            if (StringUtils.isEmpty(sectionItem.team.team_head_id)){
                helper.setImageResource(R.id.iv_icon_company_detail, R.mipmap.icon_company);
                helper.setGone(R.id.btn_go_company_group, false);
            }else {
                RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(6));
                ImageUtils.loadRoundedImage(sectionItem.team.file_name_logo, (ImageView) helper.getView(R.id.iv_icon_company_detail), R.mipmap.icon_company);
                helper.setGone(R.id.btn_go_company_group, true);
                helper.getView(R.id.btn_go_company_group).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatModel chatModel = new ChatModel();
                        chatModel.convId = sectionItem.team.team_head_id;
                        chatModel.convType = TIMConversationType.Group.ordinal();
                        chatModel.chatWith = sectionItem.team.team_name;
                        chatModel.conversationType = TIMConversationType.Group;
                        ChatActivity.start(context, chatModel);
                    }
                });
            }
        }

    }
    /**
     * Set by the owner; read on each tap of the pending-team action button.
     */
    public ActionListener actionListener;
    public interface ActionListener {
        public void onClick();
    };
}
