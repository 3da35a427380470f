/*
 * Holds the department and user ids, nickname and manager flag; is_manager is an Integer, so it
 * stays null unless set.
 */
package com.renreren.talker.model.req;

public class AddDepartmentPeopleReq extends Req {
    public String department_detail_id;
    public String department_head_id;
    public Integer is_manager;
    public String nickname;
    public String user_id;
}
