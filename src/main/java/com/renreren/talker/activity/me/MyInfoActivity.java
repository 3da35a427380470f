/*
 * Shows the signed-in user's profile and saves each field as soon as it is edited. onResume
 * fetches the user from imuser/getUserById into userInfo. A row click opens EditMyInfoActivity
 * with the field's type and current value, and the edited text comes back as an EventBus
 * IntStringHolder. onMessageEvent writes that text into userInfo, redraws the rows, posts the
 * whole record to imuser/saveUser and then fetches the user again. The saving flag ties these
 * steps together: while a save is pending, loads are skipped so an older server copy cannot
 * overwrite the edit.
 */
package com.renreren.talker.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreren.talker.R;
import com.renreren.talker.activity.MainActivity;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.IntStringHolder;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.GetUserInfoReq;
import com.renreren.talker.model.req.RegistReq;
import com.renreren.talker.model.resp.GetUserInfoResp;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.ImageUtils;
import com.renreren.talker.util.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * My profile. Each text row opens EditMyInfoActivity (type 0 name, 1 company, 2 department,
 * 3 post); its IntStringHolder answer is saved at once with imuser/saveUser. Opened right after
 * registering, a finish button goes on to the main screen.
 */
public class MyInfoActivity extends BaseActivity {
    /**
     * Boolean extra read in onCreate. When it is absent it counts as false, which gives the plain
     * profile title and a hidden finish button.
     */
    private static final String EXTRA_FROM_REGISTER = "fromRegister";
    /**
     * These codes serve both as the "type" extra sent to EditMyInfoActivity and as the
     * IntStringHolder code read back in onMessageEvent, so all three places must use the same
     * numbers.
     */
    private static final int TYPE_NAME = 0;
    private static final int TYPE_COMPANY = 1;
    private static final int TYPE_DEPARTMENT = 2;
    private static final int TYPE_POST = 3;

    /**
     * Null until the first load answers. Every click handler and onMessageEvent return early while
     * it is null, so nothing can be edited before the server data arrives.
     */
    private UserInfo userInfo;
    private ImageView headImage;
    private TextView nameText;
    private TextView companyText;
    private TextView departmentText;
    private TextView postText;
    private TextView phoneText;
    /**
     * True from the moment a save request is sent until its callback runs; loadUserInfo does
     * nothing in that time.
     */
    private boolean saving;

    public static void start(Context context) {
        start(context, false);
    }

    public static void start(Context context, boolean fromRegister) {
        Intent intent = new Intent(context, MyInfoActivity.class);
        intent.putExtra(EXTRA_FROM_REGISTER, fromRegister);
        // A non-Activity context such as the application has no task to start into, so Android
        // requires FLAG_ACTIVITY_NEW_TASK there.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean fromRegister = getIntent().getBooleanExtra(EXTRA_FROM_REGISTER, false);
        setToolbarTitle(fromRegister ? "完善资料" : "个人信息");
        LayoutInflater.from(this).inflate(R.layout.activity_my_info, contentView);
        headImage = findViewById(R.id.iv_head);
        nameText = findViewById(R.id.tv_name);
        companyText = findViewById(R.id.tv_company);
        departmentText = findViewById(R.id.tv_department);
        postText = findViewById(R.id.tv_post);
        phoneText = findViewById(R.id.tv_phone);

        // Opens the head screen with the current image file name. Before the first load there is
        // no name, so the click is ignored.
        findViewById(R.id.arl_head).setOnClickListener(v -> {
            if (userInfo != null) {
                MyHeadActivity.start(this, userInfo.file_name_head);
            }
        });
        findViewById(R.id.arl_name).setOnClickListener(v -> edit(TYPE_NAME));
        findViewById(R.id.arl_company).setOnClickListener(v -> edit(TYPE_COMPANY));
        findViewById(R.id.arl_department).setOnClickListener(v -> edit(TYPE_DEPARTMENT));
        findViewById(R.id.arl_post).setOnClickListener(v -> edit(TYPE_POST));

        View finishButton = findViewById(R.id.btn_finish);
        finishButton.setVisibility(fromRegister ? View.VISIBLE : View.GONE);
        // Finishes this screen after starting the main one, so going back from the main screen
        // does not return to profile setup.
        finishButton.setOnClickListener(v -> {
            MainActivity.startMainActivity(this);
            finish();
        });

        // Registered in onCreate rather than onResume so that the edit result still arrives here.
        // It is posted while EditMyInfoActivity is on top and this screen is paused, and the
        // registration lasts until onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, for example after the head image screen. The load
        // is skipped while a save started by onMessageEvent is still pending.
        loadUserInfo();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The edited field from EditMyInfoActivity: code is the field type, reason the new text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IntStringHolder holder) {
        if (userInfo == null) {
            return;
        }
        // Unknown codes return at the default branch without redrawing or saving, so only the four
        // field types trigger a request.
        switch (holder.code) {
            case TYPE_NAME:
                userInfo.user_name = holder.reason;
                break;
            case TYPE_COMPANY:
                userInfo.companyName = holder.reason;
                break;
            case TYPE_DEPARTMENT:
                userInfo.departmentName = holder.reason;
                break;
            case TYPE_POST:
                userInfo.postName = holder.reason;
                break;
            default:
                return;
        }
        // Redraws first so the new text shows while the save request runs; saveUserInfo then sends
        // the whole record, not just the changed field.
        showUserInfo();
        saveUserInfo();
    }

