// Stand-in for the app's HTTP backend, with the IM cloud and the TRTC call rooms it drives: a small in-memory server on 127.0.0.1.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Each POST body is the JSON of a request model; each answer is {error_code, error_msg, ...} with "0000" for success.
 * SMS codes are printed on standard output ("SMS phone code") instead of being sent. Uploaded files are served back
 * under GET /file/name; GET /doc/path answers a plain HTML page naming that document. Everything is built from earlier
 * requests and lives in memory.
 * The im/ routes are the IM cloud that the IM SDK stand-in (com.tencent.imsdk) is a client of: sessions, conversations
 * with their messages and unread counts, groups (a team's and a department's under their ids), blacklists and push
 * tokens; what a user is to hear of (messages, group changes) waits in their events until their client polls im/sync.
 * The trtc/ routes are the call rooms of the TRTC stand-in (who is in which room; no media).
 */
public class ApiServer {
    private static final long CODE_TTL = 10 * 60 * 1000L;
    /** An IM user who made no request for this long is offline: online messages are not handed to them. */
    private static final long ONLINE_MS = 10 * 1000L;

    interface Handler {
        Object answer(JsonObject q, User me);
    }

    static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class User {
        String user_id, user_code, user_name, companyName, departmentName, email, phone, postName, remark, file_name_head;
        int sex;
        transient String password, phone_type, phone_version, app_version;
    }

    static class Team {
        String team_head_id, team_code, team_name, company_info, hangye, scale, address, remark, file_name_logo, creator, user_id_manager;
        Integer status = 1;
    }

    static class Detail {
        String team_detail_id, user_id, team_head_id, remark, department_head_id;
        int status;
        long updated;
    }

    static class Dept {
        String department_head_id, department_name, team_head_id, user_id, remark, manager;
        Integer status = 1;
        final Map<String, String> members = new LinkedHashMap<>();
    }

    static class Conv {
        String type, peer;
        int unread;
        final List<JsonObject> messages = new ArrayList<>();
    }

    static class Group {
        String type, name, owner;
        Set<String> members = new LinkedHashSet<>();
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, Long> verified = new HashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final Map<String, Detail> details = new LinkedHashMap<>();
    private final Map<String, Dept> depts = new LinkedHashMap<>();
    private final Map<String, Integer> channelIds = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> channels = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final Map<String, String> imSessions = new HashMap<>();
    private final Map<String, Long> imSeen = new HashMap<>();
    private final Map<String, Map<String, Conv>> convs = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> imEvents = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Set<String>> blacklists = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<Integer, Set<String>> rooms = new HashMap<>();
    private long nextSeq;
    private final String appVersion;
    private int versionStatus = 1;
    private int nextId = 10000;
    private HttpServer http;

    private ApiServer(String appVersion) {
        this.appVersion = appVersion;
        routes();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        if (args.length > 2) {
            server.versionStatus(Integer.parseInt(args[2]));
        }
        System.out.println("ApiServer listening on http://127.0.0.1:" + server.port() + "/");
    }

