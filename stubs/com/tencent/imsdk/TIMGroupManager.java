// Stand-in for the Tencent IM SDK 4.x (a client of the IM cloud that the server stand-in stubs/server/ApiServer keeps): called members only.
package com.tencent.imsdk;

import com.tencent.imsdk.ext.group.TIMGroupBaseInfo;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfoResult;
import com.tencent.imsdk.ext.group.TIMGroupMemberResult;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class TIMGroupManager {
    private static final TIMGroupManager instance = new TIMGroupManager();

    public static TIMGroupManager getInstance() {
        return instance;
    }

    public void createGroup(CreateGroupParam param, TIMValueCallBack<String> cb) {
        List<String> members = new ArrayList<>();
        for (TIMGroupMemberInfo info : param.members) {
            members.add(info.getUser());
        }
        JsonObject answer = im().call(cb, "im/group/create", "type", param.type, "name", param.name, "members", members);
        if (answer != null) {
            String id = answer.get("data").getAsString();
            im().groupNamed(id, param.name);
            TIMManager.post(() -> cb.onSuccess(id));
        }
    }

    public void inviteGroupMember(String groupId, List<String> users, TIMValueCallBack<List<TIMGroupMemberResult>> cb) {
        results(im().call(cb, "im/group/invite", "group", groupId, "users", users), cb);
    }

    public void deleteGroupMember(DeleteMemberParam param, TIMValueCallBack<List<TIMGroupMemberResult>> cb) {
        results(im().call(cb, "im/group/delete", "group", param.groupId, "users", param.members, "reason", param.reason), cb);
    }

    public void quitGroup(String groupId, TIMCallBack cb) {
        if (im().call(cb, "im/group/quit", "group", groupId) != null) {
            TIMManager.post(cb::onSuccess);
        }
    }

    public void modifyGroupInfo(ModifyGroupInfoParam param, TIMCallBack cb) {
        if (im().call(cb, "im/group/modify", "group", param.groupId, "name", param.groupName) != null) {
            if (param.groupName != null) {
                im().groupNamed(param.groupId, param.groupName);
            }
            TIMManager.post(cb::onSuccess);
        }
    }

    public void modifyGroupOwner(String groupId, String newOwner, TIMCallBack cb) {
        if (im().call(cb, "im/group/owner", "group", groupId, "owner", newOwner) != null) {
            TIMManager.post(cb::onSuccess);
        }
    }

    public void getGroupInfo(List<String> groupIds, TIMValueCallBack<List<TIMGroupDetailInfoResult>> cb) {
        JsonObject answer = im().call(cb, "im/group/info", "groups", groupIds);
        if (answer != null) {
            List<TIMGroupDetailInfoResult> results = new ArrayList<>();
            for (JsonElement e : answer.getAsJsonArray("data")) {
                JsonObject g = e.getAsJsonObject();
                // Only the name, owner, type and member count are filled in here, whereas the
                // SDK's detail result also carries the group ID, introduction, notice, face URL
                // and more.
                results.add(new TIMGroupDetailInfoResult(g.get("name").getAsString(), g.get("owner").getAsString(),
                        g.get("type").getAsString(), g.get("count").getAsLong()));
            }
            TIMManager.post(() -> cb.onSuccess(results));
        }
    }

    public void getGroupList(TIMValueCallBack<List<TIMGroupBaseInfo>> cb) {
        JsonObject answer = im().call(cb, "im/group/list");
        if (answer != null) {
            List<TIMGroupBaseInfo> results = new ArrayList<>();
            for (JsonElement e : answer.getAsJsonArray("data")) {
                // Only the ID and the name are filled in, whereas the SDK's base info also gives
                // the group type and face URL.
                results.add(new TIMGroupBaseInfo(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().get("name").getAsString()));
            }
            TIMManager.post(() -> cb.onSuccess(results));
        }
    }

    public void getGroupMembers(String groupId, TIMValueCallBack<List<TIMGroupMemberInfo>> cb) {
        getGroupMembersInfo(groupId, null, cb);
    }

    public void getGroupMembersInfo(String groupId, List<String> users, TIMValueCallBack<List<TIMGroupMemberInfo>> cb) {
        JsonObject answer = im().call(cb, "im/group/members", "group", groupId, "users", users);
        if (answer != null) {
            List<TIMGroupMemberInfo> results = new ArrayList<>();
            for (JsonElement e : answer.getAsJsonArray("data")) {
                // Each member arrives as a bare user ID, so role, join time and name card stay
                // unset and getNameCard gives an empty string, whereas the SDK fills in the
                // member's group profile.
                results.add(new TIMGroupMemberInfo(e.getAsString()));
            }
            TIMManager.post(() -> cb.onSuccess(results));
        }
    }

    private static TIMManager im() {
        return TIMManager.getInstance();
    }

    private static void results(JsonObject answer, TIMValueCallBack<List<TIMGroupMemberResult>> cb) {
        if (answer != null) {
            List<TIMGroupMemberResult> results = new ArrayList<>();
            for (JsonElement e : answer.getAsJsonArray("data")) {
                results.add(new TIMGroupMemberResult(e.getAsJsonObject().get("user").getAsString(), e.getAsJsonObject().get("result").getAsLong()));
            }
            TIMManager.post(() -> cb.onSuccess(results));
        }
    }

    public static class CreateGroupParam {
        final String type;
        final String name;
        List<TIMGroupMemberInfo> members = new ArrayList<>();

        public CreateGroupParam(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public void setMembers(List<TIMGroupMemberInfo> members) {
            this.members = members == null ? new ArrayList<>() : members;
        }
    }

    public static class DeleteMemberParam {
        final String groupId;
        final List<String> members;
        String reason = "";

        public DeleteMemberParam(String groupId, List<String> members) {
            this.groupId = groupId;
            this.members = members;
        }

        public DeleteMemberParam setReason(String reason) {
            this.reason = reason;
            return this;
        }
    }

    public static class ModifyGroupInfoParam {
        final String groupId;
        String groupName;

        public ModifyGroupInfoParam(String groupId) {
            this.groupId = groupId;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }
    }
}
