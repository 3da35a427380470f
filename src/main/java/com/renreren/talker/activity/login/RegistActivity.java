/*
 * Registers a user who enters an 11-digit phone and an SMS code and ticks the agreement box before
 * the register button turns on. Sending a code posts to sendValidateCode and, on success, locks
 * the send button for a 60-second countdown that onDestroy cancels. Registering posts a user
 * record built mostly from the phone number to imuser/saveUser. A reply with user_id and urlSig
 * stores UserModel and opens MyInfoActivity instead of the main screen. The login link and
 * LoginActivity's register link use the FromLogin and FromRegister extras to return to each other
 * rather than open new copies. On creation it may also launch GuideActivity over itself.
 */
package com.renreren.talker.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cielyang.android.clearableedittext.ClearableEditText;
import com.statusbar.util.StatusBarUtil;
import com.renreren.talker.R;
import com.renreren.talker.activity.me.MyInfoActivity;
import com.renreren.talker.base.ActivityStack;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.base.WebActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.RegistReq;
import com.renreren.talker.model.req.SendCodeReq;
import com.renreren.talker.model.resp.RegistResp;

/***
 * 用户注册*/
public class RegistActivity extends BaseActivity{

    private ClearableEditText phoneInput, codeInput;
    private Button sendCodeButton, registButton;
    private CheckBox protocolCheckBox;

