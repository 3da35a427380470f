package com.renreren.talker.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.widget.SwitchCompat;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.util.AppPrefs;

/**
 * New-message alerts and vibration, stored in AppPrefs as soon as they are switched.
 */
public class MessageSettingActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, MessageSettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("新消息通知");
        LayoutInflater.from(this).inflate(R.layout.activity_message_setting, contentView);
        SwitchCompat newMessageSwitch = findViewById(R.id.sw_new_message);
        SwitchCompat vibrateSwitch = findViewById(R.id.sw_vibrate);
        newMessageSwitch.setChecked(AppPrefs.getInstance().isNewMessageReceive());
        vibrateSwitch.setChecked(AppPrefs.getInstance().isMessageVibrate());
        newMessageSwitch.setOnCheckedChangeListener((view, checked) -> AppPrefs.getInstance().setNewMessageReceive(checked));
        vibrateSwitch.setOnCheckedChangeListener((view, checked) -> AppPrefs.getInstance().setMessageVibrate(checked));
    }
}
