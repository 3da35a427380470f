/*
 * Carries a department_head_id, which its only constructor requires, so no instance can be created
 * without one.
 */
package com.renreren.talker.model.req;

public class GetDepartmentDetailReq extends Req {


    public String department_head_id;

    public GetDepartmentDetailReq(String department_head_id) {
        this.department_head_id = department_head_id;
    }
}
