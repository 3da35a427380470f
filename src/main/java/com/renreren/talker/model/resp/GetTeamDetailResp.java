/*
 * Wraps a list of TeamDetailInfo entries in data, next to the inherited error fields.
 */
package com.renreren.talker.model.resp;

import com.renreren.talker.model.TeamDetailInfo;

import java.util.List;

public class GetTeamDetailResp extends Resp {
    public List<TeamDetailInfo> data;
}
