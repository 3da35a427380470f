/*
 * Lists IM conversations and manages which conversation is locked to a push-to-talk channel.
 * refreshConversations reads the IM SDK's conversation list and drops system conversations and
 * those with no last message. It puts the locked conversation first and sums unread counts into
 * AppPrefs, an UnreadCountHolder event and the tab title, then hands the list to MessageAdapter.
 * EventBus events drive it: conversation-list changes, refresh requests, connection state for the
 * title, reconnect requests and lock requests. Locking asks the server for a channel, logs in to
 * the talk service with the returned user id, enters the channel and then saves the conversation
 * as locked in AppPrefs.
 */
package com.renreren.talker.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renreren.talker.R;
import com.renreren.talker.activity.chat.ChatActivity;
import com.renreren.talker.activity.login.LoginActivity;
import com.renreren.talker.adapter.MessageAdapter;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.base.TalkerApplication;
import com.renreren.talker.callback.ChannelCallback;
import com.renreren.talker.callback.ConnStateCallback;
import com.renreren.talker.callback.PermissionDeniedCallback;
import com.renreren.talker.callback.RejectCallback;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.ConnStateHolder;
import com.renreren.talker.event.ConversationHolder;
import com.renreren.talker.event.ConversationListHolder;
import com.renreren.talker.event.ConnectedHolder;
import com.renreren.talker.event.RefreshConversationsHolder;
import com.renreren.talker.event.UnreadCountHolder;
import com.renreren.talker.event.StringFlagHolder;
import com.renreren.talker.event.StringWrapper;
import com.renreren.talker.item.ConversationItem;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.GetChannelReq;
import com.renreren.talker.model.resp.GetChannelResp;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.FileLogger;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.util.DeviceManager;
import com.renreren.talker.util.ListUtils;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.utils.ServerProto;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//消息列表 Fragment
public class MessageFragment extends ActionMenuFragment {
    /** The talk-server password of every locked conversation, here and in MessageAdapter. */
    public static final String PTT_PASSWORD = "PTT_PASSWORD_PLACEHOLDER";

