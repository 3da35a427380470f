/*
 * Chat list row whose layout type is fixed at construction, while message, text, selection and
 * flag stay public and mutable.
 */
package com.renreren.talker.item;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.tencent.imsdk.TIMMessage;

public class MessageItem implements MultiItemEntity {
    private int itemType;

    @Override
    public int getItemType() {
        return itemType;
    }

    public MessageItem(int type) {
        itemType = type;
    }

    public TIMMessage message;
    public String text;
    public boolean selected;
    public boolean flagged;
}
