/*
 * Runs a search screen whose mode is held in searchType: 0 is a full search, 1 contacts, 2 chat
 * history and 3 teams. A full search chains asynchronous steps, a server team lookup then a
 * contact lookup, and then a scan of local messages across every conversation. One dataList is
 * passed through these callbacks and collects section headers and rows until the last step hands
 * it to searchAdapter. When a ChatModel arrives as the "chatmodel" extra, the screen is fixed to
 * mode 2 and searches only that conversation, showing matches through historyAdapter.
 * conversationIndex is the cursor for the sequential conversation scan and must be reset before
 * each scan.
 */
package com.renreren.talker.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renreren.talker.R;
import com.renreren.talker.activity.chat.ChatActivity;
import com.renreren.talker.activity.contact.TeamDetailActivity;
import com.renreren.talker.activity.message.MessageHistoryActivity;
import com.renreren.talker.adapter.MessageHistoryAdapter;
import com.renreren.talker.adapter.SearchAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.ItemListHolder;
import com.renreren.talker.item.MessageSectionItem;
import com.renreren.talker.item.MessageWrapper;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.SearchContactsReq;
import com.renreren.talker.model.req.SearchTeamReq;
import com.renreren.talker.model.resp.SearchContactsResp;
import com.renreren.talker.model.resp.SearchTeamResp;
import com.renreren.talker.view.index.ClearEditText;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.zhy.autolayout.AutoLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {
    private ClearEditText searchEdit;
    /**
     * Set only from the "chatmodel" intent extra; when non-null, a mode 2 search reads only this
     * conversation instead of scanning all of them.
     */
    private ChatModel chatModel;
    private RecyclerView recyclerView;
    /**
     * Shows MessageSectionItem rows: headers, contacts (type 1), per-conversation message groups
     * (type 2) and teams (type 3).
     */
    private SearchAdapter searchAdapter;
    // 返回箭头
    private AutoLinearLayout searchBackLayout;
    private ImageView backIcon;
    /**
     * Created only when a conversation is passed in, so it stays null on the plain start path; the
     * search action checks it before clearing it.
     */
    private MessageHistoryAdapter historyAdapter;

    /**
     * Position in the conversation list during the asynchronous scan; each callback moves it
     * forward by one, so it ends equal to the list size.
     */
    private int conversationIndex = 0;
    // 聊天消息，联系人， 全文搜索标志
    private int searchType = 0;

    /**
     * Opens with no extra, so the screen starts in mode 0 (full search) until the user picks a
     * category.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        context.startActivity(intent);
    }

    /**
     * The model is sent as JSON under "chatmodel" and parsed back in onCreate, which locks the
     * screen to searching this one conversation.
     */
    public static void startWithChat(Context context, ChatModel chatModel) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("chatmodel", JsonUtils.toJson(chatModel));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏toolbar
        toolbar.setVisibility(View.GONE);
        // Fills the BaseActivity content container, which is why the toolbar is hidden just
        // before.
        LayoutInflater.from(this).inflate(R.layout.activity_search, contentView);
        // Holds the category links; hidden when a conversation is passed, so the mode cannot be
        // changed then.
        AutoLinearLayout tips = findViewById(R.id.search_tips);
        searchBackLayout = findViewById(R.id.arl_back);
        searchBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backIcon = findViewById(R.id.iv_back);


        searchEdit = findViewById(R.id.et_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the box only hides the results; no search runs until the keyboard
                // action fires.
                if (s.length() == 0) {
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers an Enter key press that arrives without a specific IME action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    // Both adapters are cleared first, so results from the last search do not show
                    // while the new asynchronous requests are still pending.
                    if (searchAdapter != null) {
                        searchAdapter.getData().clear();
                        searchAdapter.notifyDataSetChanged();
                    }
                    if (historyAdapter != null) {
                        historyAdapter.getData().clear();
                        historyAdapter.notifyDataSetChanged();
                    }

                    recyclerView.setVisibility(View.VISIBLE);
                    // 隐藏键盘
                    hideKeyboard();
                    // If the box is empty, content is "", and contains("") matches every text
                    // message.
                    final String content = v.getText().toString().trim();
                    // A new list for each search. The chained callbacks all append to this same
                    // instance, so the headers appear in the order team, contacts, chat records.
                    List<MessageSectionItem> dataList = new ArrayList<>();
                    // Modes 0 and 3 both start with the team lookup. searchTeams then either
                    // continues the chain (mode 0) or shows the result (mode 3).
                    if (searchType == 0 || searchType == 3) {
                        // 查询团队
                        searchTeams(content, dataList);
                    } else if (searchType == 1) {
                        // 查询联系人
                        searchContacts(content, dataList);
                    } else {
                        if (chatModel != null) {
                            TIMConversationType type;
                            // convType holds an enum ordinal, and any value other than Group is
                            // treated as a one-to-one conversation.
                            if (chatModel.convType == TIMConversationType.Group.ordinal())
                                type = TIMConversationType.Group;
                            else
                                type = TIMConversationType.C2C;
                            // The call below asks for up to Integer.MAX_VALUE messages with no
                            // anchor message, so it effectively loads the whole local history of
                            // this conversation.
                            TIMConversation conv = TIMManager.getInstance().getConversation(type, chatModel.convId);
                            // 聊天记录搜索//拉取本地消息
                            conv.getLocalMessage(Integer.MAX_VALUE, null, new TIMValueCallBack<List<TIMMessage>>() {
                                @Override
                                public void onError(int i, String s) {

                                }

                                @Override
                                public void onSuccess(List<TIMMessage> timMessages) {
                                    filterMessages(timMessages);
                                }

                                private void filterMessages(List<TIMMessage> timMessages) {
                                    List<MessageWrapper> msgs = new ArrayList<>();
                                    for (TIMMessage msg : timMessages) {
                                        // Only the first element of each message is tested, so a
                                        // message counts as text only if its first element is
                                        // text.
                                        TIMElem elem = msg.getElement(0);
                                        if (elem instanceof TIMTextElem) {
                                            //文本 elem
                                            if (((TIMTextElem) elem).getText().contains(content)) {
                                                MessageWrapper wrapper = new MessageWrapper();
                                                wrapper.message = msg;
                                                msgs.add(wrapper);
                                            }
                                        }
                                    }

                                    // Replaces the history list with this conversation's matches;
                                    // an empty msgs list leaves it empty.
                                    historyAdapter.setNewData(msgs);
                                }
                            });
                        } else {
                            // 全文搜索
                            conversationIndex = 0;
                            // Mode 2 with no conversation passed in skips the server lookups and
                            // goes straight to scanning every conversation; the results go to
                            // searchAdapter, which is still attached in this case.
                            List<TIMConversation> convs = TIMManager.getInstance().getConversationList();
                            List<List<TIMMessage>> msgList = new ArrayList<>();
                            collectMatchingMessages(content, convs, msgList, dataList);
                        }
                    }
                    // Returning true consumes the action, so the IME does not run its default
                    // handling as well.
                    return true;
                }
                return false;
            }

        });

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Starts with no data; rows arrive only through setNewData at the end of a search chain.
        searchAdapter = new SearchAdapter(R.layout.item_search_section, null);
        recyclerView.setAdapter(searchAdapter);

        searchAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                MessageSectionItem item = (MessageSectionItem) adapter.getItem(position);
                // Header rows match no case, so tapping them does nothing.
                switch (item.getItemType()) {
                    case 1:
                        UserInfo user = item.user;
                        ChatModel model = new ChatModel();
                        // A contact opens a one-to-one chat keyed by user_id, with user_name as
                        // the title.
                        model.convType = TIMConversationType.C2C.ordinal();
                        model.convId = user.user_id;
                        model.chatWith = user.user_name;
                        ChatActivity.start(getActivity(), model);
                        break;
                    case 2:
                        List<TIMMessage> messages = item.messages;
                        // A single match opens the chat positioned at that message through msgId;
                        // two or more matches open a list of the matching messages instead.
                        if (messages.size() == 1) {
                            TIMMessage msg = messages.get(0);
                            ChatModel chatModel = new ChatModel();
                            chatModel.convType = msg.getConversation().getType().ordinal();
                            chatModel.convId = msg.getConversation().getPeer();
                            chatModel.msgId = msg.getMsgUniqueId();
                            if (chatModel.convType == TIMConversationType.C2C.ordinal()) {
                                // When no user is attached to the row, the one-to-one chat title
                                // falls back to an empty string.
                                chatModel.chatWith = item.user != null ? item.user.user_name : "";
                            } else {
                                chatModel.chatWith = msg.getConversation().getGroupName();
                            }
                            ChatActivity.start(getActivity(), chatModel);
                        } else {
                            // The raw messages are wrapped in the same MessageWrapper form that
                            // historyAdapter uses, for MessageHistoryActivity.
                            ItemListHolder holder = new ItemListHolder();
                            List<MessageWrapper> msgs = new ArrayList<>();
                            for (TIMMessage timMessage : messages) {
                                MessageWrapper msg = new MessageWrapper();
                                msg.message = timMessage;
                                msgs.add(msg);
                            }
                            holder.items = msgs;
                            MessageHistoryActivity.start(getActivity(), holder);
                        }
                        break;
                    case 3:
                        // The team object found by searchTeams is passed as the start data for
                        // TeamDetailActivity.
                        IntentHelper.startActivityWithData(SearchActivity.this, item.team, TeamDetailActivity.class);
                        break;
                }
            }
        });

        final TextView historyText = findViewById(R.id.tv_history);
        historyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a category only changes the mode and the hint; results already on
                // screen stay until the next search action.
                searchType = 2;
                searchEdit.setHint(getResources().getString(R.string.search_chat_content));
                searchEdit.setHintTextColor(Color.BLUE);
                showBackControls();
            }
        });

        final TextView contactText = findViewById(R.id.tv_contact);
        contactText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchType = 1;
                searchEdit.setHint(getResources().getString(R.string.search_contact));
                searchEdit.setHintTextColor(Color.BLUE);
                showBackControls();
            }
        });

        final View teamText = findViewById(R.id.tv_team);
        teamText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchType = 3;
                searchEdit.setHint(getResources().getString(R.string.search_team));
                searchEdit.setHintTextColor(Color.BLUE);
                showBackControls();
            }
        });


        // 传入会话时，仅搜索该会话的聊天记录
        String chatModelJson = getIntent().getStringExtra("chatmodel");
        // This runs after the listeners are set up, so the adapter swap below replaces
        // searchAdapter on the list, and mode 2 takes priority over the default mode 0.
        if (chatModelJson != null) {
            chatModel = JsonUtils.fromJson(chatModelJson, ChatModel.class);
            searchType = 2;
            searchEdit.setHint("搜索聊天记录");
            tips.setVisibility(View.GONE);
            historyAdapter = new MessageHistoryAdapter(getActivity(), null);
            recyclerView.setAdapter(historyAdapter);

            historyAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    MessageWrapper wrapper = (MessageWrapper) adapter.getItem(position);
                    TIMMessage msg = wrapper.message;

                    ChatModel chatModel = new ChatModel();
                    chatModel.convType = msg.getConversation().getType().ordinal();
                    chatModel.convId = msg.getConversation().getPeer();
                    chatModel.msgId = msg.getMsgUniqueId();
                    if (chatModel.convType == TIMConversationType.C2C.ordinal()) {
                        // For one-to-one chats the title is the peer id, not a display name.
                        chatModel.chatWith = msg.getConversation().getPeer();
                    } else {
                        chatModel.chatWith = msg.getConversation().getGroupName();
                    }

                    ChatActivity.start(getActivity(), chatModel);
                }
            });
        }
    }

    /**
     * Shows the back row and its arrow once a category is chosen.
     */
    private void showBackControls() {
        searchBackLayout.setVisibility(View.VISIBLE);
        backIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up one team by code (team_code = content) for the current user. A hit adds a "团队"
     * header and one type 3 row; mode 0 then continues to the contact search with the same
     * dataList, and mode 3 shows the list.
     */
    private void searchTeams(final String content, final List<MessageSectionItem> dataList) {
        final SearchTeamReq req = new SearchTeamReq();
        req.team_code = content;
        req.user_id = UserModel.getUserModel().userId;
        ApiClient.getInstance().postRequest("teamHead/getByCode", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                SearchTeamResp resp = JsonUtils.fromJson(json, SearchTeamResp.class);
                // A null data field means no team matched, so no team section is added and a mode
                // 0 search goes on to contacts.
                if (resp.data != null) {
                    MessageSectionItem section = new MessageSectionItem(true, "团队");
                    dataList.add(section);
                    MessageSectionItem item = new MessageSectionItem(3, "");
                    item.team = resp.data;
                    dataList.add(item);
                }

                if (searchType == 0) {
                    // 全文搜索
                    searchContacts(content, dataList);
                } else {
                    searchAdapter.setNewData(dataList);
                }
            }

            // Failure path: a full search still continues to contacts, so one failed step does not
            // stop the chain, while team-only mode shows the server message and leaves the list
            // cleared.
            @Override
            public void onStringResult(String path, String message, String code) {
                if (searchType == 0) {
                    // 全文搜索
                    searchContacts(content, dataList);
                } else if (searchType == 3) {
                    showToast(message);
                }
            }
        });
    }

    /**
     * Searches contacts by name, requesting page 1 with page size 100000 so that every match comes
     * back in one page; phone is sent empty.
     */
    private void searchContacts(final String content, final List<MessageSectionItem> dataList) {
        SearchContactsReq req = new SearchContactsReq();
        req.pageNo = "1";
        req.pageSize = "100000";
        req.user_name = content;
        req.phone = "";
        ApiClient.getInstance().postRequest("imuser/getUsersByOwnCompanyName", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                SearchContactsResp resp = JsonUtils.fromJson(json, SearchContactsResp.class);
                // The "联系人" header is added just before the first user, so an empty result adds no
                // header at all.
                for (int i = 0; i < resp.data.size(); i++) {
                    if (i == 0) {
                        MessageSectionItem section = new MessageSectionItem(true, "联系人");
                        dataList.add(section);
                    }
                    MessageSectionItem sectionItem = new MessageSectionItem(1, "");
                    sectionItem.user = resp.data.get(i);
                    dataList.add(sectionItem);
                }

                // In mode 0 the chain goes on to the local message scan; otherwise the contact
                // list is shown now.
                if (searchType == 0) {
                    // 全文搜索
                    searchLocalHistory(content, dataList);
                } else {
                    searchAdapter.setNewData(dataList);
                }
            }

            @Override
            public void onStringResult(String path, String message, String code) {
                // A failure in contacts-only mode shows the server message; in mode 0 the chain
                // still goes on to the local scan.
                if (searchType == 0) {
                    // 全文搜索
                    searchLocalHistory(content, dataList);
                } else if (searchType == 1)
                    showToast(message);
            }
        });
    }

    /**
     * Resets the cursor before scanning; a finished scan leaves it at the list size, and reusing
     * that value would end the next scan at once.
     */
    private void searchLocalHistory(final String content, final List<MessageSectionItem> dataList) {
        // 拉取会话列表；
        conversationIndex = 0;
        final List<TIMConversation> convs = TIMManager.getInstance().getConversationList();
        final List<List<TIMMessage>> msgList = new ArrayList<>();
        collectMatchingMessages(content, convs, msgList, dataList);
    }

    /**
     * Reads conversations one at a time: each callback moves the cursor forward and calls this
     * method again, so loading finishes in list order. Once the cursor reaches the end, each
     * conversation with matches becomes one type 2 row, with a "聊天记录" header before the first. For
     * example, three conversations with matches in the first and third give one header plus two
     * rows. An empty conversation list reaches the end at once and shows dataList as it is.
     */
    private void collectMatchingMessages(final String content, final List<TIMConversation> convs,
                                         final List<List<TIMMessage>> msgList, final List<MessageSectionItem> dataList) {
        if (conversationIndex == convs.size()) {
            // 遍历搜索完成
            for (int i = 0; i < msgList.size(); i++) {
                List<TIMMessage> msgs = msgList.get(i);
                if (i == 0) {
                    MessageSectionItem section = new MessageSectionItem(true, "聊天记录");
                    dataList.add(section);
                }
                MessageSectionItem sectionItem = new MessageSectionItem(2, "");
                sectionItem.messages = msgs;
                dataList.add(sectionItem);
            }
            searchAdapter.setNewData(dataList);
            return;
        } else if (conversationIndex > convs.size()) {
            return;
        }
        final TIMConversation timConversation = convs.get(conversationIndex);
        // 聊天记录搜索//拉取本地消息
        timConversation.getLocalMessage(Integer.MAX_VALUE, null, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int i, String s) {
                // A conversation whose history fails to load is skipped, and the scan moves on.
                conversationIndex++;
                collectMatchingMessages(content, convs, msgList, dataList);
            }

            @Override
            public void onSuccess(List<TIMMessage> timMessages) {
                filterMessages(timMessages);
            }

            private void filterMessages(List<TIMMessage> timMessages) {
                // The cursor moves first, so the call at the end reads the next conversation;
                // conversations with no matches add nothing to msgList.
                conversationIndex++;
                List<TIMMessage> msgs = new ArrayList<>();
                for (TIMMessage msg : timMessages) {
                    TIMElem elem = msg.getElement(0);
                    if (elem instanceof TIMTextElem) {
                        //文本 elem
                        if (((TIMTextElem) elem).getText().contains(content)) {
                            msgs.add(msg);
                        }
                    }
                }
                // 将过滤后的消息添加到msgList
                if (msgs.size() > 0)
                    msgList.add(msgs);
                collectMatchingMessages(content, convs, msgList, dataList);
            }
        });
    }
}
