/*
 * Collects a user's identity, contact, company and account fields; status, import_status and sex
 * are ints that default to 0, and the remaining fields are Strings that stay null until assigned.
 */
package com.renreren.talker.model.req;

public class RegistReq extends Req {

    public String user_id;
    public String user_code;
    public String user_name;
    public String phone;// 联系方式
    public String email;
    public String companyName;
    public String departmentName; //所属部门名称
    public String postName; // 所属职务名称
    public int status;
    public int import_status;
    public String remark;

    /**
     * Joins every field declared here into one line, placing password, validate_code and sex last
     * even though they are declared below; the inherited userToken is left out. A null String
     * prints inside quotes, as in user_id='null', while an int prints bare, as in status=0.
     */
    @Override
    public String toString() {
        return "RegistReq{" +
                "user_id='" + user_id + '\'' +
                ", user_code='" + user_code + '\'' +
                ", user_name='" + user_name + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", companyName='" + companyName + '\'' +
                ", departmentName='" + departmentName + '\'' +
                ", postName='" + postName + '\'' +
                ", status=" + status +
                ", import_status=" + import_status +
                ", remark='" + remark + '\'' +
                ", password='" + password + '\'' +
                ", validate_code='" + validate_code + '\'' +
                ", sex=" + sex +
                '}';
    }

    public String password;
    public String validate_code;
    public int sex;
}
