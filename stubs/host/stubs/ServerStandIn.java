package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the account's server, for tests and the start example, written from the app's
 * calls (the real server is not available). It keeps an account's groups, users, band bindings,
 * devices, app versions, screensaver pictures and uploaded session summaries in memory, loaded
 * fresh from stubs/seed.json by each new instance, and answers every request from that store and
 * the request itself.
 *
 * POST /api_main.php, form-urlencoded, field "method"; answer {"code":1|0,"msg":..,"data":..}.
 * GET of any other path serves a file from stubs/files/ (Range "bytes=N-" honoured).
 *
 * Paths are relative to the working directory (the project root); the system properties
 * bleheart.seed and bleheart.files, or the long constructor, change them.
 */
public class ServerStandIn {
    public static final int DEFAULT_PORT = 8765;

    private final int requestedPort;
    private final File seedFile;
    private final File filesDir;
    private final JSONObject store;
    private final Set<String> refused = new HashSet<>();
    private final Map<String, Long> held = new HashMap<>();
    private final Object lock = new Object();
    private volatile HttpServer server;
    private ExecutorService pool;

    public ServerStandIn(int port) {
        this(port, new File(System.getProperty("bleheart.seed", "stubs/seed.json")),
                new File(System.getProperty("bleheart.files", "stubs/files")));
    }

    public ServerStandIn(int port, File seedFile, File filesDir) {
        this.requestedPort = port;
        this.seedFile = seedFile;
        this.filesDir = filesDir;
        try {
            store = JSON.parseObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed " + seedFile.getAbsolutePath(), e);
        }
    }

