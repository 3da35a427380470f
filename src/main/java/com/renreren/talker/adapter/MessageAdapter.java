/*
 * Binds the conversation list, where each ConversationItem wraps an IM SDK conversation. Each row
 * shows the peer's name and avatar, a one-line summary of the last message, an unread badge, the
 * time, a swipe menu that deletes in two taps, and a push-to-talk lock icon. Names and avatars
 * arrive asynchronously, so the bind helpers show whatever is available and ask for a rebind once
 * a request reports back. Each item's menuState is shared by the swipe listener, the menu buttons
 * and the row touch listener that closes open rows. The static bindLockIcon and lockChannel pick
 * the lock icon from AppPrefs.lockConvId and DeviceManager. lockChannel runs the lock chain in
 * order: server channel request, talk login, channel entry, then saving the locked conversation.
 */
package com.renreren.talker.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ChannelCallback;
import com.renreren.talker.callback.ConnStateCallback;
import com.renreren.talker.callback.PermissionDeniedCallback;
import com.renreren.talker.callback.RejectCallback;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.StringFlagHolder;
import com.renreren.talker.fragment.MessageFragment;
import com.renreren.talker.item.ConversationItem;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.req.ExitTalkUserReq;
import com.renreren.talker.model.req.GetChannelReq;
import com.renreren.talker.model.resp.GetChannelResp;
import com.renreren.talker.model.resp.GetGroupHeadInfoResp;
import com.renreren.talker.model.resp.GroupHeadInfo;
import com.renreren.talker.order.CircleTransform;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.DateFormatter;
import com.renreren.talker.util.FileLogger;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.util.LogUtils;
import com.renreren.talker.util.StringUtils;
import com.renreren.talker.util.DeviceManager;
import com.renreren.talker.util.ListUtils;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.utils.ServerProto;
import com.matrixxun.starry.badgetextview.MaterialBadgeTextView;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupTipsElem;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.TIMVideoElem;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfoResult;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 消息页
 */
public class MessageAdapter extends BaseQuickAdapter<ConversationItem, BaseViewHolder> {

    /**
     * Maps a group peer id to the name fetched from TIMGroupManager. It is created on the first
     * put, so a lookup before any fetch finds nothing.
     */
    private Map<String, String> groupNameCache;

    /**
     * mContext feeds CombineBitmap for group avatars, and convertItem casts it to BaseActivity, so
     * it must be one.
     */
    public MessageAdapter(Context mContext, List<ConversationItem> data) {
        super(R.layout.item_message, data);
        this.mContext = mContext;
    }

