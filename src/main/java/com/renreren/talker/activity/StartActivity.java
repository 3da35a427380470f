/*
 * Acts as a routing screen with no layout of its own. With no stored user it opens registration on
 * first launch and login otherwise, and with a user it opens the main screen.
 */
package com.renreren.talker.activity;

import android.os.Bundle;
import android.view.View;

import com.renreren.talker.activity.login.LoginActivity;
import com.renreren.talker.activity.login.RegistActivity;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.util.AppPrefs;

public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setVisibility(View.GONE);
        //此处不加载任何xml
        UserModel userModel = UserModel.getUserModel();
        if (userModel == null) {
            // 首次启动时跳转到注册页面，否则跳转到登录页面
            if (AppPrefs.getInstance().isFirstLaunch()) {
                RegistActivity.start(this);
            } else {
                LoginActivity.start(this);
            }
        } else {
            MainActivity.startMainActivity(this);
        }
        // Closes itself after routing, so Back does not return to this empty screen.
        finish();
    }

}
