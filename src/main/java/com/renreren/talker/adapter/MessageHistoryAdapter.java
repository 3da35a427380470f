/*
 * Shows chat history search results. Each row's message text comes from the first element of the
 * wrapped message, and the sender's name and avatar come from ApiClient, with a rebind once the
 * user-info request reports back.
 */
package com.renreren.talker.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.item.MessageWrapper;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.ImageUtils;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import java.util.List;

/**
 * 查聊天历史记录
 */
public class MessageHistoryAdapter extends BaseQuickAdapter<MessageWrapper, BaseViewHolder> {

    public MessageHistoryAdapter(Context mContext, List<MessageWrapper> data) {
        super(R.layout.item_chat_history, data);
        this.mContext = mContext;
    }

    @Override
    protected void convert(BaseViewHolder helper, MessageWrapper item) {

        convertItem(helper, item);
    }

    protected void convertItem(BaseViewHolder holder, MessageWrapper item) {
        // The position is captured at bind time and used by the user-info callback to rebind this
        // row.
        final int adapterPosition = holder.getAdapterPosition();

        TIMMessage msg = item.message;
        // The first element is cast to TIMTextElem, so every wrapped message must start with a
        // text element, or binding throws ClassCastException.
        String message = ((TIMTextElem) msg.getElement(0)).getText();

        holder.setText(R.id.tv_message, message);

        // A null result leaves the name and avatar unset until the flag callback rebinds the row.
        UserInfo userInfo = com.renreren.talker.util.ApiClient.getInstance().getUserInfo(msg.getSender(), new ResultCallback() {
            @Override
            public void onStringResult(String requestCode, String msg, String data) {

            }

            @Override
            public void onFlagResult(String requestCode, String msg, boolean success) {
                notifyItemChanged(adapterPosition);
            }
        });
        if (userInfo != null) {
            holder.setText(R.id.tv_name, userInfo.user_name);
            ImageView imageView = holder.getView(R.id.iv_head);
            ImageUtils.loadHeadImage(userInfo.file_name_head, imageView);
        }
    }
}