    private void edit(int type) {
        if (userInfo == null) {
            return;
        }
        String value;
        switch (type) {
            case TYPE_NAME:
                value = userInfo.user_name;
                break;
            case TYPE_COMPANY:
                value = userInfo.companyName;
                break;
            case TYPE_DEPARTMENT:
                value = userInfo.departmentName;
                break;
            // Any type other than 0, 1 or 2 falls here and edits the post, though the click
            // handlers only pass the four constants.
            default:
                value = userInfo.postName;
                break;
        }
        Intent intent = new Intent(this, EditMyInfoActivity.class);
        intent.putExtra("type", type);
        // A null field is sent as an empty string and other values are trimmed, so the edit screen
        // never receives null; for example, "  Sales " arrives as "Sales".
        intent.putExtra("value", value == null ? "" : value.trim());
        startActivity(intent);
    }

    private void loadUserInfo() {
        UserModel user = UserModel.getUserModel();
        // Returns without a request when no user is signed in, or while a save is pending.
        // Returning from the edit screen fires onResume after the save has begun, and loading at
        // that point could redraw the old values.
        if (user == null || saving) {
            return;
        }
        GetUserInfoReq req = new GetUserInfoReq();
        req.user_id = user.userId;
        ApiClient.getInstance().postRequest("imuser/getUserById", req, true, new ResultCallback() {
            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                GetUserInfoResp resp = JsonUtils.fromJson(json, GetUserInfoResp.class);
                // When the response carries no data, the previous userInfo is kept and the rows
                // keep their last values.
                if (resp.data != null) {
                    userInfo = resp.data;
                    showUserInfo();
                }
            }

            @Override
            public void onStringResult(String path, String message, String code) {
                showToast(message);
            }
        });
    }

    private void showUserInfo() {
        nameText.setText(userInfo.user_name);
        companyText.setText(userInfo.companyName);
        departmentText.setText(userInfo.departmentName);
        postText.setText(userInfo.postName);
        phoneText.setText(userInfo.phone);
        ImageUtils.loadHeadImage(userInfo.file_name_head, headImage);
    }

    /**
     * Copies every field of userInfo so the request carries the whole record with the edited field
     * already in it; status is always sent as 1.
     */
    private void saveUserInfo() {
        RegistReq req = new RegistReq();
        req.user_id = userInfo.user_id;
        req.user_code = userInfo.user_code;
        req.user_name = userInfo.user_name;
        req.phone = userInfo.phone;
        req.email = userInfo.email;
        req.companyName = userInfo.companyName;
        req.departmentName = userInfo.departmentName;
        req.postName = userInfo.postName;
        req.remark = userInfo.remark;
        req.sex = userInfo.sex;
        req.status = 1;
        saving = true;
        // Shows the non-cancelable loading dialog until one of the two callbacks hides it.
        showLoading();
        ApiClient.getInstance().postRequest("imuser/saveUser", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                // Both outcomes clear saving before calling loadUserInfo, because otherwise the
                // reload would be skipped. After a failure the reload brings the rows back to what
                // the server holds.
                saving = false;
                hideLoading();
                showToast("保存成功");
                // Only after a successful save are other screens told to refresh through AppPrefs.
                AppPrefs.getInstance().postRefreshEvent();
                loadUserInfo();
            }

            @Override
            public void onStringResult(String path, String message, String code) {
                saving = false;
                hideLoading();
                showToast(message);
                loadUserInfo();
            }
        });
    }
}
