/*
 * Shows one user's profile for the user id given in the Intent, with actions on it.
 * ApiClient.getUserInfo can return a UserInfo at once and also delivers JSON later. Both results
 * go through showUserInfo, which keeps the latest one in the userInfo field. The head-image
 * preview and onSendMessage read that field when tapped, so they use whatever arrived last. The
 * phone row opens a popup to dial, text or copy the shown number. The send button opens a
 * one-to-one chat.
 */
package com.renreren.talker.activity.message;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.shinichi.library.ImagePreview;

import com.renreren.talker.R;
import com.renreren.talker.activity.chat.ChatActivity;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.resp.GetUserInfoResp;
import com.tencent.imsdk.TIMConversationType;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import me.kareluo.ui.OptionMenu;
import me.kareluo.ui.OptionMenuView;
import me.kareluo.ui.PopupMenuView;

public class PersonDetailActivity extends BaseActivity {

    private String userId;
    private ImageView headImage;
    private TextView nameText;
    private TextView placeText;
    private TextView telText;
    private TextView departmentText;
    private AutoRelativeLayout telLayout;
    private AutoRelativeLayout departmentLayout;
    private RelativeLayout sendButton;

    /**
     * Holds the most recent result passed to showUserInfo. It is null until some data arrives, and
     * a later null also clears it.
     */
    private UserInfo userInfo;

    /**
     * Only the user id is passed, and all other data is fetched in onCreate.
     */
    public static void start(Context context, String userId) {
        Intent intent = new Intent(context, PersonDetailActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle("");

        LayoutInflater.from(this).inflate(R.layout.activity_person_detail, contentView);

        userId = getIntent().getStringExtra("userId");


        headImage = findViewById(R.id.iv_head);
        nameText = findViewById(R.id.tv_name);
        placeText = findViewById(R.id.tv_place);
        telText = findViewById(R.id.tv_tel);
        departmentText = findViewById(R.id.tv_department);

        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onSendMessage does not use its View argument, so null is passed here.
                onSendMessage(null);
            }
        });

        // The return value is whatever getUserInfo has ready now, possibly null. The callback may
        // still fire later, and isCache is not checked, so every delivery redraws the profile.
        userInfo = ApiClient.getInstance().getUserInfo(userId, new ResultCallback() {
            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                // If resp.data is null, the field becomes null but the views keep their earlier
                // text.
                GetUserInfoResp resp = JsonUtils.fromJson(json, GetUserInfoResp.class);
                showUserInfo(resp.data);
            }

            @Override
            public void onStringResult(String path, String message, String code) {

            }
        });
        // Displays the immediate result right away. If it is null, the views stay at their layout
        // defaults until the callback runs.
        showUserInfo(userInfo);
        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview reads the field at tap time, so it reflects the latest loaded user.
                if (userInfo != null) {
                    ImagePreview.getInstance()
                            .setContext(getActivity())
                            .setImage(ImageUtils.getHeadImageUrl(userInfo.file_name_head))
                            .setEnableClickClose(true)
                            .start();
                } else {
                    // With no user loaded, null is passed, and the String cast selects which
                    // getHeadImageUrl overload is called.
                    ImagePreview.getInstance()
                            .setContext(getActivity())
                            .setImage(ImageUtils.getHeadImageUrl((String) null))
                            .setEnableClickClose(true)
                            .start();
                }
            }
        });

        telLayout = (AutoRelativeLayout) findViewById(R.id.arl_tel);
        departmentLayout = (AutoRelativeLayout) findViewById(R.id.rl_department);
        // For the account id "admin" the phone and department rows are hidden, so the phone popup
        // cannot be opened.
        if (userId.equals("admin")) {
            telLayout.setVisibility(View.GONE);
            departmentLayout.setVisibility(View.GONE);
        }
        telLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenuView popupMenu = new PopupMenuView(PersonDetailActivity.this);


                List<OptionMenu> menuItems = new ArrayList<OptionMenu>();

                menuItems.add(new OptionMenu("拨打"));
                menuItems.add(new OptionMenu("发送短信"));
                menuItems.add(new OptionMenu("复制"));

                popupMenu.setMenuItems(menuItems);
                popupMenu.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
                    @Override
                    public boolean onOptionMenuClick(int menuId, OptionMenu menuTitle) {
                        // menuId is the index into menuItems: 0 dials, 1 texts and 2 copies.
                        // Reordering the list changes which action each entry triggers.
                        if (menuId == 0) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            // The number is taken from telText's current text, so it is what
                            // showUserInfo last set. ACTION_DIAL only fills in the dialer and does
                            // not place the call.
                            Uri data = Uri.parse("tel:" + telText.getText());
                            intent.setData(data);
                            startActivity(intent);
                        } else if (menuId == 1) {
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            Uri data = Uri.parse("smsto:" + telText.getText());
                            intent.setData(data);
                            startActivity(intent);
                        } else if (menuId == 2) {
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
// 将文本内容放到系统剪贴板里。
                            cm.setPrimaryClip(ClipData.newPlainText("text", telText.getText()));
                        }
                        // Returns true for every entry, marking the click as handled.
                        return true;
                    }
                });
                popupMenu.show(telLayout);
            }
        });

    }

    /**
     * The argument is always stored, even when null. The views are only updated for a non-null
     * user, so a null never blanks them.
     */
    private void showUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        if (userInfo != null) {
            ImageUtils.loadHeadImage(userInfo.file_name_head, headImage);
            nameText.setText(userInfo.user_name);
            placeText.setText(userInfo.postName);
            telText.setText(userInfo.phone);
            departmentText.setText(userInfo.departmentName);
        }
    }

    /**
     * Builds a one-to-one conversation keyed by userId, setting the type both as the enum and as
     * its ordinal. chatWith falls back to an empty string when no profile has loaded yet.
     */
    public void onSendMessage(View view) {
        ChatModel chatModel = new ChatModel();
        chatModel.convType = TIMConversationType.C2C.ordinal();
        chatModel.conversationType = TIMConversationType.C2C;
        chatModel.convId = userId;
        chatModel.chatWith = userInfo != null ? userInfo.user_name : "";
        ChatActivity.start(getActivity(), chatModel);
    }
}
