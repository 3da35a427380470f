/*
 * Signs a user in either with phone and password or with phone and SMS code, and one flag decides
 * which panel and request are used. Every text change re-checks whether the login button is
 * enabled for the current mode. A click sends the matching request through ApiClient. A reply
 * carrying both a user id and a signature stores a new UserModel, opens MainActivity and calls
 * ActivityStack.finishAll. A 60-second CountDownTimer locks the send-code button after a code is
 * sent, and onDestroy cancels it. Both static starters log out before launching.
 */
package com.renreren.talker.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cielyang.android.clearableedittext.ClearableEditText;
import com.statusbar.util.StatusBarUtil;
import com.renreren.talker.R;
import com.renreren.talker.activity.MainActivity;
import com.renreren.talker.base.ActivityStack;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.AppPrefs;
import com.renreren.talker.util.FileLogger;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.util.DeviceManager;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.LoginReq;
import com.renreren.talker.model.req.PasswordLoginReq;
import com.renreren.talker.model.req.SendCodeReq;
import com.renreren.talker.model.resp.LoginResp;

public class LoginActivity extends BaseActivity{

    private ClearableEditText phoneInput, codeInput;//手机号，验证码
    private Button sendCodeButton, loginButton;//获取验证码；登录
    private ClearableEditText passwordInput;//密码
    private View validLayout, passwordLayout;
    private TextView toggleText;
    private CheckBox visibleCheckBox;    //密码是否可见
    /**
     * True selects password mode. initViews sets it to true and togglePasswordOrValid flips it;
     * login and updateLoginButton both branch on it.
     */
    private boolean usePasswordLogin;
    /**
     * Clears the stored user and session first, then requests the new login screen, and only after
     * startActivity calls ActivityStack.finishAll.
     */
    public static void start(Context context) {
        LoginActivity.logout();
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
        ActivityStack.finishAll();
    }

    /**
     * Sets the global UserModel to null, then resets the device connection and the locked
     * conversation through clearSession.
     */
    public static void logout() {
        UserModel.setUserModel(null);
        LoginActivity.clearSession();
    }

    /**
     * Resets only the device connection and the locked conversation in AppPrefs. Unlike logout, it
     * leaves UserModel as it is.
     */
    public static void clearSession() {
        DeviceManager.getInstance().disconnect();
        AppPrefs.getInstance().clearLockedConversation();
    }

    /**
     * Unlike start, this does not call finishAll, so the register screen stays underneath. The
     * FromRegister extra makes the register link finish back to that screen instead of opening
     * another RegistActivity.
     */
    public static void startFromRegister(Context context) {
        LoginActivity.logout();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("FromRegister", true);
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
        StatusBarUtil.setColor(this,getResources().getColor(R.color.kColorWhite));
        LayoutInflater.from(this).inflate(R.layout.activity_login, contentView);
        initViews();
        // Runs after initViews because it reads all three inputs and the login button; it sets the
        // button's starting enabled state and background.
        updateLoginButton();
    }

