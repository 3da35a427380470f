package com.renreren.talker.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.GroupMemberHolder;
import com.renreren.talker.item.MemberItem;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Selectable list of members for removal. Each row's check state is kept in MemberItem.selected,
 * so it survives view recycling.
 */
public class DeleteGroupMemberAdapter extends BaseQuickAdapter<MemberItem, BaseViewHolder> {
    public DeleteGroupMemberAdapter(Context mContext, List<MemberItem> list) {
        super(R.layout.item_delete_contact, list);
        this.mContext = mContext;
    }

    // 可选 删除人员的item
    protected void bindSelectableItem(final BaseViewHolder helper, final MemberItem item) {
        // Captured at bind time for the getUserInfo callback below.
        final int position = helper.getAdapterPosition();

        final ImageView chooseIcon = helper.getView(R.id.iv_choose);
        // A tap flips item.selected and updates the icon at once. It then passes a
        // GroupMemberHolder with the member and its new state to EventBus post. Finally
        // notifyDataSetChanged rebinds every row from the stored flags.
        chooseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.selected = !item.selected;

                ArrayList<MemberItem> list = new ArrayList<>();
                list.add(item);

                GroupMemberHolder holder = new GroupMemberHolder();
                holder.member = item.member;
                if (item.selected) {
                    holder.selected = true;
                    chooseIcon.setImageResource(R.mipmap.ic_choose);
                } else {
                    holder.selected = false;
                    chooseIcon.setImageResource(R.mipmap.ic_unchoose);
                }

                EventBus.getDefault().post(holder);
                notifyDataSetChanged();
            }
        });

        // Set on every bind because a recycled view may still show another item's icon.
        if (item.selected) {
            helper.setImageResource(R.id.iv_choose, R.mipmap.ic_choose);
        } else {
            helper.setImageResource(R.id.iv_choose, R.mipmap.ic_unchoose);
        }

        // A tap anywhere on the row acts the same as a tap on the check icon.
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseIcon.performClick();
            }
        });

        // 头像，名字，岗位
        UserInfo userInfo = ApiClient.getInstance().getUserInfo(item.member.getUser(), new ResultCallback() {
            @Override
            public void onFlagResult(String id, String remark, boolean isPassed) {
                notifyItemChanged(position);
            }

            @Override
            public void onStringResult(String isHit, String imageName, String department) {

            }
        });
        // Name, post and head image are set only when getUserInfo returns a record. Otherwise they
        // are cleared, so a recycled row shows no other member, and onFlagResult redraws this row
        // at the captured position.
        if (userInfo != null) {
            helper.setText(R.id.tv_name, userInfo.user_name);
            helper.setText(R.id.tv_place, userInfo.postName);
            ImageView ivHead = (ImageView) helper.getView(R.id.iv_head);
            ImageUtils.loadHeadImage(userInfo.file_name_head, ivHead);
        } else {
            helper.setText(R.id.tv_name, "");
            helper.setText(R.id.tv_place, "");
            helper.setImageResource(R.id.iv_head, R.mipmap.ic_head_small);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, MemberItem item) {
        bindSelectableItem(helper, item);
    }
}
