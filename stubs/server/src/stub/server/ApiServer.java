/*
 * STAND-IN, not the real service. A stand-in for the home-tutoring service's HTTP API (and for
 * the payment service and the SMS gateway), for local runs and tests of the student app.
 *
 * JDK only (com.sun.net.httpserver). Listens on 127.0.0.1, port 8765 unless main is given another.
 * Data lives in memory, loaded from stubs/server/seed.txt at every start; changes last while the
 * server runs. Placeholder images come from stubs/server/img/.
 *
 *   POST /api/<Method>   form-encoded UTF-8 parameters; JSON array (doPost) or plain text (doSubmit)
 *   GET|POST /version    the update check (VersionURL); /files/student.apk is the "apk" it names
 *   POST /pay/chongzhi   payment stand-in: always answers "unpaid", never changes a balance
 *   GET /img/<name>      placeholder PNGs and uploaded images (up<N>.jpg)
 *   SMS gateway          "sent" codes are made here, printed ("SMS to <phone>: <code>") and kept (lastSmsCode);
 *                        Register, forget and setPhone answer "code" unless given the code sent to that phone
 *
 * Run from the project root:  java stubs/server/src/stub/server/ApiServer.java [port]
 * (another folder holding seed.txt can be named with -Dstub.server.dir=...)
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Requests reach handle, which merges form parameters from the query string and then the body (so
 * a name sent in both keeps the body's value) and routes by path. Each /api/ method is a function
 * in the api map, run while holding the server's lock; a String answer goes out as plain text, and
 * any other answer is written as JSON by the small writer below. Tables are lists of string maps
 * in db, created empty when first looked up, and insert gives each new row an id one above the
 * table's largest id, never below 5 for users. The API methods change these rows in place, so rows
 * and lastSmsCode reflect every change made so far.
 */
public final class ApiServer {

