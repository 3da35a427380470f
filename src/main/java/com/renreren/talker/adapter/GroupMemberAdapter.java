/*
 * Shows a group's members as head-and-name cells, with the last one or two entries of the data
 * drawn as add or minus icons for users who are not managers. convertItem decides this per
 * position from editMode, isManager and the data size. bindUserInfo fills member cells from an
 * ApiClient lookup whose callback redraws the list.
 */
package com.renreren.talker.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.ImageUtils;
import com.tencent.imsdk.TIMGroupMemberInfo;

import java.util.List;

public class GroupMemberAdapter extends BaseQuickAdapter<TIMGroupMemberInfo, BaseViewHolder> {
    /**
     * setEditMode and a write to isManager only change fields. The cells change at the next bind,
     * so the caller must notify the adapter.
     */
    private boolean editMode;
    public boolean isManager;

    public GroupMemberAdapter(Context mContext, List<TIMGroupMemberInfo> list) {
        super(R.layout.item_group_member, list);
        this.mContext = mContext;
    }

    public void setEditMode(boolean mode) {
        this.editMode = mode;
    }

    /**
     * A found record makes the cell clickable and shows name and head. With null the cell is
     * cleared to the default head and made unclickable, and onFlagResult rebinds the position and
     * then every row.
     */
    private void bindUserInfo(BaseViewHolder helper, String userId, int position) {
        UserInfo userInfo = ApiClient.getInstance().getUserInfo(userId, new ResultCallback() {
            @Override
            public void onFlagResult(String id, String remark, boolean isPassed) {
                notifyItemChanged(position);

                notifyDataSetChanged();
            }

            @Override
            public void onStringResult(String isHit, String imageName, String department) {

            }
        });
        if (userInfo != null) {
            helper.itemView.setClickable(true);
            helper.setText(R.id.tv_name, userInfo.user_name);
            ImageView ivHead = helper.getView(R.id.iv_head);
            ImageUtils.loadHeadImage(userInfo.file_name_head, ivHead);
        } else {
            helper.itemView.setClickable(false);
            helper.setText(R.id.tv_name, "");
            helper.setImageResource(R.id.iv_head, R.mipmap.ic_head_small);
        }
    }

    protected void convertItem(BaseViewHolder helper, TIMGroupMemberInfo item) {
        final int position = helper.getAdapterPosition();
        helper.setVisible(R.id.tv_name, true);
        if (editMode) {
            // Example for a non-manager in edit mode with five entries: positions 3 and 4 become
            // add and minus. Outside edit mode only position 4 becomes add. A manager gets every
            // entry bound as a member.
            if (!isManager && position == getData().size() - 2) {
                helper.setImageResource(R.id.iv_head, R.mipmap.ic_add_member);
                helper.setVisible(R.id.tv_name, false);
            } else if (!isManager && position == getData().size() - 1) {
                helper.setImageResource(R.id.iv_head, R.mipmap.ic_minus_member);
                helper.setVisible(R.id.tv_name, false);
            } else {
                bindUserInfo(helper, item.getUser(), position);
            }
        } else {
            if (!isManager && position == getData().size() - 1) {
                helper.setImageResource(R.id.iv_head, R.mipmap.ic_add_member);
                helper.setVisible(R.id.tv_name, false);
            } else {
                bindUserInfo(helper, item.getUser(), position);
            }
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, TIMGroupMemberInfo item) {
        convertItem(helper, item);
    }
}
