/*
 * Confirmation step of the complaint flow. onKnow just closes the screen, while onComplain opens
 * the completion screen and then closes this one. Both take a View argument, the shape Android
 * uses for click handlers named in a layout.
 */
package com.renreren.talker.activity.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.util.IntentHelper;

public class ComplainDoActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("确认投诉");

        LayoutInflater.from(this).inflate(R.layout.activity_complain_do, contentView);
    }

    public void onKnow(View view) {
        finish();
    }

    public void onComplain(View view) {
        IntentHelper.startActivityWithData(this, null, ComplainCompleteActivity.class);
        finish();
    }
}
