/*
 * Pairs a user_id with a team_head_id; note that the constructor takes user_id first, the reverse
 * of the field order, so arguments must follow that order.
 */
package com.renreren.talker.model.req;

public class GetUserDepartmentsReq extends Req {

    public String team_head_id;// 组织id
    public String user_id;

    public GetUserDepartmentsReq(String user_id,String team_head_id) {
        this.user_id = user_id;
        this.team_head_id = team_head_id;
    }
}
