/*
 * Shows the static screen that the complaint flow opens once a complaint is confirmed. It only
 * sets its title and inflates its layout into the base content view.
 */
package com.renreren.talker.activity.message;

import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;

public class ComplainCompleteActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("投诉已完成");

        LayoutInflater.from(this).inflate(R.layout.activity_complain_complete, contentView);
    }
}
