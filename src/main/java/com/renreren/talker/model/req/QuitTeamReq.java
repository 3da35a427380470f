/*
 * Pairs a user_id with a team_head_id, plus the inherited userToken.
 */
package com.renreren.talker.model.req;

public class QuitTeamReq extends Req {
    public String user_id;
    public String team_head_id;
}
