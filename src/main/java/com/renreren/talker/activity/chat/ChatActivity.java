/*
 * A screen for one IM conversation, built on the Tencent IM SDK. onCreate decodes the ChatModel,
 * resolves the conversation, registers for EventBus events and loads the newest page of local
 * messages. Scrolling to the top pages in older messages through loadOlder and addOlder, and
 * scrollToSearchedMessage keeps paging until a searched message is reached. Incoming messages,
 * talk-channel voice messages and clear requests arrive as events on the main thread. Every shown
 * or sent message is a MessageItem in items, de-duplicated by contains(). The talkPressed and
 * voicePending flags tie headset press and release to recording and sending a voice message.
 */
package com.renreren.talker.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renreren.talker.R;
import com.renreren.talker.activity.message.GroupInfoActivity;
import com.renreren.talker.activity.message.PersonInfoActivity;
import com.renreren.talker.adapter.ChatAdapter;
import com.renreren.talker.adapter.MessageAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.ClearMessageHolder;
import com.renreren.talker.event.MessageHolder;
import com.renreren.talker.event.MessageListHolder;
import com.renreren.talker.event.StringHolder;
import com.renreren.talker.helper.CustomMessage;
import com.renreren.talker.helper.VideoCallManager;
import com.renreren.talker.item.MessageItem;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.resp.GetUserInfoResp;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.ImManager;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.util.DeviceManager;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.TIMVideoElem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One conversation: its stored messages (older pages load when scrolled to the top), new ones as
 * they arrive, text sending, and voice messages recorded through the talk channel while the
 * headset key is held. The menu opens the group or person settings and,
 * in a one-to-one chat, starts a voice call.
 */
public class ChatActivity extends BaseActivity {
    /**
     * start() writes the ChatModel as JSON under this key, and onCreate reads it back.
     */
    private static final String EXTRA_CHAT_MODEL = "chatModel";
    /**
     * Compared exactly with StringHolder text; any other text is ignored.
     */
    private static final String HEADSET_PRESS = "02050101AB";
    private static final String HEADSET_RELEASE = "02050102A2";
    /**
     * A page shorter than PAGE_SIZE means no older messages remain, which clears hasOlder.
     */
    private static final int PAGE_SIZE = 20;
    private static final int MENU_CALL = 1;
    private static final int MENU_INFO = 2;

    private ChatModel chatModel;
    private TIMConversationType type;
    private TIMConversation conversation;
    private ChatAdapter adapter;
    private final List<MessageItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private EditText messageInput;
    private ImageView lockIcon;
    /**
     * Set while a getLocalMessage request is outstanding, so scrolling cannot start a second page
     * load.
     */
    private boolean loading;
    private boolean hasOlder = true;
    /**
     * talkPressed is true between a handled press and its release. voicePending becomes true only
     * once talking has actually started during that press, and it decides whether the recording is
     * sent.
     */
    private boolean talkPressed;
    private boolean voicePending;
    /**
     * Set when startCall installs this screen's message sender, so onDestroy knows to remove it.
     */
    private boolean callSenderSet;
    /**
     * The voice item now playing, or null; that item's selected flag is set for as long as it
     * plays.
     */
    private MessageItem playingItem;

