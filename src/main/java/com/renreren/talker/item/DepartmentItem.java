package com.renreren.talker.item;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.renreren.talker.model.DepartmentInfo;

/**
 * Top-level expandable row whose sub items are the UserItem rows.
 */
public class DepartmentItem extends AbstractExpandableItem<UserItem> implements MultiItemEntity {
    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public int getItemType() {
        // 部门节点的ItemType都是0
        return 0;
    }

    public DepartmentInfo department;
    /**
     * Set when every user is selected; AbstractExpandableItem keeps the expanded state apart.
     */
    public boolean allSelected;
}
