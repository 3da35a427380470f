/*
 * First screen of the complaint flow. onSelect moves on to the confirmation screen and finishes
 * this one, so going back from there skips it. onDescription opens the notice on top and keeps
 * this screen open to return to.
 */
package com.renreren.talker.activity.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.util.IntentHelper;

public class ComplainSelectActivity extends BaseActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("投诉");

        LayoutInflater.from(this).inflate(R.layout.activity_complain_select, contentView);
    }

    public void onSelect(View view) {
        IntentHelper.startActivityWithData(this, null, ComplainDoActivity.class);
        finish();
    }

    public void onDescription(View view) {
        IntentHelper.startActivityWithData(this, null, ComplainDescriptionActivity.class);
    }
}
