/*
 * Shows the static complaint notice screen, which the complaint selection screen opens. It only
 * sets its title and inflates its layout into the base content view.
 */
package com.renreren.talker.activity.message;

import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;

public class ComplainDescriptionActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("投诉须知");

        LayoutInflater.from(this).inflate(R.layout.activity_complain_description, contentView);
    }
}