    public static void main(String[] args) throws Exception {
        ServerStandIn s = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        s.start();
        System.out.println("Server stand-in listening on " + s.baseUrl()
                + " (seed " + s.seedFile.getPath() + ", files " + s.filesDir.getPath() + ")");
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        s.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.start();
        server = s;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** The port actually bound (useful when constructed with port 0). */
    public int port() {
        HttpServer s = server;
        return s != null ? s.getAddress().getPort() : requestedPort;
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /**
     * The live store: nextId, accounts, groups, users, groupUsers, devices, appVersions, screens,
     * userData. Read it after an answer has arrived (requests are handled one at a time).
     */
    public JSONObject data() {
        return store;
    }

    /** While on, the given method answers {"code":0,"msg":"refused"}. */
    public void refuse(String method, boolean on) {
        synchronized (lock) {
            if (on) refused.add(method); else refused.remove(method);
        }
    }

    /** While above 0, the given method answers only after this many ms; others are served meanwhile. */
    public void hold(String method, long millis) {
        synchronized (lock) {
            held.put(method, millis);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        synchronized (lock) {
            handleLocked(ex);
        }
    }

    private void handleLocked(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/api_main.php")) {
                if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                    send(ex, 405, "text/plain; charset=utf-8", "POST only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, String> form = new LinkedHashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), form);
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
                long until = System.currentTimeMillis() + held.getOrDefault(form.get("method"), 0L);
                for (long left; (left = until - System.currentTimeMillis()) > 0; ) {
                    lock.wait(left); // lets the other requests through
                }
                String host = ex.getRequestHeaders().getFirst("Host");
                JSONObject answer = api(form, "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host) + "/");
                send(ex, 200, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equalsIgnoreCase(ex.getRequestMethod()) || "HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
                serveFile(ex, path);
            } else {
                send(ex, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // stopped while holding an answer
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String body, Map<String, String> into) {
        if (body == null || body.isEmpty()) return;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File root = filesDir.getCanonicalFile();
        File f = new File(root, path).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        long len = f.length();
        long from = 0, to = len - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, "text/plain; charset=utf-8", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] body = new byte[(int) (to - from + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(from);
            raf.readFully(body);
        }
        send(ex, status, contentType(f.getName()), body);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".css")) return "text/css; charset=utf-8";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- API

    private static JSONObject ok(Object data) {
        JSONObject o = new JSONObject();
        o.put("code", 1);
        o.put("msg", "success");
        o.put("data", data);
        return o;
    }

    private static JSONObject fail(String msg) {
        JSONObject o = new JSONObject();
        o.put("code", 0);
        o.put("msg", msg);
        o.put("data", new JSONArray());
        return o;
    }

    private static String s(Map<String, String> f, String k) {
        String v = f.get(k);
        return v == null ? "" : v.trim();
    }

    private JSONArray list(String name) {
        JSONArray a = store.getJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            store.put(name, a);
        }
        return a;
    }

    private JSONObject find(String name, String... keyValues) {
        for (int i = 0; i < list(name).size(); i++) {
            JSONObject o = list(name).getJSONObject(i);
            boolean match = true;
            for (int k = 0; k < keyValues.length; k += 2) {
                if (!keyValues[k + 1].equals(o.getString(keyValues[k]))) match = false;
            }
            if (match) return o;
        }
        return null;
    }

    private String newId() {
        int id = store.getIntValue("nextId");
        store.put("nextId", id + 1);
        return String.valueOf(id);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The account's group with this id, or null. */
    private JSONObject group(String account, String id) {
        return find("groups", "id", id, "account", account);
    }

    private JSONObject api(Map<String, String> f, String base) {
        String method = s(f, "method");
        String account = s(f, "account");
        if (refused.contains(method)) return fail("refused");
        if (method.equals("login")) {
            JSONObject acc = find("accounts", "account", account, "password", s(f, "password"));
            if (account.isEmpty() || acc == null) return fail("账号或密码错误");
            JSONObject d = new JSONObject();
            d.put("UserName", acc.getString("UserName"));
            return ok(d);
        }
        JSONObject acc = find("accounts", "account", account);
        if (account.isEmpty() || acc == null) return fail("账号不存在");

        switch (method) {
            case "pageGroup": {
                JSONArray out = new JSONArray();
                for (Object o : list("groups")) {
                    JSONObject g = (JSONObject) o;
                    if (!account.equals(g.getString("account"))) continue;
                    JSONObject r = new JSONObject();
                    r.put("id", g.getString("id"));
                    r.put("GroupNumber", g.getString("GroupNumber"));
                    out.add(r);
                }
                return ok(out);
            }
            case "groupUser": {
                JSONArray out = new JSONArray();
                for (Object o : list("groupUsers")) {
                    JSONObject gu = (JSONObject) o;
                    JSONObject u = find("users", "ID", gu.getString("UserID"));
                    if (group(account, gu.getString("GroupID")) == null || u == null) continue;
                    JSONObject r = userRow(u, base);
                    r.put("GroupNumber", gu.getString("GroupID"));
                    r.put("GroupUser_ID", gu.getString("ID"));
                    r.put("DeviceNumber", gu.getString("DeviceNumber"));
                    r.put("ShowNumber", gu.getString("ShowNumber"));
                    out.add(r);
                }
                return ok(out);
            }
            case "saveGroup": {
                String name = s(f, "GroupNumber");
                String id = s(f, "ID");
                if (name.isEmpty()) return fail("分组名称不能为空");
                JSONObject g;
                if (id.isEmpty()) {
                    g = new JSONObject();
                    g.put("id", newId());
                    g.put("account", account);
                    list("groups").add(g);
                } else {
                    g = group(account, id);
                    if (g == null) return fail("分组不存在");
                }
                g.put("GroupNumber", name);
                JSONObject d = new JSONObject();
                d.put("id", g.getString("id"));
                d.put("GroupNumber", name);
                return ok(d);
            }
            case "delGroup": {
                JSONObject g = group(account, s(f, "ID"));
                if (g == null) return fail("分组不存在");
                list("groups").remove(g);
                list("groupUsers").removeIf(o -> g.getString("id").equals(((JSONObject) o).getString("GroupID")));
                JSONObject d = new JSONObject();
                d.put("ID", g.getString("id"));
                return ok(d);
            }
            case "getUserByDevice": {
                JSONArray out = new JSONArray(); // a group of another account, or none, binds nothing
                for (Object o : list("groupUsers")) {
                    JSONObject gu = (JSONObject) o;
                    if (!s(f, "GroupID").equals(gu.getString("GroupID")) || group(account, s(f, "GroupID")) == null
                            || !s(f, "DeviceNumber").equalsIgnoreCase(gu.getString("DeviceNumber"))) continue;
                    JSONObject u = find("users", "ID", gu.getString("UserID"));
                    if (u == null) continue;
                    JSONObject r = userRow(u, base);
                    r.put("DeviceNumber", gu.getString("DeviceNumber"));
                    r.put("BindTime", gu.getString("CreateTime"));
                    out.add(r);
                }
                return ok(out);
            }
            case "getBindDevice": {
                JSONArray out = new JSONArray();
                for (Object o : list("groupUsers")) {
                    JSONObject gu = (JSONObject) o;
                    if (!s(f, "GroupID").equals(gu.getString("GroupID")) || group(account, s(f, "GroupID")) == null
                            || !s(f, "DeviceNumber").equalsIgnoreCase(gu.getString("DeviceNumber"))
                            || !s(f, "UserID").equals(gu.getString("UserID"))) continue;
                    JSONObject r = new JSONObject();
                    r.put("ID", gu.getString("ID"));
                    r.put("DeviceNumber", gu.getString("DeviceNumber"));
                    r.put("GroupNumber", gu.getString("GroupID"));
                    r.put("ShowNumber", gu.getString("ShowNumber"));
                    r.put("UserID", gu.getString("UserID"));
                    r.put("CreateTime", gu.getString("CreateTime"));
                    out.add(r);
                }
                return ok(out);
            }
            case "getDeviceInfo": {
                String mac = s(f, "mac").replace(":", "").toUpperCase();
                JSONArray out = new JSONArray();
                for (Object o : list("devices")) {
                    JSONObject d = (JSONObject) o;
                    if (!mac.isEmpty() && mac.equals(d.getString("mac"))) {
                        JSONObject r = new JSONObject();
                        r.put("ID", d.getString("ID"));
                        r.put("mac", d.getString("mac"));
                        r.put("qrticket", d.getString("qrticket"));
                        r.put("openid", d.getString("openid") == null ? "" : d.getString("openid"));
                        out.add(r);
                    }
                }
                return ok(out); // an unknown device is an empty list ("暂无数据" on the caller's side)
            }
            case "delGroupUser": {
                JSONObject gu = find("groupUsers", "ID", s(f, "ID"));
                if (s(f, "ID").isEmpty() || gu == null || group(account, gu.getString("GroupID")) == null
                        || (!s(f, "UserID").isEmpty() && !s(f, "UserID").equals(gu.getString("UserID")))
                        || (!s(f, "GroupID").isEmpty() && !s(f, "GroupID").equals(gu.getString("GroupID")))) {
                    return fail("绑定记录不存在");
                }
                list("groupUsers").remove(gu);
                JSONObject d = new JSONObject();
                d.put("ID", gu.getString("ID"));
                d.put("userid", gu.getString("UserID"));
                return ok(d);
            }
            case "updateGroupUser": {
                String show = s(f, "showNumber");
                if (group(account, s(f, "GroupID")) == null) return fail("分组不存在");
                JSONObject gu = find("groupUsers", "GroupID", s(f, "GroupID"), "UserID", s(f, "UserID"));
                if (s(f, "UserID").isEmpty() || gu == null) return fail("绑定记录不存在");
                if (show.isEmpty()) return fail("显示编号不能为空");
                gu.put("ShowNumber", show);
                JSONObject d = new JSONObject();
                d.put("ID", gu.getString("ID"));
                d.put("userid", gu.getString("UserID"));
                return ok(d);
            }
            case "modifyUserName": {
                String name = s(f, "UserName");
                if (name.isEmpty()) return fail("用户名不能为空");
                acc.put("UserName", name);
                JSONObject d = new JSONObject();
                d.put("UserName", name);
                return ok(d);
            }
            case "AddUserData": {
                String userId = s(f, "UserID");
                String sys = s(f, "SysNumber");
                if (userId.isEmpty() || find("users", "ID", userId, "account", account) == null) return fail("用户不存在");
                if (sys.isEmpty()) return fail("SysNumber 不能为空");
                JSONObject row = new JSONObject();
                row.putAll(f);
                row.remove("method");
                row.put("UploadTime", now());
                JSONObject old = find("userData", "SysNumber", sys, "UserID", userId);
                if (old != null) list("userData").remove(old);
                list("userData").add(row);
                JSONObject d = new JSONObject();
                d.put("SysNumber", sys);
                d.put("UserID", userId);
                return ok(d);
            }
            case "getAppVersion": {
                JSONArray out = new JSONArray();
                for (Object o : list("appVersions")) {
                    JSONObject v = (JSONObject) o;
                    if (!s(f, "app").equals(v.getString("app"))) continue;
                    JSONObject r = new JSONObject();
                    r.put("AppURL", base + v.getString("file"));
                    r.put("VersionValue", v.getString("VersionValue"));
                    r.put("VersionNumber", v.getString("VersionNumber"));
                    out.add(r);
                }
                return ok(out);
            }
            case "getScreen": {
                JSONArray out = new JSONArray();
                for (Object o : list("screens")) {
                    JSONObject v = (JSONObject) o;
                    if (!s(f, "app").equals(v.getString("app"))) continue;
                    JSONObject r = new JSONObject();
                    r.put("screen_index", v.getString("screen_index"));
                    r.put("screen_url", base + v.getString("file"));
                    out.add(r);
                }
                return ok(out);
            }
            default:
                return fail("unknown method: " + method);
        }
    }

    /** The user's own fields; UserImage becomes an absolute URL on this server. */
    private static JSONObject userRow(JSONObject u, String base) {
        JSONObject r = new JSONObject();
        for (String k : new String[]{"ID", "UserName", "UserSex", "UserAge", "BirthDay", "Weight", "Height", "PhoneNumber"}) {
            r.put(k, u.getString(k) == null ? "" : u.getString(k));
        }
        String img = u.getString("UserImage");
        r.put("UserImage", img == null || img.isEmpty() ? "" : base + img.replaceFirst("^/+", ""));
        return r;
    }
}
