/*
 * Pairs one IM group member record with a public selection flag, false by default.
 */
package com.renreren.talker.event;

import com.tencent.imsdk.TIMGroupMemberInfo;

public class GroupMemberHolder {
    public TIMGroupMemberInfo member;
    public boolean selected;
}
