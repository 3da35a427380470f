/*
 * Keeps app-wide settings in the default SharedPreferences, plays one voice clip at a time, and
 * offers a few device-state helpers, all through one lazily built instance. Most flags are stored
 * as "1"/"0" strings through getString/putString; a missing key reads as an empty string and so as
 * false. Playback state is player plus currentPath: togglePlayback uses them to choose between
 * starting, switching and stopping, and stopPlayback resets both. The locked conversation lives
 * both in the public lockConvId/lockConvType fields and in prefs, and clearLockedConversation
 * empties both. Server results and update checks leave this class as EventBus posts or toasts.
 */
package com.renreren.talker.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.renreren.talker.base.TalkerApplication;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.BooleanHolder;
import com.renreren.talker.event.ConversationHolder;
import com.renreren.talker.model.TopLockConvModel;
import com.renreren.talker.model.req.Req;
import com.renreren.talker.model.resp.TopLockResp;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.pgyersdk.update.javabean.AppBean;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;

import org.greenrobot.eventbus.EventBus;

import java.security.MessageDigest;
import java.util.List;

public class AppPrefs {
    /**
     * Built on the first getInstance call; the constructor reads prefs and the audio service from
     * TalkerApplication.getInstance(), so that must already return the application.
     */
    private static AppPrefs instance;
    private SharedPreferences prefs;
    private AudioManager audioManager;
    /**
     * Null whenever nothing is loaded; stopPlayback releases and nulls it, and every new clip gets
     * a fresh MediaPlayer.
     */
    private MediaPlayer player;
    private int volume = 100;
    /**
     * Path of the clip now in player, which togglePlayback compares to tell a tap on the same clip
     * from a tap on another; emptied by stopPlayback.
     */
    private String currentPath = "";
    /**
     * When true, togglePlayback returns null at once and starts nothing.
     */
    public boolean playbackMuted = false;
    public boolean sessionActive;
    public long lastActiveTime;

    private final String firstInstallGuideKey = "SHOULD_SHOW_FIRST_INSTALL_GUIDE";

    private final String volumeTipKey = "KEY_VOLUME_TIP";
    private final String closeScoKey = "KEY_CLOSE_SCO";
    public String lockConvId;
    public TIMConversationType lockConvType;

