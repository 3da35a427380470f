/*
 * Completes a user profile. It takes a phone number from the launching intent, collects name,
 * company, department and post, and posts them as a user record to imuser/saveUser. The finish
 * button is enabled only while all four trimmed fields are non-empty, and it is re-checked on
 * every edit. A reply with both user_id and urlSig replaces UserModel, opens MainActivity and ends
 * with ActivityStack.finishAll; any other reply shows an error toast.
 */
package com.renreren.talker.activity.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.cielyang.android.clearableedittext.ClearableEditText;
import com.renreren.talker.R;
import com.renreren.talker.activity.MainActivity;
import com.renreren.talker.base.ActivityStack;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.RegistReq;
import com.renreren.talker.model.resp.RegistResp;

public class PerfectInfoActivity extends BaseActivity {
    private ClearableEditText nameInput, companyInput, departmentInput, postInput;
    private Button finishButton;
    /**
     * Read once in onCreate from the "phone" extra and sent as both user_code and phone. It stays
     * null if the extra is absent.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before the views are built, so phone is already set by the time submit can run.
        phone = getIntent().getStringExtra("phone");
        toolbar.setBackgroundResource(R.color.kColorWhite);
        toolbar.setNavigationIcon(R.mipmap.ic_back2);
        LayoutInflater.from(this).inflate(R.layout.activity_perfect_info, contentView);

        nameInput = (ClearableEditText) findViewById(R.id.et_name);
        addTextWatcher(nameInput);
        companyInput = (ClearableEditText) findViewById(R.id.et_company);
        addTextWatcher(companyInput);
        departmentInput = (ClearableEditText) findViewById(R.id.et_department);
        addTextWatcher(departmentInput);
        postInput = (ClearableEditText) findViewById(R.id.et_place);
        addTextWatcher(postInput);

        finishButton = (Button) findViewById(R.id.btn_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Sets the starting state only after all four inputs and the button exist, because it
        // reads every one of them.
        updateFinishButton();
    }

    /**
     * Reads the same trimmed values that updateFinishButton checked, so surrounding spaces are
     * never sent.
     */
    private void submit() {
        String nameText = nameInput.getText().toString().trim();
        String companyText = companyInput.getText().toString().trim();
        String departmentText = departmentInput.getText().toString().trim();
        String postText = postInput.getText().toString().trim();

        // Name, company, department and post come from the inputs and the phone from the intent.
        // user_id is sent empty, email and remark are a single space, status is 1 and
        // import_status is 0.
        RegistReq req = new RegistReq();
        //user_id	用户ID
        req.user_id = "";//User ID
        //user_code	登录用
        req.user_code = phone;//登录名
        //user_name	用户姓名
        req.user_name = nameText;//姓名
        //email	电子邮箱
        req.email = " ";//邮箱
        //phone	登录电话号码
        req.phone = phone;//电话
        //companyName	公司名称
        req.companyName = companyText;//公司名称
        //departmentName	部门名称
        req.departmentName = departmentText;//部门名称
        req.postName = postText;//职务名称
        //status	用户状态
        req.status = 1;
        //import_status	数据状态
        req.import_status = 0;
        //remark	备注
        req.remark = " ";
        req.password ="123456";//密码
        // The spinner starts only after the request body is built and is hidden in both callbacks.
        showLoading();
        ApiClient.getInstance().postRequest("imuser/saveUser", req, false, new ResultCallback() {
            @Override
            public void onFlagResult(String requestTag, String result, boolean flag) {
                hideLoading();
                RegistResp regRsp = JsonUtils.fromJson(result, RegistResp.class);
                // Uses the same success test as login: user_id and urlSig must both be present,
                // while userToken may be null.
                if (regRsp.user_id != null && regRsp.urlSig != null) {
                    // 服务器返回登录成功
                    UserModel userModel = new UserModel();
                    userModel.userId = regRsp.user_id;
                    userModel.userToken = regRsp.userToken;
                    userModel.userSig = regRsp.urlSig;
                    UserModel.setUserModel(userModel);
                    MainActivity.startMainActivity(getActivity());
                    // Called after MainActivity has been started.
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

    /**
     * Each edit re-runs updateFinishButton so the button follows all four fields.
     */
    private void addTextWatcher(ClearableEditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateFinishButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void updateFinishButton() {
        String nameText = nameInput.getText().toString().trim();
        String companyText = companyInput.getText().toString().trim();
        String departmentText = departmentInput.getText().toString().trim();
        String postText = postInput.getText().toString().trim();
        // For example, if name, company and department are filled but post is only spaces, post
        // trims to empty and the button stays disabled.
        if (nameText.length() > 0 && companyText.length() > 0 && departmentText.length() > 0 && postText.length() > 0) {
            finishButton.setEnabled(true);
            finishButton.setBackgroundResource(R.drawable.shape_theme_radius_5);
        } else {
            finishButton.setEnabled(false);
            finishButton.setBackgroundResource(R.drawable.shape_999999_radius_5);
        }
    }
}
