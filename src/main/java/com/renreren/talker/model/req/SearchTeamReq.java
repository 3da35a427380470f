/*
 * Pairs a team_code with a user_id, plus the inherited userToken.
 */
package com.renreren.talker.model.req;

public class SearchTeamReq extends Req {

    public String team_code;
    public String user_id;
}
