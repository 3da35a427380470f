/*
 * Routes vendor-specific headset event commands received as a broadcast, taking the command string
 * from the first element of the event's argument array. One fixed command replays the current
 * order through OrderManager in every app state. Any other command is posted over EventBus to the
 * chat screen when that screen is in front with the display on, and otherwise goes to
 * BluetoothVoiceManager, with both paths writing a log line.
 */
package com.renreren.talker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renreren.talker.activity.chat.ChatActivity;
import com.renreren.talker.base.ActivityStack;
import com.renreren.talker.base.TalkerApplication;
import com.renreren.talker.event.StringHolder;
import com.renreren.talker.order.OrderManager;
import com.renreren.talker.util.FileLogger;
import com.renreren.talker.util.BluetoothVoiceManager;
import com.renreren.talker.util.AppPrefs;

import org.greenrobot.eventbus.EventBus;

// 蓝牙耳机的命令事件接收器
public class HeadsetEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Object[] objs = (Object[]) intent.getSerializableExtra("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
        // Broadcasts without the argument array carry no command, so they are ignored.
        if (objs == null) {
            return;
        }
        // The first element must be a String, or this cast throws; an empty array throws on the
        // index.
        String command = (String) objs[0];
        // This command is checked before the foreground test, so it triggers playback whether or
        // not the chat screen is open.
        if ("02050103A5".equals(command)) {
            OrderManager.getInstance().playCurrentOrder();
            return;
        }
        // All three conditions must hold for the in-app path; if any one fails, the command falls
        // through to the background voice handler below.
        if (!AppPrefs.getInstance().isAppInBackground(TalkerApplication.getInstance())
                 && AppPrefs.getInstance().isScreenOn(TalkerApplication.getInstance())
                 && ActivityStack.currentActivity() instanceof ChatActivity) {
            StringHolder eventHolder = new StringHolder();
            eventHolder.text = command;
            EventBus.getDefault().post(eventHolder);
            FileLogger.getInstance().writeLog("前台收到消息：" + command);
            return;
        }
        FileLogger.getInstance().writeLog("后台收到消息：" + command);
        BluetoothVoiceManager.getInstance().onBluetoothCommand(command);

    }

}
