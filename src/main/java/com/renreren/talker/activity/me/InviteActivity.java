package com.renreren.talker.activity.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.dialog.ShareDialog;
import com.uuzuche.lib_zxing.activity.CodeUtils;

/**
 * Invites people to my team: the team's number and its QR code ("team:" + code, which
 * ScanActivity turns into the team's page), shared as an image or as the download link.
 */
public class InviteActivity extends BaseActivity {
    private static final String EXTRA_TEAM_CODE = "team_code";
    private static final String EXTRA_TEAM_NAME = "team_name";
    private static final String EXTRA_USER_NAME = "user_name";

    public static void start(Context context, String team_code, String team_name, String user_name) {
        Intent intent = new Intent(context, InviteActivity.class);
        intent.putExtra(EXTRA_TEAM_CODE, team_code);
        intent.putExtra(EXTRA_TEAM_NAME, team_name);
        intent.putExtra(EXTRA_USER_NAME, user_name);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("邀请成员");
        LayoutInflater.from(this).inflate(R.layout.activity_invite, contentView);
        String teamCode = getIntent().getStringExtra(EXTRA_TEAM_CODE);
        String teamName = getIntent().getStringExtra(EXTRA_TEAM_NAME);
        String userName = getIntent().getStringExtra(EXTRA_USER_NAME);
        ((TextView) findViewById(R.id.tv_team_name)).setText(teamName);
        ((TextView) findViewById(R.id.tv_team_code)).setText("团队号：" + teamCode);
        final String title = (userName == null ? "" : userName) + "邀请你加入" + (teamName == null ? "团队" : teamName);
        ((TextView) findViewById(R.id.tv_tip)).setText(title);
        final Bitmap code = CodeUtils.createImage("team:" + teamCode, 400, 400, null);
        ((ImageView) findViewById(R.id.iv_code)).setImageBitmap(code);
        findViewById(R.id.btn_share_code).setOnClickListener(v -> new ShareDialog(this, title, code).show());
        findViewById(R.id.btn_share_link).setOnClickListener(v -> new ShareDialog(this, title, null).show());
    }
}
