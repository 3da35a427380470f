/*
 * Hosts the three-tab home screen (messages, contacts, me) and drives app startup from it.
 * onCreate wires the tab bar to switchTab, which shows one layout-declared fragment and hides the
 * other two. It then requests runtime permissions, logs into the IM service or reuses an existing
 * session, registers a headset receiver and uploads device info. EventBus handlers update the tab
 * badges and retry IM login on connection events, while onResume checks whether the server base
 * URL changed and whether a version check is due. currentTab is shared between switchTab and
 * setToolbarTitle, so the toolbar title follows the visible tab.
 */
package com.renreren.talker.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.widget.alert.OnAlertItemClickListener;
import com.renreren.talker.R;
import com.renreren.talker.activity.login.GuideActivity;
import com.renreren.talker.activity.login.LoginActivity;
import com.renreren.talker.base.ActivityStack;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.ConnectedHolder;
import com.renreren.talker.event.ImLoginHolder;
import com.renreren.talker.event.PendingCountHolder;
import com.renreren.talker.event.UnreadCountHolder;
import com.renreren.talker.fragment.ContactFragment;
import com.renreren.talker.fragment.MeFragment;
import com.renreren.talker.fragment.MessageFragment;
import com.renreren.talker.receiver.HeadsetEventReceiver;
import com.renreren.talker.thirdpush.OfflinePushManager;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.CrashHandler;
import com.renreren.talker.util.FileLogger;
import com.renreren.talker.util.ImManager;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.StringUtils;
import com.renreren.talker.util.DeviceManager;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.GetVersionReq;
import com.renreren.talker.model.req.UpdatePhoneTypeReq;
import com.renreren.talker.model.resp.GetVersionResp;
import com.jpeng.jptabbar.JPTabBar;
import com.jpeng.jptabbar.OnTabSelectListener;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

public class MainActivity extends BaseActivity{
    private JPTabBar tabBar;

    private MessageFragment messageFragment;
    private ContactFragment contactFragment;
    private MeFragment meFragment;


    /**
     * Index of the visible tab, written by switchTab before it sets the title; setToolbarTitle
     * reads it instead of its argument.
     */
    private int currentTab = 0;