    /**
     * Created in onCreateView. refreshConversations and the lock flow use it from then on.
     */
    private MessageAdapter adapter;
    /**
     * Last title set, either from the unread count or from the connection state. updateTitle
     * applies it again.
     */
    private String title = "消息";
    /**
     * Obtained in onCreateView; each onResume clears all notifications through it.
     */
    private NotificationManager notificationManager;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConversationListHolder event) {
        // A list change rebuilds the whole list, then inspects the changed conversations for an
        // admin notice.
        refreshConversations();
        handleAdminMessage(event.conversations);
    }

    private void handleAdminMessage(List<TIMConversation> conversations) {
        // Only a change touching exactly one conversation is inspected. A batch of two or more, or
        // none, is ignored.
        if (conversations == null || conversations.size() != 1) {
            return;
        }
        TIMConversation conversation = conversations.get(0);
        if (conversation.getLastMsg() == null) {
            return;
        }
        // Only messages from the sender "admin" are handled, and only their first element, which
        // must be text.
        if ("admin".equals(conversation.getLastMsg().getSender())) {
            TIMElem timElem = conversation.getLastMsg().getElement(0);
            if (timElem == null || !(timElem instanceof TIMTextElem)) {
                return;
            }
            String text = ((TIMTextElem) timElem).getText();
            // A text holding neither team phrase stops here. Among those, one with the closing
            // greeting also uploads the logs. Example: "…申请加入…" goes on to the event, while
            // "…祝您生活愉快…" uploads and returns. A text holding a team phrase never uploads.
            if (text == null || (!text.contains("退出团队") && !text.contains("申请加入"))) {
                if (text != null && text.contains("祝您生活愉快")) {
                    //上传用户日志
                    FileLogger.getInstance().uploadLogs("upload");
                }
                return;
            }
            StringWrapper parsed = new StringWrapper(null);
            // MeFragment's StringWrapper subscriber reloads team info when this is posted.
            EventBus.getDefault().post(parsed); //通知团队信息变化

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshConversationsHolder event) {
        refreshConversations();
    }

    /**
     * Static, so other code can ask for a refresh without a reference. No list is refreshed unless
     * a MessageFragment is registered.
     */
    public static void postRefreshEvent() {
        RefreshConversationsHolder event = new RefreshConversationsHolder();
        EventBus.getDefault().post(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnStateHolder event) {
        // Any other status leaves the title unchanged. The next refreshConversations replaces a
        // connection title with the unread title.
        switch (event.status) {
            case TNet_Status_Succ:
                setActivityTitle("消息");
                break;
            case TNet_Status_Connecting:
                setActivityTitle("连接中...");
                break;
            case TNet_Status_Disconnect:
                setActivityTitle("消息(未连接)");
                break;

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringFlagHolder event) {
        // Reconnects the talk device when the flag is set or the text equals the locked
        // conversation id. The saved lock is cleared whenever the connection callback reports,
        // whatever the state.
        if (event.flag || (event.text != null && event.text.equals(AppPrefs.getInstance().lockConvId))) {
            DeviceManager.getInstance().connectWithCallback(new ConnStateCallback() {
                @Override
                public void onConnStateChanged(InterpttService.ConnState connState) {
                    AppPrefs.getInstance().clearLockedConversation();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectedHolder event) {
        // Already in a channel: nothing to restore. Otherwise the saved conversation is locked
        // again; lockChannel returns early if no id or type is saved.
        if (DeviceManager.getInstance().isInChannel()) {
            return;
        }
        lockChannel(AppPrefs.getInstance().lockConvId, AppPrefs.getInstance().lockConvType);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConversationHolder event) {
        lockChannel(event.peerId, event.type);
    }

    /**
     * Matches by peer id only, so conversations of different types sharing a peer count as one.
     * Linear scan over items.
     */
    private boolean containsConversation(List<ConversationItem> items, TIMConversation conversation) {
        for (ConversationItem item : items) {
            if (item.conversation.getPeer().equals(conversation.getPeer())) {
                return true;
            }
        }
        return false;
    }

    public void refreshConversations() {

        // No user model means nothing is listed and the counts are left alone.
        if (UserModel.getUserModel() == null) {

            return;
        }
        List<ConversationItem> items = new ArrayList<>();
        List<TIMConversation> list = TIMManager.getInstance().getConversationList();
        // When ListUtils.isListEmpty(list) holds, the method returns before the unread count, title and adapter
        // are touched, so they keep their previous values.
        if (ListUtils.isListEmpty(list)) {

            return;
        }

        // ids holds only the current user, so each group query below asks about this user's own
        // membership.
        List<String> ids = new ArrayList<>();
        ids.add(UserModel.getUserModel().userId);
        int totalUnread = 0;

        for (final TIMConversation conversation : list) {
            // Member lookups run asynchronously and nothing more is done with their members. On
            // either listed error code the conversation is deleted, but that shows only on a later
            // refresh, since this pass still lists it.
            if (conversation.getType() == TIMConversationType.Group) {
                TIMValueCallBack<List<TIMGroupMemberInfo>> cb = new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
                    @Override
                    public void onError(int code, String desc) {
                        if (code == 10010 || code == 10007) {
                            //群不可用时删除该会话
                            TIMManager.getInstance().deleteConversation(conversation.getType(), conversation.getPeer());
                        }
                    }

                    @Override
                    public void onSuccess(List<TIMGroupMemberInfo> memberInfos) {
                        handleMembers(memberInfos);
                    }

                    public void handleMembers(List<TIMGroupMemberInfo> timGroupMemberInfos) {

                    }
                };
                TIMGroupManager.getInstance().getGroupMembersInfo(conversation.getPeer(), ids, cb);
            }
            // Skips system conversations, conversations with no last message, and peers already
            // listed.
            if (conversation.getType() != TIMConversationType.System && conversation.getLastMsg() != null && !containsConversation(items, conversation)) {
                ConversationItem item = new ConversationItem();
                item.conversation = conversation;
                // The locked conversation goes to the front; the others keep the SDK's order.
                if (conversation.getPeer().equals(AppPrefs.getInstance().lockConvId)) {
                    items.add(0, item);
                } else {
                    items.add(item);
                }
                // Example: unread counts 2, 0 and 5 give 7, so the title becomes "消息(7)". Each
                // long count is added and the sum cast to int.
                totalUnread = (int) (totalUnread + item.conversation.getUnreadMessageNum()); //计算总共有多少个未读信息
            }
        }
        AppPrefs.getInstance().setUnreadCount(totalUnread);
        UnreadCountHolder event = new UnreadCountHolder();
        event.id = totalUnread;
        EventBus.getDefault().post(event);
        if (totalUnread > 0) {
            title = "消息(" + totalUnread + ")";
        } else {
            title = "消息";

        }
        // Goes through setActivityTitle, which stores title again and shows it on the activity.
        updateTitle();
        adapter.setNewData(items);
    }

    public String getTitle() {
        return title;
    }

    public void updateTitle() {
        setActivityTitle(title);
    }


    /**
     * An empty peer id or a null type returns at once. This covers the restore path when nothing
     * was ever locked.
     */
    private void lockChannel(final String peerId, TIMConversationType conversationType) {
        if (TextUtils.isEmpty(peerId) || conversationType == null) {
            return;
        }
        FileLogger.getInstance().writeLog("消息页锁定来了");
        final GetChannelReq req = new GetChannelReq();
        // Both the channel key and the source name come from the peer id and the ordinal of the
        // conversation type.
        req.user_channel_id = DeviceManager.getInstance().getConversationKey(peerId, conversationType.ordinal());
        req.source_id = DeviceManager.getInstance().buildConversationName(peerId, conversationType.ordinal());
        // Errors come to onStringResult with a message and a code. The code "-2" also plays the
        // check-network sound.
        ApiClient.getInstance().postRequest("userChannel/requestUserChannel", req, false, new ResultCallback() {
            @Override
            public void onStringResult(String op, String errMsg, String code) {
                showToast(errMsg == null ? "锁定失败" : "锁定失败，" + errMsg);
                if ("-2".equals(code)) {
                    FileLogger.getInstance().writeLog("网络异常...");
                    DeviceManager.getInstance().playSound(R.raw.please_check_net);
                }
            }

            @Override
            public void onFlagResult(String op, String msg, boolean flag) {

                final GetChannelResp resp = JsonUtils.fromJson(msg, GetChannelResp.class);


                // A talk user id of 0 ends the lock before any login.
                if (resp.data.talk_user_id == 0) {
                    showToast("锁定失败");
                    FileLogger.getInstance().writeLog("锁定失败：id为0");
                    return;
                }
                // Logs in to the talk service with the returned talk user id as text. Only
                // RejectType.None goes on to enter the channel.
                DeviceManager.getInstance().login(resp.data.talk_user_id + "", PTT_PASSWORD, new RejectCallback() {
                    @Override
                    public void onRejected(ServerProto.Reject.RejectType errCode) {
                        if (errCode == ServerProto.Reject.RejectType.None) {
                            DeviceManager.getInstance().enterChannel(resp.data.talk_channel_id, new ChannelCallback() {

                                @Override
                                public void onChannel(Channel channel) {

                                    //查找是否有此session
                                    for (ConversationItem item : adapter.getData()) {
                                        if (item.conversation.getPeer().equals(peerId)) {
                                            AppPrefs.getInstance().lockConvId = item.conversation.getPeer();
                                            AppPrefs.getInstance().lockConvType = item.conversation.getType();
                                            AppPrefs.getInstance().setLockConvId(AppPrefs.getInstance().lockConvId);
                                            AppPrefs.getInstance().setLockConvType(AppPrefs.getInstance().lockConvType.ordinal() + "");
                                            adapter.notifyDataSetChanged();

                                            FileLogger.getInstance().writeLog("锁定成功：" + resp.data.talk_user_id + "|||" + resp.data.talk_channel_id);
                                        }
                                    }
                                }
                            }, new PermissionDeniedCallback() {
                                @Override
                                public void onPermissionDenied(String status, int count) {
                                    showToast(status == null ? "锁定失败" : "锁定失败，" + status);
                                    FileLogger.getInstance().writeLog(status == null ? "锁定失败" : "锁定失败，" + status);
                                }
                            });
                        } else {
                            BaseActivity activity = (BaseActivity) getActivity();
                            // When getActivity() is null the call throws and the catch absorbs it,
                            // so only the log line remains.
                            try {
                                activity.showToast("锁定失败");
                            } catch (Exception ignore) {
                            }
                            FileLogger.getInstance().writeLog("锁定失败");
                        }
                    }

                }, TalkerApplication.getInstance());
            }
        });
    }

    // getActivity() is null once the fragment is detached; the toast is skipped then.
    private void showToast(String text) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.showToast(text);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rereads the conversation list and cancels every notification the app has
        // shown.
        refreshConversations();
        notificationManager.cancelAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //如果账号没登入，跳转到登入界面
        if (UserModel.getUserModel() == null) {
            // The login screen is started, but setup still continues. The user-model checks in
            // refreshConversations and before initStorage cover the missing user.
            LoginActivity.start(getContext());

        }
        //注册事件 (once: the view is made again when the fragment returns from the back stack)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        //获取已锁频列表
        AppPrefs.getInstance().fetchLockedConversations();
        // getActivity() is used without a null check, so the fragment must be attached here.
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LayoutInflater.from(getActivity()).inflate(R.layout.fragment_message, contentView);

        //展现聊天 对话框
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with no data; refreshConversations fills it.
        adapter = new MessageAdapter(getActivity(), null);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter1, View view1, int position) {
                // Builds the chat target. Group conversations use the group name, and C2C uses the
                // item's user name, or "" when the item has no user.
                ConversationItem item = (ConversationItem) adapter1.getItem(position);
                ChatModel model = new ChatModel();
                model.convType = item.conversation.getType().ordinal();
                model.convId = item.conversation.getPeer();
                model.conversationType = item.conversation.getType();
                if (model.convType != TIMConversationType.C2C.ordinal()) {
                    model.chatWith = item.conversation.getGroupName();
                } else {
                    model.chatWith = item.user != null ? item.user.user_name : "";
                }
                ChatActivity.start(getActivity(), model);
            }
        });
        recyclerView.setAdapter(adapter);

        //用当前用户的 userId 初始化IM存储
        //initStorage 对IM SDK 进行初始化
        if (UserModel.getUserModel() != null) {
            // When storage is ready the list is refreshed again, on top of the refresh onResume
            // does.
            TIMManager.getInstance().initStorage(UserModel.getUserModel().userId, new TIMCallBack() {
                @Override
                public void onError(int code, String msg) {
                    FileLogger.getInstance().writeLog("IM初始化失败：" + msg + "|||" + code);
                }

                @Override
                public void onSuccess() {
                    FileLogger.getInstance().writeLog("IM初始化成功");
                    //初始化成功后，更新会话列表
                    refreshConversations();
                }
            });
        }
        return view;
    }

    @Override
    public void setActivityTitle(String title) {
        this.title = title;
        super.setActivityTitle(title);
    }
}
