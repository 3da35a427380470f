package com.renreren.talker.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renreren.talker.R;
import com.renreren.talker.adapter.SelectItemAdapter;
import com.renreren.talker.base.BaseActivity;

import java.util.Arrays;
import java.util.List;

/**
 * "团队规模": picks the team size and returns it, like SelectProfessionActivity, with result code 2
 * and the extra CreateTeamActivity.scaleKey.
 */
public class SelectScaleActivity extends BaseActivity {

    @BindView(R.id.lv_select_scale)
    ListView selectScaleListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater.from(this).inflate(R.layout.activity_select_scale, contentView);
        setToolbarTitle("团队规模");
        ButterKnife.bind(this);
        final List<String> scales = Arrays.asList("1-10人", "11-50人", "51-100人", "101-500人", "500人以上");
        selectScaleListView.setAdapter(new SelectItemAdapter(scales, this));
        selectScaleListView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            intent.putExtra(CreateTeamActivity.scaleKey, scales.get(position));
            setResult(2, intent);
            finish();
        });
    }
}
