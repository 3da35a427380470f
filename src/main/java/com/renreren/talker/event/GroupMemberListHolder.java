/*
 * Wraps a list of IM group member records in one public field.
 */
package com.renreren.talker.event;

import com.tencent.imsdk.TIMGroupMemberInfo;

import java.util.List;

public class GroupMemberListHolder {
    public List<TIMGroupMemberInfo> members;
}
