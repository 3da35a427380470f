/*
 * Wraps a single UserTeamInfo in data, with the same shape as SaveTeamResp.
 */
package com.renreren.talker.model.resp;

import com.renreren.talker.model.UserTeamInfo;

public class SearchTeamResp extends Resp {
    public UserTeamInfo data;
}
