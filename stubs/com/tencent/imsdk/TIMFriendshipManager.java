// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
package com.tencent.imsdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.imsdk.friendship.TIMFriendResult;

import java.util.ArrayList;
import java.util.List;

public class TIMFriendshipManager {
    private static final TIMFriendshipManager instance = new TIMFriendshipManager();

    public static TIMFriendshipManager getInstance() {
        return instance;
    }

    /** Puts the users on the logged-in user's blacklist: the server hands their messages to this user no more. A null callback is allowed. */
    public void addBlackList(List<String> users, TIMValueCallBack<List<TIMFriendResult>> cb) {
        JsonObject answer = TIMManager.getInstance().call(cb, "im/blacklist", "users", users);
        if (answer != null && cb != null) {
            List<TIMFriendResult> results = new ArrayList<>();
            for (JsonElement e : answer.getAsJsonArray("data")) {
                results.add(new TIMFriendResult(e.getAsJsonObject().get("user").getAsString(), e.getAsJsonObject().get("result").getAsInt()));
            }
            TIMManager.post(() -> cb.onSuccess(results));
        }
    }
}
