package com.renreren.talker.order;

import com.renreren.talker.model.Order;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.ImManager;
import com.renreren.talker.util.LogUtils;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMSoundElem;

import java.io.File;
import java.util.List;

/**
 * Keeps the latest order: the newest voice message another member sent to a group. The headset's
 * order key plays it again.
 */
public class OrderManager {
    private static OrderManager instance;
    private Order currentOrder;
    private TIMSoundElem currentSound;

    public static synchronized OrderManager getInstance() {
        if (instance == null) {
            instance = new OrderManager();
        }
        return instance;
    }

    public void onNewMessages(List<TIMMessage> messages) {
        if (messages == null) {
            return;
        }
        for (TIMMessage message : messages) {
            TIMConversation conversation = message.getConversation();
            TIMElem elem = message.getElement(0);
            if (message.isSelf() || conversation == null || conversation.getType() != TIMConversationType.Group
                    || !(elem instanceof TIMSoundElem)) {
                continue;
            }
            if (currentOrder != null && currentOrder.time > message.timestamp()) {
                continue;
            }
            Order order = new Order();
            order.messageId = String.valueOf(message.getMsgUniqueId());
            order.conversation = conversation;
            order.groupName = conversation.getGroupName();
            order.time = message.timestamp();
            order.voicePath = ImManager.getInstance().recordDownloadDir + ((TIMSoundElem) elem).getUuid() + ".aac";
            currentOrder = order;
            currentSound = (TIMSoundElem) elem;
        }
    }

    public void playCurrentOrder() {
        final Order order = currentOrder;
        TIMSoundElem sound = currentSound;
        if (order == null) {
            LogUtils.log("no order to play");
            return;
        }
        if (new File(order.voicePath).isFile()) {
            play(order.voicePath);
            return;
        }
        new File(order.voicePath).getParentFile().mkdirs();
        sound.getSoundToFile(order.voicePath, null, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                LogUtils.log("order voice unavailable: " + desc);
            }

            @Override
            public void onSuccess() {
                play(order.voicePath);
            }
        });
    }

    private void play(String path) {
        AppPrefs appPrefs = AppPrefs.getInstance();
        appPrefs.stopPlayback();
        appPrefs.togglePlayback(path);
    }
}
