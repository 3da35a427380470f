/*
 * Wraps a list of UserInfo members in data, next to the inherited error fields.
 */
package com.renreren.talker.model.resp;

import com.renreren.talker.model.UserInfo;

import java.util.List;

public class GetDepartmentMembersResp extends Resp {
    public List<UserInfo> data;
}