    public static void startMainActivity(Context context){
        Intent intent = new Intent(context,MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * The event's own id is overwritten with the stored unread count, so the badge reflects
     * AppPrefs rather than what the poster sent; for example a stored count of 150 shows "99+" and
     * 7 shows "7".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UnreadCountHolder upEvent) {
        upEvent.id = AppPrefs.getInstance().getUnreadCount();
        if (upEvent.id > 0) {
            if (upEvent.id > 99) {
                tabBar.showBadge(0, "99+");
            } else {
                tabBar.showBadge(0, upEvent.id + "");
            }
            // The launcher icon count is set for every manufacturer except the one named here; a
            // count of zero or below clears both the tab badge and the launcher count.
            if (!Build.MANUFACTURER.toLowerCase().equalsIgnoreCase("xiaomi")) {
                ShortcutBadger.applyCount(getApplicationContext(), (int) upEvent.id);
            }

        } else {
            tabBar.hideBadge(0);
            ShortcutBadger.removeCount(getApplicationContext());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PendingCountHolder baEvent) {
        // The bus is registered in onCreate before tabBar is assigned, so an event delivered in
        // that window is dropped rather than dereferencing null.
        if (tabBar == null) {
            return;
        }

        // Tab 2 shows the event's timestamp field as its badge text when positive; otherwise the
        // badge is hidden.
        if (baEvent.timestamp > 0) {
            tabBar.showBadge(2, "" + baEvent.timestamp);
        } else {
            tabBar.hideBadge(2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate: the bus subscription, the device service
        // connection and the headset receiver, which would otherwise outlive the activity.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        DeviceManager.getInstance().release();
        unregisterReceiver(bluetoothReceiver);
        FileLogger.getInstance().writeLog("应用被退出");
    }

    /**
     * Kept in a field so onDestroy can unregister the same instance that registerBluetoothReceiver
     * registered.
     */
    private HeadsetEventReceiver bluetoothReceiver; //绑定蓝牙
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceManager.getInstance().connectService(getApplicationContext(), null);
        setLightStatusBar(false);
        // Registration comes before the IM login below, so a ConnectedHolder posted while login is
        // pending still reaches its handler.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        LayoutInflater.from(this).inflate(R.layout.activity_main, contentView);
        tabBar = (JPTabBar) findViewById(R.id.tabbar);
        tabBar.setTitles(new String[]{"消息", "通讯录", "我的"})
                .setNormalIcons(new int[]{R.mipmap.tab_message_unselect, R.mipmap.tab_contact_unselect, R.mipmap.tab_me_unselect})
                .setSelectedIcons(R.mipmap.tab_message_select, R.mipmap.tab_contact_select, R.mipmap.tab_me_select)
                .generate();
        tabBar.setNormalColor(getResources().getColor(R.color.kColorblack));
        tabBar.setSelectedColor(getResources().getColor(R.color.kColorTheme));
        tabBar.setTabListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int index) {
                switchTab(index);
            }

            @Override
            public boolean onInterruptSelect(int index) {
                // Returning false lets every tab selection go through to onTabSelect.
                return false;
            }
        });

        // Must run after the layout is inflated, since the fragments are looked up by id inside
        // it, and before anything calls setToolbarTitle, which reads messageFragment.
        initFragments();

        toolbar.setNavigationIcon(null);
        //申请权限
        AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, READ_EXTERNAL_STORAGE,  Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // Directories are created only when write storage is among the granted
                        // permissions; other grants, or a denial, leave them uncreated.
                        if (data.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            //有了权限，创建目录
                            ImManager.getInstance().createDirectories();
                        }
                    }
                }).start();

        // An existing IM session is reused: ImLoginHolder is posted straight away instead of
        // logging in again.
        if (TIMManager.getInstance().getLoginUser() == null) {
            loginIm();
        } else {
            onImLoggedIn();
        }

        //标记app已经被使用
        AppPrefs.getInstance().markAppUsed();

        //蓝牙耳机事件
        registerBluetoothReceiver();

        if (AppPrefs.getInstance().shouldShowVersionGuide()) {
            GuideActivity.start(getActivity());
        }

        //启动程序未捕获异常处理
        CrashHandler.getInstance().init(getApplication());

        //上传手机型号和版本
        uploadPhoneInfo();

        showShowcase();
    }

    //如果是首次安装，显示引导封面
    private void showShowcase() {
        if (AppPrefs.getInstance().shouldShowFirstInstallGuide()) {
            // Inflated into the parent of contentView with attach set to true, so the overlay sits
            // over the content area until hideShowcase hides its content box.
            View showcaseView = LayoutInflater.from(this).inflate(R.layout.showcase_dada, (ViewGroup) contentView.getParent(), true);
            com.statusbar.util.StatusBarUtil.setColor(this, getResources().getColor(R.color.kColorShowCase));

            // The no-op listener makes the box clickable, so taps on the overlay are consumed
            // instead of falling through to the tabs and lists underneath.
            showcaseView.findViewById(R.id.content_box).setOnClickListener(v -> noOp(v));
            showcaseView.findViewById(R.id.bt_i_know).setOnClickListener(v -> hideShowcase(showcaseView, v));

            // First install also switches new-message notification and vibration on.
            AppPrefs.getInstance().setNewMessageReceive(true);
            AppPrefs.getInstance().setMessageVibrate(true);
        }
    }

    private static void noOp(View v) {
    }

    /**
     * Hides only the content box, restores the normal status bar color and records that the guide
     * was shown; the inflated view itself stays in the hierarchy.
     */
    private void hideShowcase(View showcaseView, View v) {
        showcaseView.findViewById(R.id.content_box).setVisibility(View.GONE);
        com.statusbar.util.StatusBarUtil.setColor(this, getResources().getColor(R.color.kColorededed));
        AppPrefs.getInstance().markFirstInstallGuideShown();
    }

    //上传手机型号和版本
    private void uploadPhoneInfo(){
        UpdatePhoneTypeReq req = new UpdatePhoneTypeReq();
        UserModel userModel = UserModel.getUserModel();
        // With no stored user there is no one to upload for (loginIm has sent the user to login).
        if (userModel == null) {
            return;
        }
        // The request carries user id, device model, OS release and app version name; both
        // callbacks only log, so a failed upload is written with the server message and request
        // JSON and is not retried here.
        req.user_id = userModel.userId;
        req.phone_type = android.os.Build.MODEL;
        req.phone_version = android.os.Build.VERSION.RELEASE;
        req.app_version = AppPrefs.getInstance().getAppVersionName(this);
        ApiClient.getInstance().postRequest("imuser/updatePhoneType",req,false,new ResultCallback(){

            @Override
            public void onStringResult(String path, String message, String code) {
                FileLogger.getInstance().writeLog("上传手机型号版本和应用版本失败："+message+"|||"+ JsonUtils.toJson(req));
            }

            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                FileLogger.getInstance().writeLog("上传手机型号版本和应用版本成功:" + JsonUtils.toJson(req));
            }

        });
    }

    /**
     * Fires on connection events and retries IM login only when no user is logged in, so an active
     * session is left alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConnectedHolder message) {
        if (TIMManager.getInstance().getLoginUser() == null) {
            loginIm();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a base URL change or a due version check is caught even when
        // returning from another screen.
        checkLoginState();
        checkAppVersion();
        // The override below ignores this argument; the call only refreshes the title from
        // currentTab.
        setToolbarTitle((String)null);
    }

    private void checkLoginState(){
        // The stored "base" value is the server URL seen last time. A mismatch stores the current
        // URL, and the user is sent to login only when a previous URL existed, so a first run just
        // records it while a later server switch forces a new login.
        String baseUrl = AppPrefs.getInstance().getString("base");
        if (!ApiClient.getInstance().baseUrl.equals(baseUrl)){
            AppPrefs.getInstance().putString("base",ApiClient.getInstance().baseUrl);
            if (!StringUtils.isEmpty(baseUrl)) {
                LoginActivity.start(this);
            }
        }
    }
    private void checkAppVersion() {
        // The server is queried only while isSessionExpired holds; onStringResult is empty, so a
        // failed request shows nothing.
        if (AppPrefs.getInstance().isSessionExpired()){
            GetVersionReq req = new GetVersionReq();
            req.app_code = "imAndroid";
            req.app_version = AppPrefs.getInstance().getAppVersionName(this);

            ApiClient.getInstance().postRequest("appVersion/getAppVersion", req, false, new ResultCallback() {
                @Override
                public void onStringResult(String url, String body, String responseBody) {

                }

                @Override
                public void onFlagResult(String url, String string, boolean flag) {
                    GetVersionResp getVersionResp = JsonUtils.fromJson(string, GetVersionResp.class);
                    // Acts only when the server version is newer than the installed one: status 1
                    // offers an optional update dialog, status 2 forces one, and any other status
                    // shows nothing.
                    if (AppPrefs.getInstance().isNewerThan(getVersionResp.data.version, AppPrefs.getInstance().getAppVersionName(getActivity()))) {
                        if (getVersionResp.data.status == 1){
                            //普通状态
                            dialog = new com.widget.alert.AlertPopup("检测到版本更新", getVersionResp.data.remark, null, new String[]{"确定"}, new String[]{"取消"}, getActivity(), com.widget.alert.AlertPopup.Style.Alert, new OnAlertItemClickListener() {
                                @Override
                                public void onItemClick(Object positinInfo, int position) {
                                    // Only position 0 opens the download page in the browser; any
                                    // other choice does nothing here.
                                    if (position == 0){
                                        //浏览器方式打开
                                        AppPrefs.getInstance().openUrl(getActivity(),"https://www.pgyer.com/520l");
                                    }
                                }
                            });
                            dialog.show();
                        }else if (getVersionResp.data.status == 2){
                            //强制更新
                            String tip = "你当前的版本是" + AppPrefs.getInstance().getAppVersionName(getActivity()) + "\n需要升级到" + getVersionResp.data.version + "才能使用";
                            ForceUpdateActivity.startForceUpdate(getActivity(),tip,"https://www.pgyer.com/520l");
                        }
                    }
                    // Runs for every parsed response, whether or not a newer version was found, so
                    // the logger's app code comes from the server each time.
                    FileLogger.getInstance().setAppCode(getVersionResp.data.app_code);
                }
            });
        }
    }

    //登录IM服务
    private void loginIm() {
        // Without a stored user there is nothing to log in with, so the login screen opens
        // instead.
        UserModel userModel = UserModel.getUserModel();
        if (userModel == null) {
            LoginActivity.start(this);
            return;
        }
        TIMManager.getInstance().login(userModel.userId, userModel.userSig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                hideLoading();
                // Only code 6208 is handled, as described below; any other error just hides the
                // loading indicator and leaves the user logged out until a later ConnectedHolder
                // retries.
                switch (code) {
                    case 6208: {
                        //离线状态下被其他终端踢下线
                        showToast("账号在其他终端登录");
                        FileLogger.getInstance().writeLog("账号在其他终端登录");
                        // ActivityStack.currentActivity is used because the callback may arrive
                        // after another screen has come to the front.
                        LoginActivity.start(ActivityStack.currentActivity());

                        break;
                    }
                }
            }

            @Override
            public void onSuccess() {
                hideLoading();
                // Offline push is enabled and the token uploaded before ImLoginHolder is
                // posted.
                OfflinePushManager.getInstance().setEnabled(true);
                OfflinePushManager.getInstance().uploadToken();
                onImLoggedIn();
            }
        });
    }

    //IM 登录成功
    private void onImLoggedIn() {
        // Posted on both the fresh-login and reused-session paths, so listeners learn the IM
        // session is ready either way.
        org.greenrobot.eventbus.EventBus.getDefault().post(new ImLoginHolder());
    }

    private void initFragments() {
        // The fragments are declared in the layout and found by id rather than added by a
        // transaction, so switchTab only toggles their visibility.
        messageFragment = (MessageFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_message);
        contactFragment = (ContactFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_contact);
        meFragment = (MeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_me);
        switchTab(0);
    }


    private void switchTab(int tabIndex) {
        // Set first so that setToolbarTitle, called just below, picks the title of the new tab.
        currentTab = tabIndex;
        switch (tabIndex) {
            case 0: {
                setToolbarTitle("消息");
                // Each case refreshes the fragment it is about to show, then hides the other two
                // and shows it in one transaction; an index outside 0 to 2 changes only
                // currentTab.
                messageFragment.refreshConversations();
                getSupportFragmentManager().beginTransaction()
                        .hide(contactFragment)
                        .hide(meFragment)
                        .show(messageFragment)
                        .commit();
                break;
            }
            case 1: {
                setToolbarTitle("通讯录");
                contactFragment.refreshIfIdle();
                getSupportFragmentManager().beginTransaction()
                        .hide(messageFragment)
                        .hide(meFragment)
                        .show(contactFragment)
                        .commit();
                break;
            }
            case 2: {
                setToolbarTitle("我的");
                meFragment.lazyLoad();
                getSupportFragmentManager().beginTransaction()
                        .hide(messageFragment)
                        .hide(contactFragment)
                        .show(meFragment)
                        .commit();
                break;
            }
        }
    }

    @Override
    public void setToolbarTitle(String title) {
        // Tab 0 takes its title from messageFragment, so it can differ from the fixed tab label;
        // tab 1 and any other index use fixed labels.
        if (currentTab == 0){
            super.setToolbarTitle(messageFragment.getTitle());
        }else if (currentTab == 1){
            super.setToolbarTitle("通讯录");
        }else {
            super.setToolbarTitle("我的");
        }
    }

    private void registerBluetoothReceiver() {
        bluetoothReceiver = new HeadsetEventReceiver();
        IntentFilter filter = new IntentFilter();
        // Matches vendor-specific headset events of the category added below; other Bluetooth
        // broadcasts are not delivered to this receiver.
        filter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
        filter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        registerReceiver(bluetoothReceiver, filter);
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing, so onDestroy and its cleanup
        // do not run on back.
        moveTaskToBack(true);
    }
}
