/*
 * Lays out department members as rows of name and rounded head, and in manage mode adds add and
 * minus icon slots after them. setNewData appends the empty placeholders behind these slots.
 * convertMember picks the icon by comparing the row position with the data size, so manageMode
 * must hold the same value when data is set and when rows bind.
 */
package com.renreren.talker.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.model.TeamDetailInfo;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class DepartmentMemberAdapter extends BaseQuickAdapter<TeamDetailInfo, BaseViewHolder> {
    /**
     * Read by both setNewData and convertMember. setManageMode only stores it, so call setNewData
     * afterwards to add the placeholders and redraw.
     */
    private boolean manageMode;

    public DepartmentMemberAdapter(Context context) {
        super(R.layout.item_department_member, null);
        this.mContext = context;
    }

    public void setManageMode(boolean mode) {
        this.manageMode = mode;
    }

    private void bindMemberInfo(BaseViewHolder helper, TeamDetailInfo item, int position) {
        helper.setText(R.id.tv_name, item.nickname);
        ImageView ivHead = (ImageView) helper.getView(R.id.iv_head);
        ImageUtils.loadRoundedImage(item.file_name_head, ivHead, R.mipmap.ic_head_small);
    }

    /**
     * A null list becomes a new empty one. In manage mode, empty TeamDetailInfo placeholders are
     * appended to the passed list itself: one always, and a second only when ListUtils.isListEmpty(data) is false.
     */
    @Override
    public void setNewData(List<TeamDetailInfo> data) {
        if (null == data) {
            data = new ArrayList<>();
        }
        //加减图标
        if (manageMode) {
            if (!ListUtils.isListEmpty(data)) {
                data.add(new TeamDetailInfo());
            }
            data.add(new TeamDetailInfo());
        }
        super.setNewData(data);
    }

    protected void convertMember(BaseViewHolder helper, TeamDetailInfo item) {
        int position = helper.getAdapterPosition();

        // Reset to visible first, because icon rows hide the name and their views may be recycled
        // for member rows.
        helper.setVisible(R.id.tv_name, true);
        if (manageMode) {
            // Example: three members give size 5, so positions 3 and 4 show add and minus. An
            // empty list gives size 1 and position 0 shows add; the size check must catch this
            // before the last-position test, which would otherwise show minus.
            if (position == getData().size() - 2 || getData().size() == 1) {
                helper.setImageResource(R.id.iv_head, R.mipmap.ic_add_member);
                helper.setVisible(R.id.tv_name, false);
            } else if (position == getData().size() - 1) {
                helper.setImageResource(R.id.iv_head, R.mipmap.ic_minus_member);
                helper.setVisible(R.id.tv_name, false);
            } else {
                bindMemberInfo(helper, item, position);
            }
        } else {
            bindMemberInfo(helper, item, position);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, TeamDetailInfo item) {
        convertMember(helper, item);
    }
}
