/*
 * Carries a team_head_id that its only constructor requires, plus the userToken.
 */
package com.renreren.talker.model.req;

public class GetTeamDetailReq extends Req {

    public String team_head_id;

    public GetTeamDetailReq(String team_head_id) {
        this.team_head_id = team_head_id;
    }
}
