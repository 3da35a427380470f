/*
 * Holds team, department and member ids with nickname and remark; is_manager and status are
 * Integers, so each stays null unless set.
 */
package com.renreren.talker.model.req;

public class TeamSaveDetailReq extends Req {
    public String team_head_id;
    public String department_head_id;
    public String team_detail_id;
    public String user_id;
    public String nickname;
    public Integer is_manager;
    public Integer status;
    public String remark;
}
