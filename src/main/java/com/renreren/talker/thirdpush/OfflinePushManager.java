/*
 * Keeps the offline push token and the user's enable flag in a lazily created singleton, and hands
 * the token to the IM SDK. uploadToken does nothing after a successful upload, when no token is
 * set or when push is disabled. So setToken and setEnabled(true) must come first. tokenUploaded
 * becomes true only in the SDK success callback, so a call made while an upload is pending or
 * after one failed sends the token again.
 */
package com.renreren.talker.thirdpush;

import android.text.TextUtils;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMOfflinePushToken;

public class OfflinePushManager {
    private static final String TAG = "a";
    // token是否已上传到imsdk
    private boolean tokenUploaded = false;
    //用户是否启用推送
    private boolean enabled = false;
    private String token;

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that single instance thread-safe to create.
     */
    private static class SingletonHolder {
        private static final OfflinePushManager INSTANCE = new OfflinePushManager();
    }

    public static OfflinePushManager getInstance() {
        return OfflinePushManager.SingletonHolder.INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 上传token到imsdk
     */
    public void uploadToken() {
        // Once the SDK has confirmed the token, later calls stop here even if setToken has
        // supplied a new one.
        if (tokenUploaded) {
            return;
        }

        String token = OfflinePushManager.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            tokenUploaded = false;
            return;
        }

        if (!enabled) {
            return;
        }

        TIMOfflinePushToken param = new TIMOfflinePushToken(5941L, token);
        TIMManager.getInstance().setOfflinePushToken(param, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
            }
            // Errors leave tokenUploaded false, so the next uploadToken call retries the upload.
            @Override
            public void onSuccess() {
                tokenUploaded = true;
            }
        });
    }
}