    /**
     * Double-checked creation: the synchronized block only runs while instance is still null.
     */
    public static AppPrefs getInstance() {
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null) {
                    instance = new AppPrefs();
                }
            }
        }
        return instance;
    }

    public AppPrefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(TalkerApplication.getInstance());
        audioManager = (AudioManager) TalkerApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // Every construction sets the music stream to two thirds of its maximum, e.g. a maximum of
        // 15 gives 15*2/3 = 10; through the singleton this happens once per process.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 2 / 3, AudioManager.FLAG_PLAY_SOUND);
    }

    public boolean isSessionExpired() {
        // Expired when the flag is off or more than 5 minutes (300000 ms) have passed since
        // lastActiveTime, e.g. an active session last stamped 301 s ago gives true.
        return !sessionActive || System.currentTimeMillis() - lastActiveTime > 1000 * 60 * 5;
    }

    public String getString(String key) {
        // Absent keys return an empty string, never null, which the "1"/"0" flag readers and
        // getLockConvId rely on.
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public long getUnreadCount() {
        return prefs.getLong("unread_count", 0);
    }

    public void setUnreadCount(long count) {
        prefs.edit().putLong("unread_count", count).apply();
    }

    public boolean isFirstLaunch() {
        // The stored flag means "used", so a fresh install with no key reads as a first launch
        // until markAppUsed runs.
        return !prefs.getBoolean("NEVER_USED_APP", false);
    }

    public void markAppUsed() {
        prefs.edit().putBoolean("NEVER_USED_APP", true).apply();
    }

    public Boolean shouldShowVersionGuide() {
        // Keyed through getVersionGuideKey, so a different key makes the guide show again even
        // after an earlier guide was marked.
        return !prefs.getBoolean(this.getVersionGuideKey(), false);
    }

    public void markVersionGuideShown() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(this.getVersionGuideKey(), true);
        editor.apply();
    }

    public boolean isCloseSco() {
        return prefs.getBoolean(closeScoKey, false);
    }

    public void setCloseSco(boolean closeSco) {
        // commit writes synchronously, unlike the apply used by most setters here, so the value is
        // saved when this returns.
        prefs.edit().putBoolean(closeScoKey, closeSco).commit();
    }

    public int getVolumeTip() {
        // Returns 70 when never set.
        return prefs.getInt(volumeTipKey, 70);
    }

    public void setVolumeTip(int volumeTip) {
        prefs.edit().putInt(volumeTipKey, volumeTip).commit();
    }

    public Boolean shouldShowFirstInstallGuide() {
        return !prefs.getBoolean(firstInstallGuideKey, false);
    }

    public void markFirstInstallGuideShown() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(firstInstallGuideKey, true);
        editor.apply();
    }

    public void fetchLockedConversations() {
        Req req = new Req();
        // The response arrives in onFlagResult; onStringResult does nothing.
        ApiClient.getInstance().postRequest("userChannel/getCheckedLockedUserChannels", req, false, new ResultCallback() {
            @Override
            public void onStringResult(String url, String json, String token) {

            }

            @Override
            public void onFlagResult(String url, String json, boolean result) {
                TopLockResp resp = JsonUtils.fromJson(json, TopLockResp.class);
                // A body that fails to parse or has no data posts nothing.
                if (resp == null || ListUtils.isListEmpty(resp.data)) return;

                for (TopLockConvModel item : resp.data) {
                    // Only entries with channel_locked equal to 1 post an event, one
                    // ConversationHolder per locked entry.
                    if (item.channel_locked == 1) {
                        ConversationHolder holder = new ConversationHolder();

                        // A comma marks a pair of user ids and so a one-to-one chat; a source_id
                        // without one is taken as a group id.
                        if (item.source_id.contains(","))
                        {
                            // Both users, sorted (DeviceManager.buildConversationName): the peer is
                            // the one that is not the login user.
                            String[] users = item.source_id.split(",");
                            // E.g. "a,b" with login user b gives peer a, and with login user a
                            // gives peer b.
                            holder.peerId = users[1].equals(TIMManager.getInstance().getLoginUser()) ? users[0] : users[1];
                            holder.type = TIMConversationType.C2C;
                        }
                        else
                        {
                            holder.peerId = item.source_id;
                            holder.type = TIMConversationType.Group;
                        }

                        EventBus.getDefault().post(holder);
                    }
                }
            }
        });
    }

    /**
     * currentPath is set before preparing, so togglePlayback can match it while the clip is still
     * loading.
     */
    private void startPlayback(String path) {
        this.currentPath = path;
        player = new MediaPlayer();
        try {
            player.reset();
            player.setDataSource(path);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation runs in the background and the clip starts from onPrepared, so isPlaying
            // stays false until then.
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
        } catch (Exception e) {
            // Any setup failure, such as a bad path, releases the player and clears currentPath,
            // so togglePlayback then returns null.
            stopPlayback();
        }
    }

    /**
     * Muted returns null; no player starts path; playing the same path stops it; playing another
     * path switches to it. Returns the player now in use, or null after a stop.
     */
    public MediaPlayer togglePlayback(String path) {
        if (playbackMuted) return null;
        if (player != null) {
            if (player.isPlaying()) {
                if (!currentPath.equals(path)) {
                    stopPlayback();
                    startPlayback(path);
                } else {
                    stopPlayback();
                }
            } else {
                // A loaded but idle player, finished or still preparing, is released rather than
                // resumed, so the clip restarts from the beginning.
                stopPlayback();
                startPlayback(path);
            }
        } else {
            startPlayback(path);
        }
        return player;
    }

    public void stopPlayback() {
        // With currentPath cleared, a later toggle with any path counts as a new clip.
        currentPath = "";
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        } else {
            return false;
        }
    }

    public String getAppVersionName(Context context) {
        // Stays empty if the package lookup fails.
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public boolean isAppInBackground(Context mContext) {
        ActivityManager manager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
        // Only the process named exactly like the package counts; if it is not listed the result
        // is false.
        for (ActivityManager.RunningAppProcessInfo processInfo : procList) {
            if (processInfo.processName.equals(mContext.getPackageName())) {
                // Only IMPORTANCE_BACKGROUND counts, so foreground, visible or service importance
                // all return false.
                return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
            }
        }
        return false;
    }

    public boolean isTopActivityOfApp(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the most recent task; an empty list or a null top activity yields false.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
        ComponentName topActivity = runningTasks.size() > 0 ? runningTasks.get(0).topActivity : null;
        return topActivity != null && context.getPackageName().equals(topActivity.getPackageName());
    }
    public boolean isScreenOn(Context context)
    {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }
    /**
     * Hex MD5 of the string's bytes in the platform default charset, always 32 lowercase
     * characters, or null if the digest cannot be built.
     */
    public String md5(String input) {
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                int tempb;
                tempb=digest[i];
                if(tempb<0){
                    // Java bytes are signed, so e.g. -1 becomes 255 before hex conversion.
                    tempb+=256;
                }
                if(tempb<16){
                    // Pads values below 16 so each byte gives two characters, e.g. 10 gives "0a".
                    sb.append("0");
                }
                sb.append(Integer.toHexString(tempb));
            }
            return sb.toString().toLowerCase();

        }catch (Exception exc){
            exc.printStackTrace();
            return null;
        }

    }

    public void clearLockedConversation()
    {
        // Clears the in-memory copy, then stores empty strings, which the stored getters read back
        // as null.
        lockConvId = null;
        lockConvType = null;
        setLockConvId("");
        setLockConvType("");
    }

    public void setLockConvId(String id)
    {
        this.putString("LockConvId", id);
    }

    public String getLockConvId()
    {
        String id = this.getString("LockConvId");
        // An empty stored value, including a key never set, maps to null.
        return id.length() > 0 ? id : null;
    }

    public void setLockConvType(String type)
    {
        this.putString("LockConvType", type);
    }

    public TIMConversationType getLockConvType()
    {
        String type = this.getString("LockConvType");
        // Empty maps to null; otherwise the text is parsed as an int and compared with C2C's
        // ordinal, and any other number gives Group. Non-numeric text throws
        // NumberFormatException.
        return type.length() > 0 ? Integer.parseInt(type) == TIMConversationType.C2C.ordinal() ? TIMConversationType.C2C : TIMConversationType.Group: null;
    }

    public boolean isTroubleEnabled(String source_id) {
        boolean state = false;
        // Per-conversation flag stored under the source id plus "_trouble"; only "1" means on, so
        // an unset key reads false.
        String value = AppPrefs.getInstance().getString(source_id + "_trouble");
        if(value.equals("1")) {
            state = true;
        }
        return state;
    }

    public void setTroubleEnabled(String source_id, boolean state) {
        if(state) {
            AppPrefs.getInstance().putString(source_id + "_trouble", "1");
        } else {
            AppPrefs.getInstance().putString(source_id + "_trouble", "0");
        }
    }

    public boolean isSilenceMode() {
        boolean state = false;
        String key = this.getSilenceKey();
        String value = AppPrefs.getInstance().getString(key);
        if(value.equals("1")) {
            state = true;
        }
        return state;
    }

    public void setSilenceMode(boolean state) {
        String key = this.getSilenceKey();
        if(state) {
            AppPrefs.getInstance().putString(key, "1");
        } else {
            AppPrefs.getInstance().putString(key, "0");
        }

        // Also passes the state to DeviceManager.setVoiceOff, so the stored flag and the device
        // setting change together.
        com.renreren.talker.util.DeviceManager.getInstance().setVoiceOff(state);
    }

    private int parseVersion(String sVersion){
        // Strips any dots and parses the rest as an int; non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(sVersion.replace(".", ""));
    }

    public boolean isNewerThan(String srcVersion, String dstVersion) {
        // Part by part, so 2.1.10 is newer than 2.1.6; a missing part counts as 0.
        String[] srcParts = srcVersion.split("\\.");
        String[] dstParts = dstVersion.split("\\.");
        // E.g. 2.1.10 against 2.1.6: 2 equals 2, 1 equals 1, then 10 > 6 returns true; 2.1 against
        // 2.1.0 compares 0 with 0 and falls through to false.
        for (int i = 0; i < Math.max(srcParts.length, dstParts.length); i++) {
            int src = i < srcParts.length ? this.parseVersion(srcParts[i]) : 0;
            int dst = i < dstParts.length ? this.parseVersion(dstParts[i]) : 0;
            if (src != dst) {
                return dst < src;
            }
        }
        // Equal versions count as not newer.
        return false;
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        // No target app is named; the platform resolves the VIEW action from the URI.
        context.startActivity(intent);
    }

    /**
     * Stored as "1"/"0"; the readers treat anything but "1", including an unset key, as off.
     */
    public void setNewMessageReceive(boolean state) {
        if(state) {
            AppPrefs.getInstance().putString("new_message_receive", "1");
        } else {
            AppPrefs.getInstance().putString("new_message_receive", "0");
        }
    }

    public boolean isMessageVibrate() {
        boolean state = false;
        String value = AppPrefs.getInstance().getString("message_vibrate");
        if(value.equals("1")) {
            state = true;
        }
        return state;
    }

    /**
     * False until setNewMessageReceive(true) has been stored, so ImManager raises no notifications
     * before that.
     */
    public boolean isNewMessageReceive() {
        boolean state = false;
        String value = AppPrefs.getInstance().getString("new_message_receive");
        if(value.equals("1")) {
            state = true;
        }
        return state;
    }

    public void setMessageVibrate(boolean state) {
        if(state) {
            AppPrefs.getInstance().putString("message_vibrate", "1");
        } else {
            AppPrefs.getInstance().putString("message_vibrate", "0");
        }
    }

    public void postRefreshEvent()
    {
        BooleanHolder holder = new BooleanHolder();
        // Posts an empty BooleanHolder; subscribers act on the event type alone.
        EventBus.getDefault().post(holder);
    }

    public void checkForUpdate() {
        final Application application = TalkerApplication.getInstance();
        // Forced check with no user retry; a found version starts the APK download at once and
        // older downloaded APKs are deleted, while no update or a failed check only shows a short
        // toast on the application context.
        new PgyUpdateManager.Builder()
                .setForced(true)
                .setUserCanRetry(false)
                .setDeleteHistroyApk(true)
                .setUpdateManagerListener(new UpdateManagerListener() {
                    @Override
                    public void onNoUpdateAvailable() {
                        Toast.makeText(application, "无更新版本...", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onUpdateAvailable(AppBean appBean) {
                        PgyUpdateManager.downLoadApk(appBean.getDownloadURL());
                    }

                    @Override
                    public void checkUpdateFailed(Exception e) {
                        Toast.makeText(application, "检测版本更新失败...", Toast.LENGTH_SHORT).show();
                    }
                })
                .register();
    }

    private String getVersionGuideKey() {
        // A fixed key returned from one method, so shouldShowVersionGuide and
        // markVersionGuideShown always use the same one.
        return "SHOULD_SHOW_VERSION_2.1.6_GUIDE";
    }

    public String getSilenceKey() {
        return "SILENCE";
    }

}
