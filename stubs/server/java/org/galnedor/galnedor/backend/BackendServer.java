// A stand-in for the app's backend (not the real server), used by the tests and the start command.
package org.galnedor.galnedor.backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;

/** In-memory backend: documents, categories and packages from backend-data.json; users and payments in memory. */
public class BackendServer {
    private static final int SIZE = 10;
    private static final long DAY = 86400000L;
    private static final String JSON = "application/json; charset=utf-8";
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final String url;
    private final Map<Integer, JsonObject> packages = new LinkedHashMap<>(), docs = new LinkedHashMap<>();
    private final List<JsonObject> categories = new ArrayList<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, String[]> facebookTokens = new HashMap<>();
    private final Set<String> completed = new HashSet<>();
    private final List<Tx> txs = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> queries = new HashMap<>();
    private int avatarVersion;

    private static class User {
        int id; String username, email, firstname = "", lastname = "", avatar, authKey, salt, hash, facebookId, avatarType;
        long created, updated; boolean facebook; byte[] avatarBytes;
    }

    private static class Tx {
        int id, userId, status, packageId, documentId; String paymentId; boolean premium; BigDecimal amount;
        long created, updated, start, end;
    }

    /** Ends a request with success 0: HTTP 200, or code 404. */
    @SuppressWarnings("serial")
    private static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private BackendServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend-data.json")) {
            if (in == null) throw new IOException("backend-data.json is not on the classpath");
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : data.getAsJsonArray("packages")) packages.put(id(e), e.getAsJsonObject());
            for (JsonElement e : data.getAsJsonArray("categories")) categories.add(e.getAsJsonObject());
            for (JsonElement e : data.getAsJsonArray("documents")) docs.put(id(e), e.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(null);
        server.start();
    }

    public static BackendServer start(int port) {
        try { return new BackendServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public String getUrl() { return url; }

    public void stop() { server.stop(0); }

    /** Marks a PayPal payment id as completed (the server cannot ask PayPal); completes its recorded transaction. */
    public synchronized void completePayment(String paymentId) {
        completed.add(paymentId);
        for (Tx t : txs) if (t.paymentId.equals(paymentId)) refresh(t);
    }

    /** Stands in for Facebook's token check: the token belongs to this person. */
    public synchronized void addFacebookToken(String accessToken, String name, String email) {
        facebookTokens.put(accessToken, new String[]{name, email});
    }

    /** The raw query string of the latest request to this path (null when it had none). */
    public synchronized String lastQuery(String path) {
        return queries.get(path);
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getUrl());
    }

    // ---- plumbing

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            queries.put(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = ex.getRequestBody().read(b)) > 0; ) buf.write(b, 0, n);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase().startsWith("application/x-www-form-urlencoded"))
                p.putAll(form(buf.toString("UTF-8")));
            JsonObject r;
            try {
                r = route(ex, ex.getRequestURI().getPath(), p, buf.toByteArray(), ct);
            } catch (Fail f) {
                send(ex, f.code, JSON, result(0, f.getMessage()).toString());
                return;
            }
            if (r != null) send(ex, 200, JSON, r.toString());
        } catch (Exception e) {
            send(ex, 500, JSON, result(0, "Server error: " + e).toString());
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private static Map<String, String> form(String s) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    /** A JSON object from key, value pairs. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonObject result(int success, String error) { return obj("success", success, "errorMessage", error); }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = result(1, "");
        if (data != null) o.add("data", data);
        return o;
    }

    private static Fail fail(String message) { return new Fail(200, message); }

    private static int id(JsonElement e) { return e.getAsJsonObject().get("id").getAsInt(); }

    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; }
    }

    private static String str(Map<String, String> p, String key) { return p.containsKey(key) ? p.get(key).trim() : ""; }

    // ---- routes

    private JsonObject route(HttpExchange ex, String path, Map<String, String> p, byte[] body, String ct) throws IOException {
        Fail notFound = new Fail(404, "Not found.");
        if (path.matches("/thumbnail/c?\\d+\\.png")) {
            boolean cat = path.charAt(11) == 'c';
            int n = num(path.substring(cat ? 12 : 11, path.length() - 4));
            if (cat ? n < 1 || n > categories.size() : !docs.containsKey(n)) throw notFound;
            send(ex, 200, "image/png", png(120, 160, Color.getHSBColor(n * 0.17f + (cat ? 0.5f : 0), 0.5f, 0.85f), -1));
            return null;
        }
        if (path.startsWith("/avatar/")) {
            User u = users.get(num(path.substring(8)));
            if (u == null || u.avatarBytes == null) throw notFound;
            send(ex, 200, u.avatarType, u.avatarBytes);
            return null;
        }
        String type = str(p, "type").toUpperCase();
        int typeNo = type.equals("BOOK") || type.equals("1") ? 1 : type.equals("STORY") || type.equals("2") ? 2 : 0;
        JsonArray a = new JsonArray();
        List<JsonObject> l = new ArrayList<>();
        User u;
        switch (path) {
            case "/category":
                for (JsonObject c : categories) if (type.isEmpty() || type.equals(c.get("type").getAsString()))
                    a.add(obj("id", c.get("id"), "display_name", c.get("display_name"), "thumbnail", url + "/thumbnail/c" + id(c) + ".png", "parent_id", c.get("parent_id")));
                return ok(a);
            case "/document/home":
                return ok(obj("truyen-moi", docs(sorted(2, false), 0), "sach-moi", docs(sorted(1, false), 0), "doc-nhieu-nhat", docs(sorted(0, true), 0)));
            case "/document/newest":
            case "/document/featured":
                return paged(sorted(typeNo, path.endsWith("featured")), p);
            case "/document/category":
                for (JsonObject d : sorted(0, false)) if (d.get("category_id").getAsInt() == num(str(p, "id"))) l.add(d);
                return paged(l, p);
            case "/document/search":
                String k = str(p, "keyword").toLowerCase();
                for (JsonObject d : sorted(0, false))
                    if ((d.get("display_name").getAsString() + "\n" + d.get("author").getAsString() + "\n" + d.get("tag").getAsString()).toLowerCase().contains(k)) l.add(d);
                JsonObject r = paged(l, p);
                r.addProperty("items", l.size());
                return r;
            case "/document/view":
                JsonObject d = doc(num(str(p, "id")));
                d.addProperty("view_count", d.get("view_count").getAsInt() + 1);
                return ok(null);
            case "/document/page":
                d = docs.get(num(str(p, "id")));
                int page = num(str(p, "page"));
                if (d == null || page < 0 || page >= d.get("number_pages").getAsInt()) throw notFound;
                send(ex, 200, "image/png", png(300, 400, Color.getHSBColor(page * 0.13f, 0.35f, 0.95f), page));
                return null;
            case "/terms":
                send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Terms and Conditions</h1><p>The books and stories are for "
                        + "your personal reading only.</p><p>Payments go through PayPal. A premium package opens all books for its "
                        + "period; a bought book can be read for a year.</p><p>We keep your details only to provide the service.</p></body></html>");
                return null;
            case "/user/login":
                u = find(str(p, "username"), false);
                if (u == null || !u.hash.equals(hash(u.salt, p.get("password")))) throw fail("Incorrect username or password.");
                return login(u);
            case "/user/login-facebook":
                return loginFacebook(str(p, "access_token"));
            case "/user/register":
                return register(p);
            case "/user/forgot-password":
                if (find(str(p, "email"), true) == null) throw fail("There is no user with this email address.");
                return ok(null);
            case "/user/change-password":
                u = user(p);
                if (!u.hash.equals(hash(u.salt, p.get("old_password")))) throw fail("Current password is incorrect.");
                String np = p.get("new_password");
                if (np == null || np.length() < 6) throw fail("New password should contain at least 6 characters.");
                setPassword(u, np);
                return ok(null);
            case "/user/update-profile":
                u = user(p);
                String email = str(p, "email");
                if (!validEmail(email)) throw fail("Email is not a valid email address.");
                if (find(email, true) != null && find(email, true) != u) throw fail("This email address has already been taken.");
                u.email = email;
                u.firstname = str(p, "first_name");
                u.lastname = str(p, "last_name");
                u.updated = System.currentTimeMillis();
                return ok(userJson(u));
            case "/user/avatar":
                return avatar(body, ct);
            case "/payment/verify":
                return verify(p);
            case "/payment/check":
                u = user(p);
                Tx last = null;
                for (Tx t : txs) if (t.userId == u.id && !t.premium && t.documentId == num(str(p, "documentId"))) last = t;
                if (last == null) throw fail("No payment for this document.");
                return ok(txJson(last));
            case "/payment/premium":
                Tx t = premium(user(p));
                if (t == null) throw fail("This account is not premium.");
                return ok(txJson(t));
            case "/payment/history":
            case "/payment/books":
                u = user(p);
                boolean books = path.endsWith("books");
                for (int i = txs.size() - 1; i >= 0; i--) {
                    t = txs.get(i);
                    if (t.userId != u.id || t.status != 1 || books && t.premium) continue;
                    JsonObject pk = packages.get(t.packageId), o = txJson(t);
                    if (books) o = obj("id", t.id, "document", docJson(docs.get(t.documentId)), "paid", t.amount.setScale(2).toPlainString(),
                            "start_at", date(t.start), "end_at", date(t.end), "isEnd", t.end < System.currentTimeMillis());
                    else if (t.premium) o.add("package_info", obj("id", pk.get("id"), "name", pk.get("name"), "price", pk.get("price")));
                    else o.add("book_info", docJson(docs.get(t.documentId)));
                    a.add(o);
                }
                return ok(a);
            default:
                throw notFound;
        }
    }

    // ---- documents

    private JsonObject doc(int id) {
        JsonObject d = docs.get(id);
        if (d == null) throw fail("Unknown document.");
        return d;
    }

    /** Documents of a type (0 = all), newest (highest id) first or by view count. */
    private List<JsonObject> sorted(int type, boolean byViews) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject d : docs.values()) if (type == 0 || d.get("type").getAsInt() == type) l.add(d);
        Comparator<JsonObject> c = Comparator.comparingInt(d -> d.get(byViews ? "view_count" : "id").getAsInt());
        l.sort(c.thenComparingInt(BackendServer::id).reversed());
        return l;
    }

    private JsonObject paged(List<JsonObject> l, Map<String, String> p) {
        JsonObject r = ok(docs(l, (Math.max(1, p.containsKey("page") ? num(p.get("page")) : 1) - 1) * SIZE));
        r.addProperty("total", (l.size() + SIZE - 1) / SIZE);
        return r;
    }

    private JsonArray docs(List<JsonObject> l, int from) {
        JsonArray a = new JsonArray();
        for (int i = from; i < Math.min(l.size(), from + SIZE); i++) a.add(docJson(l.get(i)));
        return a;
    }

    private JsonObject docJson(JsonObject d) {
        int id = id(d);
        String thumb = url + "/thumbnail/" + id + ".png";
        return obj("id", id, "document_id", id, "price", d.get("price"), "status", 1, "tag", d.get("tag"), "number_pages", d.get("number_pages"),
                "description", d.get("description"), "short_description", d.get("short_description"), "mobile_thumbnail", thumb, "thumbnail", thumb,
                "url", url + "/document/" + id, "file_type", "image", "display_name", d.get("display_name"), "type", d.get("type"),
                "channel", d.get("channel"), "author", d.get("author"), "link_down", "", "category_id", d.get("category_id"), "view_count", d.get("view_count"));
    }

    /** A solid PNG (no text); a page (>= 0) also gets a darker band whose place moves with the page. */
    private static byte[] png(int w, int h, Color c, int page) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.darker());
        if (page >= 0) g.fillRect(20, 20 + page * 40 % (h - 60), w - 40, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- users

    private User user(Map<String, String> p) {
        User u = users.get(num(str(p, "user_id")));
        if (u == null) throw fail("Unknown user.");
        return u;
    }

    private User find(String value, boolean byEmail) {
        for (User u : users.values()) if ((byEmail ? u.email : u.username).equalsIgnoreCase(value)) return u;
        return null;
    }

    private static boolean validEmail(String e) { return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    private String token() { return new BigInteger(128, random).toString(16); }

    private static String hash(String salt, String password) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private void setPassword(User u, String password) {
        u.salt = token();
        u.hash = hash(u.salt, password);
        u.updated = System.currentTimeMillis();
    }

    private User newUser(String username, String email, String password) {
        User u = new User();
        u.id = users.size() + 1;
        u.username = username;
        u.email = email;
        u.authKey = token();
        setPassword(u, password);
        u.created = u.updated;
        users.put(u.id, u);
        return u;
    }

    private JsonObject userJson(User u) {
        return obj("id", u.id, "username", u.username, "email", u.email, "firstname", u.firstname, "lastname", u.lastname, "avatar", u.avatar,
                "auth_key", u.authKey, "status", 10, "role", 10, "created_at", u.created / 1000, "updated_at", u.updated / 1000, "isLoginAsFacebook", u.facebook);
    }

    private JsonObject login(User u) {
        JsonObject r = result(1, "");
        r.add("user-data", userJson(u));
        r.addProperty("user-token", token());
        r.addProperty("is_premium", premium(u) != null);
        return r;
    }

    private JsonObject loginFacebook(String accessToken) {
        String[] person = facebookTokens.get(accessToken);
        if (person == null) throw fail("Invalid Facebook access token.");
        // Facebook's own token check yields a user id, but this stub has none, so it keys a
        // Facebook person by name and email joined with a newline; two tokens given the same name
        // and email log into the same account, and a changed name or email makes a new one.
        String fbId = person[0] + "\n" + person[1];
        for (User u : users.values()) if (fbId.equals(u.facebookId)) return login(u);
        String base = person[0].toLowerCase().replaceAll("[^a-z0-9_]", ""), name = base = base.length() < 3 ? "user" + base : base;
        for (int i = 2; find(name, false) != null; i++) name = base + i;
        User u = newUser(name, person[1], token());  // a random password: only Facebook logs this user in
        u.facebook = true;
        u.facebookId = fbId;
        String[] parts = person[0].trim().split("\\s+", 2);
        u.firstname = parts[0];
        u.lastname = parts.length > 1 ? parts[1] : "";
        return login(u);
    }

    private JsonObject register(Map<String, String> p) {
        String username = str(p, "username"), email = str(p, "email"), password = p.containsKey("password") ? p.get("password") : "";
        String[] e = !username.matches("\\w{3,32}") ? new String[]{"username", "Username must be 3-32 letters, digits or underscores."}
                : find(username, false) != null ? new String[]{"username", "This username has already been taken."}
                : !validEmail(email) ? new String[]{"email", "Email is not a valid email address."}
                : find(email, true) != null ? new String[]{"email", "This email address has already been taken."}
                : password.length() < 6 ? new String[]{"password", "Password should contain at least 6 characters."}
                : !password.equals(p.get("password_verify")) ? new String[]{"password_verify", "Passwords do not match."} : null;
        if (e == null) return login(newUser(username, email, password));
        JsonArray a = new JsonArray();
        a.add(e[1]);
        throw fail(obj(e[0], a).toString());
    }

    /** Parses the multipart body: a user_id field and a file part named avatar. */
    private JsonObject avatar(byte[] body, String ct) {
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b < 0) throw fail("Expected multipart/form-data.");
        String boundary = "\r\n--" + ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String s = "\r\n" + new String(body, StandardCharsets.ISO_8859_1), userId = "", type = null;
        byte[] file = null;
        for (int i = s.indexOf(boundary), next; i >= 0 && !s.startsWith("--", i + boundary.length()); i = next) {
            next = s.indexOf(boundary, i + boundary.length());
            if (next < 0) break;
            String part = s.substring(i + boundary.length(), next);
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String headers = part.substring(0, h).toLowerCase(), content = part.substring(h + 4);
            if (headers.contains("name=\"user_id\"")) userId = content.trim();
            if (headers.contains("name=\"avatar\"")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
                int t = headers.indexOf("content-type:");
                type = t < 0 ? "application/octet-stream" : part.substring(t + 13).split("\r\n")[0].trim();
            }
        }
        User u = users.get(num(userId));
        if (u == null) throw fail("Unknown user.");
        if (file == null || file.length == 0) throw fail("No avatar file was sent.");
        u.avatarBytes = file;
        u.avatarType = type;
        u.avatar = url + "/avatar/" + u.id + "?v=" + ++avatarVersion;
        u.updated = System.currentTimeMillis();
        return ok(new JsonPrimitive(u.avatar));
    }

    // ---- payments

    private static String date(long t) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)); }

    /** The user's current premium transaction (completed, end in the future; the latest ending), or null. */
    private Tx premium(User u) {
        Tx best = null;
        for (Tx t : txs)
            if (t.userId == u.id && t.premium && t.status == 1 && t.end > System.currentTimeMillis() && (best == null || t.end >= best.end)) best = t;
        return best;
    }

    /** Completes a created transaction whose payment id was marked completed. */
    private void refresh(Tx t) {
        if (t.status != 0 || !completed.contains(t.paymentId)) return;
        Tx current = t.premium ? premium(users.get(t.userId)) : null;
        t.updated = t.start = System.currentTimeMillis();
        if (current != null && current.end > t.start) t.start = current.end;
        t.end = t.start + (t.premium ? packages.get(t.packageId).get("days").getAsLong() : 365) * DAY;
        t.status = 1;
    }

    private JsonObject verify(Map<String, String> p) {
        String paymentId = str(p, "paymentId"), type = str(p, "type");
        if (paymentId.isEmpty()) throw fail("Missing paymentId.");
        User u = user(p);
        for (Tx t : txs) if (t.paymentId.equals(paymentId)) {
            if (t.userId != u.id) throw fail("This payment belongs to another user.");
            refresh(t);
            return ok(txJson(t));
        }
        Tx t = new Tx();
        if (type.equals("USER_PAY")) {
            JsonObject pk = packages.get(num(str(p, "package")));
            if (pk == null) throw fail("Unknown package.");
            t.premium = true;
            t.packageId = id(pk);
            t.amount = new BigDecimal(pk.get("price").getAsString());
        } else if (type.equals("BOOK_PAY")) {
            JsonObject d = doc(num(str(p, "documentId")));
            t.documentId = id(d);
            t.amount = d.get("price").getAsBigDecimal();
        } else throw fail("Unknown payment type.");
        t.id = txs.size() + 1;
        t.userId = u.id;
        t.paymentId = paymentId;
        t.created = t.updated = t.start = t.end = System.currentTimeMillis();
        txs.add(t);
        refresh(t);
        return ok(txJson(t));
    }

    private JsonObject txJson(Tx t) {
        return obj("id", t.id, "user_id", t.userId, "status", t.status, "amount", t.amount, "transaction_id", t.paymentId,
                "payment_type", t.premium ? "user-premium" : "book-payment", "package_id", t.packageId, "document_id", t.documentId,
                "created_at", date(t.created), "updated_at", date(t.updated), "start_pay", date(t.start), "end_pay", date(t.end));
    }
}
