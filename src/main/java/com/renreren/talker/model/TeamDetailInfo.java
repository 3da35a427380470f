/*
 * Public-field team member record; status and is_manager are boxed Integer, so they may be null,
 * and unboxing a null one throws NullPointerException.
 */
package com.renreren.talker.model;

/**
 * * @Function: Team的具体信息
 */
public class TeamDetailInfo {
    public String team_detail_id;

    public String user_id;

    //组队的id
    public String team_head_id;

    public String nickname;

    public String remark;

    //头像的url
    public String file_name_head;

    //对这个组队的状态
    public Integer status;

    public DateObject updated_date;

    public Integer is_manager;

    //属于哪个department的id
    public String department_head_id;
}
