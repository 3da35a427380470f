/*
 * Draws a sectioned team-editing list whose content rows are either people or departments, and
 * whose section headers switch between an add block and a titled member block. convert forwards
 * content rows to bindContent, which chooses what to fill by view type. convertHead forwards
 * header rows to bindHeader, which chooses by comparing the header text with constants on
 * EditTeamActivity.
 */
package com.renreren.talker.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseSectionMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.activity.contact.EditTeamActivity;
import com.renreren.talker.item.HeaderItem;
import com.renreren.talker.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/** 编辑成员/部门
 */
public class EditTeamAdapter extends BaseSectionMultiItemQuickAdapter<HeaderItem, BaseViewHolder> {
    private List<HeaderItem> sectionItems = new ArrayList<>();
    public EditTeamAdapter(int layoutResId, List data) {
        super(layoutResId, data);

        // 1：成员，2：部门
        addItemType(1, R.layout.item_edit_team_people);
        // Type 1 is a person row and type 2 a department row. bindContent switches on these same
        // numbers, so a new type needs both a layout here and a case there.
        addItemType(2, R.layout.item_edit_team_department);
    }

    @Override
    protected void convert(final BaseViewHolder helper, HeaderItem item) {
        bindContent(helper, item);
    }

    protected void bindContent(BaseViewHolder helper, HeaderItem item) {
        switch (helper.getItemViewType()) {
            case 1:
                helper.setText(R.id.tv_name, item.user.user_name);
                ImageView ivHead = (ImageView) helper.getView(R.id.iv_head);
                ImageUtils.loadRoundedImage(item.user.file_name_head, ivHead, R.mipmap.ic_head_big);

                // Only the row at the adapter's last position loses its divider; setGone with
                // false makes it GONE.
                if (getItemCount() - 1 == helper.getLayoutPosition()) {
                    helper.setGone(R.id.v_divider, false);
                }
                break;

            case 2:
                // The title is the name followed by the user count in brackets, e.g. a department
                // named Sales with 12 users shows Sales(12).
                helper.setText(R.id.tv_name, item.department.department_name + "(" + item.department.userCount + ")");
                // The separator line is hidden while the department is expanded and shown while it
                // is collapsed.
                if (item.isExpanded()) {
                    helper.setGone(R.id.v_sp_line, false);
                } else {
                    helper.setGone(R.id.v_sp_line, true);
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void convertHead(BaseViewHolder helper, HeaderItem item) {
        bindHeader(helper, item);
    }

    /**
     * ADD_DEPARTMENT_HEADER shows only the add block. TEAM_MEMBER_HEADER shows only the member block, titled with
     * the count held in item.position. Any other header leaves both views as the recycled view had
     * them.
     */
    protected void bindHeader(BaseViewHolder helper, HeaderItem item) {
        if (EditTeamActivity.ADD_DEPARTMENT_HEADER.equals(item.header)) {
            helper.setGone(R.id.all_group, false);
            helper.setGone(R.id.all_add, true);
        } else if (EditTeamActivity.TEAM_MEMBER_HEADER.equals(item.header)) {
            helper.setGone(R.id.all_group, true);
            helper.setGone(R.id.all_add, false);
            helper.setText(R.id.tv_title, "团队成员(" + item.position + ")");
        }
    }
}
