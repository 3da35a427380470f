/*
 * Plain user profile record of public string fields and an int sex, whose toString lists every
 * field in declaration order.
 */
package com.renreren.talker.model;

public class UserInfo {
    public String user_id;
    public String user_code;
    public String user_name;
    public String companyName;
    public String departmentName;
    public String email;
    public String password;
    public String phone;
    public String postName;
    public String remark;
    public String file_name_head;
    public int sex;

    /**
     * String fields are printed inside single quotes, so a null one shows as 'null', while sex is
     * printed bare.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "user_id='" + user_id + '\'' +
                ", user_code='" + user_code + '\'' +
                ", user_name='" + user_name + '\'' +
                ", companyName='" + companyName + '\'' +
                ", departmentName='" + departmentName + '\'' +
                ", email='" + email + '\'' +
                ", password='" + password + '\'' +
                ", phone='" + phone + '\'' +
                ", postName='" + postName + '\'' +
                ", remark='" + remark + '\'' +
                ", file_name_head='" + file_name_head + '\'' +
                ", sex=" + sex +
                '}';
    }
}
