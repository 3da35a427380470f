/*
 * Full-screen update prompt: startForceUpdate puts a tip text and a URL into the launch intent,
 * onCreate hides the toolbar and shows the tip, and the update button hands the work to
 * AppPrefs.checkForUpdate.
 */
package com.renreren.talker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.util.AppPrefs;

public class ForceUpdateActivity extends BaseActivity {
    /**
     * The extra keys set here must match the ones read back in onCreate.
     */
    public static void startForceUpdate(Context context, String msg, String url) {
        Intent intent = new Intent(context, ForceUpdateActivity.class);
        intent.putExtra("tips", msg);
        intent.putExtra("url", url);
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setVisibility(View.GONE);
        // The layout is inflated into the content area that BaseActivity provides, with the
        // toolbar already hidden.
        LayoutInflater.from(this).inflate(R.layout.activity_force_update, contentView);
        String tips = getIntent().getStringExtra("tips");
        TextView tv_tips = findViewById(R.id.tv_tips);
        tv_tips.setText(tips);

        Button btn_update = findViewById(R.id.btn_update);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The button only starts the update check; this screen is not finished, so it stays
               // shown.
               AppPrefs.getInstance().checkForUpdate();
            }
        });
    }
}