    public static final int DEFAULT_PORT = 8765;
    private static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /** Fields of a user that never leave the server. */
    private static final Set<String> SECRET = Set.of("password");
    /** Fields of a user that setUserInfo may change. */
    private static final Set<String> EDITABLE = Set.of("interests", "address", "educational", "signature");
    /** Fields of Register that hold images (base64 in, URL stored). */
    private static final Set<String> IMAGES = Set.of("avatar", "sfzha", "sfzhb", "studenta", "studentb");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dir;
    private final String base;
    private final Map<String, List<Map<String, String>>> db = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Function<Map<String, String>, Object>> api = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    // ------------------------------------------------------------------ start, stop, test access

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ApiServer s = start(port);
        Map<String, String> student = s.rows("user").get(0);
        System.out.println("API stand-in running: " + s.base + "/api/  (version " + s.base + "/version, payment "
                + s.base + "/pay/chongzhi)");
        System.out.println("Seeded student: username " + student.get("username") + " or phone "
                + student.get("phone") + ", password " + student.get("password") + " (id " + student.get("id") + ")");
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the seed loaded afresh. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The port actually listened on. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** A copy of a table's rows (e.g. "user", "dingdan", "comment", "dizhi", "shoucang", "tixian", "opinion", "payment"). */
    public synchronized List<Map<String, String>> rows(String table) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : t(table)) out.add(new LinkedHashMap<>(r));
        return out;
    }

    /** The last code "sent" by SMS to that phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    private ApiServer(int port) throws IOException {
        dir = findDir();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        loadSeed(dir.resolve("seed.txt"));
        registerMethods();
        pool = Executors.newCachedThreadPool(r -> {
            Thread th = new Thread(r, "api-stand-in");
            th.setDaemon(true);
            return th;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    private static Path findDir() {
        String prop = System.getProperty("stub.server.dir");
        if (prop != null) return Paths.get(prop);
        for (String c : new String[] {"stubs/server", "."}) {
            if (Files.isRegularFile(Paths.get(c, "seed.txt"))) return Paths.get(c);
        }
        throw new IllegalStateException("seed.txt not found: run from the project root or set -Dstub.server.dir");
    }

    /** Lines "table|field=value|..."; "#" starts a comment line; {base} becomes this server's URL. */
    private void loadSeed(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq < 0) throw new IOException("seed.txt: no '=' in \"" + parts[i] + "\" of: " + line);
                row.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).replace("{base}", base));
            }
            if (parts[0].trim().equals("user") && Set.of("2", "3", "4").contains(row.get("id"))) {
                throw new IOException("seed.txt: user id " + row.get("id") + " would read as a Login error answer");
            }
            t(parts[0].trim()).add(row);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            if (path.startsWith("/api/")) {
                String method = path.substring(5);
                Function<Map<String, String>, Object> f = api.get(method);
                if (f == null) {
                    send(ex, 404, "text/plain", "unknown method " + method);
                    return;
                }
                Object answer;
                synchronized (this) {
                    answer = f.apply(p);
                }
                System.out.println("API " + method + " " + brief(p) + " -> " + brief(answer));
                if (answer instanceof String) send(ex, 200, "text/plain", (String) answer);
                else send(ex, 200, "application/json", json(answer));
            } else if (path.equals("/version")) {
                Map<String, String> c = t("config").get(0);
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("versionCode", Integer.parseInt(c.get("versionCode")));
                v.put("versionName", c.get("versionName"));
                v.put("apkurl", base + "/files/student.apk");
                send(ex, 200, "application/json", json(v));
            } else if (path.equals("/files/student.apk")) {
                byte[] apk = ("Placeholder file served by the API stand-in in place of an app update. "
                        + "It is not an Android package. ").repeat(4).getBytes(StandardCharsets.UTF_8);
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (path.equals("/pay/chongzhi")) {
                synchronized (this) {
                    Map<String, String> row = new LinkedHashMap<>(p);
                    row.put("result", "unpaid");
                    insert("payment", row);
                }
                System.out.println("PAYMENT stand-in " + brief(p) + " -> unpaid (no balance changed)");
                send(ex, 200, "text/plain", "unpaid");
            } else if (path.startsWith("/img/")) {
                sendImage(ex, path.substring(5));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error: " + e);
        } finally {
            ex.close();
        }
    }

    private void sendImage(HttpExchange ex, String name) throws IOException {
        byte[] img;
        synchronized (this) {
            img = uploads.get(name);
        }
        if (img == null && name.matches("[A-Za-z0-9_-]+\\.png")) {
            Path f = dir.resolve("img").resolve(name);
            if (Files.isRegularFile(f)) img = Files.readAllBytes(f);
        }
        if (img == null) send(ex, 404, "text/plain", "no image " + name);
        else send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", img);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Log form of parameters and answers: long values (images) shortened. */
    private static String brief(Object o) {
        if (o instanceof Map) {
            return ((Map<?, ?>) o).entrySet().stream()
                    .map(e -> e.getKey() + "=" + brief(e.getValue())).collect(Collectors.joining(" ", "{", "}"));
        }
        if (o instanceof List) return ((List<?>) o).size() + " rows";
        String s = String.valueOf(o);
        return s.length() > 40 ? s.substring(0, 37) + "...(" + s.length() + " chars)" : s;
    }

    // ------------------------------------------------------------------ tiny JSON writer

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeString(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            List<?> l = (List<?>) o;
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                writeJson(sb, l.get(i));
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            writeString(sb, o == null ? "" : o.toString());
        }
    }

    private static void writeString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    // ------------------------------------------------------------------ data helpers

    private List<Map<String, String>> t(String table) {
        return db.computeIfAbsent(table, k -> new ArrayList<>());
    }

    private List<Map<String, String>> where(String table, Predicate<Map<String, String>> test) {
        return t(table).stream().filter(test).collect(Collectors.toList());
    }

    private Map<String, String> byId(String table, String id) {
        for (Map<String, String> r : t(table)) if (r.get("id").equals(id)) return r;
        return null;
    }

    private Map<String, String> user(String id) {
        return byId("user", id);
    }

    private Map<String, String> tutor(String id) {
        Map<String, String> u = user(id);
        return u != null && "0".equals(u.get("level")) ? u : null;
    }

    private String nextId(String table) {
        long max = 0;
        for (Map<String, String> r : t(table)) max = Math.max(max, Long.parseLong(r.get("id")));
        // a user id must not read as one of Login's answers "2", "3", "4"
        return String.valueOf(table.equals("user") && max < 4 ? 5 : max + 1);
    }

    /** Adds a row under a new id (the first field) and gives back the stored row. */
    private Map<String, String> insert(String table, Map<String, String> fields) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", nextId(table));
        fields.remove("id");
        row.putAll(fields);
        t(table).add(row);
        return row;
    }

    /** A parameter, "" when absent. */
    private static String p(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v.trim();
    }

    private static String f(Map<String, String> row, String k) {
        String v = row == null ? null : row.get(k);
        return v == null ? "" : v;
    }

    /** Rows [page*10, page*10+10); a page past the end (or a bad page) gives []. */
    private static <T> List<T> page(List<T> rows, String page) {
        int n;
        try {
            n = page.isEmpty() ? 0 : Integer.parseInt(page);
        } catch (NumberFormatException e) {
            return new ArrayList<>();
        }
        if (n < 0) return new ArrayList<>();
        int from = Math.min(rows.size(), n * PAGE_SIZE);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)));
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** 200 -> "200", 12.5 -> "12.5", 0.1+0.2 -> "0.3". */
    private static String money(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static boolean has(String text, String part) {
        return text != null && text.contains(part);
    }

    /** Projection of a row onto the given fields (missing ones as ""). */
    private static Map<String, Object> pick(Map<String, String> row, String... fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : fields) out.put(k, f(row, k));
        return out;
    }

    private static List<Object> list(List<Map<String, String>> rows, String... fields) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> r : rows) out.add(pick(r, fields));
        return out;
    }

    /** Stores a base64 image and gives its URL; URLs and empty values are kept as they are. */
    private String storeImage(String value) {
        if (value.isEmpty() || value.startsWith("http://") || value.startsWith("https://")) return value;
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(value.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bytes.length == 0) return null;
        String name = "up" + (uploads.size() + 1) + ".jpg";
        uploads.put(name, bytes);
        return base + "/img/" + name;
    }

    private Map<String, String> userByNameOrPhone(String s) {
        for (Map<String, String> u : t("user")) if (s.equals(u.get("username")) || s.equals(u.get("phone"))) return u;
        return null;
    }

    private Map<String, String> userByPhone(String phone) {
        for (Map<String, String> u : t("user")) if (phone.equals(u.get("phone"))) return u;
        return null;
    }

    // ------------------------------------------------------------------ tutors

    private boolean isTutor(Map<String, String> u) {
        return "0".equals(u.get("level"));
    }

    /** A tutor's subjects; a tutor without tongji rows (e.g. newly registered) gets them from interests,
     *  at the seed's defaultPrice. haopinglv: share of 4-5 star comments once the subject has any. */
    private List<Object> tongji(Map<String, String> u) {
        List<Object> out = new ArrayList<>();
        List<Map<String, String>> rows = where("tongji", r -> r.get("uid").equals(u.get("id")));
        if (rows.isEmpty()) {
            for (String k : f(u, "interests").split("[,，]")) {
                if (k.isBlank()) continue;
                Map<String, String> r = new LinkedHashMap<>();
                r.put("kemu", k.trim());
                r.put("keshi", "0");
                r.put("haopinglv", "100%");
                r.put("price", t("config").get(0).get("defaultPrice"));
                rows.add(r);
            }
        }
        for (Map<String, String> r : rows) {
            List<Map<String, String>> cs = where("comment",
                    c -> c.get("pid").equals(u.get("id")) && c.get("kemu").equals(r.get("kemu")));
            long good = cs.stream().filter(c -> num(c.get("level")) >= 4).count();
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("kemu", f(r, "kemu"));
            o.put("keshi", f(r, "keshi"));
            o.put("haopinglv", cs.isEmpty() ? f(r, "haopinglv") : Math.round(100.0 * good / cs.size()) + "%");
            o.put("calls", f(u, "calls"));
            o.put("price", f(r, "price"));
            out.add(o);
        }
        return out;
    }

    private Map<String, Object> tutorRow(Map<String, String> u) {
        Map<String, Object> o = pick(u, "id", "avatar", "username", "educational", "weiyue", "juli", "city",
                "calls", "sex");
        o.put("tongji", tongji(u));
        return o;
    }

    /** The text a search (col "search") or a filter value is looked for in. */
    private String searchText(Map<String, String> u) {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[] {"username", "educational", "interests", "nianji", "taocan"}) sb.append(f(u, k)).append(' ');
        for (Map<String, String> r : where("tongji", r -> r.get("uid").equals(u.get("id")))) sb.append(r.get("kemu")).append(' ');
        return sb.toString();
    }

    /** getUserInfo2 (with area) and getUserInfo3 (area null). */
    private Object tutors(Map<String, String> p, String area) {
        String col = p(p, "col"), val = p(p, "val"), cls = p(p, "classname");
        List<Object> out = new ArrayList<>();
        for (Map<String, String> u : t("user")) {
            if (!isTutor(u)) continue;
            if (area != null && !area.isEmpty() && !area.equals("定位中")) {
                String a = area.replace("市", "");
                String city = f(u, "city").replace("市", "");
                String place = f(u, "province") + city + f(u, "address");
                if (!place.contains(a) && (city.isEmpty() || !a.contains(city))) continue;
            }
            if (!val.isEmpty()) {
                if (col.isEmpty() || col.equals("search")) {
                    if (!searchText(u).contains(val)) continue;
                } else if (!has(u.get(col), val)) {
                    continue;
                }
            }
            if (!cls.isEmpty() && !cls.equals("预约家教")) {
                boolean isSchool = !where("school", s -> s.get("classname").equals(cls)).isEmpty();
                boolean isPackage = !where("taocan", s -> s.get("classname").equals(cls)).isEmpty();
                if (isSchool && !f(u, "educational").equals(cls)) continue;
                if (isPackage && !Arrays.asList(f(u, "taocan").split("[,，]")).contains(cls)) continue;
                if (!isSchool && !isPackage && !searchText(u).contains(cls)) continue;
            }
            out.add(tutorRow(u));
        }
        return page(out, p(p, "page"));
    }

    // ------------------------------------------------------------------ orders

    private static final Map<String, List<String>> ORDER_FLAGS = Map.of(
            "0", List.of("8", "0"), "1", List.of("1"), "3", List.of("2", "10"), "4", List.of("4", "9"), "2", List.of("3"));

    private Map<String, Object> orderRow(Map<String, String> o) {
        Map<String, Object> r = new LinkedHashMap<>(o);
        r.put("num", o.get("id"));
        Map<String, String> tu = user(o.get("pid"));
        r.put("avatar", f(tu, "avatar"));
        r.put("username", f(tu, "username"));
        r.put("educational", f(tu, "educational"));
        return r;
    }

    private static int minutes(String hhmm) {
        LocalTime lt = LocalTime.parse(hhmm.length() == 4 ? "0" + hhmm : hhmm);
        return lt.getHour() * 60 + lt.getMinute();
    }

    private Object setDingdan(Map<String, String> p) {
        Map<String, String> u = user(p(p, "uid")), tu = tutor(p(p, "pid"));
        String kemu = p(p, "kemu");
        if (u == null || tu == null || kemu.isEmpty() || p(p, "yuetime").isEmpty()) return "false";
        int len;
        try {
            len = minutes(p(p, "endtime")) - minutes(p(p, "begintime"));
        } catch (RuntimeException e) {
            return "false";
        }
        if (len <= 0) return "false";
        double price = Double.NaN;
        for (Object o : tongji(tu)) {
            Map<?, ?> r = (Map<?, ?>) o;
            if (kemu.equals(r.get("kemu"))) price = num(String.valueOf(r.get("price")));
        }
        if (Double.isNaN(price)) return "false";
        Map<String, String> o = new LinkedHashMap<>();
        o.put("uid", u.get("id"));
        o.put("pid", tu.get("id"));
        o.put("kemu", kemu);
        o.put("ordertime", now());
        o.put("yuetime", p(p, "yuetime"));
        o.put("begintime", p(p, "begintime"));
        o.put("endtime", p(p, "endtime"));
        o.put("jine", money(price * len / 60.0));
        o.put("orderstute", "8");
        o.put("ispinglun", "0");
        o.put("dstype", p(p, "dstype").isEmpty() ? "0" : p(p, "dstype"));
        o.put("taocan", p(p, "taocan"));
        o.put("device", "");
        return insert("dingdan", o).get("id");
    }

    private Object setPinglun(Map<String, String> p) {
        Map<String, String> o = byId("dingdan", p(p, "num"));
        double level = num(p(p, "level"));
        String pid = p(p, "pid"), uid = p(p, "uid"), text = p(p, "liuyan");
        if (o == null || !"3".equals(o.get("orderstute")) || !"0".equals(o.get("ispinglun"))) return "false";
        if ((!pid.isEmpty() && !pid.equals(o.get("pid"))) || (!uid.isEmpty() && !uid.equals(o.get("uid")))) return "false";
        if (text.isEmpty() || Double.isNaN(level)) return "false";
        Map<String, String> c = new LinkedHashMap<>();
        c.put("pid", o.get("pid"));
        c.put("uid", o.get("uid"));
        c.put("kemu", o.get("kemu"));
        c.put("level", String.valueOf(Math.max(1, Math.min(5, Math.round(level)))));
        c.put("liuyan", text);
        c.put("time", now());
        c.put("num", o.get("id"));
        insert("comment", c);
        o.put("ispinglun", "1");
        return "true";
    }

    private Object getCommentInfo(Map<String, String> p) {
        String pid = p(p, "pid"), kemu = p(p, "kemu");
        List<Map<String, String>> cs = where("comment", c -> c.get("pid").equals(pid) && (kemu.isEmpty() || kemu.equals(c.get("kemu"))));
        cs.sort(Comparator.comparingLong((Map<String, String> c) -> Long.parseLong(c.get("id"))).reversed());
        List<Object> out = new ArrayList<>();
        for (Map<String, String> c : cs) {
            Map<String, String> u = user(c.get("uid"));
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", c.get("uid")); // the reviewer: the app opens a profile (Xiangxi) with a row's id
            r.put("cid", c.get("id"));
            r.put("pid", c.get("pid"));
            r.put("avatar", f(u, "avatar"));
            r.put("username", f(u, "username"));
            r.put("time", f(c, "time"));
            r.put("liuyan", f(c, "liuyan"));
            r.put("level", f(c, "level"));
            r.put("kemu", f(c, "kemu"));
            out.add(r);
        }
        return page(out, p(p, "page"));
    }

    private Object takemoney(Map<String, String> p) {
        Map<String, String> u = user(p(p, "id"));
        if (u == null) return "false";
        if (!p(p, "pwd").equals(f(u, "password"))) return "error";
        double m = num(p(p, "money")), balance = num(f(u, "money")), edu = num(f(u, "edu"));
        if (Double.isNaN(m) || m <= 0 || m > balance || m < edu) return "false";
        u.put("money", money(balance - m));
        Map<String, String> w = new LinkedHashMap<>();
        for (String k : new String[] {"money", "bank", "banknum", "banktruename"}) w.put(k, p(p, k));
        w.put("uid", u.get("id"));
        w.put("time", now());
        insert("tixian", w);
        return "true";
    }

    private Object sms(Map<String, String> p) {
        String phone = p(p, "phone"), type = p(p, "type");
        boolean registered = userByPhone(phone) != null;
        boolean ok = !phone.isEmpty() && (type.equals("register") ? !registered
                : (type.equals("forget") || type.equals("rephone")) && registered);
        if (!ok) return "false";
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return "true";
    }

    private Object register(Map<String, String> p) {
        String name = p(p, "username"), phone = p(p, "phone");
        if (name.isEmpty() || phone.isEmpty() || p(p, "password").isEmpty()) return "0";
        if (userByNameOrPhone(name) != null || userByPhone(phone) != null) return "0";
        if (!codeMatches(phone, p)) return "code";
        p.remove("code");
        Map<String, String> u = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String v = e.getValue() == null ? "" : e.getValue().trim();
            if (IMAGES.contains(e.getKey())) {
                v = storeImage(v);
                if (v == null) v = "";
            }
            u.put(e.getKey(), v);
        }
        u.putIfAbsent("level", "1");
        for (String k : new String[] {"sex", "address", "educational", "interests", "signature", "avatar", "sfzha",
                "sfzhb", "studenta", "studentb", "province", "city", "weiyue", "juli", "udid"}) {
            u.putIfAbsent(k, k.equals("weiyue") ? "0" : "");
        }
        u.put("money", "0");
        u.put("edu", "10");
        u.put("calls", "LV1");
        insert("user", u);
        smsCodes.remove(phone);
        return "1";
    }

    /** Whether the request's "code" is the one last sent by SMS to that phone (the app checks no code itself). */
    private boolean codeMatches(String phone, Map<String, String> p) {
        return !p(p, "code").isEmpty() && p(p, "code").equals(smsCodes.get(phone));
    }

    private String tutorCount(Map<String, String> p) {
        long tutors = t("user").stream().filter(this::isTutor).count();
        String id = p(p, "id");
        Map<String, String> u = user(id);
        if (u == null) return "平台现有家教" + tutors + "位，欢迎预约！";
        List<Map<String, String>> mine = where("dingdan", o -> o.get("uid").equals(id));
        long toPay = mine.stream().filter(o -> "1".equals(o.get("orderstute"))).count();
        long toReview = mine.stream().filter(o -> "3".equals(o.get("orderstute")) && "0".equals(o.get("ispinglun"))).count();
        return "平台现有家教" + tutors + "位；您共有" + mine.size() + "个订单，" + toPay + "个待付款，" + toReview + "个待评价。";
    }

    // ------------------------------------------------------------------ the API methods

    private void registerMethods() {
        api.put("Login", p -> {
            String level = p(p, "level");
            Map<String, String> u = null;
            for (Map<String, String> c : t("user")) {
                boolean name = p(p, "username").equals(c.get("username")) || p(p, "username").equals(c.get("phone"));
                if (name && (level.isEmpty() || level.equals(c.get("level")))) u = c;
            }
            if (u == null) return "3";
            if (!p(p, "password").equals(u.get("password"))) return "2";
            if (!p(p, "udid").isEmpty()) u.put("udid", p(p, "udid"));
            return u.get("id");
        });
        api.put("Register", this::register);
        api.put("sms", this::sms);
        api.put("forget", p -> {
            Map<String, String> u = userByPhone(p(p, "phone"));
            if (u == null || p(p, "newpass").isEmpty()) return "false";
            if (!codeMatches(p(p, "phone"), p)) return "code";
            u.put("password", p(p, "newpass"));
            smsCodes.remove(p(p, "phone"));
            return "true";
        });
        api.put("repass", p -> {
            Map<String, String> u = user(p(p, "id"));
            if (u == null || !p(p, "oldpass").equals(u.get("password")) || p(p, "newpass").isEmpty()) return "false";
            u.put("password", p(p, "newpass"));
            return "true";
        });
        api.put("setPhone", p -> {
            Map<String, String> u = user(p(p, "id")), other = userByPhone(p(p, "phone"));
            if (u != null && !codeMatches(u.get("phone"), p)) return "code";
            if (u == null || p(p, "phone").isEmpty() || (other != null && other != u)) return "false";
            smsCodes.remove(u.get("phone"));
            u.put("phone", p(p, "phone"));
            return "true";
        });
        api.put("setUserInfo", p -> {
            Map<String, String> u = user(p(p, "id"));
            String col = p.containsKey("cloumn") ? p(p, "cloumn") : p(p, "column");
            if (u == null || !EDITABLE.contains(col)) return "false";
            u.put(col, p(p, "value"));
            return "true";
        });
        api.put("uploadimg2", p -> {
            Map<String, String> u = user(p(p, "id"));
            String url = u == null ? null : storeImage(p(p, "picurl"));
            if (url == null || url.isEmpty()) return "false";
            u.put("avatar", url);
            return "true";
        });
        api.put("getUserInfo", p -> {
            Map<String, String> u = user(p(p, "id"));
            if (u == null) return List.of();
            Map<String, Object> r = pick(u, "id", "username", "educational", "address", "phone", "edu", "calls", "sex",
                    "avatar", "money", "interests", "signature", "sfzha", "sfzhb", "studenta", "studentb", "level");
            u.forEach((k, v) -> { if (!SECRET.contains(k)) r.putIfAbsent(k, v); });
            return List.of(r);
        });
        api.put("getUserInfo2", p -> tutors(p, p(p, "area")));
        api.put("getUserInfo3", p -> tutors(p, null));
        api.put("getUserInfo5", p -> {
            Map<String, String> u = tutor(p(p, "pid"));
            return u == null ? List.of() : List.of(tutorRow(u));
        });
        api.put("getTutorCount", this::tutorCount);
        api.put("getBanner", p -> list(where("banner", b -> b.get("flag").equals(p(p, "flag"))), "id", "picurl"));
        api.put("getType", p -> list(t("type"), "id", "parentid", "classname"));
        api.put("getSchoolInfo", p -> page(list(where("school", s -> s.get("classname").contains(p(p, "val"))),
                "id", "classname", "picurl"), p(p, "page")));
        api.put("getSchoolInfo2", p -> list(t("school"), "id", "classname", "picurl"));
        api.put("getSubjectInfo", p -> list(t("subject"), "id", "classname"));
        api.put("getCommentInfo", this::getCommentInfo);
        api.put("getshoucang", p -> where("shoucang", s -> s.get("xid").equals(p(p, "xid"))
                && s.get("jid").equals(p(p, "jid"))).isEmpty() ? "false" : "true");
        api.put("setshoucang", p -> {
            String xid = p(p, "xid"), jid = p(p, "jid");
            t("shoucang").removeIf(s -> s.get("xid").equals(xid) && s.get("jid").equals(jid));
            if (!p(p, "isShou").equals("true") || user(xid) == null || tutor(jid) == null) return "false";
            Map<String, String> s = new LinkedHashMap<>();
            s.put("xid", xid);
            s.put("jid", jid);
            insert("shoucang", s);
            return "true";
        });
        api.put("getDizhi", p -> list(where("dizhi", d -> d.get("uid").equals(p(p, "uid"))), "id", "uid", "content"));
        api.put("setDizhi", p -> {
            if (user(p(p, "uid")) == null || p(p, "content").isEmpty()) return "false";
            Map<String, String> d = new LinkedHashMap<>();
            d.put("uid", p(p, "uid"));
            d.put("content", p(p, "content"));
            insert("dizhi", d);
            return "true";
        });
        api.put("Deldizhi", p -> t("dizhi").removeIf(d -> d.get("id").equals(p(p, "id"))) ? "true" : "false");
        api.put("getBankList", p -> list(t("bank"), "id", "bank"));
        api.put("Takemoney", this::takemoney);
        api.put("getDingdan", p -> {
            List<String> states = ORDER_FLAGS.getOrDefault(p(p, "flag"), List.of());
            List<Map<String, String>> os = where("dingdan", o -> o.get("uid").equals(p(p, "uid"))
                    && states.contains(o.get("orderstute")));
            os.sort(Comparator.comparingLong((Map<String, String> o) -> Long.parseLong(o.get("id"))).reversed());
            return page(os.stream().map(this::orderRow).collect(Collectors.toList()), p(p, "page"));
        });
        api.put("getDingdanInfo", p -> {
            Map<String, String> o = byId("dingdan", p(p, "num"));
            return o == null ? List.of() : List.of(orderRow(o));
        });
        api.put("getShijian", p -> list(where("shijian", s -> s.get("uid").equals(p(p, "id"))
                && (p(p, "kemu").isEmpty() || p(p, "kemu").equals(s.get("kemu")))),
                "id", "kemu", "yuetime", "begintime", "endtime"));
        api.put("setDingdan", this::setDingdan);
        api.put("setTijiao", p -> {
            Map<String, String> o = byId("dingdan", p(p, "num"));
            if (o == null || !"8".equals(o.get("orderstute"))) return "false";
            o.put("orderstute", "0");
            o.put("device", p(p, "device"));
            return "true";
        });
        api.put("setGoodsQueren", p -> {
            Map<String, String> o = byId("dingdan", p(p, "num"));
            if (o == null || !"1".equals(o.get("orderstute")) || !o.get("uid").equals(p(p, "uid"))) return "false";
            Map<String, String> u = user(o.get("uid"));
            double balance = num(f(u, "money")), jine = num(o.get("jine"));
            if (u == null || Double.isNaN(jine) || balance < jine) return "false";
            u.put("money", money(balance - jine));
            o.put("orderstute", "2");
            return "true";
        });
        api.put("setPinglun", this::setPinglun);
        api.put("Opinion", p -> {
            if (p(p, "content").isEmpty()) return "false";
            Map<String, String> o = new LinkedHashMap<>();
            o.put("uid", p(p, "id"));
            o.put("content", p(p, "content"));
            o.put("time", now());
            insert("opinion", o);
            return "true";
        });
        api.put("getMes", p -> list(where("message", m -> m.get("id").equals(p(p, "id"))), "id", "content"));
        api.put("getActivity", p -> page(list(t("activity"), "id", "picurl", "title"), p(p, "page")));
        api.put("getActivityInfo", p -> list(where("activity", a -> a.get("id").equals(p(p, "id"))), "id", "title", "content"));
        api.put("getTaocan", p -> list(t("taocan"), "id", "classname"));
    }
}
