/*
 * Department record whose one method checks whether the stored IM login user is the one named in
 * user_id_manager.
 */
package com.renreren.talker.model;

import com.renreren.talker.util.StringUtils;

public class Department {
    public String user_id;
    public String department_name;
    public String team_head_id;
    public String department_head_id;
    public String user_id_manager;
    public int userCount;

    //是否为当前部门组长
    public boolean isCurrentUserAdmin() {
        // Gives false when no user is stored; otherwise StringUtils.isEqual decides on the two
        // ids. Each getUserModel call parses the stored JSON again.
        if (UserModel.getUserModel() != null && StringUtils.isEqual(UserModel.getUserModel().userId, user_id_manager)) {
            return true;
        } else {
            return false;
        }
    }
}
