// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
package com.tencent.imsdk;

import com.tencent.imsdk.friendship.TIMFriendResult;

import java.util.List;

public class TIMFriendshipManager {
    private static final TIMFriendshipManager instance = new TIMFriendshipManager();

    public static TIMFriendshipManager getInstance() {
        return instance;
    }

    /** Puts the users on the logged-in user's blacklist: the server hands their messages to this user no more. The app passes no callback; a failure reaches one. */
    public void addBlackList(List<String> users, TIMValueCallBack<List<TIMFriendResult>> cb) {
        TIMManager.getInstance().call(cb, "im/blacklist", "users", users);
    }
}