    @Override
    public void setNewData(List<ConversationItem> data) {
        super.setNewData(data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ConversationItem item) {

        convertItem(helper, item);
    }

    @Override
    public void setData(int index, ConversationItem data) {

        setItemData(index, data);
    }

    /**
     * Goes straight to super.setData; because the overridden setData delegates here, calling
     * setData instead would recurse without end.
     */
    public void setItemData(int index, ConversationItem data) {

        super.setData(index, data);
    }

    /**
     * Only the first element of the last message decides the summary. Text yields its own text,
     * custom elements are rendered by ChatAdapter, and voice, group-tip, image and video get
     * bracketed labels. Any other element type, or a conversation with no last message, yields an
     * empty string.
     */
    private String getLastMessageSummary(TIMConversation tlmConv) {
        String message = "";
        TIMMessage lastMsg = tlmConv.getLastMsg();
        if (lastMsg != null) {
            TIMElem elem = lastMsg.getElement(0);
            if (elem instanceof TIMTextElem) {
                message = ((TIMTextElem) elem).getText();
            } else if (elem instanceof TIMSoundElem) {
                message = "[语音]";
            } else if (elem instanceof TIMGroupTipsElem) {
                message = "[群信息变更]";
            } else if (elem instanceof TIMImageElem) {
                message = "[图片]";
            } else if (elem instanceof TIMVideoElem) {
                message = "[视频]";
            } else if (elem instanceof TIMCustomElem) {
                message = ChatAdapter.getCustomMessageText((TIMCustomElem) elem);
            }
        }
        return message;
    }

    /**
     * Returns null both before the map exists and for an unknown peer; bindGroupInfo treats null
     * as "fetch it".
     */
    private String getCachedGroupName(String peer) {
        if (groupNameCache == null)
            return null;

        return groupNameCache.get(peer);
    }

    private void cacheGroupName(String peer, String groupName) {
        if (groupNameCache == null) {
            groupNameCache = new HashMap<>();
        }

        groupNameCache.put(peer, groupName);
    }

    /**
     * The value getUserInfo returns at once, possibly null, is stored on the item and shown. When
     * the request later reports a flag result, the row at position is rebound, which calls this
     * again. position is the index from getData().indexOf, so getItem(position) is the bound item.
     */
    private void bindUserInfo(BaseViewHolder holder, String peer, int position) {
        ConversationItem item = getItem(position);
        UserInfo userInfo = com.renreren.talker.util.ApiClient.getInstance().getUserInfo(peer, new ResultCallback() {
            @Override
            public void onStringResult(String requestCode, String msg, String data) {

            }

            @Override
            public void onFlagResult(String requestCode, String msg, boolean success) {
                notifyItemChanged(position);
            }
        });
        item.user = userInfo;

        if (userInfo != null) {
            holder.setText(R.id.tv_title, userInfo.user_name);
            ImageView imageView = holder.getView(R.id.iv_head);
            ImageUtils.loadHeadImage(userInfo.file_name_head, imageView);
        }
    }

    /**
     * Everything here, title included, is skipped while getGroupHeadInfo returns null; its flag
     * callback rebinds the row so a later pass can fill it in. Title order: the conversation's own
     * group name, then the cached name, else a group-info request whose result lands in the cache.
     */
    private void bindGroupInfo(BaseViewHolder holder, String peer, int position) {

        ConversationItem item = getItem(position);


        final GetGroupHeadInfoResp resp = com.renreren.talker.util.ApiClient.getInstance().getGroupHeadInfo(peer, new ResultCallback() {
            @Override
            public void onStringResult(String requestCode, String msg, String data) {

            }

            @Override
            public void onFlagResult(String requestCode, String msg, boolean success) {
                notifyItemChanged(position);
            }
        });
        if (resp != null) {
            if (StringUtils.isEmpty(item.conversation.getGroupName())) {
                String cachedGroupName = getCachedGroupName(item.conversation.getPeer());
                if (cachedGroupName == null) {
                    List<String> groupList = new ArrayList<>();
                    groupList.add(item.conversation.getPeer());
                    // Only one id is requested, so the first result is the group's.
                    // notifyDataSetChanged then rebinds every row, and each row reads the cache on
                    // that pass.
                    TIMGroupManager.getInstance().getGroupInfo(groupList, new TIMValueCallBack<List<TIMGroupDetailInfoResult>>() {
                        @Override
                        public void onError(int code, String desc) {

                        }

                        @Override
                        public void onSuccess(List<TIMGroupDetailInfoResult> lstGrop) {
                            handleGroupInfos(lstGrop);
                        }

                        public void handleGroupInfos(List<TIMGroupDetailInfoResult> infoList) {
                            if (!ListUtils.isListEmpty(infoList)) {
                                cacheGroupName(item.conversation.getPeer(), infoList.get(0).getGroupName());
                                notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    holder.setText(R.id.tv_title, cachedGroupName);
                }
            } else {
                holder.setText(R.id.tv_title, item.conversation.getGroupName());
            }

            ImageView imageView = holder.getView(R.id.iv_head);
            List<String> urls = new ArrayList<>();
            // One tile URL per member: a non-empty file_name_head becomes baseUrl + "file/" +
            // name, and an empty one becomes the default head image. For example, three members
            // with one empty name give two file URLs and one default URL, so three tiles are
            // combined.
            for (GroupHeadInfo info : resp.data) {
                if (info.file_name_head.length() > 0) {
                    urls.add(ApiClient.getInstance().baseUrl + "file/" + info.file_name_head);
                } else {
                    urls.add(ApiClient.getInstance().baseUrl + "img/im/head_default_new.png");
                }
            }
            // Composes the tiles into one 90-size image with a 3-unit light gray gap, using
            // CircleTransform as the layout and ic_head_small until loading finishes.
            com.g.a.CombineBitmap.init(mContext).
                    setLayoutManager(new CircleTransform()).
                    setSize(90).
                    setGap(3).
                    setGapColor(Color.parseColor("#E8E8E8")).
                    setPlaceholder(R.mipmap.ic_head_small).
                    setUrls(urls.toArray(new String[urls.size()])).
                    setImageView(imageView).
                    build();
        }
    }

    /**
     * The item's menuState is the row's swipe-menu state: 0 after
     * swipe callback c, 1 after callback d, and 2 once tv_menu1 was tapped. The badge uses the
     * conversation's own unread number instead.
     */
    protected void convertItem(BaseViewHolder holder, ConversationItem item) {
        final SwipeHorizontalMenuLayout sml = (SwipeHorizontalMenuLayout) holder.getView(R.id.sml);
        final TextView tv_menu1 = (TextView) holder.getView(R.id.tv_menu1);
        final TextView tv_menu3 = (TextView) holder.getView(R.id.tv_menu3);

        // Holders are reused, so a closed item must close a menu that the holder may still show
        // for another item. Items in state 1 or 2 keep their open menu.
        if (item.menuState == 0) {
            sml.smoothCloseMenu();
        }


        // 对于最后一个，特意隐藏下面的分割线
        // The bound item's own index: getAdapterPosition() is RecyclerView.NO_POSITION (-1) while
        // an update is pending, and the bind helpers look the item up by this index.
        final int adapterPosition = getData().indexOf(item);
        // BaseViewHolder.setGone's boolean means "visible". With 5 items, only index 4 gets v_line
        // set to GONE.
        if (adapterPosition == getData().size() - 1) {
            holder.setGone(R.id.v_line, false);
        } else {
            holder.setGone(R.id.v_line, true);
        }


        // Only C2C conversations use user info; every other type goes through the group path.
        if (item.conversation.getType() == TIMConversationType.C2C) {
            bindUserInfo(holder, item.conversation.getPeer(), adapterPosition);
        } else {
            bindGroupInfo(holder, item.conversation.getPeer(), adapterPosition);
        }

        holder.setText(R.id.tv_message, getLastMessageSummary(item.conversation));

        // A count of 0 hides the badge; otherwise the number is shown as text, so 12 unread shows
        // "12".
        if (item.conversation.getUnreadMessageNum() == 0) {
            //不显示
            holder.setGone(R.id.badge_view, false);
        } else {
            holder.setGone(R.id.badge_view, true);
            MaterialBadgeTextView badge = holder.getView(R.id.badge_view);
            badge.setBadgeCount("" + item.conversation.getUnreadMessageNum());
        }

        final TIMMessage lastMsg = item.conversation.getLastMsg();
        if (lastMsg != null) {

            // timestamp() is in seconds and Date needs milliseconds; the product is a long, so
            // 1,000 s becomes 1,000,000 ms.
            holder.setText(R.id.tv_time, DateFormatter.formatTime(new Date(lastMsg.timestamp() * 1000)));
        } else {
            holder.setText(R.id.tv_time, "");
        }

        final View arl_lock = holder.getView(R.id.arl_lock);

        // The lock icon is hidden only for a C2C peer named exactly "admin"; a group with that
        // peer id still shows it.
        if (item.conversation.getType() == TIMConversationType.C2C &&
                "admin".equals(item.conversation.getPeer())) {
            arl_lock.setVisibility(View.GONE);
        } else {
            arl_lock.setVisibility(View.VISIBLE);
        }

        // bindLockIcon calls onUnlock after a lock is released and onLock after a channel is
        // entered. Here both just post a refresh.
        bindLockIcon(arl_lock, false, item.conversation.getPeer(), item.conversation.getType(), (BaseActivity) mContext,
                R.mipmap.ic_lock, R.mipmap.ic_lock_none, new LockCallback() {
                    @Override
                    public void onLock() {
                        MessageFragment.postRefreshEvent();
                    }

                    @Override
                    public void onUnlock() {
                        MessageFragment.postRefreshEvent();
                    }
                });

        // 点击后显示删除按钮
        tv_menu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete needs two taps. The first tap swaps tv_menu1 for tv_menu3 and sets state
                // 2, which is non-zero, so the touch listener on another row still treats this row
                // as open.
                item.menuState = 2;
                tv_menu1.setVisibility(View.GONE);
                tv_menu3.setVisibility(View.VISIBLE);
            }
        });

        // 删除
        tv_menu3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the row at the holder's current position rather than the bind-time
                // index, because rows above it may have been removed since the bind.
                TIMManager.getInstance().deleteConversation(item.conversation.getType(), item.conversation.getPeer());
                remove(holder.getAdapterPosition());

                // If the deleted conversation is the locked one, a StringFlagHolder with flag true
                // is posted and the stored lock is cleared. A null lockConvId never matches.
                if (item.conversation.getPeer().equals(AppPrefs.getInstance().lockConvId)) {
                    StringFlagHolder stringFlagHolder = new StringFlagHolder();
                    stringFlagHolder.flag = true;
                    EventBus.getDefault().post(stringFlagHolder);
                    AppPrefs.getInstance().clearLockedConversation();
                }

                // Reads the conversation's local messages with a count of Integer.MAX_VALUE and no
                // anchor message, then removes each one returned; errors are ignored.
                TIMManager.getInstance().getConversation(item.conversation.getType(), item.conversation.getPeer()).
                        getLocalMessage(Integer.MAX_VALUE, null, new TIMValueCallBack<List<TIMMessage>>() {

                            @Override
                            public void onSuccess(List<TIMMessage> msgList) {
                                removeMessages(msgList);
                            }

                            @Override
                            public void onError(int code, String errInfo) {
                            }


                            private void removeMessages(List<TIMMessage> msgList) {
                                for (TIMMessage msg : msgList) {
                                    msg.remove();
                                }
                            }
                        });
            }
        });

