// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
package com.tencent.imsdk.ext.group;

public class TIMGroupDetailInfoResult {
    private final String groupName;
    private final String groupOwner;
    private final String groupType;
    private final long memberNum;

    public TIMGroupDetailInfoResult(String groupName, String groupOwner, String groupType, long memberNum) {
        this.groupName = groupName;
        this.groupOwner = groupOwner;
        this.groupType = groupType;
        this.memberNum = memberNum;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupOwner() {
        return groupOwner;
    }

    public String getGroupType() {
        return groupType;
    }

    public long getMemberNum() {
        return memberNum;
    }
}
