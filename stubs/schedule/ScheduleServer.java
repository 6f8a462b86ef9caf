package schedule;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's schedule server (the real one can't be had here): the JSON API that the
 * app calls under {base}/api, over HTTPS on 127.0.0.1, kept in memory. Sign-in sends no SMS; the code is
 * returned as developmentCode. Invite codes are given at start. The certificate is made at run time
 * by the JDK's keytool, and {@link #trustThisServer()} makes this JVM's HTTPS clients trust it.
 */
public final class ScheduleServer {
    private static final ZoneId SH = ZoneId.of("Asia/Shanghai");
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static SSLContext ssl;

    private final HttpsServer server;
    private final Set<String> invites;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private long ids;

    private ScheduleServer(String... inviteCodes) throws Exception {
        invites = new HashSet<>(Arrays.asList(inviteCodes));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1 that accepts the given invite codes. */
    public static ScheduleServer start(String... inviteCodes) throws Exception {
        return new ScheduleServer(inviteCodes);
    }

    public String base() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes HttpsURLConnection in this JVM trust the stand-in's run-time certificate. */
    public static void trustThisServer() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(context().getSocketFactory());
    }

    private static synchronized SSLContext context() throws Exception {
        if (ssl != null) return ssl;
        File dir = Files.createTempDirectory("schedule-stub").toFile();
        File store = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        ssl = context;
        return ssl;
    }

    /** An error reply: status and the message shown to the user. */
    private static final class Failure extends Exception {
        final int status;
        final JSONObject details;

        Failure(int status, String message, JSONObject details) {
            super(message);
            this.status = status;
            this.details = details;
        }

