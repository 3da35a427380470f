/*
 * Talk settings screen with a volume slider and an SCO switch, each read from and written straight
 * back to the DeviceManager singleton. Both controls get their stored value before their listener
 * is attached, so opening the screen writes nothing back.
 */
package com.renreren.talker.activity.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.util.DeviceManager;

/**
 * 设置对讲
 */
public class SettingTalkActivity extends BaseActivity {



    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("对讲设置");
        LayoutInflater.from(this).inflate(R.layout.activity_setting_talk, contentView);

        initVolumeSeekBar();

        initScoSwitch();
    }

    private SeekBar volumeSeekBar;

    private Switch scoSwitch;


    private void initVolumeSeekBar() {
        volumeSeekBar = findViewById(R.id.sb_volume_tip);
        // The range is 0 to 100, and the stored talk-room volume is shown unchanged on that scale.
        volumeSeekBar.setMax(100);
        volumeSeekBar.setProgress(DeviceManager.getInstance().getVolumeTalkroom());
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every step of a drag, so the volume is saved continuously rather than
                // only on release.
                DeviceManager.getInstance().setVolumeTalkroom(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initScoSwitch() {
        scoSwitch = findViewById(R.id.sw_often_close_sco);
        // Set before the listener is attached, so showing the stored state does not write it
        // again.
        scoSwitch.setChecked(DeviceManager.getInstance().isOftenCloseSco());
        scoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once; there is no separate confirm step.
                DeviceManager.getInstance().setOftenCloseSco(isChecked);
            }
        });
    }

}
