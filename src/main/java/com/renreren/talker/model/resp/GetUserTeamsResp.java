/*
 * Wraps a list of UserTeamInfo entries; isFromCache defaults to false unless set.
 */
package com.renreren.talker.model.resp;

import com.renreren.talker.model.UserTeamInfo;

import java.util.List;

public class GetUserTeamsResp extends Resp {

    public List<UserTeamInfo> data;
    public boolean isFromCache;
}
