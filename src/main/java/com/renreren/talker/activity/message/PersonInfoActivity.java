/*
 * Settings screen for a one-to-one chat, built from a ChatModel passed as JSON in the Intent.
 * Ordinary peers get working controls: an add-member button that opens ChooseContactActivity, the
 * trouble switch stored per conversation id in AppPrefs, search, clearing the chat history and
 * loading the peer's head image. The system-message and admin conversations show the launcher icon
 * and hide the add-member button, and their other rows get no listeners. onBlack and onComplain
 * are public View handlers that add the peer to the blacklist and open the complaint screen.
 */
package com.renreren.talker.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renreren.talker.R;
import com.renreren.talker.activity.SearchActivity;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.ClearMessageHolder;
import com.renreren.talker.util.AlertDialogHelper;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.IntentHelper;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.resp.GetUserInfoResp;
import com.suke.widget.SwitchButton;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMManager;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

public class PersonInfoActivity extends BaseActivity {

    private ChatModel chatModel;
    private TextView nameText;
    private ImageView headImage;

    /**
     * The ChatModel is sent as a JSON string and parsed back in onCreate.
     */
    public static void start(Context context, ChatModel chatModel) {
        Intent intent = new Intent(context, PersonInfoActivity.class);
        intent.putExtra("chatModel", JsonUtils.toJson(chatModel));
        context.startActivity(intent);
    }

    /**
     * A null user is skipped, so the head image keeps whatever it already shows.
     */
    private void loadHeadImage(UserInfo user) {
        if (user != null) {
            ImageUtils.loadHeadImage(user.file_name_head, headImage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle("聊天信息");

        // The code below calls equals on chatWith and convId, so both must be non-null in the
        // passed model.
        chatModel = JsonUtils.fromJson(getIntent().getStringExtra("chatModel"), ChatModel.class);

        LayoutInflater.from(this).inflate(R.layout.activity_person_info, contentView);

        nameText = (TextView) findViewById(R.id.tv_name);
        nameText.setText(chatModel.chatWith);
        headImage = (ImageView) findViewById(R.id.iv_head);
        //消息通知和系统管理员使用应用图标作为头像
        if (chatModel.chatWith.equals(getResources().getString(R.string.xt_message)) || chatModel.convId.equals(getResources().getString(R.string.xt_admin))){
            headImage.setImageResource(R.mipmap.ic_launcher);
        }
        ImageView addMemberView = (ImageView) findViewById(R.id.add_member_to_group);
        //消息通知和系统管理员。
        if(!chatModel.chatWith.equals(getResources().getString(R.string.xt_message)) && !chatModel.convId.equals(getResources().getString(R.string.xt_admin))){//给按钮加上监听事件
            addMemberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(chatModel.chatWith.equals(getResources().getString(R.string.xt_message)) || chatModel.convId.equals(getResources().getString(R.string.xt_admin))){
                        showToast(getResources().getString(R.string.cnt_with_admin));
                    }else {
                        // Hands ChooseContactActivity a one-element list holding a member built
                        // only from the peer's id, with null as the second argument.
                        TIMGroupMemberInfo memberInfo = new TIMGroupMemberInfo(chatModel.convId);
                        ArrayList<TIMGroupMemberInfo> infos = new ArrayList<>();
                        infos.add(memberInfo);
                        ChooseContactActivity.start(PersonInfoActivity.this, null, infos);
                    }
                }
            });
            SwitchButton troubleSwitch = (SwitchButton) findViewById(R.id.sb_trouble);
            // The saved state is applied before the listener is attached, so this setChecked call
            // does not write back to AppPrefs.
            troubleSwitch.setChecked(AppPrefs.getInstance().isTroubleEnabled(chatModel.convId));
            troubleSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                    // Each toggle is saved immediately under this conversation's id.
                    AppPrefs.getInstance().setTroubleEnabled(chatModel.convId, isChecked);
                }
            });
            ((AutoRelativeLayout) findViewById(R.id.arl_search)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SearchActivity.startWithChat(getActivity(), chatModel);
                }
            });

            ((RelativeLayout) findViewById(R.id.arl_delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // History is only cleared after the user confirms this dialog.
                    AlertDialogHelper.showAlert(PersonInfoActivity.this, "聊天记录清空后将无法恢复", new AlertDialogHelper.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            TIMManager manager = TIMManager.getInstance();
                            // Looks up the one-to-one conversation by the peer's id, then deletes
                            // its messages stored on this device.
                            TIMConversation conversation = manager.getConversation(
                                    TIMConversationType.C2C,    //会话类型
                                    chatModel.convId);                   //会话对方用户帐号
                            conversation.deleteLocalMessage(new TIMCallBack() {
                                @Override
                                public void onError(int i, String errorMessage) {

                                }

                                @Override
                                public void onSuccess() {

                                }
                            });
                            // ClearMessageHolder is handed to EventBus right after
                            // deleteLocalMessage is started, not from its callbacks. It goes out
                            // whether the delete succeeds or fails.
                            EventBus.getDefault().post(new ClearMessageHolder());
                        }
                    });
                }
            });
            // Same pattern as the profile screen: the immediate UserInfo is drawn now and the
            // callback draws again. This only runs for ordinary peers, so the special
            // conversations keep the launcher icon.
            loadHeadImage(ApiClient.getInstance().getUserInfo(chatModel.convId, new ResultCallback() {
                @Override
                public void onFlagResult(String path, String json, boolean isCache) {
                    GetUserInfoResp resp = JsonUtils.fromJson(json, GetUserInfoResp.class);
                    loadHeadImage(resp.data);
                }

                @Override
                public void onStringResult(String path, String message, String code) {

                }
            }));
        }else {//如果是消息通知或者系统管理员，
            // Only the add-member button is hidden here. The switch, search and delete rows stay
            // visible without listeners.
            addMemberView.setVisibility(View.GONE);
        }
    }



    /**
     * The peer's display name is shown in the confirmation. The blacklist call passes a null
     * callback, so its outcome is not reported.
     */
    public void onBlack(View view) {
        AlertDialogHelper.showAlert(this, "您确定将" + chatModel.chatWith + "列入黑名单吗？", new AlertDialogHelper.ConfirmCallback() {
            @Override
            public void onConfirm() {
                TIMFriendshipManager.getInstance().addBlackList(Collections.singletonList(chatModel.convId), null);
            }
        });
    }

    /**
     * Opens the complaint category screen without passing any data.
     */
    public void onComplain(View view) {
        IntentHelper.startActivityWithData(this, null, ComplainSelectActivity.class);
    }
}
