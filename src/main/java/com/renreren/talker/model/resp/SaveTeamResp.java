/*
 * Wraps a single UserTeamInfo in data, next to the inherited error fields.
 */
package com.renreren.talker.model.resp;

import com.renreren.talker.model.UserTeamInfo;

public class SaveTeamResp extends Resp {

    public UserTeamInfo data;
}