        Failure(int status, String message) {
            this(status, message, null);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            String path = exchange.getRequestURI().getPath().substring("/api".length());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), path, body, auth == null ? "" : auth.replaceFirst("^Bearer ", ""));
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = error(failure.getMessage(), failure.details);
        } catch (JSONException | RuntimeException bad) {
            status = 400;
            reply = error("请求格式错误：" + bad.getMessage(), null);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message, JSONObject details) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("error", message);
        if (details != null) fields.put("details", details);
        return new JSONObject(fields);
    }

    private JSONObject route(String method, String path, JSONObject body, String token) throws Failure, JSONException {
        String[] parts = path.substring(1).split("/");
        String call = method + " " + path;
        switch (call) {
            case "POST /auth/code": {
                String phone = body.optString("phone").trim();
                if (phone.isEmpty()) throw new Failure(400, "请输入手机号");
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(phone, code);
                return new JSONObject().put("developmentCode", code);
            }
            case "POST /auth/verify": {
                String phone = body.optString("phone").trim();
                if (!body.optString("code").trim().equals(codes.get(phone)) || phone.isEmpty()) {
                    throw new Failure(400, "验证码不正确");
                }
                codes.remove(phone);
                return signIn("phone:" + phone);
            }
            case "POST /auth/invite": {
                String code = body.optString("code").trim();
                if (!invites.contains(code)) throw new Failure(400, "邀请码无效");
                return signIn("invite:" + code);
            }
            default:
        }
        if (method.equals("POST") && parts.length == 3 && parts[0].equals("share") && parts[2].equals("requests")) {
            return visitorRequest(parts[1], body);
        }
        String owner = tokens.get(token);
        if (owner == null) throw new Failure(401, "登录已失效，请重新登录");
        JSONObject account = accounts.get(owner);
        if (call.equals("POST /logout")) {
            tokens.remove(token);
            return new JSONObject();
        }
        if (call.equals("GET /state")) return copy(account);
        JSONObject result = mutation(account, method, parts, body);
        account.put("revision", account.getLong("revision") + 1);
        return result.put("_calendarState", copy(account));
    }

    private JSONObject signIn(String owner) throws JSONException {
        if (!accounts.containsKey(owner)) {
            accounts.put(owner, new JSONObject().put("revision", 1).put("events", new JSONArray())
                    .put("blocks", new JSONArray()).put("shares", new JSONArray()).put("requests", new JSONArray())
                    .put("preferences", new JSONObject().put("days", new JSONArray(List.of(0, 1, 2, 3, 4, 5, 6)))
                            .put("startHour", 8).put("endHour", 22)));
        }
        String token = hex(16);
        tokens.put(token, owner);
        return new JSONObject().put("token", token);
    }

    private JSONObject mutation(JSONObject account, String method, String[] parts, JSONObject body) throws Failure, JSONException {
        String kind = parts[0];
        boolean create = method.equals("POST") && parts.length == 1;
        boolean update = method.equals("PUT") && parts.length == 2;
        if (kind.equals("preferences") && method.equals("PUT") && parts.length == 1) {
            JSONArray days = body.getJSONArray("days");
            int start = body.getInt("startHour");
            int end = body.getInt("endHour");
            if (days.length() == 0) throw new Failure(400, "至少选择一天");
            for (int i = 0; i < days.length(); i++) {
                if (days.getInt(i) < 0 || days.getInt(i) > 6) throw new Failure(400, "日期不正确");
            }
            if (start < 0 || end > 24 || start >= end) throw new Failure(400, "开始时间须早于结束时间，且在 0–24 点之间");
            account.put("preferences", new JSONObject().put("days", days).put("startHour", start).put("endHour", end));
            return new JSONObject();
        }
        if (kind.equals("events") && (create || update)) {
            JSONObject event = update ? find(account, "events", parts[1]) : new JSONObject().put("source", "manual");
            JSONObject next = new JSONObject(event.toString()).put("title", body.optString("title").trim())
                    .put("start", body.getString("start")).put("end", body.getString("end"))
                    .put("repeat", body.optString("repeat", "none"))
                    .put("repeatUntil", body.isNull("repeatUntil") ? JSONObject.NULL : body.getString("repeatUntil"))
                    .put("reminderMinutes", body.isNull("reminderMinutes") ? JSONObject.NULL : body.getInt("reminderMinutes"));
            if (!List.of("none", "daily", "weekly").contains(next.getString("repeat"))) throw new Failure(400, "重复方式不正确");
            if (next.getString("title").isEmpty()) throw new Failure(400, "请输入标题");
            checkFree(account, next, body.optBoolean("force"));
            if (update) replace(event, next);
            else add(account, "events", next);
            return new JSONObject().put("id", next.getString("id"));
        }
        if (kind.equals("blocks") && (create || update)) {
            JSONObject block = update ? find(account, "blocks", parts[1]) : new JSONObject().put("state", "unplaced");
            int hours = body.getInt("estimatedDurationHours");
            int interval = body.optInt("reminderIntervalHours", 0);
            String title = body.optString("title").trim();
            if (title.isEmpty()) throw new Failure(400, "请输入标题");
            if (hours < 1) throw new Failure(400, "预计时长至少 1 小时");
            if (interval < 0 || interval > 24) throw new Failure(400, "提醒间隔须在 0–24 小时之间");
            JSONObject next = new JSONObject(block.toString()).put("title", title).put("estimatedDurationHours", hours)
                    .put("expiresOn", LocalDate.parse(body.getString("expiresOn")).toString())
                    .put("reminderIntervalHours", interval)
                    .put("nextReminderAt", interval == 0 ? JSONObject.NULL : Instant.now().plusSeconds(interval * 3600L).toString());
            if (update) replace(block, next);
            else add(account, "blocks", next);
            return new JSONObject().put("id", next.getString("id"));
        }
        if (kind.equals("blocks") && method.equals("POST") && parts.length == 3 && parts[2].equals("place")) {
            JSONObject block = find(account, "blocks", parts[1]);
            if (!block.getString("state").equals("unplaced")) throw new Failure(400, "积木已安排");
            JSONObject event = plainEvent(block.getString("title"), body.getString("start"), body.getString("end"), "block");
            checkFree(account, event, body.optBoolean("force"));
            add(account, "events", event);
            block.put("state", "scheduled");
            return new JSONObject().put("id", event.getString("id"));
        }
        if (kind.equals("requests") && method.equals("POST") && parts.length == 3) {
            JSONObject request = find(account, "requests", parts[1]);
            if (parts[2].equals("accept")) {
                if (request.isNull("eventId")) {
                    JSONObject event = plainEvent(request.getString("title"), request.getString("start"),
                            request.getString("end"), "request");
                    checkFree(account, event, body.optBoolean("force"));
                    add(account, "events", event);
                    request.put("eventId", event.getString("id"));
                }
                request.put("status", "scheduled").put("proposedStart", JSONObject.NULL).put("proposedEnd", JSONObject.NULL);
                return new JSONObject().put("id", request.getString("eventId"));
            }
            if (parts[2].equals("propose")) {
                Instant start = Instant.parse(body.getString("start"));
                Instant end = Instant.parse(body.getString("end"));
                if (!end.isAfter(start)) throw new Failure(400, "结束时间须晚于开始时间");
                request.put("proposedStart", start.toString()).put("proposedEnd", end.toString())
                        .put("proposalVersion", request.getInt("proposalVersion") + 1)
                        .put("status", request.isNull("eventId") ? "suggested" : "rescheduling");
                return new JSONObject();
            }
        }
        if (kind.equals("shares") && (create || update)) {
            String title = body.optString("title").trim();
            if (title.isEmpty()) throw new Failure(400, "请输入标题");
            JSONObject share = update ? find(account, "shares", parts[1]) : add(account, "shares", new JSONObject().put("token", hex(12)));
            share.put("title", title);
            return new JSONObject().put("id", share.getString("id")).put("token", share.getString("token"));
        }
        throw new Failure(404, "没有这个接口");
    }

    /** The visitor's side of a share link: a pending request for the link's owner. */
    private JSONObject visitorRequest(String token, JSONObject body) throws Failure, JSONException {
        for (JSONObject account : accounts.values()) {
            for (JSONObject share : list(account, "shares")) {
                if (!share.getString("token").equals(token)) continue;
                Instant start = Instant.parse(body.getString("start"));
                Instant end = Instant.parse(body.getString("end"));
                String name = body.optString("name").trim();
                String title = body.optString("title").trim();
                if (name.isEmpty() || title.isEmpty()) throw new Failure(400, "请填写称呼和事项");
                if (!end.isAfter(start)) throw new Failure(400, "结束时间须晚于开始时间");
                JSONObject request = add(account, "requests", new JSONObject().put("name", name).put("title", title)
                        .put("start", start.toString()).put("end", end.toString()).put("status", "pending")
                        .put("eventId", JSONObject.NULL).put("proposedStart", JSONObject.NULL)
                        .put("proposedEnd", JSONObject.NULL).put("proposalVersion", 0));
                account.put("revision", account.getLong("revision") + 1);
                return new JSONObject().put("id", request.getString("id"));
            }
        }
        throw new Failure(404, "分享链接不存在");
    }

    private static JSONObject plainEvent(String title, String start, String end, String source) throws JSONException {
        return new JSONObject().put("title", title).put("start", start).put("end", end).put("repeat", "none")
                .put("repeatUntil", JSONObject.NULL).put("reminderMinutes", JSONObject.NULL).put("source", source);
    }

    /** 400 for an empty span; 409 naming the other events that any occurrence overlaps, unless forced. */
    private void checkFree(JSONObject account, JSONObject event, boolean force) throws Failure, JSONException {
        Instant start = Instant.parse(event.getString("start"));
        if (!Instant.parse(event.getString("end")).isAfter(start)) throw new Failure(400, "结束时间须晚于开始时间");
        if (force) return;
        Instant horizon = event.getString("repeat").equals("none") ? Instant.parse(event.getString("end"))
                : event.isNull("repeatUntil") ? start.plusSeconds(366L * 86_400)
                : LocalDate.parse(event.getString("repeatUntil")).plusDays(2).atStartOfDay(SH).toInstant();
        List<Instant[]> mine = occurrences(event, start, horizon);
        JSONArray conflicts = new JSONArray();
        for (JSONObject other : list(account, "events")) {
            if (other.getString("id").equals(event.optString("id"))) continue;
            search:
            for (Instant[] theirs : occurrences(other, start, horizon)) {
                for (Instant[] own : mine) {
                    if (own[0].isBefore(theirs[1]) && theirs[0].isBefore(own[1])) {
                        conflicts.put(new JSONObject().put("id", other.getString("id")).put("title", other.getString("title"))
                                .put("start", other.getString("start")).put("end", other.getString("end")));
                        break search;
                    }
                }
            }
        }
        if (conflicts.length() > 0) throw new Failure(409, "与已有日程冲突", new JSONObject().put("conflicts", conflicts));
    }

    /** Occurrences of a daily/weekly/none event overlapping [from, to); repeatUntil is an inclusive Shanghai date. */
    static List<Instant[]> occurrences(JSONObject event, Instant from, Instant to) throws JSONException {
        Instant start = Instant.parse(event.getString("start"));
        long length = Instant.parse(event.getString("end")).getEpochSecond() - start.getEpochSecond();
        String repeat = event.optString("repeat", "none");
        long step = repeat.equals("daily") ? 86_400 : repeat.equals("weekly") ? 604_800 : 0;
        LocalDate until = event.isNull("repeatUntil") ? null : LocalDate.parse(event.getString("repeatUntil"));
        if (step > 0) start = start.plusSeconds(Math.max(0, (from.getEpochSecond() - start.getEpochSecond() - length) / step) * step);
        List<Instant[]> result = new ArrayList<>();
        for (int i = 0; start.isBefore(to) && i < 1000; i++) {
            if (until != null && start.atZone(SH).toLocalDate().isAfter(until)) break;
            if (start.plusSeconds(length).isAfter(from)) result.add(new Instant[]{start, start.plusSeconds(length)});
            if (step == 0) break;
            start = start.plusSeconds(step);
        }
        return result;
    }

    private static List<JSONObject> list(JSONObject account, String key) throws JSONException {
        JSONArray array = account.getJSONArray(key);
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    private static JSONObject find(JSONObject account, String key, String id) throws Failure, JSONException {
        for (JSONObject item : list(account, key)) if (item.getString("id").equals(id)) return item;
        throw new Failure(404, "找不到这一项");
    }

    private JSONObject add(JSONObject account, String key, JSONObject item) throws JSONException {
        item.put("id", key.charAt(0) + Long.toString(++ids));
        account.getJSONArray(key).put(item);
        return item;
    }

    private static void replace(JSONObject target, JSONObject source) throws JSONException {
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }

    private static JSONObject copy(JSONObject account) throws JSONException {
        return new JSONObject(account.toString());
    }

    private String hex(int bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes; i++) text.append(String.format("%02x", random.nextInt(256)));
        return text.toString();
    }
}
