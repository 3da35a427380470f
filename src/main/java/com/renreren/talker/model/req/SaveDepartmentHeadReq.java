/*
 * Holds team and department ids, a department name, remark and user_id; status is an Integer, so
 * it stays null unless set.
 */
package com.renreren.talker.model.req;

public class SaveDepartmentHeadReq extends Req {
    public String team_head_id;
    public String department_head_id;
    public String department_name;
    public Integer status;
    public String remark;
    public String user_id;
}
