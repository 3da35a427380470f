/*
 * Shows a fixed list of industry names and, when one is tapped, returns it to the caller under
 * CreateTeamActivity.professionKey with result code 2, then closes.
 */
package com.renreren.talker.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renreren.talker.R;
import com.renreren.talker.adapter.SelectItemAdapter;
import com.renreren.talker.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectProfessionActivity extends BaseActivity {

    @BindView(R.id.lv_select_profession)
    ListView selectProfessionListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater.from(this).inflate(R.layout.activity_select_profession, contentView);
        setToolbarTitle("所在行业");
        // Binding must come after the inflate into contentView, since the list view only exists
        // after it, and before setupProfessionList, which uses the bound field.
        ButterKnife.bind(this);
        //布置列表
        setupProfessionList();
    }

    private void setupProfessionList() {
        final String[] professions = new String[]{"酒店行业", "餐饮行业", "旅行社", "旅游景点/场所", "物业", "美容/美发", "超市/商场", "其他行业"};
        List<String> data = new ArrayList<>();
        for (String profession : professions) {
            data.add(profession);
        }
        SelectItemAdapter adapter = new SelectItemAdapter(data, this);
        selectProfessionListView.setAdapter(adapter);
        selectProfessionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // position indexes professions directly because data was copied from the array in
                // the same order.
                bundle.putString(CreateTeamActivity.professionKey,professions[position]);
                intent.putExtras(bundle);
                setResult(2,intent);
                finish();
            }
        });
    }
}
