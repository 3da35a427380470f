/*
 * Employee row in an expandable list, always type 1, linked back to its DepartmentItem and
 * carrying a checked flag.
 */
package com.renreren.talker.item;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.renreren.talker.model.UserInfo;

public class UserItem implements MultiItemEntity {
    @Override
    public int getItemType() {
        // 员工节点的ItemType都是1
        return 1;
    }

    public UserInfo user;
    public boolean checked;
    public DepartmentItem departmentItem;
}
