/*
 * Resets the signed-in user's password in two steps shown one after the other on the same screen.
 * onCreate loads the user record from "imuser/getUserById". Its phone fills both titles and is the
 * number codes are sent to and checked against, so sending and checking do nothing until that load
 * has set userInfo. In step one, onCode sends a code and starts the 60-second resend countdown,
 * and onNext checks the code through "checkValidateCode"; a flag result swaps in the step-two
 * layout. In step two, onSubmit checks the new password locally, then posts it with the user id to
 * "imuser/updatePassword" and closes on success.
 */
package com.renreren.talker.activity.me;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cielyang.android.clearableedittext.ClearableEditText;
import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.ChangePasswordReq;
import com.renreren.talker.model.req.CheckCodeReq;
import com.renreren.talker.model.req.GetUserInfoReq;
import com.renreren.talker.model.req.SendCodeReq;
import com.renreren.talker.model.resp.GetUserInfoResp;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.JsonUtils;

import java.util.regex.Pattern;

public class ChangePasswordActivity extends BaseActivity {

    private TextView verifyTitle;
    private TextView passwordTitle;
    private View stepOneLayout;
    private View stepTwoLayout;

    private ClearableEditText codeInput;
    private ClearableEditText passwordInput;
    private ClearableEditText confirmInput;

    private Button codeButton;

    /**
     * Stays null until loadUserInfo's flag callback sets it; showUserInfo, verifyCode and onCode
     * each return early while it is null.
     */
    private UserInfo userInfo;

    /**
     * Same 60-second, one-tick-per-second resend countdown: it greys the button with the remaining
     * seconds and re-enables it when finished.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(1000 * 60, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            codeButton.setText((millisUntilFinished / 1000) + "秒  重发");
            codeButton.setBackgroundResource(R.drawable.shape_999999_radius_5);
        }

        @Override
        public void onFinish() {
            codeButton.setEnabled(true);
            codeButton.setText("重新发送");
            codeButton.setBackgroundResource(R.drawable.shape_theme_radius_5);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("修改密码");
        LayoutInflater.from(this).inflate(R.layout.activity_change_password, contentView);
        bindViews();
        // Runs after bindViews because its callback writes into the title views.
        loadUserInfo();
    }

    private void loadUserInfo() {
        GetUserInfoReq req = new GetUserInfoReq();
        req.user_id = UserModel.getUserModel().userId;
        // A string result is ignored here, so userInfo stays null and the step-one buttons
        // silently do nothing.
        ApiClient.getInstance().postRequest("imuser/getUserById", req, true, new ResultCallback() {
            @Override
            public void onFlagResult(String method, String result, boolean flag) {
                GetUserInfoResp resp = JsonUtils.fromJson(result, GetUserInfoResp.class);
                userInfo = resp.data;
                showUserInfo();
            }

            @Override
            public void onStringResult(String method, String result, String err) {
            }
        });
    }

    private void showUserInfo() {
        if (userInfo == null) {
            return;
        }
        verifyTitle.setText("发送验证码至手机" + userInfo.phone);
        passwordTitle.setText("账号" + userInfo.phone);
    }

    private void bindViews() {
        codeInput = (ClearableEditText) findViewById(R.id.et_code);
        passwordInput = (ClearableEditText) findViewById(R.id.et_password);
        confirmInput = (ClearableEditText) findViewById(R.id.et_password_again);
        verifyTitle = (TextView) findViewById(R.id.tv_verify_title);
        passwordTitle = (TextView) findViewById(R.id.tv_password_title);
        codeButton = (Button) findViewById(R.id.btn_code);
        stepOneLayout = findViewById(R.id.arl_step_one);
        stepTwoLayout = findViewById(R.id.arl_step_two);
    }

    /**
     * GONE rather than INVISIBLE, so step one takes no space once step two is shown.
     */
    private void showStepTwo() {
        stepOneLayout.setVisibility(View.GONE);
        stepTwoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The code is checked against the phone from the loaded user record, not against any typed
     * number.
     */
    public void verifyCode() {
        if (userInfo == null) {
            return;
        }

        showLoading();
        CheckCodeReq req = new CheckCodeReq();
        req.phone = userInfo.phone;
        req.code = codeInput.getText().toString().trim();

        ApiClient.getInstance().postRequest("checkValidateCode", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String method, String result, boolean flag) {
                hideLoading();
                showStepTwo();
            }

            @Override
            public void onStringResult(String method, String result, String err) {
                hideLoading();
                showToast(result);
            }
        });
    }

    public void closePage() {
        finish();
    }

    /**
     * matches() must cover the whole string, so "1234567" gives true and "abcd123" gives false.
     * The empty string also matches, but the length check in onSubmit runs first.
     */
    private boolean isNumericOnly(String str) {
        return Pattern.compile("[0-9]*").matcher(str).matches();
    }

    public void onSubmit(View view) {
        String password = passwordInput.getText().toString().trim();
        String confirm = confirmInput.getText().toString().trim();
        // Trimmed length is checked, so "abc123" (6) is rejected and "abcd123" (7) passes.
        if (password.length() < 7) {
            showToast("密码长度不能小于7位");
            return;
        }
        if (isNumericOnly(password)) {
            showToast("密码不能是纯数字");
            return;
        }
        // Both values are trimmed the same way before comparison, so a trailing space in only one
        // field doesn't count as a mismatch.
        if (!password.equals(confirm)) {
            showToast("两次密码不一致");
            return;
        }
        ChangePasswordReq req = new ChangePasswordReq();
        req.password = passwordInput.getText().toString().trim();
        req.user_id = UserModel.getUserModel().userId;
        ApiClient.getInstance().postRequest("imuser/updatePassword", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String method, String result, boolean flag) {
                showToast("修改成功");
                hideLoading();
                closePage();
            }

            @Override
            public void onStringResult(String method, String result, String err) {
                hideLoading();
                showToast(result);
            }
        });
    }

    public void onCode(View view) {
        if (userInfo == null) {
            return;
        }
        this.sendValidateCode(userInfo.phone);
    }

    /**
     * Only the length is checked: 0 characters asks for a phone, 1 to 10 reports a wrong number,
     * and 11 or more sends the request.
     */
    @Override
    public void sendValidateCode(String phone) {
        if (phone.length() == 0) {
            showToast("请输入手机号");
        } else if (phone.length() < 11) {
            showToast("请输入正确的手机号");
        } else {
            showLoading();
            SendCodeReq req = new SendCodeReq();
            req.phone = phone;

            ApiClient.getInstance().postRequest("sendValidateCode", req, false, new ResultCallback() {
                @Override
                public void onFlagResult(String method, String result, boolean flag) {
                    hideLoading();
                    codeButton.setEnabled(false);
                    countDownTimer.start();
                }

                @Override
                public void onStringResult(String method, String result, String err) {
                    hideLoading();
                    showToast(result);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
    }

    /**
     * An empty or whitespace-only code is rejected locally before any request is made.
     */
    public void onNext(View view) {
        if (codeInput.getText().toString().trim().length() == 0) {
            showToast("请填写验证码");
            return;
        }
        verifyCode();
    }
}