    /**
     * Has no FromLogin extra, so the login link here goes to LoginActivity through
     * startFromRegister.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, RegistActivity.class);
        context.startActivity(intent);
    }

    /**
     * Sets FromLogin so the login link below finishes back to the LoginActivity underneath.
     */
    public static void startFromLogin(Context context) {
        Intent intent = new Intent(context, RegistActivity.class);
        intent.putExtra("FromLogin", true);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so the timer no longer updates sendCodeButton after the activity is
        // gone.
        countDownTimer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setBackgroundResource(R.color.kColorWhite);
        toolbar.setVisibility(View.INVISIBLE);
        setToolbarTitle("");
        StatusBarUtil.setColor(this,getResources().getColor(R.color.kColorWhite));
        LayoutInflater.from(this).inflate(R.layout.activity_regist, contentView);
        phoneInput = (ClearableEditText) findViewById(R.id.et_phone);
        addTextWatcher(phoneInput);

        codeInput = (ClearableEditText) findViewById(R.id.et_code);
        addTextWatcher(codeInput);

        protocolCheckBox = (CheckBox) findViewById(R.id.cb_protocol);
       //协议
        View protocolView = findViewById(R.id.all_protocol);
        protocolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is ApiClient's baseUrl plus a fixed document path, and WebActivity shows
                // it under a fixed title. Viewing it does not tick the checkbox.
                String protocolURL = ApiClient.getInstance().baseUrl + "doc/im/protocol/嗒嗒对讲服务协议.html";
                WebActivity.start(getActivity(), protocolURL, "嗒嗒对讲服务协议");
            }
        });
        // Ticking or unticking re-checks the register button, since agreement is one of its three
        // conditions.
        protocolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateRegistButton();
            }
        });
       //已有账号？
        View loginView = findViewById(R.id.tv_login);
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                // When this screen was opened from the login screen, finishing returns to it.
                if (intent.getBooleanExtra("FromLogin", false)) {
                    finish();
                } else {
                    // 我们这里没有直接使用finish退出，是想让后续到LoginActivity走logout清除相关数据
                    LoginActivity.startFromRegister(getActivity());
                }
            }
        });
       //注册
        registButton = (Button) findViewById(R.id.btn_regist);
        registButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regist();
            }
        });
        sendCodeButton = (Button) findViewById(R.id.btn_code);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //页面输入电话号码，认证
                sendValidateCode(phoneInput.getText().toString().trim());
            }
        });

        // Sets the starting button state once the inputs, the checkbox and the button all exist.
        updateRegistButton();

        // GuideActivity marks the guide shown in its own onCreate. It is launched only after this
        // screen is fully set up and opens on top of it.
        if (AppPrefs.getInstance().shouldShowVersionGuide()) {
            GuideActivity.start(getActivity());
        }
    }

    private void addTextWatcher(ClearableEditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateRegistButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Needs exactly 11 characters, while sendValidateCode rejects only fewer than 11. For example,
     * a 12-character phone with a code and the box ticked still leaves the button disabled.
     */
    private void updateRegistButton() {
        String phoneText = phoneInput.getText().toString().trim();
        String codeText = codeInput.getText().toString().trim();
        boolean checked = protocolCheckBox.isChecked();
        if (phoneText.length() == 11 && codeText.length() > 0 && checked) {
            registButton.setEnabled(true);
            registButton.setBackgroundResource(R.drawable.shape_theme_radius_5);
        } else {
            registButton.setEnabled(false);
            registButton.setBackgroundResource(R.drawable.shape_999999_radius_5);
        }
    }

    /**
     * Same 60-second, 1-second-step countdown as the login screen. Each tick shows whole seconds
     * left, and onFinish re-enables the send button.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setText(millisUntilFinished / 1000 + "秒  重发");
            sendCodeButton.setBackgroundResource(R.drawable.shape_999999_radius_5);
        }

        @Override
        public void onFinish() {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText("重新发送");
            sendCodeButton.setBackgroundResource(R.drawable.shape_theme_radius_5);
        }
    };

    //发送验证码
    @Override
    public void sendValidateCode(String phone) {
        // An empty number and one shorter than 11 characters get different messages, and neither
        // reaches the server.
        if (phone.length() == 0) {
            showToast("请输入手机号");
            return;
        }
        if (phone.length() < 11) {
            showToast("请输入正确的11位手机号码");
            return;
        }
        showLoading();
        SendCodeReq req = new SendCodeReq();
        req.phone = phone;
        ApiClient.getInstance().postRequest("sendValidateCode", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String requestTag, String result, boolean flag) {
                hideLoading();
                // The button is disabled only after the server accepts the send, so a failed send
                // leaves it clickable for another try.
                sendCodeButton.setEnabled(false);
                countDownTimer.start();
            }
            @Override
            public void onStringResult(String requestTag, String result, String code) {
                hideLoading();
                showToast(result);
            }
        });
    }
    /**
     * Builds the record from the phone alone. It fills user_code, user_name, companyName and
     * phone, sets the remaining text fields to a single space, and sets status to 1 and
     * import_status to 0.
     */
    public void regist() {
        // The spinner starts before the request is built and is hidden in both callbacks.
        showLoading();
        RegistReq req = new RegistReq();
        String phoneText = phoneInput.getText().toString().trim();
        //validate_code	手机验证码
        req.validate_code = codeInput.getText().toString().trim();
        //user_code	帐号（用户名称，登录用）
        req.user_code = phoneText;//默认手机号码
        //user_name	用户姓名
        req.user_name = phoneText;//默认手机号码
        //companyName	公司名称
        req.companyName = phoneText;//默认手机号码
        //phone	登录电话号码（用户编码,登录用）
        req.phone = phoneText;
        //密码
        req.password = "123456";//默认密码


        req.departmentName = " ";
        req.postName = " ";
        req.email = " ";
        //status	用户状态
        req.status = 1;
        //import_status	数据状态
        req.import_status = 0;
        //remark	备注
        req.remark = " ";
        ApiClient.getInstance().postRequest("imuser/saveUser", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String requestTag, String result, boolean flag) {
                hideLoading();
                RegistResp regRsp = JsonUtils.fromJson(result, RegistResp.class);
                // Uses the same success test as login. The user is stored before MyInfoActivity
                // starts, so that screen opens with a UserModel in place.
                if (regRsp.user_id != null && regRsp.urlSig != null) {
                    UserModel userModel = new UserModel();
                    userModel.userId = regRsp.user_id;
                    userModel.userToken = regRsp.userToken;
                    userModel.userSig = regRsp.urlSig;
                    UserModel.setUserModel(userModel);
                    MyInfoActivity.start(getActivity(), true);
                    // 注册成功后完善资料，不做登录操作。
                    ActivityStack.finishAll();
                } else {
                    showToast("数据异常");
                }
            }

            @Override
            public void onStringResult(String requestTag, String result, String code) {
                hideLoading();
                // The failure callback shows the server's own text.
                showToast(result);
            }
        });
    }
}
