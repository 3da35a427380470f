/*
 * Lists friend requests as a sectioned list: section headers use head_new_people and bind nothing,
 * while request rows use item_new_people. A request's status decides whether the action button or
 * a result label is shown and whether taps reach the ItemActionListener. Its selected flag
 * switches between a full-width and an inset divider.
 */
package com.renreren.talker.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseSectionMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.item.TeamItem;
import com.renreren.talker.util.ImageUtils;

/**
 * 新的朋友
 */
public class NewPeopleAdapter extends BaseSectionMultiItemQuickAdapter<TeamItem, BaseViewHolder> {

    public interface ItemActionListener {
        void onItemClick(TeamItem item);
        void onActionClick(TeamItem item);
    }

    private ItemActionListener listener;

    /**
     * Passes the section-header layout and no data; rows are added later through the base adapter.
     */
    public NewPeopleAdapter() {
        super(R.layout.head_new_people, null);
        // Only item type 0 has a layout, so every non-header TeamItem must report type 0.
        addItemType(0, R.layout.item_new_people);
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, TeamItem item) {
        convertItem(helper, item);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, TeamItem item) {
        bindHeader(helper, item);
    }

    /**
     * Does nothing while no listener is set, so setListener must be called before rows are bound
     * for taps to work.
     */
    private void bindActions(BaseViewHolder holder, TeamItem item) {
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });

            View bt_action = holder.getView(R.id.bt_action);
            bt_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onActionClick(item);
                }
            });
        }
    }

    private void clearActions(BaseViewHolder holder) {
        if (listener != null) {
            holder.itemView.setOnClickListener(null);

            View bt_action = holder.getView(R.id.bt_action);
            bt_action.setOnClickListener(null);
        }
    }

    protected void convertItem(BaseViewHolder holder, TeamItem item) {
        ImageView iv_head = holder.getView(R.id.iv_head);

        ImageUtils.loadRoundedImage(item.fileNameHead, iv_head, R.mipmap.ic_head_big);

        holder.setText(R.id.tv_name, item.nickname);

        holder.setText(R.id.tv_valid, item.remark);

        // Status 0 (pending) shows the action button and binds both taps. Status 1 shows the "已通过"
        // label and clears the taps. Status 2 shows the "已忽略" label but keeps the taps bound, and
        // with the button hidden only the row tap can be reached. Any other status shows the label
        // without setting its text.
        if (item.status == 0) {
            holder.setGone(R.id.bt_action, true);
            holder.setGone(R.id.tv_pass, false);

            bindActions(holder, item);
        } else {
            holder.setGone(R.id.bt_action, false);
            holder.setGone(R.id.tv_pass, true);

            if (item.status == 1) {
                holder.setText(R.id.tv_pass, "已通过");
                clearActions(holder);
            } else if (item.status == 2) {
                holder.setText(R.id.tv_pass, "已忽略");
                bindActions(holder, item);
            }
        }

        // A selected item shows the inset divider, and any other item shows the full-width one.
        if (item.selected) {
            holder.setGone(R.id.v_divider_all, true);
            holder.setGone(R.id.v_divider_margin, false);
        } else {
            holder.setGone(R.id.v_divider_all, false);
            holder.setGone(R.id.v_divider_margin, true);
        }
    }

    protected void bindHeader(BaseViewHolder holder, TeamItem item) {

    }
}
