package com.renreren.talker.order;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renreren.talker.R;
import com.renreren.talker.activity.MainActivity;
import com.renreren.talker.util.AppPrefs;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Tells the user about unread IM messages while the app is in the background: the launcher badge,
 * or a notification that opens the app (with vibration when the message setting asks for it).
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "talker_messages";
    private static final int NOTIFICATION_ID = 1001;
    private static NotificationHelper instance;
    private final Context context;

    private NotificationHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    public void showUnreadBadge(Context context) {
        ShortcutBadger.applyCount(context, (int) unreadCount());
    }

    public void showUnreadNotification(Context context) {
        long unread = unreadCount();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "新消息", NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(this.context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(this.context.getString(R.string.app_name))
                .setContentText(unread > 0 ? "您有" + unread + "条未读消息" : "您有新消息")
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setNumber((int) unread);
        if (AppPrefs.getInstance().isMessageVibrate()) {
            builder.setVibrate(new long[]{0, 300, 200, 300});
        }
        manager.notify(NOTIFICATION_ID, builder.build());
        ShortcutBadger.applyCount(context, (int) unread);
    }

    private long unreadCount() {
        long count = 0;
        for (TIMConversation conversation : TIMManager.getInstance().getConversationList()) {
            count += conversation.getUnreadMessageNum();
        }
        return count;
    }
}
