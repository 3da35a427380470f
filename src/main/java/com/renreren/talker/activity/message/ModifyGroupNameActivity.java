/*
 * Renames a group. The field starts with the current name, the trimmed input must not be empty,
 * and the new name is sent with modifyGroupInfo. Success closes the screen; failure shows the
 * SDK's message and keeps the input for another try.
 */
package com.renreren.talker.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMGroupManager;

public class ModifyGroupNameActivity extends BaseActivity {

    public static void start(Context context, String convId, String name) {
        Intent intent = new Intent(context, ModifyGroupNameActivity.class);
        intent.putExtra("convId", convId);
        intent.putExtra("name", name);
        context.startActivity(intent);
    }

    private String convId, currentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("修改群名称");

        LayoutInflater.from(this).inflate(R.layout.activity_modify_group_name, contentView);
        convId = getIntent().getStringExtra("convId");
        currentName = getIntent().getStringExtra("name");

        final EditText editText = (EditText) findViewById(R.id.et_name);
        editText.setText(currentName);
        // Places the cursor after the prefilled text.
        editText.setSelection(editText.getText().toString().length());

        Button commitButton = (Button) findViewById(R.id.btn_confirm);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString().trim();
                // Input of only spaces trims to an empty string and is rejected with a toast
                // before any request is sent.
                if (name.length() == 0) {
                    showToast("请输入名字");
                    return;
                }

                // The group name is the only field set on the param.
                TIMGroupManager.ModifyGroupInfoParam param = new TIMGroupManager.ModifyGroupInfoParam(convId);
                param.setGroupName(name);
                TIMGroupManager.getInstance().modifyGroupInfo(param, new TIMCallBack() {
                    @Override
                    public void onError(int i, String s) {
                        showToast(s);
                    }

                    @Override
                    public void onSuccess() {
                        // GroupInfoActivity's onResume reloads the group, so the new name shows
                        // there on return.
                        finish();
                    }
                });
            }
        });
    }
}
