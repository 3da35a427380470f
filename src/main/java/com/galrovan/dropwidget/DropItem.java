/*
 * Contract for entries in DropAdapter: a name, an optional tick image and a checked flag.
 */
package com.galrovan.dropwidget;

public interface DropItem {
    String getDropName();

    int getDropCheckedImageRes();

    Boolean isDropChecked();

    void setDropChecked(Boolean selected);
}
