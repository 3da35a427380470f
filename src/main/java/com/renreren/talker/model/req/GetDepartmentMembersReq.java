/*
 * Holds a department name and paging values, with pageNo and pageSize kept as Strings.
 */
package com.renreren.talker.model.req;

public class GetDepartmentMembersReq extends Req {


    public String departmentName;
    public String pageNo;
    public String pageSize;
}
