/*
 * Wraps a single UserInfo in data, next to the inherited error fields.
 */
package com.renreren.talker.model.resp;

import com.renreren.talker.model.UserInfo;

public class GetUserInfoResp extends Resp {
    public UserInfo data;
}
