/*
 * Shows a group's name and a QR code whose text is a JSON CodeModel of type 2, which wraps a JSON
 * ChatModel describing the group.
 */
package com.renreren.talker.activity.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.CodeModel;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.uuzuche.lib_zxing.activity.CodeUtils;

public class GroupCodeActivity extends BaseActivity {

    public static void start(Context context, String groupId, String groupName) {
        Intent intent = new Intent(context, GroupCodeActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("群二维码名片");
        LayoutInflater.from(this).inflate(R.layout.activity_group_code, contentView);

        String groupName = getIntent().getStringExtra("groupName");
        ((TextView) findViewById(R.id.tv_name)).setText(groupName);

        String groupId = getIntent().getStringExtra("groupId");
        // The ChatModel is serialized first and stored in content, so the QR text holds JSON
        // nested as a string inside the outer JSON.
        CodeModel model = new CodeModel();
        model.type = 2;
        ChatModel chatModel = new ChatModel();
        chatModel.convId = groupId;
        chatModel.convType = TIMConversationType.Group.ordinal();
        chatModel.chatWith = groupName;
        // memberId records the user who was logged in when the code was built.
        chatModel.memberId = TIMManager.getInstance().getLoginUser();
        model.content = JsonUtils.toJson(chatModel);
        // Encodes the outer JSON into a 400 by 400 pixel bitmap during onCreate, on the main
        // thread.
        Bitmap qrCodeBitmap = CodeUtils.createImage(JsonUtils.toJson(model), 400, 400, null);
        ((ImageView) findViewById(R.id.iv_code)).setImageBitmap(qrCodeBitmap);
    }
}
