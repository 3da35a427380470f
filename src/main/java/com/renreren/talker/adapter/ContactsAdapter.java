/*
 * Shows a row for each ContactItem, which carries a userId and an optional UserInfo. When the
 * UserInfo is absent, ApiClient.getUserInfo is called during binding and its return value is
 * stored on the item. Its callback re-binds the row at its current adapter position.
 */
package com.renreren.talker.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.item.ContactItem;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.ImageUtils;

import java.util.List;

/**
 * List of users known by id. Missing UserInfo is fetched while binding.
 */
public class ContactsAdapter extends BaseQuickAdapter {

    public ContactsAdapter(Context context, List<ContactItem> data) {
        super(R.layout.item_contact, data);
        mContext = context;
    }

    @Override
    protected void convert(final BaseViewHolder holder, Object item) {
        ContactItem contactItem = (ContactItem)item;
        convertItem(holder, contactItem);
    }

    protected void convertItem(final BaseViewHolder holder, final ContactItem contactItem) {
        if (contactItem.user != null) {
            bindUser(holder, contactItem.user);
        } else {
            // The return value is stored even when null, so the next bind asks again. onFlagResult
            // reads the holder's current adapter position rather than the position at bind time.
            contactItem.user = ApiClient.getInstance().getUserInfo(contactItem.userId, new ResultCallback() {
                @Override
                public void onStringResult(String flag, String s, String errMsg) {

                }

                @Override
                public void onFlagResult(String key, String tag, boolean flag) {
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
            bindUser(holder, contactItem.user);
        }
    }

    private void bindUser(final BaseViewHolder holder, UserInfo userInfo) {
        // A null user leaves the row's text and image as they were.
        if (userInfo == null) {
            return;
        }
        holder.setText(R.id.tv_name, userInfo.user_name);
        holder.setText(R.id.tv_place, userInfo.postName);
        ImageView imageView = (ImageView) holder.getView(R.id.iv_head);
        ImageUtils.loadHeadImage(userInfo.file_name_head, imageView);
    }
}
