/*
 * Stand-in for the app's API server, which can't be had here: a small working replacement written
 * from the app's callers (the models in top.aurora.multiplayer_box.models). It keeps its state in
 * memory, seeded from stubs/api-server/data.json, and computes every answer from the request and
 * that state.
 *
 * Wire format: POST /index.php?module=M&action=A with the body {"data": Tool.encryptWithAES(json)};
 * the reply body is the encrypted JSON {"code": 0 | other, "message": .., "data": ..}.
 * app/upload_log is multipart (file + json). GET /update.php is the companion app's plain download
 * info, GET /download/.. serves a small file for the update downloads, and GET /avatar/.. serves the
 * users' avatar images from stubs/api-server/avatar/, beside data.json.
 *
 * Run on its own: mvn -q test-compile exec:java@api-server (port 8080, or -Dapiserver.port=N).
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import top.aurora.multiplayer_box.tool.Tool;

public class ApiServer {
    private static final int PAGE_SIZE = 20;
    private static final long ONLINE_MILLIS = 60_000;
    /** The avatar images, beside data.json. */
    private static final Path AVATARS = Paths.get("stubs", "api-server", "avatar").toAbsolutePath();

    static final class User {
        int uid;
        String phone, password, auth, nickname, avatar, token;
        long lastSeen;
    }

    static final class Member {
        int uid;
        String ip = "", port = "", playerName = "";
    }

    static final class Room {
        int id, owner, maxPlayer, highVersion;
        String name, password, version, ownerIp = "", ownerPlayerName = "";
        boolean closed;
        final Map<Integer, Member> members = new LinkedHashMap<>();
        final Set<Integer> kicked = new HashSet<>();
    }

    static final class Notice {
        int id, to, from;
        String message, time;
        boolean read;
    }

    static final class Request {
        int from, to;
        String time;
    }

    /** A file that app/upload_log received. */
    public static final class Upload {
        public final String name;
        public final byte[] content;

        Upload(String name, byte[] content) {
            this.name = name;
            this.content = content;
        }
    }

    /** An answer other than success: its code and message. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Tool tool = new Tool();
    private final JSONObject data;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Set<String> friendships = new HashSet<>();
    private final Set<String> blacklist = new HashSet<>();
    private final List<Request> requests = new ArrayList<>();
    private final List<Room> rooms = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    public final List<Upload> uploads = new ArrayList<>();
    /** The avatar paths that GET requests were answered with an image for. */
    public final List<String> avatarsServed = new ArrayList<>();
    private HttpServer server;
    private int nextRoomId = 1;

    public ApiServer(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray seedUsers = data.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject u = seedUsers.getJSONObject(i);
            User user = new User();
            user.uid = u.getInt("uid");
            user.phone = u.getString("phone");
            user.password = u.getString("password");
            user.auth = u.getString("auth");
            user.nickname = u.getString("nickname");
            user.avatar = u.getString("avatar");
            users.put(user.uid, user);
        }
        JSONArray seedFriends = data.getJSONArray("friends");
        for (int i = 0; i < seedFriends.length(); i++) {
            befriend(seedFriends.getJSONArray(i).getInt(0), seedFriends.getJSONArray(i).getInt(1));
        }
        JSONArray seedRooms = data.getJSONArray("rooms");
        for (int i = 0; i < seedRooms.length(); i++) {
            JSONObject r = seedRooms.getJSONObject(i);
            Room room = newRoom(r.getInt("owner"), r.getString("name"), r.getString("version"), r.getString("password"),
                    r.getInt("high_version"), r.getInt("max_player"));
            room.ownerIp = r.getString("owner_ip");
        }
        JSONArray seedNotices = data.getJSONArray("notices");
        for (int i = 0; i < seedNotices.length(); i++) {
            JSONObject n = seedNotices.getJSONObject(i);
            notify(n.getInt("to"), n.getInt("from"), n.getString("message"));
        }
    }

    /** Starts serving on 127.0.0.1 (port 0: a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/update.php")) {
            send(exchange, 200, "application/json", versionInfo("companion_app").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("/download/")) {
            send(exchange, 200, "application/vnd.android.package-archive", ("APK " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("/avatar/")) {
            Path file = AVATARS.resolve(path.substring("/avatar/".length())).normalize();
            if (file.startsWith(AVATARS) && Files.isRegularFile(file)) {
                synchronized (this) {
                    avatarsServed.add(path);
                }
                send(exchange, 200, "image/png", Files.readAllBytes(file));
                return;
            }
        }
        if (!path.equals("/index.php") || !exchange.getRequestMethod().equals("POST")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String action = query.get("module") + "/" + query.get("action");
        JSONObject reply = new JSONObject();
        try {
            JSONObject request;
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/form-data")) {
                Map<String, byte[]> parts = new HashMap<>();
                Map<String, String> names = new HashMap<>();
                readMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), parts, names);
                request = open(new String(parts.get("json"), StandardCharsets.UTF_8));
                if (parts.containsKey("file")) {
                    synchronized (this) {
                        uploads.add(new Upload(names.get("file"), parts.get("file")));
                    }
                }
            } else {
                request = open(new String(body, StandardCharsets.UTF_8));
            }
            Object result;
            synchronized (this) {
                result = answer(action, request);
            }
            reply.put("code", 0).put("message", "success").put("data", result == null ? new JSONObject() : result);
        } catch (Refusal refusal) {
            reply.put("code", refusal.code).put("message", refusal.getMessage());
        }
        byte[] out = tool.encryptWithAES(reply.toString(), tool.getAes()).getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, "text/plain", out);
    }

    private JSONObject open(String envelope) throws Refusal {
        try {
            return new JSONObject(tool.decryptWithAES(new JSONObject(envelope).getString("data"), tool.getAes()));
        } catch (Exception e) {
            throw new Refusal(400, "请求格式错误");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void readMultipart(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> names) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String name = between(headers, "name=\"", "\"");
            if (name == null) {
                continue;
            }
            String content = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            names.put(name, between(headers, "filename=\"", "\""));
        }
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        return text.substring(from, text.indexOf(end, from));
    }

    private Object answer(String action, JSONObject r) throws Refusal, JSONException {
        switch (action) {
            case "app/version":
                return new JSONObject().put("data", versionInfo("app"));
            case "app/supernode":
                return data.getJSONObject("supernode");
            case "app/upload_log":
                return null;
            case "user/login":
                for (User user : users.values()) {
                    if (user.phone.equals(r.optString("phone")) && user.password.equals(r.optString("password"))) {
                        return signIn(user);
                    }
                }
                throw new Refusal(1, "手机号或密码错误");
            case "user/auth": {
                User user = users.get(r.optInt("uid"));
                if (user == null || !user.auth.equals(r.optString("auth"))) {
                    throw new Refusal(1, "一键登录授权无效，请重试");
                }
                return signIn(user);
            }
            case "user/sync_profile": {
                User user = authenticate(r);
                return new JSONObject().put("nickname", user.nickname).put("avatar", user.avatar);
            }
            case "user/profile": {
                User target = userOf(r.optInt("target_uid"));
                return new JSONObject().put("nickname", target.nickname).put("avatar", target.avatar);
            }
            case "room/get_list": {
                JSONArray list = new JSONArray();
                for (Room room : rooms) {
                    if (!room.closed) {
                        list.put(roomJson(room));
                    }
                }
                return new JSONObject().put("list", list);
            }
            default:
                return answerSignedIn(action, authenticate(r), r);
        }
    }

    private Object answerSignedIn(String action, User me, JSONObject r) throws Refusal, JSONException {
        int target = r.optInt("target_uid");
        switch (action) {
            case "room/create": {
                for (Room room : rooms) {
                    if (room.owner == me.uid) {
                        room.closed = true;
                    }
                }
                Room room = newRoom(me.uid, r.optString("roomName"), r.optString("version"), r.optString("password"),
                        r.optBoolean("highVersion") ? 1 : 0, r.optInt("maxPlayer"));
                return new JSONObject().put("roomId", String.valueOf(room.id));
            }
            case "room/get_info":
                return new JSONObject().put("room", roomJson(openRoom(r.optString("roomId"))));
            case "room/join_room": {
                Room room = openRoom(r.optString("roomId"));
                if (room.owner == me.uid) {
                    throw new Refusal(1, "你是该房间的房主");
                }
                checkNotBlocked(room, me.uid);
                if (room.kicked.contains(me.uid)) {
                    throw new Refusal(1, "你已经被房主踢出房间了！");
                }
                if (!room.password.isEmpty() && !r.has("password")) {
                    throw new Refusal(1, "本房间为加密房间，请输入密码！");
                }
                if (!room.password.isEmpty() && !room.password.equals(r.optString("password"))) {
                    throw new Refusal(1, "房间密码错误");
                }
                if (!room.members.containsKey(me.uid) && room.members.size() + 1 >= room.maxPlayer) {
                    throw new Refusal(1, "房间人数已满");
                }
                for (Room other : rooms) {
                    other.members.remove(me.uid);
                }
                Member member = new Member();
                member.uid = me.uid;
                room.members.put(me.uid, member);
                return null;
            }
            case "room/update_ip": {
                Room room = ownedRoom(me.uid);
                if (!String.valueOf(room.id).equals(r.optString("roomId"))) {
                    throw new Refusal(1, "只有房主可以更新房间IP");
                }
                room.ownerIp = r.optString("ip");
                return null;
            }
            case "room/update_player_ip":
                memberOf(playerRoom(me.uid), me.uid).ip = r.optString("ip");
                return null;
            case "room/get_online": {
                Room room = ownedRoom(me.uid);
                room.ownerPlayerName = r.optString("player_name");
                return new JSONObject().put("list", players(room));
            }
            case "room/refresh_online": {
                Room room = playerRoom(me.uid);
                if (room.closed) {
                    throw new Refusal(1, "联机房间已经注销，但是联机可能还在进行");
                }
                if (room.kicked.contains(me.uid)) {
                    throw new Refusal(1, "你已经被房主踢出房间了！");
                }
                checkNotBlocked(room, me.uid);
                Member member = memberOf(room, me.uid);
                member.port = r.optString("port");
                member.playerName = r.optString("player_name");
                return new JSONObject().put("list", players(room));
            }
            case "room/kick_player": {
                Room room = ownedRoom(me.uid);
                int kick = r.optInt("kick_uid");
                if (room.members.remove(kick) == null) {
                    throw new Refusal(1, "该玩家不在房间中");
                }
                room.kicked.add(kick);
                return null;
            }
            case "room/close": {
                Room room = openRoom(r.optString("roomId"));
                if (room.owner != me.uid) {
                    throw new Refusal(1, "只有房主可以关闭房间");
                }
                room.closed = true;
                return null;
            }
            case "room/player_exit": {
                Room room = roomById(r.optString("roomId"));
                if (room == null || room.members.remove(me.uid) == null) {
                    throw new Refusal(1, "你不在该房间中");
                }
                return null;
            }
            case "social/relation":
                userOf(target);
                if (blacklist.contains(key(me.uid, target))) {
                    return new JSONObject().put("relation", 2);
                } else if (blacklist.contains(key(target, me.uid))) {
                    return new JSONObject().put("relation", 3);
                } else if (friendships.contains(key(me.uid, target))) {
                    return new JSONObject().put("relation", 1);
                }
                return new JSONObject().put("relation", findRequest(me.uid, target) != null ? 0 : -1);
            case "social/send_request": {
                userOf(target);
                if (target == me.uid) {
                    throw new Refusal(1, "不能添加自己为好友");
                } else if (blacklist.contains(key(me.uid, target)) || blacklist.contains(key(target, me.uid))) {
                    throw new Refusal(1, "你拉黑了对方或者被对方拉黑！");
                } else if (friendships.contains(key(me.uid, target))) {
                    throw new Refusal(1, "你们已经是好友了");
                } else if (findRequest(me.uid, target) != null) {
                    throw new Refusal(1, "已经发送过好友请求，请等待对方通过");
                }
                Request request = new Request();
                request.from = me.uid;
                request.to = target;
                request.time = now();
                requests.add(request);
                notify(target, me.uid, "向你发送了好友请求");
                return null;
            }
            case "social/accept_request":
            case "social/reject_request": {
                int requester = r.optInt("requester_uid");
                Request request = findRequest(requester, me.uid);
                if (request == null) {
                    throw new Refusal(1, "好友请求不存在");
                }
                requests.remove(request);
                boolean accept = action.equals("social/accept_request");
                if (accept) {
                    befriend(requester, me.uid);
                }
                notify(requester, me.uid, accept ? "已同意你的好友请求" : "已拒绝你的好友请求");
                return null;
            }
            case "social/get_pending_friend_requests": {
                JSONArray pending = new JSONArray();
                JSONArray sent = new JSONArray();
                for (Request request : requests) {
                    if (request.to == me.uid) {
                        pending.put(requestJson(request.from, request.time));
                    } else if (request.from == me.uid) {
                        sent.put(requestJson(request.to, request.time));
                    }
                }
                return new JSONObject().put("pending_requests", pending).put("sent_requests", sent);
            }
            case "social/get_friend_list": {
                List<JSONObject> friends = new ArrayList<>();
                for (User friend : users.values()) {
                    if (friend.uid != me.uid && friendships.contains(key(me.uid, friend.uid))) {
                        friends.add(friendJson(friend));
                    }
                }
                return page(friends, r.optInt("page", 1));
            }
            case "social/add_black_list":
                userOf(target);
                if (target == me.uid) {
                    throw new Refusal(1, "不能拉黑自己");
                }
                blacklist.add(key(me.uid, target));
                friendships.remove(key(me.uid, target));
                friendships.remove(key(target, me.uid));
                requests.removeIf(q -> (q.from == me.uid && q.to == target) || (q.from == target && q.to == me.uid));
                return null;
            case "social/remove_black_list":
                if (!blacklist.remove(key(me.uid, target))) {
                    throw new Refusal(1, "对方不在黑名单中");
                }
                return null;
            case "social/get_black_list": {
                JSONArray list = new JSONArray();
                for (User user : users.values()) {
                    if (blacklist.contains(key(me.uid, user.uid))) {
                        list.put(new JSONObject().put("friend_uid", user.uid).put("nickname", user.nickname).put("avatar", user.avatar));
                    }
                }
                return new JSONObject().put("list", list);
            }
            case "notice/unread_notice": {
                int count = 0;
                int last = 0;
                for (Notice notice : notices) {
                    if (notice.to == me.uid && !notice.read) {
                        count++;
                        last = notice.id;
                    }
                }
                return new JSONObject().put("unread_count", count).put("last_unread_id", last);
            }
            case "notice/notice_list": {
                List<JSONObject> list = new ArrayList<>();
                for (int i = notices.size() - 1; i >= 0; i--) {
                    Notice notice = notices.get(i);
                    if (notice.to == me.uid) {
                        notice.read = true;
                        User from = users.get(notice.from);
                        list.add(new JSONObject().put("id", notice.id).put("user_id", notice.from)
                                .put("nickname", from == null ? "" : from.nickname).put("avatar", from == null ? "" : from.avatar)
                                .put("message", notice.message).put("create_time", notice.time));
                    }
                }
                return page(list, r.optInt("page", 1));
            }
            default:
                throw new Refusal(404, "未知接口：" + action);
        }
    }

    private JSONObject versionInfo(String name) throws JSONException {
        JSONObject info = new JSONObject(data.getJSONObject(name).toString());
        return info.put("url", baseUrl() + info.getString("url"));
    }

    private JSONObject signIn(User user) throws JSONException {
        user.token = UUID.randomUUID().toString();
        user.lastSeen = System.currentTimeMillis();
        return new JSONObject().put("uid", user.uid).put("token", user.token).put("nickname", user.nickname).put("avatar", user.avatar);
    }

    private User authenticate(JSONObject r) throws Refusal {
        User user = users.get(r.optInt("uid"));
        if (user == null || user.token == null || !user.token.equals(r.optString("token"))) {
            throw new Refusal(403, "登录状态已失效，请重新登录");
        }
        user.lastSeen = System.currentTimeMillis();
        return user;
    }

    private User userOf(int uid) throws Refusal {
        User user = users.get(uid);
        if (user == null) {
            throw new Refusal(1, "用户不存在");
        }
        return user;
    }

    private Room newRoom(int owner, String name, String version, String password, int highVersion, int maxPlayer) {
        Room room = new Room();
        room.id = nextRoomId++;
        room.owner = owner;
        room.name = name;
        room.version = version;
        room.password = password;
        room.highVersion = highVersion;
        room.maxPlayer = maxPlayer;
        rooms.add(room);
        return room;
    }

    private Room roomById(String id) {
        for (Room room : rooms) {
            if (String.valueOf(room.id).equals(id)) {
                return room;
            }
        }
        return null;
    }

    private Room openRoom(String id) throws Refusal {
        Room room = roomById(id);
        if (room == null || room.closed) {
            throw new Refusal(1, "房间不存在或已关闭");
        }
        return room;
    }

    private Room ownedRoom(int uid) throws Refusal {
        for (Room room : rooms) {
            if (room.owner == uid && !room.closed) {
                return room;
            }
        }
        throw new Refusal(1, "你没有正在运行的房间");
    }

    /** The newest room the player joined or was kicked from, closed ones included. */
    private Room playerRoom(int uid) throws Refusal {
        for (int i = rooms.size() - 1; i >= 0; i--) {
            Room room = rooms.get(i);
            if (room.members.containsKey(uid) || room.kicked.contains(uid)) {
                return room;
            }
        }
        throw new Refusal(1, "你不在任何房间中");
    }

    private static Member memberOf(Room room, int uid) throws Refusal {
        Member member = room.members.get(uid);
        if (member == null) {
            throw new Refusal(1, "你不在该房间中");
        }
        return member;
    }

    private void checkNotBlocked(Room room, int uid) throws Refusal {
        if (blacklist.contains(key(room.owner, uid))) {
            throw new Refusal(1, "你已被房主拉黑，无法继续游戏。");
        }
        if (blacklist.contains(key(uid, room.owner))) {
            throw new Refusal(1, "你已将房主拉黑，无法继续游戏。");
        }
    }

    private JSONObject roomJson(Room room) throws JSONException {
        User owner = users.get(room.owner);
        return new JSONObject().put("id", String.valueOf(room.id)).put("name", room.name).put("max_player", room.maxPlayer)
                .put("online", room.members.size() + 1).put("password", room.password.isEmpty() ? 0 : 1)
                .put("owner", room.owner).put("owner_ip", room.ownerIp).put("version", room.version)
                .put("ver_status", room.highVersion).put("nickname", owner.nickname).put("avatar", owner.avatar);
    }

    /** The owner first, then the players, with their tunnel addresses and LAN ports. */
    private JSONArray players(Room room) throws JSONException {
        JSONArray list = new JSONArray();
        User owner = users.get(room.owner);
        list.put(new JSONObject().put("uid", owner.uid).put("nickname", owner.nickname).put("avatar", owner.avatar)
                .put("ip", room.ownerIp).put("port", "19132").put("player_name", room.ownerPlayerName));
        for (Member member : room.members.values()) {
            User user = users.get(member.uid);
            list.put(new JSONObject().put("uid", user.uid).put("nickname", user.nickname).put("avatar", user.avatar)
                    .put("ip", member.ip).put("port", member.port).put("player_name", member.playerName));
        }
        return list;
    }

    private JSONObject requestJson(int uid, String time) throws JSONException {
        User user = users.get(uid);
        return new JSONObject().put("target_uid", uid).put("created_at", time).put("nickname", user.nickname).put("avatar", user.avatar);
    }

    private JSONObject friendJson(User friend) throws JSONException {
        Room playing = null;
        for (Room room : rooms) {
            if (!room.closed && (room.owner == friend.uid || room.members.containsKey(friend.uid))) {
                playing = room;
            }
        }
        boolean online = System.currentTimeMillis() - friend.lastSeen < ONLINE_MILLIS;
        return new JSONObject().put("id", friend.uid).put("friend_id", friend.uid).put("nickname", friend.nickname)
                .put("avatar", friend.avatar).put("create_time", "").put("online", online)
                .put("last_online", friend.lastSeen == 0 ? "null" : format(friend.lastSeen))
                .put("playing_room", playing == null ? "null" : String.valueOf(playing.id))
                .put("room_name", playing == null ? "null" : playing.name);
    }

    private static JSONObject page(List<JSONObject> items, int page) throws JSONException {
        JSONArray list = new JSONArray();
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        for (int i = from; i < Math.min(items.size(), from + PAGE_SIZE); i++) {
            list.put(items.get(i));
        }
        return new JSONObject().put("list", list).put("page", page).put("page_size", PAGE_SIZE)
                .put("has_more", from + PAGE_SIZE < items.size());
    }

    private Request findRequest(int from, int to) {
        for (Request request : requests) {
            if (request.from == from && request.to == to) {
                return request;
            }
        }
        return null;
    }

    private void befriend(int a, int b) {
        friendships.add(key(a, b));
        friendships.add(key(b, a));
    }

    private void notify(int to, int from, String message) {
        Notice notice = new Notice();
        notice.id = notices.size() + 1;
        notice.to = to;
        notice.from = from;
        notice.message = message;
        notice.time = now();
        notices.add(notice);
    }

    private static String key(int a, int b) {
        return a + ">" + b;
    }

    private static String now() {
        return format(System.currentTimeMillis());
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer(System.getProperty("apiserver.data", "stubs/api-server/data.json"));
        String url = server.start(Integer.getInteger("apiserver.port", 8080));
        System.out.println("API stand-in at " + url + "  (app settings: -Daurora.api=" + url
                + " -Daurora.update=" + url + "/update.php)");
        Thread.currentThread().join();
    }
}