        // 给没滑动的Item添加点击事件
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A press on a closed row resets the first open row it finds to 0 and rebinds it,
                // which closes its menu through smoothCloseMenu. At most one row is reset per
                // press. Both branches return false, so the press still reaches the row's own
                // click and swipe handling.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN &&
                        item.menuState == 0) {
                    for (int i = 0; i < getData().size(); i++) {
                        ConversationItem conversationItem = getData().get(i);
                        if (conversationItem.menuState != 0) {
                            conversationItem.menuState = 0;
                            notifyItemChanged(i);
                            return false;
                        }
                    }
                }
                return false;
            }
        });

        sml.setSwipeListener(new com.tubb.smrv.listener.SwipeSwitchListener() {
            @Override
            public void beginMenuClosed(com.tubb.smrv.SwipeMenuLayout swipeMenuLayout) {
            }

            @Override
            public void beginMenuOpened(com.tubb.smrv.SwipeMenuLayout swipeMenuLayout) {
            }

            @Override
            public void endMenuClosed(com.tubb.smrv.SwipeMenuLayout swipeMenuLayout) {
                // A finished close puts the row back to its first menu button, so the next swipe
                // shows tv_menu1 again, not the delete button.
                item.menuState = 0;
                tv_menu1.setVisibility(View.VISIBLE);
                tv_menu3.setVisibility(View.GONE);
            }

            @Override
            public void endMenuOpened(com.tubb.smrv.SwipeMenuLayout swipeMenuLayout) {
                item.menuState = 1;
            }
        });
    }


    /**
     * onLock runs on the main looper after the channel is entered and the lock is saved. onUnlock
     * runs on whatever thread delivers the connection-state change.
     */
    public interface LockCallback {
        void onLock();

        void onUnlock();
    }

    /**
     * When isRootView is true, rootView must itself be the ImageView; otherwise the icon is its
     * iv_talk child. iconLock is shown only while in a channel and only for the locked peer.
     * Tapping the locked peer unlocks: the exitTalkUser request, then quitChannel, then clearing
     * the stored lock and calling onUnlock. callback is used there without a null check, so it
     * must be non-null. Tapping any other peer, or tapping while not in a channel, runs
     * lockChannel.
     */
    public static void bindLockIcon(View rootView, boolean isRootView, final String peer, final TIMConversationType type,
                                    final BaseActivity activity, final int iconLock, final int iconNone, final LockCallback callback) {
        ImageView iv_talk = (ImageView) (isRootView ? rootView : rootView.findViewById(R.id.iv_talk));

        if (DeviceManager.getInstance().isInChannel()) {
            if (peer.equals(AppPrefs.getInstance().lockConvId)) {
                iv_talk.setImageResource(iconLock);
            } else {
                iv_talk.setImageResource(iconNone);
            }

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (peer.equals(AppPrefs.getInstance().lockConvId)) {
                        ExitTalkUserReq req = new ExitTalkUserReq();
                        ApiClient.getInstance().postRequest("userChannel/exitTalkUser", req, false, new ResultCallback() {
                            @Override
                            public void onStringResult(String requestCode, String msg, String data) {
                                activity.showToast("取消锁定失败");
                                FileLogger.getInstance().writeLog("取消锁定失败");
                            }

                            @Override
                            public void onFlagResult(String requestCode, String msg, boolean success) {
                                DeviceManager.getInstance().quitChannel(new ConnStateCallback() {
                                    @Override
                                    public void onConnStateChanged(InterpttService.ConnState state) {
                                        AppPrefs.getInstance().clearLockedConversation();
                                        callback.onUnlock();
                                        FileLogger.getInstance().writeLog("取消锁定成功");
                                    }
                                });
                            }
                        });
                    } else {
                        lockChannel(peer, type, activity, callback);
                    }
                }
            });
        } else {
            iv_talk.setImageResource(iconNone);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lockChannel(peer, type, activity, callback);
                }
            });
        }
    }

    /**
     * If either record-audio or storage permission is missing, both are requested with request
     * code 0 and false is returned at once. The request completes later, so the lock attempt stops
     * and needs another tap after the user grants.
     */
    private static boolean checkRecordPermissions(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Aborts before any request when permissions are missing (checked only with a non-null
     * activity) or when type is null. Both request fields come from the peer and type.ordinal(),
     * so they depend on the declaration order of TIMConversationType.
     */
    public static void lockChannel(final String peer, TIMConversationType type, final BaseActivity activity, final LockCallback callback) {
        if (activity != null && !checkRecordPermissions(activity)) {
            return;
        }

        if (type == null) {
            return;
        }

        GetChannelReq req = new GetChannelReq();
        req.user_channel_id = DeviceManager.getInstance().getConversationKey(peer, type.ordinal());
        req.source_id = DeviceManager.getInstance().buildConversationName(peer, type.ordinal());

        ApiClient.getInstance().postRequest("userChannel/requestUserChannel", req, false, new ResultCallback() {
            @Override
            public void onStringResult(String requestCode, String msg, String data) {
                // A string result is failure: the toast appends the server message when there is
                // one. A data value of "-2" also logs a line and plays the check-network sound.
                if (activity != null) {
                    activity.showToast(msg == null ? "锁定失败" : "锁定失败，" + msg);
                }

                if ("-2".equals(data)) {
                    FileLogger.getInstance().writeLog("网络异常提示...");

                    DeviceManager.getInstance().playSound(R.raw.please_check_net);
                }
            }

            @Override
            public void onFlagResult(String requestCode, String msg, boolean success) {
                // On success the response JSON arrives in msg. A talk_user_id of 0 counts as
                // failure, and any other id is used as the talk login name, as a decimal string,
                // with the shared PTT_PASSWORD.
                final GetChannelResp resp = JsonUtils.fromJson(msg, GetChannelResp.class);

                if (resp.data.talk_user_id == 0) {
                    if (activity != null) {
                        activity.showToast("锁定失败");
                        FileLogger.getInstance().writeLog("锁定失败：id为0");
                    }
                } else {
                    DeviceManager.getInstance().login("" + resp.data.talk_user_id, MessageFragment.PTT_PASSWORD, new RejectCallback() {
                        @Override
                        public void onRejected(ServerProto.Reject.RejectType rejectType) {
                            // Only RejectType.None counts as a successful login; every other
                            // reject type ends in a generic failure toast and log line.
                            if (rejectType == ServerProto.Reject.RejectType.None) {
                                LogUtils.log("login success");
                                DeviceManager.getInstance().enterChannel(resp.data.talk_channel_id,
                                        new ChannelCallback() {
                                            @Override
                                            public void onChannel(Channel channel) {

                                                FileLogger.getInstance().writeLog("锁定成功：" + resp.data.talk_user_id + "|||" + resp.data.talk_channel_id);

                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The in-memory lock fields are set first and then
                                                        // persisted from them, with the type saved as its
                                                        // ordinal in string form. onLock fires only after
                                                        // both are stored.
                                                        AppPrefs.getInstance().lockConvId = peer;
                                                        AppPrefs.getInstance().lockConvType = type;

                                                        //存入本地
                                                        AppPrefs.getInstance().setLockConvId(AppPrefs.getInstance().lockConvId);
                                                        AppPrefs.getInstance().setLockConvType("" + AppPrefs.getInstance().lockConvType.ordinal());

                                                        if (callback != null) {
                                                            callback.onLock();
                                                        }
                                                    }
                                                });
                                            }
                                        }, new PermissionDeniedCallback() {
                                            @Override
                                            public void onPermissionDenied(final String errMsg, int code) {

                                                // The toast is posted to the main looper, while the
                                                // log line is written from the thread that delivered
                                                // onPermissionDenied.
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (activity != null) {
                                                            activity.showToast(errMsg == null ? "锁定失败" : "锁定失败，" + errMsg);
                                                        }
                                                    }
                                                });

                                                // The log line carries the same text as the toast,
                                                // behind its own prefix.
                                                FileLogger.getInstance().writeLog("锁定失败：" + (errMsg == null ? "锁定失败" : "锁定失败，" + errMsg));
                                            }
                                        });
                            } else {

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity != null) {
                                            activity.showToast("锁定失败");
                                        }
                                    }
                                });

                                FileLogger.getInstance().writeLog("锁定失败");
                            }
                        }
                    }, activity == null ? null : activity.getApplicationContext());
                }
            }
        });
    }
}
