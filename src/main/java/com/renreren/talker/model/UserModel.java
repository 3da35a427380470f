/*
 * Holds the id, token and signature needed for the IM login and stores them as one JSON string
 * under the "UserModel" key in AppPrefs. setUserModel writes that string, or an empty one when
 * given null. getUserModel parses the string back and returns null when it is empty, so clearing
 * and then reading gives null.
 */
package com.renreren.talker.model;

import com.renreren.talker.util.JsonUtils;
import com.renreren.talker.util.AppPrefs;

//保存IM需要登录的用户资料数据

public class UserModel {

    public String userId;
    public String userToken;
    public String userSig;

    /**
     * Parses anew on every call, so each caller gets its own object, and changes to it are kept
     * only once passed to setUserModel.
     */
    public static UserModel getUserModel() {
        String jsonString = AppPrefs.getInstance().getString("UserModel");
        if (jsonString.length() > 0) {
            return JsonUtils.fromJson(jsonString, UserModel.class);
        }
        return null;
    }

    public static void setUserModel(UserModel model) {
        if (model == null) {
            // Storing an empty string rather than removing the key makes later reads fail the
            // length check and return null.
            AppPrefs.getInstance().putString("UserModel", "");
        } else {
            AppPrefs.getInstance().putString("UserModel", JsonUtils.toJson(model));
        }
    }
}
