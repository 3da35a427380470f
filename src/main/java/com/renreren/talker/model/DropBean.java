/*
 * Adapts a position and a label to the drop-down widget's DropItem and keeps the checked state
 * locally.
 */
package com.renreren.talker.model;

import com.galrovan.dropwidget.DropItem;

/**
 * One entry of a drop-down list: its position in the source list and the name shown.
 */
public class DropBean implements DropItem {
    public int index;
    public String name;
    private boolean checked;

    public DropBean(int index, String name) {
        this.index = index;
        this.name = name;
    }

    @Override
    public String getDropName() {
        return name;
    }

    @Override
    public int getDropCheckedImageRes() {
        return 0;
    }

    @Override
    public Boolean isDropChecked() {
        return checked;
    }

    @Override
    public void setDropChecked(Boolean selected) {
        // A null selection counts as unchecked, so isDropChecked never returns null.
        checked = selected != null && selected;
    }
}
