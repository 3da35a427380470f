/*
 * Collects free-text feedback and posts it to "feedbackHead/saveFeedback". The submit button is
 * enabled only while the trimmed text is non-empty. Focus and the keyboard are requested when the
 * screen opens and again shortly after each tap on the field. Success is decided by parsing the
 * response body into Resp and comparing error_code with "0000"; only then does it toast and close,
 * otherwise it shows error_msg.
 */
package com.renreren.talker.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.renreren.talker.R;
import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.model.req.FeedbackReq;
import com.renreren.talker.model.resp.Resp;
import com.renreren.talker.util.ApiClient;
import com.renreren.talker.util.JsonUtils;

public class FeedbackActivity extends BaseActivity {

    static String TAG = "FeedbackActivity";

    /**
     * Static launcher, so callers need only a Context to open this screen.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle("意见箱");
        final LayoutInflater layoutInflater = LayoutInflater.from(this);
        layoutInflater.inflate(R.layout.activity_feedback, contentView);
        final EditText feedbackInput = (EditText) findViewById(R.id.text_feedback);
        final Button submitButton = (Button) findViewById(R.id.button_feedback);

        // On each tap, focus and the keyboard request are deferred 50 ms with postDelayed. The
        // input service is taken from the Application context and null-checked before use.
        feedbackInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        feedbackInput.requestFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) getApplication()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.showSoftInput(feedbackInput, 0);
                        }
                    }
                }, 50);
            }
        });
        feedbackInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Recomputed on every change, so text of only spaces, such as "   ", keeps the
                // button disabled.
                String feedbackContent = feedbackInput.getText().toString();
                submitButton.setEnabled(feedbackContent.trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Initial focus and an implicit keyboard request happen when the screen opens, before any
        // tap.
        feedbackInput.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(feedbackInput, InputMethodManager.SHOW_IMPLICIT);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Feedback content is " + feedbackInput.getText());


                FeedbackReq req = new FeedbackReq();
                req.msg = feedbackInput.getText().toString().trim();
                // remark is always a single space; only msg carries the user's text.
                req.remark = " ";
                ApiClient.getInstance().postRequest("feedbackHead/saveFeedback", req, false, new ResultCallback() {

                    @Override
                    public void onFlagResult(String method, String result, boolean flag) {
                        hideLoading();
                        Resp resp = JsonUtils.fromJson(result, Resp.class);
                        // A flag result alone doesn't mean the feedback was saved; the body's
                        // error_code decides between closing and showing error_msg.
                        if (resp.error_code.equals("0000")) {
                            showToast("反馈成功!");
                            finish();
                        } else {
                            showToast(resp.error_msg);
                        }
                    }

                    @Override
                    public void onStringResult(String method, String result, String err) {
                        hideLoading();
                        showToast(result);
                    }
                });

            }
        });
    }
}
