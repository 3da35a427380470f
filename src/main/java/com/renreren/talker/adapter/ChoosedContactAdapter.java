/*
 * Binds each chosen UserInfo to a row showing its name and head image; the caller supplies the
 * list, and the given Context is stored for the base adapter.
 */
package com.renreren.talker.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.util.ImageUtils;

import java.util.List;

public class ChoosedContactAdapter extends BaseQuickAdapter<UserInfo, BaseViewHolder> {

    public ChoosedContactAdapter(Context context, List<UserInfo> data) {
        super(R.layout.item_choosed_contact, data);
        mContext = context;
    }

    @Override
    protected void convert(final BaseViewHolder baseViewHolder, UserInfo item) {
        bindUser(baseViewHolder, item);
    }

    /**
     * Called by convert for every row; no click handling is attached here.
     */
    protected void bindUser(final BaseViewHolder holder, UserInfo userInfo) {
        holder.setText(R.id.tv_name, userInfo.user_name);
        ImageView imageView = (ImageView) holder.getView(R.id.iv_head);
        ImageUtils.loadHeadImage(userInfo.file_name_head, imageView);
    }
}
