package com.renreren.talker.item;

import com.tencent.imsdk.TIMGroupMemberInfo;

/**
 * Pairs a group member with a selected flag, which is false until set.
 */
public class MemberSelectionItem {
    public TIMGroupMemberInfo member;
    public boolean selected;
}
