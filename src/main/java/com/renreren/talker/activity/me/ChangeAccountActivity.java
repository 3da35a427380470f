/*
 * Changes the signed-in user's phone number through a chain of two server requests. Submitting
 * validates the typed phone, then asks "checkValidateCode" to check the typed code for it. A flag
 * result chains to updatePhone, which posts that phone with the current user id to
 * "imuser/updatePhone" and closes the screen. Requesting a code also validates the phone first,
 * and on success disables the code button until the 60-second countdown re-enables it. Every
 * string result hides loading and shows the returned text as a toast.
 */
package com.renreren.talker.activity.me;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.cielyang.android.clearableedittext.ClearableEditText;
import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.ChangePhoneReq;
import com.renreren.talker.model.req.CheckCodeReq;
import com.renreren.talker.model.req.SendCodeReq;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.PhoneValidator;

public class ChangeAccountActivity extends BaseActivity {

    /**
     * Bound in initViews, which onCreate runs after inflating, so click handlers and timer
     * callbacks can rely on these being set.
     */
    private ClearableEditText codeInput;
    private ClearableEditText phoneInput;

    private Button codeButton;

    /**
     * Runs for 60 seconds (1000 * 60 ms) and ticks once a second. The label shows
     * millisUntilFinished / 1000 in whole seconds, so 42,700 ms left shows 42.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(1000 * 60, 1000) {
        // Greys the button on each tick; the button stays disabled from the send-success callback
        // until onFinish.
        @Override
        public void onTick(long millisUntilFinished) {
            codeButton.setText((millisUntilFinished / 1000) + "秒  重发");
            codeButton.setBackgroundResource(R.drawable.shape_999999_radius_5);
        }

        // Re-enables the button and restores the theme background once 60 seconds pass, so another
        // code can be requested.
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
        setToolbarTitle("账号号码");
        // The layout goes into the contentView supplied by BaseActivity, so initViews must run
        // after this inflate for findViewById to find the inputs.
        LayoutInflater.from(this).inflate(R.layout.activity_change_account, contentView);
        this.initViews();
    }

    private void initViews() {
        phoneInput = (ClearableEditText) findViewById(R.id.et_phone);
        codeInput = (ClearableEditText) findViewById(R.id.et_code);
        codeButton = (Button) findViewById(R.id.btn_code);
    }

    /**
     * The loading indicator shown here is not hidden on a flag result; it stays up while
     * updatePhone runs, and updatePhone's callbacks hide it.
     */
    public void verifyCode() {

        showLoading();
        CheckCodeReq req = new CheckCodeReq();
        req.phone = phoneInput.getText().toString().trim();
        req.code = codeInput.getText().toString().trim();

        ApiClient.getInstance().postRequest("checkValidateCode", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String method, String result, boolean flag) {
                // Chaining the update from this callback means the phone is written only after the
                // code check returns a flag result.
                updatePhone();
            }

            @Override
            public void onStringResult(String method, String result, String err) {
                hideLoading();
                showToast(result);
            }
        });
    }

    /**
     * Reads the phone again from the input and the user id from the UserModel singleton, then
     * closes the screen on a flag result.
     */
    public void updatePhone() {

        ChangePhoneReq req = new ChangePhoneReq();
        req.phone = phoneInput.getText().toString().trim();
        req.user_id = UserModel.getUserModel().userId;
        ApiClient.getInstance().postRequest("imuser/updatePhone", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String method, String result, boolean flag) {
                showToast("修改成功");
                hideLoading();
                closeScreen();
            }

            @Override
            public void onStringResult(String method, String result, String err) {
                hideLoading();
                showToast(result);
            }
        });
    }

    public void closeScreen() {
        finish();
    }

    /**
     * The code check runs only after the typed phone passes local validation.
     */
    public void onSubmit(View view) {
        if (this.validatePhone()) {
            this.verifyCode();
        }
    }

    public void onCode(View view) {
        if (this.validatePhone()) {
            this.sendValidateCode(phoneInput.getText().toString().trim());
        }
    }

    /**
     * Trims before validating, so surrounding spaces don't cause a rejection. On failure it shows
     * a toast and returns false, which stops both callers.
     */
    private boolean validatePhone() {
        if (!PhoneValidator.isValid(phoneInput.getText().toString().trim())) {
            showToast("请输入正确的手机号");
            return false;
        }
        return true;
    }

    @Override
    public void sendValidateCode(String phone) {
        showLoading();
        SendCodeReq req = new SendCodeReq();
        req.phone = phone;

        ApiClient.getInstance().postRequest("sendValidateCode", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String method, String result, boolean flag) {
                hideLoading();
                // Disabling before starting the timer keeps the button from being tapped again
                // during the 60-second wait.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops later ticks from touching the button of a destroyed activity.
        countDownTimer.cancel();
    }
}
