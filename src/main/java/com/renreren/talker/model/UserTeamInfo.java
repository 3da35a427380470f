/*
 * Public-field record of a user's team membership, with two checks: whether the logged-in user
 * manages the team, and whether hangye matches one of three fixed industry labels.
 */
package com.renreren.talker.model;

import com.renreren.talker.util.StringUtils;

/**
 * * @Function: 相关用户组队的信息
 */
public class UserTeamInfo {
    public String user_id;
    public String user_code;
    public String user_id_manager;
    public String user_name;
    public String team_code;
    public String team_name;
    public String team_head_id;
    public Integer status;
    public String file_name_logo;
    public String file_name_head;
    public String company_info;
    public String address;
    public String hangye;
    public String scale;
    public String creator;
    public Integer user_status;

    //判断当前用户是否为组队中的管理员
    public boolean isCurrentUserAdmin() {
        // getUserModel runs twice and parses the stored JSON each time; with no stored user it
        // returns null and the result is false.
        if (UserModel.getUserModel() != null && StringUtils.isEqual(UserModel.getUserModel().userId, user_id_manager)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isCurrentRestaurant() {
        // equals is called on the literals, so a null hangye yields false rather than throwing.
        if ("餐饮行业".equals(hangye) || "酒店行业".equals(hangye) || "美容/美发".equals(hangye)) {
            return true;
        }
        return false;
    }
}
