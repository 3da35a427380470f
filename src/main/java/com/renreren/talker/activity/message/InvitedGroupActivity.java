/*
 * Shows a static layout under a toolbar with a close icon and an empty title; it reads no extras
 * and loads no data.
 */
package com.renreren.talker.activity.message;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;

public class InvitedGroupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setNavigationIcon(R.mipmap.ic_close);
        setToolbarTitle("");
        LayoutInflater.from(this).inflate(R.layout.activity_invited_group, contentView);
    }
}
