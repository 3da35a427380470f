/*
 * List entry for a sectioned multi-type adapter, carrying optional user, department and position
 * data plus its own expanded flag.
 */
package com.renreren.talker.item;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.renreren.talker.model.Department;
import com.renreren.talker.model.UserInfo;

public class HeaderItem extends SectionMultiEntity<String>  implements MultiItemEntity {
    public UserInfo user;
    public Department department;
    public int position;

    private boolean expanded;

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Section-header form: only the other constructor assigns itemType, so a header's getItemType
     * returns 0.
     */
    public HeaderItem(boolean isHeader, String ch) {
        super(isHeader, ch);
    }

    /**
     * Content form: the given type is recorded and later returned by getItemType for this row.
     */
    public HeaderItem(int type, String ch) {
        super(ch);
        itemType = type;
    }

    private int itemType;
    @Override
    public int getItemType() {
        return itemType;
    }
}
