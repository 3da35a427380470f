/*
 * Reads QR codes from the camera or from a gallery image and sends every decoded string to
 * handleScanResult, which routes it by its form. Web links open in a viewer. "team:" codes and
 * JSON carrying team fields are looked up on the server before the team detail screen opens. JSON
 * of type 1 sends a greeting and opens a one-to-one chat, and type 2 sends a custom invite
 * message. Registering with EventBus in onCreate and unregistering in onDestroy lets an incoming
 * custom message of type 4 open a chat and close this screen while it is showing.
 */
package com.renreren.talker.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.renreren.talker.R;
import com.renreren.talker.activity.chat.ChatActivity;
import com.renreren.talker.activity.contact.TeamDetailActivity;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.MessageListHolder;
import com.renreren.talker.model.ChatModel;
import com.renreren.talker.model.CodeModel;
import com.renreren.talker.model.MsgCustomModel;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.SearchTeamReq;
import com.renreren.talker.model.resp.SearchTeamResp;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.JsonUtils;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ScanActivity extends BaseActivity {

    /**
     * Request code for the image picker, matched again in onActivityResult to tell the album
     * result apart.
     */
    private final int albumRequestCode = 112;

    /**
     * Decode callback for the camera fragment. A failed camera decode does nothing here, and only
     * a success reaches handleScanResult.
     */
    CodeUtils.AnalyzeCallback scanCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap bitmap, String s) {
            handleScanResult(s);
        }

        @Override
        public void onAnalyzeFailed() {
        }
    };

    /**
     * Runs on the main thread, so it can start activities. Only the first element of each message
     * is checked, and only a custom payload with type 4 acts. Its ext field is parsed as a
     * ChatModel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageListHolder holder) {
        for (TIMMessage message : holder.messages) {
            TIMElem e = message.getElement(0);
            if (e instanceof TIMCustomElem) {
                TIMCustomElem elem = (TIMCustomElem) e;
                MsgCustomModel model = JsonUtils.fromJson(new String(elem.getData()), MsgCustomModel.class);
                if (model.type == 4) {
                    ChatModel info = JsonUtils.fromJson(model.ext, ChatModel.class);
                    if (info == null) {
                        // A type 4 payload whose ext does not parse returns at once, which skips
                        // any later messages in the same batch.
                        return;
                    }
                    ChatActivity.start(getActivity(), info);
                    // Closes the scanner once the chat it opened is started, so Back does not
                    // return to the camera.
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the destroyed activity no longer receives
        // message events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before the layout is built means message events can arrive as soon as the
        // screen exists.
        EventBus.getDefault().register(this);
        LayoutInflater.from(this).inflate(R.layout.activity_scan, contentView);
        setToolbarTitle("扫一扫");

        CaptureFragment captureFragment = new CaptureFragment();
        captureFragment.setAnalyzeCallback(scanCallback);
        /**
         * 替换我们的扫描控件
         */
        CodeUtils.setFragmentArgs(captureFragment, R.layout.layout_scan_camera);

        // Puts the configured capture fragment into scan_container. The camera preview and
        // decoding live in that fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.scan_container, captureFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scan_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void openAlbum(int requestCode) {
        // GET_CONTENT with the openable category and an image type asks for a picked image
        // returned as a content Uri.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the album item is handled here. Every item, this one included, is still passed on
        // to the superclass.
        if (item.getItemId() == R.id.menu_album) {
            openAlbum(albumRequestCode);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 相册选图回传，解析图片中的二维码
        if (requestCode == albumRequestCode && data != null) {
            // The Uri is turned into a file path by ImageUtils.getPath and decoded from that path.
            // Any exception thrown there is printed and the result is dropped.
            Uri uri = data.getData();
            try {
                CodeUtils.analyzeBitmap(ImageUtils.getPath(this, uri), new CodeUtils.AnalyzeCallback() {
                    @Override
                    public void onAnalyzeSuccess(Bitmap bitmap, String s) {
                        handleScanResult(s);
                    }

                    @Override
                    public void onAnalyzeFailed() {
                        // Unlike a camera miss, a failed decode of a chosen image tells the user.
                        Toast.makeText(ScanActivity.this, "解析二维码失败", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 向对方发送“你好！”
     */
    private void sendHelloMessage(ChatModel info) {
        // 打招呼消息
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, info.convId);
        // Builds a text greeting for the C2C conversation keyed by info.convId. The send result is
        // ignored, because onError and onMessageSent are empty.
        TIMMessage message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText("你好！");
        message.addElement(elem);
        conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(TIMMessage timMessage) {
                onMessageSent(timMessage);
            }

            public void onMessageSent(TIMMessage message) {
            }
        });
    }

    /**
     * 以当前登录用户身份，向对方发送自定义在线消息
     */
    private void sendInviteMessage(ChatModel model) {
        // The conversation is looked up with the peer's memberId before the next line overwrites
        // that field. Swapping these two steps would address the message to the logged-in user.
        TIMConversation conversation = TIMManager.getInstance().getConversation(
                TIMConversationType.C2C, model.memberId);//获取会话
        // The payload carries the sender's own login id, so the receiver can tell who sent the
        // invite.
        model.memberId = TIMManager.getInstance().getLoginUser();
        MsgCustomModel info = new MsgCustomModel();
        // Type 3 wraps the ChatModel JSON in ext. This screen itself acts only on incoming type 4
        // payloads.
        info.type = 3;
        info.ext = JsonUtils.toJson(model);
        String json = JsonUtils.toJson(info);
        // 消息
        TIMMessage message = new TIMMessage();

        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(json.getBytes());
        message.addElement(elem);
        conversation.sendOnlineMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(TIMMessage timMessage) {
                onMessageSent(timMessage);
            }

            public void onMessageSent(TIMMessage message) {
            }
        });
    }

    /**
     * Posts the team code and the current user id to teamHead/getByCode. invitor and the
     * department values are only forwarded as extras, and they are null when the scan was a plain
     * "team:" code.
     */
    private void joinTeamByCode(String teamCode, final String invitor,final String departmentId, final String departmentName) {
        SearchTeamReq request = new SearchTeamReq();
        request.team_code = teamCode;
        request.user_id = UserModel.getUserModel().userId;

        ApiClient.getInstance().postRequest("teamHead/getByCode", request, false, new ResultCallback() {
            @Override
            public void onStringResult(String path, String message, String code) {
                // Shows the message that the string result callback receives.
                showToast(message);
            }

            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                SearchTeamResp response = JsonUtils.fromJson(json, SearchTeamResp.class);
                // 无此团队
                if (response.data == null) {
                    showToast("团队不存在");
                    finish();
                } else {
                    Intent intent = new Intent(ScanActivity.this, TeamDetailActivity.class);
                    // The team data is serialised back to JSON under "DATA" for the detail screen.
                    intent.putExtra("DATA", JsonUtils.toJson(response.data));
                    intent.putExtra("invitor", invitor);
                    intent.putExtra("departmentID", departmentId);
                    intent.putExtra("departmentName", departmentName);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * 处理扫描结果
     */
    private void handleScanResult(String content) {
        // Checks run in this order: any text starting with "http" (https too), then the "team:"
        // prefix, and only then JSON parsing.
        if (content.startsWith("http")) {
            Uri uri = Uri.parse(content);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            finish();
        } else if (content.startsWith("team:")) {
            // Split with limit -1. For example, "team:AB12" gives ["team", "AB12"] and the code
            // AB12, while "team:A:B" yields only "A".
            String teamCode = content.split(":", -1)[1];
            joinTeamByCode(teamCode, null, null, null);
        } else {
            try {
                // Any parse or lookup exception in this branch is swallowed by the empty catch, so
                // unrecognised content just leaves the screen as it is.
                CodeModel model = JsonUtils.fromJson(content, CodeModel.class);
                if (model.type == 1) {
                    ChatModel info = JsonUtils.fromJson(model.content, ChatModel.class);
                    if (info == null) {
                        return;
                    }

                    // The conversation kind is stored both as the enum's ordinal and as the enum
                    // itself.
                    info.convType = TIMConversationType.C2C.ordinal();
                    info.conversationType = TIMConversationType.C2C;

                    // 打招呼消息
                    sendHelloMessage(info);

                    // The chat opens right away, without waiting for the greeting send to finish.
                    ChatActivity.start(getActivity(), info);
                    finish();
                } else if (model.type == 2) {
                    ChatModel info = JsonUtils.fromJson(model.content, ChatModel.class);
                    // The group branch sends an invite and does not finish the activity.
                    info.convType = TIMConversationType.Group.ordinal();

                    sendInviteMessage(info);
                } else {
                    // Any other type value is read again as a raw JSONObject holding team fields.
                    JSONObject jsonObject = new JSONObject(content);
                    // optString returns an empty string rather than null when a key is missing.
                    String teamId = jsonObject.optString("tid");
                    String invitor = jsonObject.optString("uid");
                    String departmentId = jsonObject.optString("did");
                    String departmentName = jsonObject.optString("dName");
                    if(teamId != null){
                        joinTeamByCode(teamId, invitor, departmentId, departmentName);
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
