/*
 * Pairs a department_head_id with a user_id, plus the inherited userToken.
 */
package com.renreren.talker.model.req;

public class DeleteDepartmentPeopleReq extends Req {
    public String department_head_id;
    public String user_id;
}