    public static void start(Context context, ChatModel chatModel) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_CHAT_MODEL, JsonUtils.toJson(chatModel));
        // Starting an activity from a context that is not an Activity requires the NEW_TASK flag.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatModel = JsonUtils.fromJson(getIntent().getStringExtra(EXTRA_CHAT_MODEL), ChatModel.class);
        // The type is resolved once and written back in both enum and ordinal form, so the model
        // later passed to the info screens carries both.
        type = conversationTypeOf(chatModel);
        chatModel.conversationType = type;
        chatModel.convType = type.ordinal();
        conversation = TIMManager.getInstance().getConversation(type, chatModel.convId);

        LayoutInflater.from(this).inflate(R.layout.activity_chat, contentView);
        recyclerView = findViewById(R.id.recyclerView);
        messageInput = findViewById(R.id.et_message);
        lockIcon = findViewById(R.id.iv_talk);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation at the bottom of the screen, next to
        // the input.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChatAdapter(this, items);
        recyclerView.setAdapter(adapter);
        // Listeners are rebound every time a row attaches, so recycled row views always have them.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                bindRowClicks(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // An upward scroll that can go no further means the top row is showing, which
                // triggers the next older page.
                if (dy < 0 && !view.canScrollVertically(-1)) {
                    loadOlder();
                }
            }
        });

        findViewById(R.id.btn_send).setOnClickListener(v -> sendText());
        bindLockIcon();
        showTitle();

        // From here until onDestroy unregisters, the subscriber methods below receive events.
        EventBus.getDefault().register(this);
        loadMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindLockIcon();
    }

    @Override
    protected void onDestroy() {
        // A held talk is ended, playback stopped and the call sender cleared, so the recording,
        // the player and VideoCallManager do not keep acting on this closed screen.
        EventBus.getDefault().unregister(this);
        if (talkPressed) {
            stopTalk();
        }
        if (playingItem != null) {
            AppPrefs.getInstance().stopPlayback();
        }
        if (callSenderSet) {
            VideoCallManager.getInstance(getApplicationContext()).setMessageSender(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Calls are offered only in one-to-one chats and never with the two system accounts.
        if (type == TIMConversationType.C2C && !isSystemAccount()) {
            menu.add(Menu.NONE, MENU_CALL, 0, "语音通话").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menu.add(Menu.NONE, MENU_INFO, 1, type == TIMConversationType.Group ? "群信息" : "聊天信息")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_INFO) {
            if (type == TIMConversationType.Group) {
                GroupInfoActivity.start(this, chatModel);
            } else {
                PersonInfoActivity.start(this, chatModel);
            }
            return true;
        } else if (item.getItemId() == MENU_CALL) {
            startCall();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * New messages of this conversation, as ImManager hands them out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageListHolder holder) {
        // A message is kept only if it belongs to this conversation, is not already listed and has
        // a supported first element. The list is redrawn, scrolled and marked read only when at
        // least one message was added.
        if (holder.messages == null) {
            return;
        }
        boolean added = false;
        for (TIMMessage message : holder.messages) {
            if (belongsHere(message) && !contains(message)) {
                MessageItem item = toItem(message);
                if (item != null) {
                    items.add(item);
                    added = true;
                }
            }
        }
        if (added) {
            adapter.notifyDataSetChanged();
            scrollToBottom();
            markRead();
        }
    }

    /**
     * BluetoothVoiceManager's voice message for the locked conversation: first the message about
     * to be sent, then an empty holder once it was sent or failed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageHolder holder) {
        // The message is added only while this conversation is the locked one. The list is
        // refreshed for every holder, so the empty holder that follows a send or a failure redraws
        // the rows.
        if (holder.message != null && isLockedConversation() && !contains(holder.message)) {
            MessageItem item = toItem(holder.message);
            if (item != null) {
                items.add(item);
                scrollToBottom();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Headset key press and release while this screen is in front.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringHolder holder) {
        if (HEADSET_PRESS.equals(holder.text)) {
            startTalk();
        } else if (HEADSET_RELEASE.equals(holder.text)) {
            stopTalk();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ClearMessageHolder holder) {
        if (playingItem != null) {
            AppPrefs.getInstance().stopPlayback();
            playingItem = null;
        }
        items.clear();
        hasOlder = true;
        adapter.notifyDataSetChanged();
        loadMessages();
    }

    /**
     * Prefers the stored enum; otherwise the ordinal picks the type. An ordinal that matches
     * nothing, or matches Invalid, falls back to C2C.
     */
    private static TIMConversationType conversationTypeOf(ChatModel model) {
        if (model.conversationType != null) {
            return model.conversationType;
        }
        for (TIMConversationType value : TIMConversationType.values()) {
            if (value.ordinal() == model.convType && value != TIMConversationType.Invalid) {
                return value;
            }
        }
        return TIMConversationType.C2C;
    }

    private boolean isSystemAccount() {
        // System accounts are recognised by comparing the conversation id with two string
        // resources.
        return chatModel.convId.equals(getString(R.string.xt_message)) || chatModel.convId.equals(getString(R.string.xt_admin));
    }

    private void showTitle() {
        // The title is chatWith when it differs from the id, otherwise the group name, otherwise
        // the id. For a person, both the UserInfo that getUserInfo returns and the user_name in
        // its later JSON response replace the id when non-empty.
        if (!TextUtils.isEmpty(chatModel.chatWith) && !chatModel.chatWith.equals(chatModel.convId)) {
            setToolbarTitle(chatModel.chatWith);
        } else if (type == TIMConversationType.Group) {
            String name = conversation.getGroupName();
            setToolbarTitle(TextUtils.isEmpty(name) ? chatModel.convId : name);
        } else {
            setToolbarTitle(chatModel.convId);
            UserInfo user = ApiClient.getInstance().getUserInfo(chatModel.convId, new ResultCallback() {
                @Override
                public void onFlagResult(String path, String json, boolean isCache) {
                    GetUserInfoResp resp = JsonUtils.fromJson(json, GetUserInfoResp.class);
                    if (resp != null && resp.data != null && !TextUtils.isEmpty(resp.data.user_name)) {
                        setToolbarTitle(resp.data.user_name);
                    }
                }

                @Override
                public void onStringResult(String path, String message, String code) {
                }
            });
            if (user != null && !TextUtils.isEmpty(user.user_name)) {
                setToolbarTitle(user.user_name);
            }
        }
    }

    private void loadMessages() {
        loading = true;
        // A null anchor asks for the newest PAGE_SIZE local messages. On success the list is
        // replaced rather than merged, which lets ClearMessageHolder reload from scratch.
        conversation.getLocalMessage(PAGE_SIZE, null, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int code, String desc) {
                loading = false;
                showToast("读取聊天记录失败：" + desc);
            }

            @Override
            public void onSuccess(List<TIMMessage> messages) {
                loading = false;
                items.clear();
                // Example: 20 messages back means older ones may exist, while 7 means the whole
                // history is loaded.
                hasOlder = messages.size() >= PAGE_SIZE;
                addOlder(messages);
                adapter.notifyDataSetChanged();
                markRead();
                if (!scrollToSearchedMessage()) {
                    scrollToBottom();
                }
            }
        });
    }

    private void loadOlder() {
        // Skipped while a load is running, once history is exhausted, or while nothing is listed,
        // because the oldest item's message is the anchor.
        if (loading || !hasOlder || items.isEmpty()) {
            return;
        }
        loading = true;
        // before keeps the view where it was: with 20 rows and 15 older ones added, it scrolls to
        // 35 − 20 − 1 = 14, the newest added row, just above the previous top row.
        final int before = items.size();
        conversation.getLocalMessage(PAGE_SIZE, items.get(0).message, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int code, String desc) {
                loading = false;
            }

            @Override
            public void onSuccess(List<TIMMessage> messages) {
                loading = false;
                hasOlder = messages.size() >= PAGE_SIZE;
                addOlder(messages);
                adapter.notifyDataSetChanged();
                if (!scrollToSearchedMessage()) {
                    recyclerView.scrollToPosition(Math.max(0, items.size() - before - 1));
                }
            }
        });
    }

    /**
     * Messages come newest first; they go to the top of the list, oldest first.
     */
    private void addOlder(List<TIMMessage> messages) {
        List<MessageItem> older = new ArrayList<>();
        // Walking the page backwards turns newest-first into oldest-first, so [c, b, a] becomes
        // [a, b, c]. Rows already listed or of an unsupported kind are dropped before insertion at
        // index 0.
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageItem item = toItem(messages.get(i));
            if (item != null && !contains(item.message)) {
                older.add(item);
            }
        }
        items.addAll(0, older);
    }

    /**
     * A chat opened from a search hit shows that message, loading older pages until it is found.
     */
    private boolean scrollToSearchedMessage() {
        // msgId 0 means there is no search target. Returning true tells the caller to skip its own
        // scroll.
        if (chatModel.msgId == 0) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).message.getMsgUniqueId() == chatModel.msgId) {
                // The target is cleared once shown, so later loads scroll normally.
                chatModel.msgId = 0;
                recyclerView.scrollToPosition(i);
                return true;
            }
        }
        // If the message is not found yet, another older page is requested, and its onSuccess
        // comes back here, so paging repeats until the message appears or history runs out.
        if (hasOlder) {
            recyclerView.post(this::loadOlder);
            return true;
        }
        // If history runs out without a match, the target is dropped and the caller scrolls as
        // usual.
        chatModel.msgId = 0;
        return false;
    }

    private MessageItem toItem(TIMMessage message) {
        // Only the first element decides the kind. The number given to MessageItem comes in pairs,
        // own message then received: text 1/3, sound 2/4, image 5/6, video 7/8, and custom
        // elements that convert to video-call data 9/10. Any other message gives null and is never
        // listed.
        TIMElem elem = message.getElement(0);
        boolean self = message.isSelf();
        int itemType;
        if (elem instanceof TIMTextElem) {
            itemType = self ? 1 : 3;
        } else if (elem instanceof TIMSoundElem) {
            itemType = self ? 2 : 4;
        } else if (elem instanceof TIMImageElem) {
            itemType = self ? 5 : 6;
        } else if (elem instanceof TIMVideoElem) {
            itemType = self ? 7 : 8;
        } else if (elem instanceof TIMCustomElem && CustomMessage.convert2VideoCallData(message) != null) {
            itemType = self ? 9 : 10;
        } else {
            return null;
        }
        MessageItem item = new MessageItem(itemType);
        item.message = message;
        return item;
    }

    private boolean belongsHere(TIMMessage message) {
        TIMConversation owner = message.getConversation();
        // Both the conversation type and the peer id must match; a message with no conversation is
        // rejected.
        return owner != null && owner.getType() == type && chatModel.convId.equals(owner.getPeer());
    }

    private boolean contains(TIMMessage message) {
        for (MessageItem item : items) {
            // Matches the same object, or the same unique id when that id is non-zero; two
            // different objects with id 0 never match. The scan grows linearly with the list.
            if (item.message == message || (message.getMsgUniqueId() != 0 && item.message.getMsgUniqueId() == message.getMsgUniqueId())) {
                return true;
            }
        }
        return false;
    }

    private void markRead() {
        conversation.setReadMessage(null, null);
    }

    private void scrollToBottom() {
        if (!items.isEmpty()) {
            recyclerView.scrollToPosition(items.size() - 1);
        }
    }

    private void sendText() {
        String text = messageInput.getText().toString();
        // Whitespace-only text is refused with a toast. Other text is sent untrimmed, and the
        // input is cleared as soon as the message is queued.
        if (text.trim().isEmpty()) {
            showToast("不能发送空白消息");
            return;
        }
        TIMMessage message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        message.addElement(elem);
        sendMessage(message);
        messageInput.setText("");
    }

    private void sendVoice(String path, long duration) {
        File file = new File(path == null ? "" : path);
        // A null path, a missing file or an empty recording is reported with a toast instead of
        // sent.
        if (!file.isFile() || file.length() == 0) {
            showToast("录音失败");
            return;
        }
        TIMMessage message = new TIMMessage();
        TIMSoundElem elem = new TIMSoundElem();
        elem.setPath(path);
        // The duration is raised to at least 1, so a reported 0 is sent as 1.
        elem.setDuration(Math.max(1, duration));
        message.addElement(elem);
        sendMessage(message);
    }

    private void sendMessage(TIMMessage message) {
        // The row is added before the send completes, and both callbacks only redraw, so the same
        // row shows the outcome. A failed send leaves its row in place for resend.
        MessageItem item = toItem(message);
        if (item != null) {
            items.add(item);
            adapter.notifyDataSetChanged();
            scrollToBottom();
        }
        conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                showToast("发送失败：" + desc);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(TIMMessage sent) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void startCall() {
        // The conversation and sender are set before the call starts; messages from the call
        // manager go through sendMessage, so they are listed here too.
        VideoCallManager callManager = VideoCallManager.getInstance(getApplicationContext());
        callManager.setConversation(conversation);
        callManager.setMessageSender(info -> sendMessage(info.getTIMMessage()));
        callSenderSet = true;
        callManager.startOutgoingCall();
    }

    /**
     * Row views are wired as they attach: the voice bubble plays, the error mark resends.
     */
    private void bindRowClicks(final View row) {
        // Clicks look up the item by the row's adapter position at click time, so a recycled row
        // acts on what it shows now.
        View voice = row.findViewById(R.id.arl_voice);
        if (voice != null) {
            voice.setOnClickListener(v -> {
                MessageItem item = itemAt(row);
                if (item != null) {
                    playVoice(item);
                }
            });
        }
        View error = row.findViewById(R.id.iv_error);
        if (error != null) {
            error.setOnClickListener(v -> {
                MessageItem item = itemAt(row);
                if (item != null) {
                    resend(item);
                }
            });
        }
    }

    private MessageItem itemAt(View row) {
        // A row with no current adapter position gives a negative value and yields null.
        int position = recyclerView.getChildAdapterPosition(row);
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    private void resend(MessageItem item) {
        // The failed message is deleted from local storage and from the list. A new message
        // carrying its first element is then sent and appended at the end.
        item.message.remove();
        items.remove(item);
        TIMMessage copy = new TIMMessage();
        copy.addElement(item.message.getElement(0));
        sendMessage(copy);
    }

    private void playVoice(final MessageItem item) {
        if (!(item.message.getElement(0) instanceof TIMSoundElem)) {
            return;
        }
        TIMSoundElem elem = (TIMSoundElem) item.message.getElement(0);
        // Sound files are cached by uuid in recordDownloadDir. A cached file plays at once;
        // otherwise it is downloaded first, and the SDK callbacks switch back to the UI thread
        // before touching views.
        final String path = ImManager.getInstance().recordDownloadDir + elem.getUuid() + ".aac";
        if (new File(path).isFile()) {
            togglePlayback(item, path);
            return;
        }
        new File(path).getParentFile().mkdirs();
        elem.getSoundToFile(path, null, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                runOnUiThread(() -> showToast("语音读取失败"));
            }

            @Override
            public void onSuccess() {
                runOnUiThread(() -> togglePlayback(item, path));
            }
        });
    }

    private void togglePlayback(final MessageItem item, String path) {
        // stopping is decided before playingItem is cleared: tapping the item that is playing
        // stops it, while tapping another item switches to it.
        boolean stopping = playingItem == item && AppPrefs.getInstance().isPlaying();
        if (playingItem != null) {
            playingItem.selected = false;
            playingItem = null;
        }
        MediaPlayer player = AppPrefs.getInstance().togglePlayback(path);
        // The item is marked only when this tap starts playback and a player is returned. On
        // completion it is unmarked, and playingItem is cleared only if no other item has taken
        // over.
        if (!stopping && player != null) {
            item.selected = true;
            item.message.setCustomInt(1);
            playingItem = item;
            player.setOnCompletionListener(mp -> {
                item.selected = false;
                if (playingItem == item) {
                    playingItem = null;
                }
                AppPrefs.getInstance().stopPlayback();
                adapter.notifyDataSetChanged();
            });
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Lock and unlock both just redraw the lock icon.
     */
    private final MessageAdapter.LockCallback lockChanged = new MessageAdapter.LockCallback() {
        @Override
        public void onLock() {
            bindLockIcon();
        }

        @Override
        public void onUnlock() {
            bindLockIcon();
        }
    };

    private void bindLockIcon() {
        // Also rebound in onResume, so a lock changed on another screen is shown.
        MessageAdapter.bindLockIcon(lockIcon, true, chatModel.convId, type, this, R.mipmap.ic_lock, R.mipmap.ic_lock_none, lockChanged);
    }

    private boolean isLockedConversation() {
        return chatModel.convId.equals(AppPrefs.getInstance().lockConvId) && type == AppPrefs.getInstance().lockConvType;
    }

    /**
     * Talking needs this conversation locked to a talk channel: when it is not, the press locks it
     * and the next press talks.
     */
    private void startTalk() {
        DeviceManager talk = DeviceManager.getInstance();
        if (!talk.isInChannel() || !isLockedConversation()) {
            showToast("正在锁定对讲频道，请稍后再按");
            MessageAdapter.lockChannel(chatModel.convId, type, this, lockChanged);
            return;
        }
        // A second press event while the key is still held is ignored.
        if (talkPressed) {
            return;
        }
        talkPressed = true;
        voicePending = false;
        // Any voice message playing is stopped before talking starts.
        AppPrefs.getInstance().stopPlayback();
        // voicePending becomes true only if the start callback arrives while the key is still
        // held.
        talk.startTalking(() -> runOnUiThread(() -> {
            if (talkPressed) {
                voicePending = true;
            }
        }));
    }

    private void stopTalk() {
        if (!talkPressed) {
            return;
        }
        talkPressed = false;
        DeviceManager talk = DeviceManager.getInstance();
        // If the mic never started talking, there is nothing to send, so talking just stops.
        if (!talk.isMicTalking()) {
            voicePending = false;
            talk.stopTalking();
            return;
        }
        // The recording's path and duration arrive on another thread. The recording is sent only
        // if talking started during this press, and voicePending is cleared so it goes out once;
        // e.g. a release before the start callback leaves it false, and nothing is sent.
        talk.stopTalkingWithCallback((path, duration) -> runOnUiThread(() -> {
            if (voicePending) {
                voicePending = false;
                sendVoice(path, duration);
            }
        }));
    }
}
