/*
 * Settings screen that wires each row of its layout to an action in onCreate: help and agreement
 * pages in WebActivity, the device search, OTA, account, password and talk screens, logout, an
 * update check and a network speed test. Logout asks for confirmation, logs out of the IM SDK and
 * opens the login screen whatever the outcome. The update check sends the installed version name
 * and compares the returned version with it. It then offers an optional download, opens
 * ForceUpdateActivity or reports that the app is current. The speed test shares loadingBar and
 * networkSpeedView with SpeedTester, and the bar's visibility also serves as the busy flag.
 */
package com.renreren.talker.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.widget.alert.AlertPopup;
import com.widget.alert.OnAlertItemClickListener;
import com.renreren.talker.R;
import com.renreren.talker.activity.ForceUpdateActivity;
import com.renreren.talker.activity.login.LoginActivity;
import com.renreren.talker.base.WebActivity;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.speedtest.SpeedTester;
import com.renreren.talker.util.AlertDialogHelper;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.FileLogger;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.model.req.GetVersionReq;
import com.renreren.talker.model.resp.GetVersionResp;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.zhy.autolayout.AutoRelativeLayout;

import me.leolin.shortcutbadger.ShortcutBadger;

public class SettingActivity extends BaseActivity {

    public static void start(Context context) {
        Intent starter = new Intent(context, SettingActivity.class);
        context.startActivity(starter);
    }

