package com.renreren.talker.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.UserModel;
import com.renreren.talker.model.req.GetGroupHeadInfoReq;
import com.renreren.talker.model.req.GetUserInfoReq;
import com.renreren.talker.model.req.Req;
import com.renreren.talker.model.resp.GetGroupHeadInfoResp;
import com.renreren.talker.model.resp.GetUserInfoResp;
import com.renreren.talker.model.resp.Resp;

import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMValueCallBack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's server: each request is POSTed as JSON to baseUrl + path, and the answer reaches the
 * callback on the main thread. Success is onFlagResult(path, json, isCache); an error_code other than
 * "0000" or a failed request is onStringResult(path, message, code), "-2" being no network.
 * The address is the setting "talker.server" (default http://127.0.0.1:8080/).
 */
public class ApiClient {
    private static ApiClient instance;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public String baseUrl = System.getProperty("talker.server", "http://127.0.0.1:8080/");
    public String domain = Uri.parse(baseUrl).getHost();
    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, UserInfo> users = new HashMap<>();
    private final Map<String, GetGroupHeadInfoResp> heads = new HashMap<>();

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public void postRequest(String path, Req req, boolean useCache, ResultCallback callback) {
        UserModel user = UserModel.getUserModel();
        if (req.userToken == null && user != null) {
            req.userToken = user.userToken;
        }
        String body = JsonUtils.toJson(req);
        String key = path + body;
        Request request = new Request.Builder().url(baseUrl + path).post(RequestBody.create(JSON, body)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String cached = useCache ? cache.get(key) : null;
                handler.post(() -> {
                    if (cached != null) {
                        callback.onFlagResult(path, cached, true);
                    } else {
                        callback.onStringResult(path, "网络连接失败", "-2");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                Resp resp = response.isSuccessful() ? JsonUtils.fromJson(json, Resp.class) : null;
                if (resp == null) {
                    handler.post(() -> callback.onStringResult(path, "服务器异常", String.valueOf(response.code())));
                } else if (resp.error_code != null && !"0000".equals(resp.error_code)) {
                    handler.post(() -> callback.onStringResult(path, resp.error_msg, resp.error_code));
                } else {
                    cache.put(key, json);
                    handler.post(() -> callback.onFlagResult(path, json, false));
                }
            }
        });
    }

    /**
     * The user as fetched before; else null, and the answer (GetUserInfoResp JSON) comes to the callback.
     */
    public UserInfo getUserInfo(String userId, ResultCallback callback) {
        if (users.containsKey(userId)) {
            return users.get(userId);
        }
        GetUserInfoReq req = new GetUserInfoReq();
        req.user_id = userId;
        postRequest("imuser/getUserById", req, true, new ResultCallback() {
            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                GetUserInfoResp resp = JsonUtils.fromJson(json, GetUserInfoResp.class);
                if (resp.data != null) {
                    users.put(userId, resp.data);
                }
                callback.onFlagResult(path, json, isCache);
            }

            @Override
            public void onStringResult(String path, String message, String code) {
                callback.onStringResult(path, message, code);
            }
        });
        return null;
    }

    /**
     * The member heads of an IM group as fetched before; else null, and the callback fires when they arrive.
     * A group the IM does not know is asked for as a department id.
     */
    public GetGroupHeadInfoResp getGroupHeadInfo(String groupId, ResultCallback callback) {
        if (heads.containsKey(groupId)) {
            return heads.get(groupId);
        }
        TIMGroupManager.getInstance().getGroupMembers(groupId, new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
            @Override
            public void onError(int code, String desc) {
                requestHeads(groupId, groupId, callback);
            }

            @Override
            public void onSuccess(List<TIMGroupMemberInfo> members) {
                List<String> ids = new ArrayList<>();
                for (TIMGroupMemberInfo member : members) {
                    ids.add(member.getUser());
                }
                requestHeads(groupId, TextUtils.join(",", ids), callback);
            }
        });
        return null;
    }

    /**
     * The member heads of a department as fetched before; else null, and the callback fires when they arrive.
     */
    public GetGroupHeadInfoResp getDepartmentHeadInfo(String departmentHeadId, ResultCallback callback) {
        if (heads.containsKey(departmentHeadId)) {
            return heads.get(departmentHeadId);
        }
        requestHeads(departmentHeadId, departmentHeadId, callback);
        return null;
    }

    private void requestHeads(String key, String userIds, ResultCallback callback) {
        GetGroupHeadInfoReq req = new GetGroupHeadInfoReq();
        req.user_ids = userIds;
        postRequest("imuser/getGroupHeadInfo", req, true, new ResultCallback() {
            @Override
            public void onFlagResult(String path, String json, boolean isCache) {
                GetGroupHeadInfoResp resp = JsonUtils.fromJson(json, GetGroupHeadInfoResp.class);
                if (resp.data == null) {
                    resp.data = new ArrayList<>();
                }
                heads.put(key, resp);
                callback.onFlagResult(path, json, isCache);
            }

            @Override
            public void onStringResult(String path, String message, String code) {
                callback.onStringResult(path, message, code);
            }
        });
    }
}
