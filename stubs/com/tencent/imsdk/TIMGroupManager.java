// Stand-in for the Tencent IM SDK 4.x (in-process IM for all users of this app): called members only.
package com.tencent.imsdk;

import com.tencent.imsdk.ext.group.TIMGroupBaseInfo;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfoResult;
import com.tencent.imsdk.ext.group.TIMGroupMemberResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TIMGroupManager {
    private static final TIMGroupManager instance = new TIMGroupManager();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private int lastId;

    public static TIMGroupManager getInstance() {
        return instance;
    }

    public void createGroup(CreateGroupParam param, TIMValueCallBack<String> cb) {
        String me = TIMManager.getInstance().getLoginUser();
        if (me == null) {
            TIMManager.postError(cb, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        Group group;
        synchronized (this) {
            group = new Group("grp" + System.currentTimeMillis() + "_" + (++lastId), param.type, param.name, me);
            group.members.put(me, new TIMGroupMemberInfo(me));
            for (TIMGroupMemberInfo info : param.members) {
                if (!info.getUser().isEmpty() && !group.members.containsKey(info.getUser())) {
                    TIMGroupMemberInfo member = new TIMGroupMemberInfo(info.getUser());
                    member.nameCard = info.getNameCard();
                    group.members.put(info.getUser(), member);
                }
            }
            groups.put(group.id, group);
        }
        String id = group.id;
        TIMManager.post(() -> cb.onSuccess(id));
        TIMManager.getInstance().groupEvent(memberIds(id));
    }

    public void inviteGroupMember(String groupId, List<String> users, TIMValueCallBack<List<TIMGroupMemberResult>> cb) {
        List<TIMGroupMemberResult> results = new ArrayList<>();
        synchronized (this) {
            Group group = checked(groupId, false, cb);
            if (group == null) {
                return;
            }
            for (String user : users) {
                boolean added = user != null && !user.isEmpty() && !group.members.containsKey(user);
                if (added) {
                    group.members.put(user, new TIMGroupMemberInfo(user));
                }
                results.add(new TIMGroupMemberResult(user, added ? 1 : 0));
            }
        }
        TIMManager.post(() -> cb.onSuccess(results));
        TIMManager.getInstance().groupEvent(memberIds(groupId));
    }

    public void deleteGroupMember(DeleteMemberParam param, TIMValueCallBack<List<TIMGroupMemberResult>> cb) {
        List<TIMGroupMemberResult> results = new ArrayList<>();
        List<String> affected;
        synchronized (this) {
            Group group = checked(param.groupId, true, cb);
            if (group == null) {
                return;
            }
            affected = new ArrayList<>(group.members.keySet());
            for (String user : param.members) {
                boolean removed = !group.owner.equals(user) && group.members.remove(user) != null;
                results.add(new TIMGroupMemberResult(user, removed ? 1 : 0));
            }
        }
        TIMManager.post(() -> cb.onSuccess(results));
        TIMManager.getInstance().groupEvent(affected);
    }

    public void quitGroup(String groupId, TIMCallBack cb) {
        List<String> affected;
        synchronized (this) {
            Group group = checked(groupId, false, cb);
            if (group == null) {
                return;
            }
            affected = new ArrayList<>(group.members.keySet());
            group.members.remove(TIMManager.getInstance().getLoginUser());
            if (group.members.isEmpty()) {
                groups.remove(groupId);
            } else if (!group.members.containsKey(group.owner)) {
                group.owner = group.members.keySet().iterator().next();
            }
        }
        TIMManager.post(cb::onSuccess);
        TIMManager.getInstance().groupEvent(affected);
    }

    public void modifyGroupInfo(ModifyGroupInfoParam param, TIMCallBack cb) {
        synchronized (this) {
            Group group = checked(param.groupId, false, cb);
            if (group == null) {
                return;
            }
            if (param.groupName != null) {
                group.name = param.groupName;
            }
        }
        TIMManager.post(cb::onSuccess);
        TIMManager.getInstance().groupEvent(memberIds(param.groupId));
    }

    public void modifyGroupOwner(String groupId, String newOwner, TIMCallBack cb) {
        synchronized (this) {
            Group group = checked(groupId, true, cb);
            if (group == null) {
                return;
            }
            if (!group.members.containsKey(newOwner)) {
                TIMManager.postError(cb, TIMManager.ERR_NOT_MEMBER, "new owner is not a group member");
                return;
            }
            group.owner = newOwner;
        }
        TIMManager.post(cb::onSuccess);
        TIMManager.getInstance().groupEvent(memberIds(groupId));
    }

    public void getGroupInfo(List<String> groupIds, TIMValueCallBack<List<TIMGroupDetailInfoResult>> cb) {
        List<TIMGroupDetailInfoResult> results = new ArrayList<>();
        synchronized (this) {
            for (String id : groupIds) {
                Group g = groups.get(id);
                if (g != null) {
                    results.add(new TIMGroupDetailInfoResult(g.name, g.owner, g.type, g.members.size()));
                }
            }
        }
        TIMManager.post(() -> cb.onSuccess(results));
    }

    public void getGroupList(TIMValueCallBack<List<TIMGroupBaseInfo>> cb) {
        String me = TIMManager.getInstance().getLoginUser();
        if (me == null) {
            TIMManager.postError(cb, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<TIMGroupBaseInfo> results = new ArrayList<>();
        synchronized (this) {
            for (Group g : groups.values()) {
                if (g.members.containsKey(me)) {
                    results.add(new TIMGroupBaseInfo(g.id, g.name));
                }
            }
        }
        TIMManager.post(() -> cb.onSuccess(results));
    }

    public void getGroupMembers(String groupId, TIMValueCallBack<List<TIMGroupMemberInfo>> cb) {
        getGroupMembersInfo(groupId, null, cb);
    }

    public void getGroupMembersInfo(String groupId, List<String> users, TIMValueCallBack<List<TIMGroupMemberInfo>> cb) {
        List<TIMGroupMemberInfo> results = new ArrayList<>();
        synchronized (this) {
            Group group = checked(groupId, false, cb);
            if (group == null) {
                return;
            }
            for (TIMGroupMemberInfo info : group.members.values()) {
                if (users == null || users.contains(info.getUser())) {
                    results.add(info);
                }
            }
        }
        TIMManager.post(() -> cb.onSuccess(results));
    }

    synchronized List<String> memberIds(String groupId) {
        Group group = groups.get(groupId);
        return group == null ? null : new ArrayList<>(group.members.keySet());
    }

    synchronized TIMGroupMemberInfo member(String groupId, String user) {
        Group group = groups.get(groupId);
        return group == null ? null : group.members.get(user);
    }

    synchronized String groupName(String groupId) {
        Group group = groups.get(groupId);
        return group == null ? "" : group.name;
    }

    private Group checked(String groupId, boolean ownerOnly, Object cb) {
        String me = TIMManager.getInstance().getLoginUser();
        Group group = groups.get(groupId);
        int code = 0;
        String desc = null;
        if (me == null) {
            code = TIMManager.ERR_NOT_LOGGED_IN;
            desc = "not logged in";
        } else if (group == null) {
            code = TIMManager.ERR_NO_GROUP;
            desc = "group not found";
        } else if (!group.members.containsKey(me) || (ownerOnly && !group.owner.equals(me))) {
            code = TIMManager.ERR_NOT_MEMBER;
            desc = ownerOnly ? "only the group owner may do this" : "not a group member";
        }
        if (code == 0) {
            return group;
        }
        if (cb instanceof TIMCallBack) {
            TIMManager.postError((TIMCallBack) cb, code, desc);
        } else {
            TIMManager.postError((TIMValueCallBack<?>) cb, code, desc);
        }
        return null;
    }

    private static class Group {
        final String id;
        final String type;
        String name;
        String owner;
        final Map<String, TIMGroupMemberInfo> members = new LinkedHashMap<>();

        Group(String id, String type, String name, String owner) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.owner = owner;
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
