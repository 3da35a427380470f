/*
 * Pairs a department_head_id with a user_id; its fields match DeleteDepartmentPeopleReq.
 */
package com.renreren.talker.model.req;

public class DismissDepartmentReq extends Req {
    public String department_head_id;
    public String user_id;
}
