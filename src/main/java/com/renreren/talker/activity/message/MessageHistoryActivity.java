/*
 * Lists the messages handed over in a sticky ItemListHolder and opens the chat at a tapped
 * message. start() posts the holder before launching, and onCreate reads it and gives its items to
 * MessageHistoryAdapter. Each tap builds a ChatModel from the message's conversation and unique
 * message ID, then starts ChatActivity.
 */
package com.renreren.talker.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renreren.talker.R;
import com.renreren.talker.activity.chat.ChatActivity;
import com.renreren.talker.adapter.MessageHistoryAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.event.ItemListHolder;
import com.renreren.talker.item.MessageWrapper;
import com.renreren.talker.model.ChatModel;
import com.tencent.imsdk.TIMConversationType;

import org.greenrobot.eventbus.EventBus;

public class MessageHistoryActivity extends BaseActivity {
    public static void start(Context context, ItemListHolder holder) {
        Intent intent = new Intent(context, MessageHistoryActivity.class);
        EventBus.getDefault().postSticky(holder);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("聊天记录");

        // The sticky event is read but not removed, so it stays in the bus until another holder of
        // this type replaces it.
        ItemListHolder holder = EventBus.getDefault().getStickyEvent(ItemListHolder.class);

        LayoutInflater.from(this).inflate(R.layout.activity_message_history, contentView);
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        MessageHistoryAdapter adapter = new MessageHistoryAdapter(this, holder.items);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MessageWrapper messageWrapper = (MessageWrapper) adapter.getItem(position);
                ChatModel chatModel = new ChatModel();
                // The conversation type is stored as the enum ordinal, the same encoding
                // GroupCodeActivity uses.
                chatModel.convType = messageWrapper.message.getConversation().getType().ordinal();
                chatModel.convId = messageWrapper.message.getConversation().getPeer();
                // msgId carries the tapped message's unique ID along with the conversation.
                chatModel.msgId = messageWrapper.message.getMsgUniqueId();
                // A one-to-one chat is titled with the peer's ID, and a group chat with the
                // group's name.
                if (chatModel.convType == TIMConversationType.C2C.ordinal())
                    chatModel.chatWith = messageWrapper.message.getConversation().getPeer();
                else
                    chatModel.chatWith = messageWrapper.message.getConversation().getGroupName();

                ChatActivity.start(getActivity(), chatModel);
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
