/*
 * Sets up the Tencent IM SDK and its TUIKit layer and turns SDK callbacks into EventBus events for
 * the rest of the app. init has to run before other IM use: it attaches status, connection,
 * refresh, group and revoke listeners to a user config, registers it, then initialises TUIKit, the
 * video call helper and the message listener. Every incoming batch goes through handleNewMessages,
 * which acts on custom and voice elements, may raise a notification, and then passes the whole
 * list to EventBus, OrderManager and VideoCallManager. The public path fields describe a folder
 * tree under external storage, which createDirectories builds.
 */
package com.renreren.talker.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.renreren.talker.activity.login.LoginActivity;
import com.renreren.talker.base.ActivityStack;
import com.renreren.talker.base.TalkerApplication;
import com.renreren.talker.event.ConnStateHolder;
import com.renreren.talker.event.ConversationListHolder;
import com.renreren.talker.event.GroupChangedHolder;
import com.renreren.talker.event.ConnectedHolder;
import com.renreren.talker.event.MessageListHolder;
import com.renreren.talker.helper.VideoCallManager;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.MsgCustomModel;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.order.NotificationHelper;
import com.renreren.talker.order.OrderManager;
import com.renreren.talker.view.CenterToast;
import com.tencent.imsdk.TIMConnListener;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMGroupEventListener;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupTipsElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMOfflinePushSettings;
import com.tencent.imsdk.TIMRefreshListener;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserStatusListener;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupMemberResult;
import com.tencent.imsdk.ext.message.TIMMessageLocator;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tencent.qcloud.tim.uikit.config.CustomFaceConfig;
import com.tencent.qcloud.tim.uikit.config.GeneralConfig;
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImManager {
    private static ImManager instance;
    /**
     * Fixed when the singleton is built; every path below is built from it by string
     * concatenation.
     */
    public String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    public String appDir = storageRoot + "/com.example.talker";
    public String recordDir = appDir + "/record/";
    public String recordDownloadDir = appDir + "/record/download/";
    public String videoDownloadDir = appDir + "/video/download/";
    public String imageDir = appDir + "/image/";
    /**
     * Built from imageDir, which already ends in a slash; the others are built from appDir with a
     * leading slash.
     */
    public String imageDownloadDir = imageDir + "download/";
    public String mediaDir = appDir + "/media";
    public String fileDownloadDir = appDir + "/file/download/";
    public String crashDir = appDir + "/crash/";
    /**
     * Written only by the connection listener: true after onConnected, false after onDisconnected,
     * and false before the first callback.
     */
    private boolean connected;

    public static ImManager getInstance() {
        if (instance == null) {
            synchronized (ImManager.class) {
                if (instance == null) {
                    instance = new ImManager();
                }
            }
        }
        return instance;
    }

    private ImManager() {
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Static so the anonymous listeners can post the new network status directly.
     */
    private static void postConnState(ConnStateHolder.NetStatus status) {
        ConnStateHolder holder = new ConnStateHolder();
        holder.status = status;
        EventBus.getDefault().post(holder);
    }

    public void init(final Context context) {
        // The same number goes to TUIKit.init below, and this config object is handed to TUIKit
        // through setSdkConfig.
        TIMSdkConfig config = new TIMSdkConfig(1400212288);
        config.enableLogPrint(false);
        TIMManager.getInstance().init(context, config);

        TIMUserConfig userConfig = new TIMUserConfig();
        // Forced offline and expired signature end alike: the stored user is cleared and, if an
        // activity is on top, the login screen opens from it; with none, only the toast and the
        // log entry happen.
        userConfig.setUserStatusListener(new TIMUserStatusListener() {
            @Override
            public void onForceOffline() {
                FileLogger.getInstance().writeLog("用户状态监听返回：账号在其他终端登录");
                CenterToast.show(TalkerApplication.getInstance(), "账号在其他终端登录");
                UserModel.setUserModel(null);
                if(ActivityStack.currentActivity() != null) {
                    LoginActivity.start(ActivityStack.currentActivity());
                }
            }

            @Override
            public void onUserSigExpired() {
                CenterToast.show(TalkerApplication.getInstance(), "登录信息过期");
                FileLogger.getInstance().writeLog("登录信息过期");
                UserModel.setUserModel(null);
                if(ActivityStack.currentActivity() != null) {
                    LoginActivity.start(ActivityStack.currentActivity());
                }
            }
        });

        userConfig.setConnectionListener(new TIMConnListener() {
            @Override
            public void onConnected() {
                FileLogger.getInstance().writeLog("网连来了");
                // The flag is set before the events are posted, so subscribers calling isConnected
                // already see true.
                connected = true;
                postConnState(ConnStateHolder.NetStatus.TNet_Status_Succ);
                ConnectedHolder holder = new ConnectedHolder();
                // A second, payload-less event follows the status event on every connection.
                EventBus.getDefault().post(holder);
            }

            @Override
            public void onDisconnected(int i, String s) {
                FileLogger.getInstance().writeLog("网断来了："+s+"|||"+i);
                connected = false;
                postConnState(ConnStateHolder.NetStatus.TNet_Status_Disconnect);
            }

            @Override
            public void onWifiNeedAuth(String s) {
                FileLogger.getInstance().writeLog("网需要认证："+s);
            }
        });

        userConfig.setRefreshListener(new TIMRefreshListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onRefreshConversation(List<TIMConversation> conversations) {
                // Forwards the SDK's changed-conversation list as given; onRefresh posts nothing.
                ConversationListHolder holder = new ConversationListHolder();
                holder.conversations = conversations;
                EventBus.getDefault().post(holder);
            }
        });

        userConfig.setGroupEventListener(new TIMGroupEventListener() {
            @Override
            public void onGroupTipsEvent(TIMGroupTipsElem elem) {
                // Any group tips event, whatever its kind, becomes one empty GroupChangedHolder.
                GroupChangedHolder emptyHolder = new GroupChangedHolder();
                EventBus.getDefault().post(emptyHolder);
            }
        });

        userConfig.setMessageRevokedListener((locator -> {
            onMessageRevoked(locator);
        }));

        // Registered only after every listener has been attached to userConfig.
        TIMManager.getInstance().setUserConfig(userConfig);

        TUIKitConfigs configs = TUIKit.getConfigs();
        configs.setSdkConfig(config);
        configs.setCustomFaceConfig(new CustomFaceConfig());
        configs.setGeneralConfig(new GeneralConfig());
        TUIKit.init(context, 1400212288, configs);

        VideoCallManager.getInstance(context).resetTrtcListener();

        // Every incoming batch goes to handleNewMessages, whose false result is passed back to the
        // SDK.
        TIMManager.getInstance().addMessageListener(message -> handleNewMessages(context, message));

        TIMManager.getInstance().getOfflinePushSettings(new TIMValueCallBack() {
            @Override
            public void onSuccess(Object result) {
                handleSettings((TIMOfflinePushSettings) result);
            }

            public void handleSettings(TIMOfflinePushSettings settings) {
                // Switches offline push off on the fetched settings object; a failed fetch is
                // ignored.
                settings.setEnabled(false);
            }

            @Override
            public void onError(int i, String s) {
            }
        });
    }

    private static void onMessageRevoked(TIMMessageLocator locator) {
    }

    /**
     * Each message has its own try block, so one that throws is skipped silently and the rest
     * still run; the posts after the loop happen for the whole batch either way.
     */
    private boolean handleNewMessages(Context mContext, List list) {
        for (int i = 0; i < list.size(); i++) {
            try {
                TIMMessage message = (TIMMessage) list.get(i);

                // Read again for each message, so a setting changed mid-batch affects later
                // messages.
                boolean  isSilence = AppPrefs.getInstance().isSilenceMode();
                boolean  isReceive = AppPrefs.getInstance().isNewMessageReceive();

                // Only the first element of each message is examined.
                TIMElem timElem = message.getElement(0);
                if (timElem instanceof TIMCustomElem) {
                    TIMCustomElem customElem = (TIMCustomElem) timElem;
                    String ext = new String(customElem.getData());
                    MsgCustomModel model = JsonUtils.fromJson(ext, MsgCustomModel.class);
                    // Types 1 and 2 do nothing here; a payload that fails to parse ends in the
                    // catch below.
                    if (model.type == 1) {

                    } else if (model.type == 2) {

                    } else if (model.type == 3) {
                        // For type 3 the inner JSON names a member and a group; the member is
                        // invited to that group, and only after the invite succeeds is a type 4
                        // message carrying the same ChatModel sent to that member as an online
                        // message.
                        final ChatModel chatModel = JsonUtils.fromJson(model.ext, ChatModel.class);
                        ArrayList<String> ids = new ArrayList<>();
                        ids.add(chatModel.memberId);
                        TIMValueCallBack callBack = new TIMValueCallBack<List<TIMGroupMemberResult>>() {
                            @Override
                            public void onSuccess(List<TIMGroupMemberResult> timGroupMemberResults) {
                                TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, chatModel.memberId);

                                MsgCustomModel modelReply = new MsgCustomModel();
                                modelReply.type = 4;
                                modelReply.ext = JsonUtils.toJson(chatModel);
                                String text = JsonUtils.toJson(modelReply);

                                TIMMessage message = new TIMMessage();
                                TIMCustomElem custom = new TIMCustomElem();
                                custom.setData(text.getBytes());
                                message.addElement(custom);
                                // The send result is not acted on; both callbacks are empty.
                                conversation.sendOnlineMessage(message, new TIMValueCallBack() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        onSendSuccess((TIMMessage) result);
                                    }

                                    public void onSendSuccess(TIMMessage message) {

                                    }
                                    @Override
                                    public void onError(int code, String reason) {
                                    }
                                });

                            }

                            @Override
                            public void onError(int i, String s) {

                            }
                        };
                        // Invite errors are dropped, so no type 4 message goes out then.
                        TIMGroupManager.getInstance().inviteGroupMember(chatModel.convId, ids, callBack);
                    }
                } else if (timElem instanceof TIMSoundElem) {
                    TIMSoundElem soundElem = (TIMSoundElem) timElem;

                    // Voice clips are cached as uuid plus ".aac" in recordDownloadDir and
                    // downloaded only when that file is missing, with no result callbacks.
                    String record = ImManager.getInstance().recordDownloadDir + soundElem.getUuid() + ".aac";
                    File recordFile = new File(record);
                    if (!recordFile.exists()) {
                        soundElem.getSoundToFile(record, null, null);
                    }
                }

                // A notification is considered when the app's own activity is not on top or its
                // process is in the background, and only if silence mode is off and new-message
                // receipt is on.
                if (!AppPrefs.getInstance().isTopActivityOfApp(mContext) || AppPrefs.getInstance().isAppInBackground(mContext)) {
                    if( !isSilence && isReceive)
                    {
                        // When the manufacturer matches this literal, ignoring case, an unread
                        // badge is shown instead of a notification.
                        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER.toLowerCase()))
                            NotificationHelper.getInstance(mContext).showUnreadBadge(mContext);
                        else
                            NotificationHelper.getInstance(mContext).showUnreadNotification(mContext);
                    }
                }
            } catch (Exception ignore) {
            }
        }

        // The whole list, including messages that threw above, is posted once per batch.
        MessageListHolder holder = new MessageListHolder();
        holder.messages = list;
        EventBus.getDefault().post(holder);

        OrderManager.getInstance().onNewMessages(list);
        VideoCallManager.getInstance(mContext).onMessagesReceived(list);
        return false;
    }

    /**
     * mkdirs also creates missing parents such as appDir; existing folders are left alone and a
     * failed mkdirs is not reported. imageDir itself is created only as the parent of
     * imageDownloadDir.
     */
    public void createDirectories() {
        File file = new File(mediaDir);
        if (!file.exists())
            file.mkdirs();

        file = new File(recordDir);
        if (!file.exists())
            file.mkdirs();

        file = new File(recordDownloadDir);
        if (!file.exists())
            file.mkdirs();

        file = new File(videoDownloadDir);
        if (!file.exists())
            file.mkdirs();

        file = new File(imageDownloadDir);
        if (!file.exists())
            file.mkdirs();

        file = new File(fileDownloadDir);
        if (!file.exists())
            file.mkdirs();

        file = new File(crashDir);
        if (!file.exists())
            file.mkdirs();
    }
}
