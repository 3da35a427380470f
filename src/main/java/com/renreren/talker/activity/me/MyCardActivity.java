package com.renreren.talker.activity.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.dialog.ShareDialog;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.CodeModel;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.resp.GetUserInfoResp;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.JsonUtils;
import com.tencent.imsdk.TIMConversationType;
import com.uuzuche.lib_zxing.activity.CodeUtils;

/**
 * My QR card: a CodeModel of type 1 whose content is a one-to-one ChatModel with me, which
 * ScanActivity opens as a chat. The menu shares the card image.
 */
public class MyCardActivity extends BaseActivity {
    private static final String EXTRA_LOGIN_USER = "imLoginUser";
    private static final int MENU_SHARE = 1;

    private String loginUser;
    private ImageView headImage;
    private TextView nameText;
    private TextView companyText;
    private ImageView codeImage;
    private Bitmap codeBitmap;

    public static void start(Context context, String imLoginUser) {
        Intent intent = new Intent(context, MyCardActivity.class);
        intent.putExtra(EXTRA_LOGIN_USER, imLoginUser);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("我的二维码");
        LayoutInflater.from(this).inflate(R.layout.activity_my_card, contentView);
        headImage = findViewById(R.id.iv_head);
        nameText = findViewById(R.id.tv_name);
        companyText = findViewById(R.id.tv_company);
        codeImage = findViewById(R.id.iv_code);
        loginUser = getIntent().getStringExtra(EXTRA_LOGIN_USER);
        if (loginUser == null) {
            showToast("请先登录");
            finish();
            return;
        }
        UserInfo user = ApiClient.getInstance().getUserInfo(loginUser, new ResultCallback() {
            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                GetUserInfoResp resp = JsonUtils.fromJson(json, GetUserInfoResp.class);
                showCard(resp.data);
            }

            @Override
            public void onStringResult(String path, String message, String code) {
                showToast(message);
            }
        });
        showCard(user);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SHARE, 0, "分享").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHARE) {
            if (codeBitmap != null) {
                new ShareDialog(this, "分享我的二维码名片", codeBitmap).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCard(UserInfo user) {
        ChatModel chat = new ChatModel();
        chat.convId = loginUser;
        chat.convType = TIMConversationType.C2C.ordinal();
        chat.memberId = loginUser;
        if (user != null) {
            chat.chatWith = user.user_name;
            nameText.setText(user.user_name);
            companyText.setText(user.companyName);
            ImageUtils.loadHeadImage(user.file_name_head, headImage);
        }
        CodeModel code = new CodeModel();
        code.type = 1;
        code.content = JsonUtils.toJson(chat);
        codeBitmap = CodeUtils.createImage(JsonUtils.toJson(code), 400, 400, null);
        codeImage.setImageBitmap(codeBitmap);
    }
}