    public static ApiServer start(int port, String appVersion) throws IOException {
        ApiServer server = new ApiServer(appVersion);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The status the version answer carries: 1 optional update, 2 forced update. */
    public synchronized ApiServer versionStatus(int status) {
        versionStatus = status;
        return this;
    }

    /** The last code sent to a phone and not used yet, or null. */
    public synchronized String sentCode(String phone) {
        String[] c = codes.get(phone);
        return c == null ? null : c[0];
    }

    /** The offline push token the IM holds for a user ("busiId token"), or null. */
    public synchronized String pushToken(String user) {
        return pushTokens.get(user);
    }

    private void routes() {
        handlers.put("sendValidateCode", (q, me) -> {
            String phone = phone(s(q, "phone"));
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_TTL)});
            System.out.println("SMS " + phone + " " + code);
            System.out.flush();
            return ok();
        });
        handlers.put("checkValidateCode", (q, me) -> {
            String phone = s(q, "phone");
            useCode(phone, s(q, "code"));
            verified.put(phone, System.currentTimeMillis() + CODE_TTL);
            return ok();
        });
        handlers.put("imuser/saveUser", this::saveUser);
        handlers.put("imuser/updateUser", this::saveUser);
        handlers.put("imuser/login", (q, me) -> {
            String code = s(q, "user_code");
            String password = s(q, "password");
            failIf(blank(code) || blank(password), "1007", "请输入手机号和密码");
            User u = byPhone(code);
            failIf(u == null, "1004", "该手机号未注册");
            failIf(!password.equals(u.password), "1005", "密码错误");
            return login(u);
        });
        handlers.put("imuser/loginByValidateCode", (q, me) -> {
            String phone = s(q, "phone");
            User u = byPhone(phone);
            failIf(u == null, "1004", "该手机号未注册");
            useCode(phone, s(q, "code"));
            return login(u);
        });
        handlers.put("imuser/getUserById", (q, me) -> ok("data", user(s(q, "user_id"))));
        handlers.put("imuser/updatePhone", (q, me) -> {
            User u = self(me, s(q, "user_id"));
            String phone = phone(s(q, "phone"));
            User other = byPhone(phone);
            failIf(other != null && other != u, "1006", "该手机号已注册");
            useVerified(phone);
            if (u.phone.equals(u.user_code)) {
                u.user_code = phone;
            }
            u.phone = phone;
            return ok();
        });
        handlers.put("imuser/updatePassword", (q, me) -> {
            User u = self(me, s(q, "user_id"));
            String password = s(q, "password");
            failIf(blank(password), "1007", "密码不能为空");
            useVerified(u.phone);
            u.password = password;
            return ok();
        });
        handlers.put("imuser/updatePhoneType", (q, me) -> {
            User u = user(blank(s(q, "user_id")) && me != null ? me.user_id : s(q, "user_id"));
            u.phone_type = s(q, "phone_type");
            u.phone_version = s(q, "phone_version");
            u.app_version = s(q, "app_version");
            return ok();
        });
        handlers.put("imuser/uploadHead", (q, me) -> {
            User u = self(me, s(q, "user_id"));
            u.file_name_head = store(q);
            return ok("data", u.file_name_head);
        });
        handlers.put("imuser/uploadPhoto", (q, me) -> {
            needMe(me);
            return ok("data", store(q));
        });
        handlers.put("imuser/getGroupHeadInfo", (q, me) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : ids(s(q, "user_ids"))) {
                Dept d = depts.get(id);
                for (String uid : d != null ? new ArrayList<>(d.members.keySet()) : List.of(id)) {
                    User u = users.get(uid);
                    if (u != null) {
                        list.add(map("user_id", u.user_id, "file_name_head", or(u.file_name_head, "")));
                    }
                }
            }
            return ok("data", list);
        });
        handlers.put("imuser/getUsersByOwnCompanyName", (q, me) -> {
            String text = s(q, "user_name");
            String phone = s(q, "phone");
            List<User> found = new ArrayList<>();
            for (User u : circle(needMe(me))) {
                if ((blank(text) || contains(u.user_name, text) || contains(u.phone, text)) && (blank(phone) || contains(u.phone, phone))) {
                    found.add(u);
                }
            }
            return page(q, found);
        });
        handlers.put("imuser/getUsersByOwnDepartmentName", (q, me) -> {
            String name = s(q, "departmentName");
            List<User> found = new ArrayList<>();
            for (User u : circle(needMe(me))) {
                boolean inDept = name != null && name.trim().equals(u.departmentName == null ? null : u.departmentName.trim());
                for (Dept d : depts.values()) {
                    inDept |= (name != null && (name.equals(d.department_head_id) || name.equals(d.department_name)))
                            && d.members.containsKey(u.user_id) && status(me.user_id, d.team_head_id) == 1;
                }
                if (inDept) {
                    found.add(u);
                }
            }
            return page(q, found);
        });
        handlers.put("feedbackHead/saveFeedback", (q, me) -> {
            String msg = s(q, "msg");
            failIf(blank(msg), "1007", "反馈内容不能为空");
            User u = user(blank(s(q, "user_id")) ? needMe(me).user_id : s(q, "user_id"));
            feedback.add(map("user_id", u.user_id, "msg", msg, "remark", s(q, "remark"), "type", n(q, "type") != null ? n(q, "type") : 0,
                    "created_date", date(System.currentTimeMillis())));
            return ok();
        });
        handlers.put("appVersion/getAppVersion", (q, me) -> {
            String version = appVersion != null ? appVersion : s(q, "app_version");
            return ok("data", map("version", version, "status", versionStatus, "app_code", s(q, "app_code"),
                    "remark", "最新版本：" + version));
        });
        handlers.put("userChannel/requestUserChannel", (q, me) -> {
            needMe(me);
            String key = s(q, "user_channel_id");
            failIf(blank(key), "1007", "缺少会话标识");
            Integer channelId = channelIds.computeIfAbsent(key, k -> channelIds.size() + 1);
            Map<String, Map<String, Object>> mine = channels.computeIfAbsent(me.user_id, k -> new LinkedHashMap<>());
            for (Map<String, Object> c : mine.values()) {
                c.put("channel_locked", 0);
            }
            long now = System.currentTimeMillis();
            Map<String, Object> c = mine.computeIfAbsent(key, k -> map("id", UUID.randomUUID().toString(), "user_channel_id", k,
                    "user_id", me.user_id, "creator", me.user_id, "created_date", date(now)));
            c.putAll(map("talk_user_id", Integer.parseInt(me.user_id), "talk_channel_id", channelId, "source_id", s(q, "source_id"),
                    "user_name", me.user_name, "channel_locked", 1, "channel_checked", 1, "updater", me.user_id, "updated_date", date(now)));
            return ok("data", map("talk_user_id", Integer.parseInt(me.user_id), "talk_channel_id", channelId));
        });
        handlers.put("userChannel/getCheckedLockedUserChannels", (q, me) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> c : channels.getOrDefault(needMe(me).user_id, Map.of()).values()) {
                if (Integer.valueOf(1).equals(c.get("channel_checked")) || Integer.valueOf(1).equals(c.get("channel_locked"))) {
                    list.add(c);
                }
            }
            return ok("data", list);
        });
        handlers.put("userChannel/exitTalkUser", (q, me) -> {
            for (Map<String, Object> c : channels.getOrDefault(needMe(me).user_id, Map.of()).values()) {
                c.put("channel_locked", 0);
            }
            return ok();
        });
        teamRoutes();
        departmentRoutes();
        imRoutes();
        groupRoutes();
        handlers.put("trtc/enter", (q, me) -> {
            rooms.computeIfAbsent(n(q, "room_id"), k -> new LinkedHashSet<>()).add(s(q, "user_id"));
            return ok("data", rooms.get(n(q, "room_id")));
        });
        handlers.put("trtc/exit", (q, me) -> {
            Set<String> users = rooms.getOrDefault(n(q, "room_id"), new HashSet<>());
            users.remove(s(q, "user_id"));
            if (users.isEmpty()) {
                rooms.remove(n(q, "room_id"));
            }
            return ok("data", users);
        });
        handlers.put("trtc/room", (q, me) -> ok("data", rooms.getOrDefault(n(q, "room_id"), Set.of())));
    }

    private void imRoutes() {
        handlers.put("im/login", (q, me) -> {
            String user = s(q, "user");
            // Any non-blank sig opens a session here, whereas the IM cloud checks the userSig's
            // signature and expiry and refuses a login with a bad one.
            failIf(blank(user) || blank(s(q, "sig")), "6017", "identifier or userSig is empty");
            String session = UUID.randomUUID().toString().replace("-", "");
            imSessions.put(session, user);
            imSeen.put(user, System.currentTimeMillis());
            return ok("session", session, "conversations", new ArrayList<>(convs.getOrDefault(user, Map.of()).values()), "groups", groupsOf(user),
                    "events", imEvents.getOrDefault(user, List.of()));
        });
        handlers.put("im/logout", (q, me) -> {
            imSeen.remove(imSessions.remove(or(s(q, "session"), "")));
            return ok();
        });
        handlers.put("im/sync", (q, me) -> {
            List<Map<String, Object>> events = imEvents.getOrDefault(imUser(q), new ArrayList<>());
            events.removeIf(e -> (long) e.get("seq") <= q.get("ack").getAsLong());
            return ok("events", events);
        });
        handlers.put("im/send", (q, me) -> {
            String from = imUser(q);
            String type = s(q, "type");
            String peer = s(q, "peer");
            boolean online = q.get("online").getAsBoolean();
            JsonObject msg = q.getAsJsonObject("msg");
            failIf(blank(peer) || msg.getAsJsonArray("elems").isEmpty(), "6017", "empty message or receiver");
            Collection<String> to = List.of(peer);
            if ("Group".equals(type)) {
                to = imGroupOf(peer, from, false).members;
            }
            for (JsonElement e : msg.getAsJsonArray("elems")) {
                if (e.getAsJsonObject().has("fileBase64Str")) {
                    e.getAsJsonObject().addProperty("uuid", store(e.getAsJsonObject()));
                    e.getAsJsonObject().remove("fileBase64Str");
                }
            }
            stamp(msg, from);
            if (!online) {
                conv(from, type, peer).messages.add(msg);
            }
            for (String user : to) {
                String at = "Group".equals(type) ? peer : from;
                boolean here = System.currentTimeMillis() - imSeen.getOrDefault(user, 0L) < ONLINE_MS;
                // a blacklisted partner's messages (in their chat with the user: group chats go on) are not handed over
                if (user.equals(from) || blacklists.getOrDefault(user, Set.of()).contains(at) || online && !here) {
                    continue;
                }
                if (online) {
                    imEvent(user, "type", type, "peer", at, "online", true, "unread", 0, "msg", msg);
                } else {
                    deliver(user, type, at, msg, true);
                }
            }
            return ok("msg", msg);
        });
        handlers.put("im/read", (q, me) -> {
            conv(imUser(q), q).unread = 0;
            return ok();
        });
        handlers.put("im/clear", (q, me) -> {
            Conv c = conv(imUser(q), q);
            c.messages.clear();
            c.unread = 0;
            return ok();
        });
        handlers.put("im/remove", (q, me) -> {
            conv(imUser(q), q).messages.removeIf(m -> m.get("id").getAsLong() == q.get("id").getAsLong());
            return ok();
        });
        handlers.put("im/deleteConversation", (q, me) -> {
            convs.getOrDefault(imUser(q), new HashMap<>()).remove(s(q, "type") + ":" + s(q, "peer"));
            return ok();
        });
        handlers.put("im/pushToken", (q, me) -> {
            pushTokens.put(imUser(q), s(q, "busiId") + " " + s(q, "token"));
            return ok();
        });
        handlers.put("im/blacklist", (q, me) -> {
            blacklists.computeIfAbsent(imUser(q), k -> new HashSet<>()).addAll(strings(q, "users"));
            return ok();
        });
    }

    private void groupRoutes() {
        handlers.put("im/group/create", (q, me) -> {
            String user = imUser(q);
            // Group ids here are "grp" plus the shared counter, unlike the IM cloud, whose own
            // generated group ids begin with "@TGS#".
            String id = "grp" + id();
            Set<String> members = new LinkedHashSet<>(List.of(user));
            members.addAll(strings(q, "members"));
            members.remove("");
            imGroup(id, s(q, "type"), s(q, "name"), user, members);
            return ok("data", id);
        });
        handlers.put("im/group/invite", (q, me) -> members(q, true));
        handlers.put("im/group/delete", (q, me) -> members(q, false));
        handlers.put("im/group/quit", (q, me) -> {
            String user = imUser(q);
            Group g = imGroupOf(s(q, "group"), user, false);
            Set<String> members = new LinkedHashSet<>(g.members);
            members.remove(user);
            String owner = members.contains(g.owner) || members.isEmpty() ? g.owner : members.iterator().next();
            imGroup(s(q, "group"), g.type, members.isEmpty() ? null : g.name, owner, members);
            return ok();
        });
        handlers.put("im/group/modify", (q, me) -> {
            Group g = imGroupOf(s(q, "group"), imUser(q), false);
            imGroup(s(q, "group"), g.type, or(s(q, "name"), g.name), g.owner, g.members);
            return ok();
        });
        handlers.put("im/group/owner", (q, me) -> {
            Group g = imGroupOf(s(q, "group"), imUser(q), true);
            failIf(!g.members.contains(s(q, "owner")), "10007", "new owner is not a group member");
            imGroup(s(q, "group"), g.type, g.name, s(q, "owner"), g.members);
            return ok();
        });
        handlers.put("im/group/info", (q, me) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : strings(q, "groups")) {
                Group g = groups.get(id);
                if (g != null) {
                    list.add(map("name", g.name, "owner", g.owner, "type", g.type, "count", g.members.size()));
                }
            }
            return ok("data", list);
        });
        handlers.put("im/group/list", (q, me) -> ok("data", groupsOf(imUser(q))));
        handlers.put("im/group/members", (q, me) -> {
            List<String> list = new ArrayList<>(imGroupOf(s(q, "group"), imUser(q), false).members);
            if (q.has("users")) {
                list.retainAll(strings(q, "users"));
            }
            return ok("data", list);
        });
    }

    private void teamRoutes() {
        handlers.put("teamHead/saveTeamHead", (q, me) -> {
            needMe(me);
            Team t;
            if (!blank(s(q, "team_head_id"))) {
                t = manager(team(s(q, "team_head_id")), me);
                failIf(s(q, "team_name") != null && blank(s(q, "team_name")), "1007", "团队名称不能为空");
            } else {
                failIf(blank(s(q, "team_name")), "1007", "团队名称不能为空");
                failIf(myTeam(me.user_id) != null, "1009", "您已加入团队");
                t = new Team();
                t.team_head_id = id();
                do {
                    t.team_code = String.format("%06d", random.nextInt(1000000));
                } while (byCode(t.team_code) != null);
                t.creator = me.user_id;
                t.user_id_manager = me.user_id;
                teams.put(t.team_head_id, t);
                join(t.team_head_id, me.user_id, null, null).status = 1;
            }
            t.team_name = or(s(q, "team_name"), t.team_name);
            t.company_info = or(s(q, "company_info"), t.company_info);
            t.hangye = or(s(q, "hangye"), t.hangye);
            t.scale = or(s(q, "scale"), t.scale);
            t.address = or(s(q, "address"), t.address);
            t.remark = or(s(q, "remark"), t.remark);
            t.status = n(q, "status") != null ? n(q, "status") : t.status;
            if (!blank(s(q, "fileBase64Str"))) {
                t.file_name_logo = store(q);
            }
            teamGroups(t.team_head_id);
            return ok("data", teamFor(t, me));
        });
        handlers.put("teamHead/uploadPhoto", (q, me) -> {
            Team t = manager(team(s(q, "team_head_id")), needMe(me));
            t.file_name_logo = store(q);
            return ok("data", t.file_name_logo);
        });
        handlers.put("teamHead/getByCode", (q, me) -> {
            Team t = byCode(s(q, "team_code"));
            User u = users.get(blank(s(q, "user_id")) && me != null ? me.user_id : s(q, "user_id"));
            return t == null ? ok() : ok("data", teamFor(t, u));
        });
        handlers.put("teamHead/getUserTeamsByStatus", (q, me) -> {
            User u = user(s(q, "user_id"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Detail d : details.values()) {
                if (d.user_id.equals(u.user_id) && d.status != 2) {
                    list.add(teamFor(teams.get(d.team_head_id), u));
                }
            }
            return ok("data", list);
        });
        handlers.put("teamHead/getTeamDetails", (q, me) -> {
            Team t = team(s(q, "team_head_id"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Detail d : details.values()) {
                if (d.team_head_id.equals(t.team_head_id)) {
                    list.add(detailFor(d));
                }
            }
            return ok("data", list);
        });
        handlers.put("teamHead/saveDetail", (q, me) -> {
            needMe(me);
            Team t = team(s(q, "team_head_id"));
            String userId = blank(s(q, "user_id")) ? me.user_id : s(q, "user_id");
            if (Integer.valueOf(1).equals(n(q, "is_manager"))) {
                manager(t, me);
                failIf(status(userId, t.team_head_id) != 1, "1008", "该用户不是团队成员");
                t.user_id_manager = userId;
                teamGroups(t.team_head_id);
                return ok();
            }
            failIf(!userId.equals(me.user_id), "1008", "无权限操作");
            Detail other = myTeam(userId);
            failIf(other != null && !other.team_head_id.equals(t.team_head_id), "1009", "您已加入其他团队");
            failIf(other != null && other.status == 1, "1009", "您已是该团队成员");
            join(t.team_head_id, userId, s(q, "remark"), s(q, "department_head_id"));
            return ok();
        });
        handlers.put("teamHead/updateDetailStatus", (q, me) -> {
            Team t = manager(team(s(q, "team_head_id")), needMe(me));
            Detail d = details.get(or(s(q, "team_detail_id"), ""));
            d = d != null ? d : detail(s(q, "user_id"), t.team_head_id);
            failIf(d == null || !d.team_head_id.equals(t.team_head_id), "1004", "申请不存在");
            int status = n(q, "status") != null ? n(q, "status") : -1;
            failIf(status != 1 && status != 2, "1007", "状态不正确");
            d.status = status;
            d.updated = System.currentTimeMillis();
            String dept = or(s(q, "department_head_id"), d.department_head_id);
            if (status == 1 && depts.containsKey(dept) && depts.get(dept).team_head_id.equals(t.team_head_id)) {
                depts.get(dept).members.putIfAbsent(d.user_id, id());
            }
            teamGroups(t.team_head_id);
            return ok();
        });
        handlers.put("teamHead/quitTeam", (q, me) -> {
            Team t = team(s(q, "team_head_id"));
            String userId = self(me, s(q, "user_id")).user_id;
            failIf(userId.equals(t.user_id_manager), "1008", "管理员不能退出团队，请解散团队");
            failIf(detail(userId, t.team_head_id) == null, "1004", "您不在该团队中");
            details.values().removeIf(d -> d.user_id.equals(userId) && d.team_head_id.equals(t.team_head_id));
            for (Dept d : depts.values()) {
                if (d.team_head_id.equals(t.team_head_id)) {
                    d.members.remove(userId);
                }
            }
            teamGroups(t.team_head_id);
            return ok();
        });
        handlers.put("teamHead/dismissTeam", (q, me) -> {
            Team t = manager(team(s(q, "team_head_id")), needMe(me));
            teams.remove(t.team_head_id);
            details.values().removeIf(d -> d.team_head_id.equals(t.team_head_id));
            teamGroups(t.team_head_id);
            depts.values().removeIf(d -> d.team_head_id.equals(t.team_head_id));
            return ok();
        });
    }

    private void departmentRoutes() {
        handlers.put("departmentHead/saveDepartmentHead", (q, me) -> {
            Team t = manager(team(s(q, "team_head_id")), needMe(me));
            String name = s(q, "department_name");
            failIf(blank(name), "1007", "部门名称不能为空");
            Dept d = depts.get(or(s(q, "department_head_id"), ""));
            for (Dept other : depts.values()) {
                failIf(other != d && other.team_head_id.equals(t.team_head_id) && other.department_name.equals(name.trim()), "1009", "部门名称已存在");
            }
            if (d == null) {
                d = new Dept();
                d.department_head_id = id();
                d.team_head_id = t.team_head_id;
                d.user_id = me.user_id;
                depts.put(d.department_head_id, d);
            }
            d.department_name = name.trim();
            d.remark = or(s(q, "remark"), d.remark);
            teamGroups(t.team_head_id);
            return ok("data", deptFor(d));
        });
        handlers.put("departmentHead/getUserDepartments", (q, me) -> {
            Team t = team(s(q, "team_head_id"));
            String userId = s(q, "user_id");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Dept d : depts.values()) {
                if (d.team_head_id.equals(t.team_head_id) && (blank(userId) || "-1".equals(userId) || d.members.containsKey(userId))) {
                    list.add(deptFor(d));
                }
            }
            return ok("data", list);
        });
        handlers.put("departmentHead/getDepartmentDetails", (q, me) -> {
            Dept d = dept(s(q, "department_head_id"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, String> m : d.members.entrySet()) {
                Detail member = detail(m.getKey(), d.team_head_id);
                if (member == null) {
                    continue;
                }
                Map<String, Object> item = detailFor(member);
                item.put("department_detail_id", m.getValue());
                item.put("department_head_id", d.department_head_id);
                item.put("is_manager", m.getKey().equals(d.manager) ? 1 : 0);
                list.add(item);
            }
            return ok("data", list);
        });
        handlers.put("departmentHead/saveDetail", (q, me) -> {
            Dept d = deptManager(dept(s(q, "department_head_id")), needMe(me));
            List<String> ids = ids(s(q, "user_id"));
            failIf(ids.isEmpty(), "1007", "请选择成员");
            for (String id : ids) {
                failIf(status(id, d.team_head_id) != 1, "1008", "该用户不是团队成员");
            }
            boolean manager = Integer.valueOf(1).equals(n(q, "is_manager"));
            for (String id : ids) {
                d.members.putIfAbsent(id, id());
                if (manager) {
                    d.manager = id;
                }
            }
            teamGroups(d.team_head_id);
            return ok();
        });
        handlers.put("departmentHead/quitDepartment", (q, me) -> {
            Dept d = dept(s(q, "department_head_id"));
            List<String> ids = ids(s(q, "user_id"));
            if (!ids.equals(List.of(needMe(me).user_id))) {
                deptManager(d, me);
            }
            for (String id : ids) {
                d.members.remove(id);
                if (id.equals(d.manager)) {
                    d.manager = null;
                }
            }
            teamGroups(d.team_head_id);
            return ok();
        });
        handlers.put("departmentHead/dismissDepartment", (q, me) -> {
            Dept d = deptManager(dept(s(q, "department_head_id")), needMe(me));
            depts.remove(d.department_head_id);
            imGroup(d.department_head_id, null, null, null, List.of());
            return ok();
        });
    }

    private Object saveUser(JsonObject q, User me) {
        if (!blank(s(q, "user_id"))) {
            User u = self(me, s(q, "user_id"));
            profile(u, q);
            return ok("user_id", u.user_id, "user_name", u.user_name, "data", u);
        }
        String phone = phone(s(q, "phone"));
        String code = s(q, "validate_code");
        User u = byPhone(phone);
        if (u != null) {
            failIf(u != me || !blank(code), "1006", "该手机号已注册");
            profile(u, q);
            return login(u);
        }
        if (!blank(code)) {
            useCode(phone, code);
        } else {
            useVerified(phone);
        }
        failIf(blank(s(q, "password")), "1007", "密码不能为空");
        u = new User();
        u.user_id = id();
        u.phone = phone;
        u.user_code = blank(s(q, "user_code")) ? phone : s(q, "user_code").trim();
        u.user_name = phone;
        u.password = s(q, "password");
        profile(u, q);
        users.put(u.user_id, u);
        return login(u);
    }

    private void profile(User u, JsonObject q) {
        u.user_name = blank(s(q, "user_name")) ? u.user_name : s(q, "user_name").trim();
        u.companyName = or(s(q, "companyName"), u.companyName);
        u.departmentName = or(s(q, "departmentName"), u.departmentName);
        u.postName = or(s(q, "postName"), u.postName);
        u.email = or(s(q, "email"), u.email);
        u.remark = or(s(q, "remark"), u.remark);
        u.sex = n(q, "sex") != null ? n(q, "sex") : u.sex;
    }

    private Map<String, Object> login(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.user_id);
        return ok("user_id", u.user_id, "user_name", u.user_name, "urlSig", "sig" + UUID.randomUUID().toString().replace("-", ""),
                "userToken", token);
    }

    private Map<String, Object> teamFor(Team t, User u) {
        Detail d = u == null ? null : detail(u.user_id, t.team_head_id);
        return map("team_head_id", t.team_head_id, "team_code", t.team_code, "team_name", t.team_name, "company_info", t.company_info,
                "hangye", t.hangye, "scale", t.scale, "address", t.address, "status", t.status, "file_name_logo", t.file_name_logo,
                "creator", t.creator, "user_id_manager", t.user_id_manager, "user_id", u == null ? null : u.user_id,
                "user_code", u == null ? null : u.user_code, "user_name", u == null ? null : u.user_name,
                "file_name_head", u == null ? null : u.file_name_head, "user_status", d == null ? null : d.status);
    }

    private Map<String, Object> detailFor(Detail d) {
        User u = users.get(d.user_id);
        String dept = d.status == 0 ? d.department_head_id : null;
        for (Dept x : depts.values()) {
            if (x.team_head_id.equals(d.team_head_id) && x.members.containsKey(d.user_id)) {
                dept = x.department_head_id;
                break;
            }
        }
        return map("team_detail_id", d.team_detail_id, "user_id", d.user_id, "team_head_id", d.team_head_id, "nickname", u.user_name,
                "remark", d.remark, "file_name_head", u.file_name_head, "status", d.status, "updated_date", date(d.updated),
                "is_manager", d.user_id.equals(teams.get(d.team_head_id).user_id_manager) ? 1 : 0, "department_head_id", dept);
    }

    private Map<String, Object> deptFor(Dept d) {
        return map("department_head_id", d.department_head_id, "department_name", d.department_name, "team_head_id", d.team_head_id,
                "user_id", d.user_id, "user_id_manager", d.manager != null ? d.manager : teams.get(d.team_head_id).user_id_manager,
                "userCount", d.members.size(), "status", d.status, "remark", d.remark);
    }

    private Detail join(String teamId, String userId, String remark, String deptId) {
        Detail d = detail(userId, teamId);
        if (d == null) {
            d = new Detail();
            d.team_detail_id = id();
            d.user_id = userId;
            d.team_head_id = teamId;
            details.put(d.team_detail_id, d);
        }
        d.status = 0;
        d.remark = remark;
        d.department_head_id = deptId;
        d.updated = System.currentTimeMillis();
        return d;
    }

    private Detail detail(String userId, String teamId) {
        for (Detail d : details.values()) {
            if (d.user_id.equals(userId) && d.team_head_id.equals(teamId)) {
                return d;
            }
        }
        return null;
    }

    private int status(String userId, String teamId) {
        Detail d = detail(userId, teamId);
        return d == null ? -1 : d.status;
    }

    private Detail myTeam(String userId) {
        for (Detail d : details.values()) {
            if (d.user_id.equals(userId) && d.status != 2) {
                return d;
            }
        }
        return null;
    }

    /** Users the requester may look up: the members of their teams and the users of their company. */
    private List<User> circle(User me) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            boolean sameCompany = !blank(me.companyName) && me.companyName.trim().equals(u.companyName == null ? null : u.companyName.trim());
            boolean sameTeam = false;
            for (Detail d : details.values()) {
                sameTeam |= d.user_id.equals(u.user_id) && d.status == 1 && status(me.user_id, d.team_head_id) == 1;
            }
            if (u == me || sameCompany || sameTeam) {
                list.add(u);
            }
        }
        return list;
    }

    private Map<String, Object> page(JsonObject q, List<User> found) {
        int no = Math.max(1, num(s(q, "pageNo"), 1));
        int size = Math.max(1, num(s(q, "pageSize"), Integer.MAX_VALUE));
        long from = Math.min(found.size(), (long) (no - 1) * size);
        return ok("data", found.subList((int) from, (int) Math.min(found.size(), from + size)), "recordCount", found.size());
    }

    /** Adds the request's users to its group (as any member may) or removes them (as its owner, who stays), with a result for each. */
    private Object members(JsonObject q, boolean add) {
        Group g = imGroupOf(s(q, "group"), imUser(q), !add);
        Set<String> members = new LinkedHashSet<>(g.members);
        List<Map<String, Object>> results = new ArrayList<>();
        for (String user : strings(q, "users")) {
            boolean done = add ? !blank(user) && members.add(user) : !user.equals(g.owner) && members.remove(user);
            results.add(map("user", user, "result", done ? 1 : 0));
        }
        imGroup(s(q, "group"), g.type, g.name, g.owner, members);
        return ok("data", results);
    }

    /** The IM user of the request's session (who counts as online from now on). */
    private String imUser(JsonObject q) {
        String user = imSessions.get(or(s(q, "session"), ""));
        failIf(user == null, "6014", "not logged in");
        imSeen.put(user, System.currentTimeMillis());
        return user;
    }

    /** Gives a message the id, sender and time that the IM stores it under. */
    private void stamp(JsonObject msg, String sender) {
        msg.addProperty("id", ++nextSeq);
        msg.addProperty("sender", sender);
        msg.addProperty("time", System.currentTimeMillis() / 1000);
    }

    /** Stores the message in the user's conversation with that peer, counted unread or not, and tells the user of it. */
    private void deliver(String user, String type, String peer, JsonObject msg, boolean unread) {
        Conv c = conv(user, type, peer);
        c.messages.add(msg);
        c.unread += unread ? 1 : 0;
        imEvent(user, "type", type, "peer", peer, "online", false, "unread", c.unread, "msg", msg);
    }

    private void imEvent(String user, Object... kv) {
        Map<String, Object> event = map(kv);
        event.put("seq", ++nextSeq);
        imEvents.computeIfAbsent(user, k -> new ArrayList<>()).add(event);
    }

    private Conv conv(String owner, String type, String peer) {
        return convs.computeIfAbsent(owner, k -> new LinkedHashMap<>()).computeIfAbsent(type + ":" + peer, k -> {
            Conv c = new Conv();
            c.type = type;
            c.peer = peer;
            return c;
        });
    }

    /** The user's conversation that the request names (type, peer); a detached empty one if there is none. */
    private Conv conv(String user, JsonObject q) {
        return convs.getOrDefault(user, Map.of()).getOrDefault(s(q, "type") + ":" + s(q, "peer"), new Conv());
    }

    private Group imGroupOf(String id, String user, boolean ownerOnly) {
        Group g = id == null ? null : groups.get(id);
        failIf(g == null, "10010", "group not found");
        failIf(!g.members.contains(user) || ownerOnly && !g.owner.equals(user), "10007",
                ownerOnly ? "only the group owner may do this" : "not a group member");
        return g;
    }

    private List<Map<String, Object>> groupsOf(String user) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Group> g : groups.entrySet()) {
            if (g.getValue().members.contains(user)) {
                list.add(map("id", g.getKey(), "name", g.getValue().name));
            }
        }
        return list;
    }

    /**
     * Creates or changes an IM group, or removes it (name null); its members before and after hear of a change, and of one
     * to a group that stands, by a tips message in its conversation (from its owner, not counted unread).
     */
    private void imGroup(String id, String type, String name, String owner, Collection<String> members) {
        Group g = groups.get(id);
        Set<String> told = new LinkedHashSet<>(members);
        if (g == null ? name == null : Objects.equals(name, g.name) && Objects.equals(owner, g.owner) && g.members.equals(told)) {
            return;
        }
        if (g != null) {
            told.addAll(g.members);
        }
        if (name == null) {
            groups.remove(id);
        } else {
            g = g != null ? g : new Group();
            groups.put(id, g);
            g.type = type;
            g.name = name;
            g.owner = owner;
            g.members = new LinkedHashSet<>(members);
        }
        for (String user : told) {
            imEvent(user, "group", id, "name", name);
        }
        if (name != null) {
            JsonObject tips = new JsonObject();
            tips.add("elems", gson.toJsonTree(List.of(map("tips", name))));
            stamp(tips, owner);
            for (String user : told) {
                deliver(user, "Group", id, tips, false);
            }
        }
    }

    /** The IM groups of a team and of its departments, under their ids, with the members they have now (none once dismissed). */
    private void teamGroups(String teamId) {
        Team t = teams.get(teamId);
        List<String> members = new ArrayList<>();
        for (Detail d : details.values()) {
            if (d.team_head_id.equals(teamId) && d.status == 1) {
                members.add(d.user_id);
            }
        }
        imGroup(teamId, "Public", t == null ? null : t.team_name, t == null ? null : t.user_id_manager, members);
        for (Dept d : depts.values()) {
            if (d.team_head_id.equals(teamId)) {
                String name = t == null ? null : d.department_name;
                imGroup(d.department_head_id, "Public", name, name == null ? null : d.manager != null ? d.manager : t.user_id_manager, d.members.keySet());
            }
        }
    }

    private Team manager(Team t, User me) {
        failIf(me == null || !me.user_id.equals(t.user_id_manager), "1008", "无权限操作");
        return t;
    }

    private Dept deptManager(Dept d, User me) {
        failIf(!me.user_id.equals(d.manager) && !me.user_id.equals(teams.get(d.team_head_id).user_id_manager), "1008", "无权限操作");
        return d;
    }

    private static void failIf(boolean condition, String code, String msg) {
        if (condition) {
            throw new Fail(code, msg);
        }
    }

    private User needMe(User me) {
        failIf(me == null, "1002", "登录已失效，请重新登录");
        return me;
    }

    private User self(User me, String userId) {
        User u = user(userId);
        failIf(u != needMe(me), "1008", "无权限操作");
        return u;
    }

    private User user(String id) {
        User u = id == null ? null : users.get(id);
        failIf(u == null, "1004", "用户不存在");
        return u;
    }

    private Team team(String id) {
        Team t = id == null ? null : teams.get(id);
        failIf(t == null, "1004", "团队不存在");
        return t;
    }

    private Dept dept(String id) {
        Dept d = id == null ? null : depts.get(id);
        failIf(d == null, "1004", "部门不存在");
        return d;
    }

    private Team byCode(String code) {
        for (Team t : teams.values()) {
            if (t.team_code.equals(code == null ? null : code.trim())) {
                return t;
            }
        }
        return null;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (phone != null && (phone.equals(u.phone) || phone.equals(u.user_code))) {
                return u;
            }
        }
        return null;
    }

    private String phone(String phone) {
        failIf(phone == null || !phone.trim().matches("1\\d{10}"), "1007", "手机号格式不正确");
        return phone.trim();
    }

    private void useCode(String phone, String code) {
        String[] sent = phone == null ? null : codes.get(phone);
        failIf(blank(code) || sent == null || Long.parseLong(sent[1]) < System.currentTimeMillis() || !sent[0].equals(code.trim()), "1001", "验证码错误");
        codes.remove(phone);
    }

    private void useVerified(String phone) {
        Long until = verified.remove(phone);
        failIf(until == null || until < System.currentTimeMillis(), "1003", "请先验证手机号");
    }

    private String store(JsonObject q) {
        String data = s(q, "fileBase64Str");
        failIf(blank(data), "1007", "文件不能为空");
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(data.startsWith("data:") ? data.substring(data.indexOf(',') + 1) : data);
        } catch (IllegalArgumentException e) {
            throw new Fail("1007", "文件格式错误");
        }
        String name = or(s(q, "fileName"), "");
        String ext = name.matches(".*\\.[A-Za-z0-9]{1,5}") ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".jpg";
        name = UUID.randomUUID().toString().replace("-", "") + ext;
        files.put(name, bytes);
        return name;
    }

    private String id() {
        return String.valueOf(++nextId);
    }

    private Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("error_code", "0000", "error_msg", "成功");
        m.putAll(map(kv));
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> date(long time) {
        return map("time", time);
    }

    private static String s(JsonObject q, String key) {
        JsonElement e = q.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static Integer n(JsonObject q, String key) {
        String text = s(q, key);
        return blank(text) ? null : Integer.valueOf(text.trim());
    }

    private static List<String> ids(String joined) {
        List<String> list = new ArrayList<>();
        for (String id : joined == null ? new String[0] : joined.split(",")) {
            if (!id.trim().isEmpty()) {
                list.add(id.trim());
            }
        }
        return list;
    }

    private static List<String> strings(JsonObject q, String key) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : q.has(key) ? q.getAsJsonArray(key) : new com.google.gson.JsonArray()) {
            list.add(e.getAsString());
        }
        return list;
    }

    private static int num(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String or(String value, String fallback) {
        return value == null ? fallback : value;
    }

    private static boolean contains(String value, String part) {
        return value != null && value.contains(part.trim());
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("file/") && files.containsKey(path.substring(5))) {
                send(ex, 200, type(path), files.get(path.substring(5)));
                return;
            }
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("doc/")) {
                String name = path.substring(4);
                send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name
                        + "</title></head><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Handler handler = handlers.get(path);
            if (!"POST".equals(ex.getRequestMethod()) || handler == null && !path.equals("appVersion/upload")) {
                send(ex, 404, "application/json; charset=utf-8", json(map("error_code", "404", "error_msg", "接口不存在")));
                return;
            }
            Object answer;
            try {
                if (handler == null) {
                    answer = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
                } else {
                    JsonElement parsed = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    failIf(!parsed.isJsonObject(), "1007", "请求格式错误");
                    JsonObject q = parsed.getAsJsonObject();
                    String token = s(q, "userToken");
                    answer = handler.answer(q, token == null ? null : users.get(tokens.get(token)));
                }
            } catch (Fail f) {
                answer = map("error_code", f.code, "error_msg", f.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = map("error_code", "1007", "error_msg", "请求参数错误");
            }
            send(ex, 200, "application/json; charset=utf-8", json(answer));
        } finally {
            ex.close();
        }
    }

    /** The log upload: a multipart form with a "file" part, kept under its file name. */
    private Object upload(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        failIf(at < 0, "1007", "请求格式错误");
        byte[] boundary = ("--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        String name = null;
        for (int start = find(body, boundary, 0); start >= 0; ) {
            int next = find(body, boundary, start + boundary.length);
            int head = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (headers.contains("name=\"file\"") && m.find()) {
                name = m.group(1).replaceAll("[/\\\\]", "_");
                files.put(name, java.util.Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2)));
            }
            start = next;
        }
        failIf(blank(name), "1007", "文件不能为空");
        return ok("data", name);
    }

    private static int find(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String type(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".png") ? "image/png" : p.endsWith(".gif") ? "image/gif" : p.endsWith(".webp") ? "image/webp"
                : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg" : p.endsWith(".txt") ? "text/plain; charset=utf-8"
                : "application/octet-stream";
    }

    private byte[] json(Object answer) {
        return gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
