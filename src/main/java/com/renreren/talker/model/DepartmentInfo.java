/*
 * Plain record of two department name fields and a member count.
 */
package com.renreren.talker.model;

public class DepartmentInfo {

    public String departRealName;

    /**
     * 部门名称
     */
    public String departmentName;

    /**
     * 部门人数
     */
    public int userCount;

}