    /**
     * Only opens LoginActivity; this method does not call finish on the settings screen.
     */
    private void navigateToLogin() {
        LoginActivity.start(getActivity());
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("设置");
        LayoutInflater.from(this).inflate(R.layout.activity_setting, contentView);

        AutoRelativeLayout arlBgProtect = findViewById(R.id.arl_bg_protect);
        arlBgProtect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page address is the ApiClient baseUrl plus a relative document path, so it
                // follows whatever server the client is set to.
                WebActivity.start(getActivity(), ApiClient.getInstance().baseUrl + "doc/im/other/index.html", "后台保护设置");
            }
        });

        AutoRelativeLayout arlBlueDevice = findViewById(R.id.arl_blue_device);
        arlBlueDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchDeviceActivity.start(getActivity());
            }
        });

        TextView tvVersion = findViewById(R.id.tv_version);

        // Shows the installed version name with a V prefix, the same value sent in the update
        // check below.
        tvVersion.setText("V" + AppPrefs.getInstance().getAppVersionName(getActivity()));

        Button btnExit = findViewById(R.id.btn_exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Nothing is logged out until the user confirms in this dialog.
                AlertDialogHelper.showAlert(SettingActivity.this, "退出后将不再收到来自嗒嗒的消息",
                        new AlertDialogHelper.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // The attempt is written to the file log before logout starts, and
                                // each outcome then adds its own entry.
                                FileLogger.getInstance().writeLog("手动退出");
                                // Both logout outcomes go to the login screen. Only success also
                                // clears the unread count and calls ShortcutBadger.removeCount with the application
                                // context.
                                TIMManager.getInstance().logout(new TIMCallBack() {
                                    public void onError(int code, String desc) {
                                        // The failure path opens the login screen first and then
                                        // logs the description and error code.
                                        navigateToLogin();
                                        FileLogger.getInstance().writeLog("手动退出失败：" + desc + "|||" + code);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        AppPrefs.getInstance().setUnreadCount(0L);
                                        FileLogger.getInstance().writeLog("手动退出成功");
                                        ShortcutBadger.removeCount(getApplicationContext());
                                        navigateToLogin();
                                    }

                                });

                            }
                        });
            }
        });

        AutoRelativeLayout arlCheckUpdate = findViewById(R.id.arl_check_update);

        // 检查更新
        arlCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the request is sent; both result callbacks hide it.
                showLoading();
                GetVersionReq getVersionReq = new GetVersionReq();
                // app_code is a fixed string, and app_version is the same installed version name
                // shown in tv_version.
                getVersionReq.app_code = "imAndroid";
                getVersionReq.app_version = AppPrefs.getInstance().getAppVersionName(getActivity());
                ApiClient.getInstance().postRequest("appVersion/getAppVersion", getVersionReq, false, new ResultCallback() {

                    @Override
                    public void onStringResult(String result, String des, String data) {
                        hideLoading();
                        showToast(des);
                    }

                    @Override
                    public void onFlagResult(String result, String des, boolean isUpdate) {
                        hideLoading();
                        GetVersionResp getVersionResp = JsonUtils.fromJson(des, GetVersionResp.class);

                        // 是否需要更新
                        if (AppPrefs.getInstance().isNewerThan(getVersionResp.data.version, AppPrefs.getInstance().getAppVersionName(
                                getActivity()))) {
                            // Status 1 is an optional update: a popup with one confirm and one
                            // cancel button, where position 0 (confirm) opens the download page
                            // through AppPrefs.openUrl.
                            if (getVersionResp.data.status == 1) { //非强制升级
                                actionSheet = new AlertPopup("检测到版本更新", getVersionResp.data.remark, null, new String[]{"确定"},
                                        new String[]{"取消"}, getActivity(), AlertPopup.Style.Alert,
                                        new OnAlertItemClickListener() {
                                            @Override
                                            public void onItemClick(Object o, int position) {
                                                if (position == 0) {
                                                    AppPrefs.getInstance().openUrl(getActivity(), "https://www.pgyer.com/example");
                                                }
                                            }

                                        });
                                actionSheet.show();
                                // Returns so the forced-update check below is skipped.
                                return;
                            }

                            // Status 2 is a forced update: the message names both versions, for
                            // example installed 1.0 and required 1.2, and ForceUpdateActivity
                            // opens with it. Any other status with a newer version only hides the
                            // loading view.
                            if (getVersionResp.data.status == 2) { //强制升级
                                String desc = "你当前的版本是" + AppPrefs.getInstance().getAppVersionName(getActivity()) + "\n" +
                                        "需要升级到" + getVersionResp.data.version + "才能使用";
                                // 强制升级
                                ForceUpdateActivity.startForceUpdate(getActivity(), desc,
                                        "https://www.pgyer.com/example");
                            }

                        } else {
                            showToast("已经是最新版");
                        }
                    }

                });

            }
        });

        loadingBar = findViewById(R.id.loadingbar);
        networkSpeedView = findViewById(R.id.tv_networksp);
        AutoRelativeLayout arlTestNetwork = findViewById(R.id.testnetwork);

        // 网络测速
        arlTestNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A visible bar means a test is still running, so taps are ignored until the bar
                // is hidden again.
                if (loadingBar.getVisibility() == View.VISIBLE)
                    return;
                loadingBar.setVisibility(View.VISIBLE);
                // The previous result is hidden while the bar is showing.
                networkSpeedView.setVisibility(View.GONE);


                SpeedTester speedTester = new SpeedTester(networkSpeedView,loadingBar);
                // The test address can be overridden with the talker.speedtest.url system
                // property; otherwise the built-in default is used.
                speedTester.startTest(System.getProperty("talker.speedtest.url", "http://pic1.win4000.com/wallpaper/3/56c2801e3f312.jpg"));


            }
        });



        AutoRelativeLayout arlServiceAgreement = findViewById(R.id.arl_service_agreement);
        arlServiceAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built the same way as the background-protection page: baseUrl plus a relative
                // document path.
                String url = ApiClient.getInstance().baseUrl + "doc/im/protocol/嗒嗒对讲服务协议.html";
                WebActivity.start(getActivity(), url, "服务协议");
            }
        });

        AutoRelativeLayout arlPrivacyAgreement = findViewById(R.id.arl_privacy_agreement);
        arlPrivacyAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = ApiClient.getInstance().baseUrl + "doc/im/protocol/嗒嗒对讲隐私协议.html";
                WebActivity.start(getActivity(), url, "隐私协议");
            }
        });


        AutoRelativeLayout arlOTA = findViewById(R.id.arl_ota);
        arlOTA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens OTAActivity with no extra data.
                IntentHelper.startActivityWithData(SettingActivity.this, null, OTAActivity.class);
            }
        });



    }


    /**
     * Assigned in onCreate and handed to each SpeedTester that the speed-test row creates.
     */
    ProgressBar loadingBar;
    TextView networkSpeedView;




    /**
     * Public handlers that take the tapped View; this one and the two below each open their screen
     * with no extra data.
     */
    public void onChangeAccount(View view) {
        IntentHelper.startActivityWithData(this, null, ChangeAccountActivity.class);
    }

    public void onChangePassword(View view) {
        IntentHelper.startActivityWithData(this, null, ChangePasswordActivity.class);
    }

    public void onGoTalk(View view) {
        IntentHelper.startActivityWithData(this, null, SettingTalkActivity.class);
    }
}
