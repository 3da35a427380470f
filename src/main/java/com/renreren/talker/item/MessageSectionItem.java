/*
 * Sectioned list row that groups a user or team with a list of messages, with its layout type
 * chosen at construction.
 */
package com.renreren.talker.item;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.entity.SectionMultiEntity;
import com.renreren.talker.model.UserInfo;
import com.renreren.talker.model.UserTeamInfo;
import com.tencent.imsdk.TIMMessage;

import java.util.List;

public class MessageSectionItem extends SectionMultiEntity<String> implements MultiItemEntity {
    public UserInfo user;
    public UserTeamInfo team;
    public List<TIMMessage> messages;

    private int itemType;
    @Override
    public int getItemType() {
        return itemType;
    }

    /**
     * Header form: itemType is never assigned here, so getItemType reports 0 for headers.
     */
    public MessageSectionItem(boolean isHeader, String title) {
        super(isHeader, title);
    }

    /**
     * Non-header row; the given type is exactly what getItemType reports afterwards.
     */
    public MessageSectionItem(int type, String title) {
        super(title);
        itemType = type;
    }
}