    private void initViews() {
        validLayout = findViewById(R.id.arl_valid);
        passwordLayout = findViewById(R.id.all_password);
        toggleText = findViewById(R.id.tv_toggle);
        passwordInput=(ClearableEditText) findViewById(R.id.et_password);
        //密码是否可见控制
        visibleCheckBox=(CheckBox) findViewById(R.id.cb_visible);
        // The checkbox changes only how passwordInput renders its characters. The text itself and
        // the login request are not affected.
        visibleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());// 把密码显示出来
                }else{
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());//把密码隐藏起来
                }
            }
        });
        addTextWatcher(passwordInput);
        // Password mode is the starting mode, so the first togglePasswordOrValid call switches to
        // code mode.
        usePasswordLogin=true;
        phoneInput = (ClearableEditText) findViewById(R.id.et_phone);
        addTextWatcher(phoneInput);
        codeInput = (ClearableEditText) findViewById(R.id.et_code);
        addTextWatcher(codeInput);
        TextView registText = (TextView) findViewById(R.id.tv_regist);
        registText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                // When this screen was opened from RegistActivity, finishing returns to that
                // register screen rather than stacking a new one.
                if (intent.getBooleanExtra("FromRegister", false)) {
                    finish();
                } else {
                    RegistActivity.startFromLogin(LoginActivity.this);
                }
            }
        });
        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        sendCodeButton = (Button) findViewById(R.id.btn_code);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is trimmed, and sendValidateCode checks its length before any request
                // is made.
                sendValidateCode(phoneInput.getText().toString().trim());
            }
        });
    }

    /**
     * The button is enabled only once the current mode's two fields are non-empty, so this branch
     * always matches what the user could fill in.
     */
    private void login() {
        if (usePasswordLogin) {
            loginByPassword();
        } else {
            loginByCode();
        }
    }

    private void loginByCode() {
        // The spinner is hidden in both callbacks, so every reply path ends the loading state.
        showLoading();
        LoginReq req = new LoginReq();
        req.phone = phoneInput.getText().toString().trim();
        req.code = codeInput.getText().toString().trim();//验证码模式；
        ApiClient.getInstance().postRequest("imuser/loginByValidateCode", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String requestTag, String result, boolean flag) {
                hideLoading();
                LoginResp resp = JsonUtils.fromJson(result, LoginResp.class);
                // Success requires both user_id and urlSig, and userToken is copied even when it
                // is null. Any other reply body is only toasted and logged as bad data.
                if (resp.user_id != null && resp.urlSig != null) {
                    FileLogger.getInstance().writeLog("登录成功：" + resp.user_id);
                    // 服务器返回登录成功
                    UserModel userModel = new UserModel();//保存相关信息
                    userModel.userId = resp.user_id;//用户ID
                    userModel.userToken = resp.userToken;
                    userModel.userSig = resp.urlSig;
                    UserModel.setUserModel(userModel);
                    // MainActivity is started before finishAll is called.
                    MainActivity.startMainActivity(getActivity());
                    ActivityStack.finishAll();
                } else {
                    showToast("数据异常");
                    FileLogger.getInstance().writeLog("登录数据异常");
                }
            }

            @Override
            public void onStringResult(String requestTag, String result, String code) {
                hideLoading();
                // This failure path shows the server's own text rather than a fixed message.
                showToast(result);
            }
        });
    }
    /**
     * Same flow as loginByCode, but it posts the phone as user_code together with the password to
     * imuser/login. The success test and the UserModel setup are identical.
     */
    private void loginByPassword() {
        showLoading();
        PasswordLoginReq req = new PasswordLoginReq();
        req.user_code = phoneInput.getText().toString().trim();//手机号码
        req.password = passwordInput.getText().toString().trim();//录入密码
        ApiClient.getInstance().postRequest("imuser/login", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String requestTag, String result, boolean flag) {
                hideLoading();
                LoginResp resp = JsonUtils.fromJson(result, LoginResp.class);
                if (resp.user_id != null && resp.urlSig != null) {
                    FileLogger.getInstance().writeLog("密码登录成功：" + resp.user_id);
                    // 服务器返回密码登录成功
                    UserModel userModel = new UserModel();//保存相关信息
                    userModel.userId = resp.user_id;//user	id
                    userModel.userToken = resp.userToken;
                    userModel.userSig = resp.urlSig;
                    UserModel.setUserModel(userModel);
                    MainActivity.startMainActivity(getActivity());
                    ActivityStack.finishAll();
                } else {
                    showToast("数据异常");
                    FileLogger.getInstance().writeLog("密码登录数据异常");
                }
            }

            @Override
            public void onStringResult(String requestTag, String result, String code) {
                hideLoading();
                showToast(result);
            }
        });
    }

    /**
     * Each watched field calls updateLoginButton on every change, so the button follows the inputs
     * while the user types.
     */
    private void addTextWatcher(ClearableEditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateLoginButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Both modes need a non-empty trimmed phone; password mode also needs a password and code mode
     * also needs a code. The other mode's field is read but ignored. For example, phone "138" with
     * an empty password and a filled code stays disabled in password mode.
     */
    private void updateLoginButton() {
        String phoneText =  phoneInput.getText().toString().trim();
        String codeText = codeInput.getText().toString().trim();
        String passstext = passwordInput.getText().toString().trim();
        if(usePasswordLogin){
            if (phoneText.length() > 0 && passstext.length() > 0) {//填写密码
                loginButton.setEnabled(true);
                loginButton.setBackgroundResource(R.drawable.shape_theme_radius_5);
            } else {
                loginButton.setEnabled(false);
                loginButton.setBackgroundResource(R.drawable.shape_999999_radius_5);
            }
        }else{
            if (phoneText.length() > 0 && codeText.length() > 0) {//填写验证码
                loginButton.setEnabled(true);
                loginButton.setBackgroundResource(R.drawable.shape_theme_radius_5);
            } else {
                loginButton.setEnabled(false);
                loginButton.setBackgroundResource(R.drawable.shape_999999_radius_5);
            }
        }
    }

    /**
     * Counts down 60 seconds in 1-second steps, and each tick shows the whole seconds left: 42700
     * ms left reads 42. onFinish re-enables the button that the send success callback disabled.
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
            showToast("请输入正确的手机号");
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
     * Flips the mode, swaps which panel is visible and sets the link text to name the other mode.
     * It then re-checks the login button because the required fields have changed.
     */
    public void togglePasswordOrValid(View view) {
        usePasswordLogin = !usePasswordLogin;
        if (usePasswordLogin) {
            passwordLayout.setVisibility(View.VISIBLE);
            validLayout.setVisibility(View.GONE);
            toggleText.setText("使用验证码登录");
        } else {
            passwordLayout.setVisibility(View.GONE);
            validLayout.setVisibility(View.VISIBLE);
            toggleText.setText("使用密码登录");
        }
        updateLoginButton();
    }
}
