/*
 * Binds search results grouped into sections. Section heads show a title, and each row is drawn by
 * its view type as a contact, a chat-history match or a team. Chat-history rows show the matched
 * text or a match count, then fill the name and avatar from the conversation's peer through
 * ApiClient. When ApiClient returns null the row is left partly filled. Its callback later calls
 * notifyItemChanged for the captured position, which runs the bind again and repeats the lookup.
 */
package com.renreren.talker.adapter;

import android.graphics.Color;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseSectionMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.renreren.talker.R;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.item.MessageSectionItem;
import com.renreren.talker.order.CircleTransform;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.model.resp.GetGroupHeadInfoResp;
import com.renreren.talker.model.resp.GroupHeadInfo;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseSectionMultiItemQuickAdapter {

    /**
     * Every item must be a MessageSectionItem, or the cast fails.
     */
    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        convertItem(helper,(MessageSectionItem)item);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, SectionMultiEntity item) {
        convertHeader(helper,(MessageSectionItem)item);
    }

    /**
     * layoutResId goes to the base class as the layout for section heads. The three row layouts
     * are registered below by item type.
     */
    public SearchAdapter(int layoutResId, List data) {
        super(layoutResId, data);

        // 1: contact, 2: chat history, 3: team
        addItemType(1, R.layout.item_contact);
        addItemType(2, R.layout.item_chat_history);
        addItemType(3, R.layout.item_team);
    }

    // 用于处理私聊、群聊回话
    private void convertConversation(BaseViewHolder helper, TIMMessage message, int position){
        MessageSectionItem messageSectionItem = (MessageSectionItem)getItem(position);
        if(message.getConversation().getType() == TIMConversationType.Group){
            GetGroupHeadInfoResp headInfoResp = ApiClient.getInstance().getGroupHeadInfo(message.getConversation().getPeer(), new ResultCallback() {
                @Override
                public void onStringResult(String nResult, String strObj, String strExt) {

                }

                @Override
                public void onFlagResult(String strKey, String nResult, boolean flag) {
                    notifyItemChanged(position);
                }
            });
            // A null response leaves the name and avatar untouched for now. The bind triggered by
            // the callback repeats this lookup.
            if(headInfoResp != null){
                helper.setText(R.id.tv_name, message.getConversation().getGroupName());

                // The placeholder is set first, so a recycled row does not show another
                // conversation's avatar while the member images load.
                helper.setImageResource(R.id.iv_head, R.mipmap.ic_head_small);
                ImageView imageView = (ImageView)helper.getView(R.id.iv_head);
                List<String> heads = new ArrayList<>();
                // Builds one URL per member. A file_name_head of "a.png" gives baseUrl +
                // "file/a.png", and an empty one gives the default head image under baseUrl +
                // "img/im/".
                for(GroupHeadInfo info : headInfoResp.data){
                    if(info.file_name_head.length() > 0){
                        heads.add(ApiClient.getInstance().baseUrl + "file/" + info.file_name_head);
                    }else{
                        heads.add(ApiClient.getInstance().baseUrl + "img/im/head_default_new.png");
                    }
                }
                com.g.a.CombineBitmap.init(mContext)
                        .setLayoutManager(new CircleTransform())
                        .setSize(90)
                        .setGap(3)
                        .setGapColor(Color.parseColor("#E8E8E8"))
                        .setPlaceholder(R.mipmap.ic_head_small)
                        .setUrls(heads.toArray(new String[heads.size()]))
                        .setImageView(imageView)
                        .build();
            }
        }else{
            // The looked-up user is stored on the item, where null means it is not available yet.
            messageSectionItem.user = ApiClient.getInstance().getUserInfo(message.getConversation().getPeer(), new ResultCallback() {
                @Override
                public void onStringResult(String nResult, String strObj, String strExt) {

                }

                @Override
                public void onFlagResult(String strKey, String nResult, boolean flag) {
                    notifyItemChanged(position);
                }
            });
            if(messageSectionItem.user != null){
                helper.setText(R.id.tv_name, messageSectionItem.user.user_name);
                ImageView imageView = (ImageView) helper.getView(R.id.iv_head);
                ImageUtils.loadHeadImage(messageSectionItem.user.file_name_head, imageView);
            }
        }
    }


    protected void convertItem(BaseViewHolder helper, MessageSectionItem item) {
        // Captured here for the async callbacks in convertConversation, which bind the row again
        // by position.
        int position = helper.getAdapterPosition();
        switch (helper.getItemViewType()){
            case 2:
                List<TIMMessage> messages = item.messages;
                // Requires at least one message. The first message also identifies the
                // conversation used for the name and avatar.
                TIMMessage message = messages.get(0);
                if(messages.size() == 1){
                    // With a single match, element 0 must be a text element, and its text is
                    // shown. With more matches a count is shown instead, so 3 messages give
                    // "有3条相关记录".
                    TIMTextElem elem = (TIMTextElem)message.getElement(0);
                    helper.setText(R.id.tv_message, elem.getText());
                }else{
                    helper.setText(R.id.tv_message, "有"+messages.size()+"条相关记录");
                }
               convertConversation(helper, message, position);
                break;
            case 1:
                // Contact rows need item.user set, and team rows (case 3) need item.team.
                helper.setText(R.id.tv_name, item.user.user_name);
                helper.setText(R.id.tv_place, item.user.postName);
                ImageView imageView1 = (ImageView)helper.getView(R.id.iv_head);
                ImageUtils.loadHeadImage(item.user.file_name_head, imageView1);
                break;
            case 3:
                helper.setText(R.id.tv_company, item.team.team_name);
                ImageView imageView2 = (ImageView)helper.getView(R.id.iv_company);
                ImageUtils.loadRoundedImage(item.team.file_name_logo, imageView2, R.mipmap.icon_company);
                break;
        }
    }

    protected void convertHeader(BaseViewHolder helper, MessageSectionItem item) {
        helper.setText(R.id.tv_title, item.header);
    }
}
