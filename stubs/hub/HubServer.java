/*
 * Stand-in for the company's hub server (the real one can't be had here). It speaks the protocol the
 * app uses (the action in the form or multipart body, or in the query string of a GET; JSON replies;
 * raw bytes for file downloads; update files under /publish/) over HTTPS on 127.0.0.1, on every path of
 * every host, and does the work on its own state (HubData), loaded from stubs/hub/seed.json.
 */
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HubServer extends HubData {

    private static HubServer instance;
    private final String seed;
    private final SecureRandom random = new SecureRandom();
    /** Where the stand-in listens. */
    public InetSocketAddress address;

    private HubServer(String seed) { this.seed = seed; }

    /** Starts the stand-in once per JVM (port: -Dhub.port, default 443; seed: -Dhub.seed) and returns it. */
    public static synchronized HubServer ensureStarted() {
        if (instance == null) {
            try {
                HubServer h = new HubServer(System.getProperty("hub.seed", "stubs/hub/seed.json"));
                h.reset();
                int port = Integer.getInteger("hub.port", 443);
                String dir = System.getProperty("hub.tls", "stubs/hub/tls");
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(dir + "/server.p12")) { ks.load(in, "changeit".toCharArray()); }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, "changeit".toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                // sets up the JDK's TLS classes now, before Robolectric puts Conscrypt first among the providers
                // (their first use fails then: Conscrypt refuses the JDK's binary EC curves)
                ssl.createSSLEngine();
                // the address the hosts file gives the hub's host (-Dhub.host overrides; no hosts file: 127.0.0.1)
                String host = System.getProperty("hub.host",
                        System.getProperty("jdk.net.hosts.file") != null ? "service.vendor.example" : "127.0.0.1");
                HttpsServer server = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getByName(host), port), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", h::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "hub");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                h.address = server.getAddress();
                instance = h;
            } catch (Exception e) {
                throw new IllegalStateException("hub stand-in did not start", e);
            }
        }
        return instance;
    }

    /** Reloads the seed: sessions, uploads, check-ins and every change are dropped. */
    public synchronized void reset() {
        try {
            load(seed);
        } catch (Exception e) {
            throw new IllegalStateException("cannot load seed " + seed, e);
        }
    }

    public static void main(String[] args) {
        ensureStarted();
        System.out.println("hub stand-in listening on " + instance.address + " (Ctrl-C stops it)");
    }

    // ---------------------------------------------------------------- HTTP

    /** A reply: HTTP code, content type, body. */
    private static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, byte[]> uploads = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/form-data")) multipart(body, ct, p, uploads);
            else form(new String(body, StandardCharsets.UTF_8), p);
            String path = ex.getRequestURI().getPath();
            if (p.containsKey("action")) {
                synchronized (this) { r = dispatch(p, uploads); }
            } else if (path.startsWith("/publish/")) {
                synchronized (this) { r = publish(path.substring("/publish/".length())); }
            } else {
                r = json(o("status", 2, "message", "No action"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            out.write(r.body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            p.putIfAbsent(k, v);
        }
    }

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** multipart/form-data: text parts into p (field names such as data[status] kept as they are), file parts into uploads. */
    private static void multipart(byte[] body, String ct, Map<String, String> p, Map<String, byte[]> uploads) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;                                            // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2);   // minus the CRLF before the delimiter
            Matcher n = NAME.matcher(head), f = FILENAME.matcher(head);
            if (n.find()) {
                if (f.find()) {
                    p.putIfAbsent(n.group(1), f.group(1));
                    uploads.put(n.group(1), value);
                } else {
                    p.putIfAbsent(n.group(1), new String(value, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Reply json(Map<String, Object> m) {
        StringBuilder sb = new StringBuilder();
        json(m, sb);
        return new Reply(200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = o("status", 1);
        m.putAll(o(kv));
        return m;
    }

    private static Map<String, Object> err(String message) { return o("status", 2, "message", message); }

    // ---------------------------------------------------------------- updates: /publish/<package>, /publish/apk/<name>-<version>.apk

    private Reply publish(String rest) throws Exception {
        Matcher apk = Pattern.compile("apk/(.+)-(\\d+)\\.apk").matcher(rest);
        if (apk.matches()) {
            for (Map.Entry<String, Integer> e : published.entrySet()) {
                String pkg = e.getKey();
                if ((pkg.equals(apk.group(1)) || pkg.endsWith("." + apk.group(1))) && e.getValue() == Integer.parseInt(apk.group(2)))
                    return new Reply(200, "application/vnd.android.package-archive", apk(pkg, e.getValue()));
            }
            return text(404, "No such file");
        }
        Integer v = published.get(rest);
        return v == null ? text(404, "No such package") : text(200, v + "\n");
    }

    /** A small zip (what an APK is) naming the package and version. */
    private static byte[] apk(String pkg, int version) throws Exception {
        // The reply is a valid zip, but it holds only a text manifest naming the package and
        // version code, with no AndroidManifest.xml or app code, so Android's package installer
        // would refuse it as an APK; a client can only read the package and version back out of
        // it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nPackage: " + pkg + "\nVersion-Code: " + version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- the hub actions

    private Reply dispatch(Map<String, String> p, Map<String, byte[]> uploads) throws Exception {
        String action = p.get("action");
        actions.add(action);
        lastRequests.put(action, new LinkedHashMap<>(p));
        if (action.equals("preauth")) return json(preauth(p.get("user")));
        if (action.equals("auth")) return json(auth(p.get("user"), p.get("pass")));
        Long worker = sessions.get(String.valueOf(p.get("key")));
        User u = worker == null ? null : users.get(worker);
        if (action.equals("downloadFile") || action.equals("getImage")) {
            if (u == null) return text(401, "Invalid session key");
            FileRec f = fileOf(u, p.get(action.equals("getImage") ? "file_id" : "document"));
            return f == null ? text(404, "No such file") : new Reply(200, f.contentType, f.bytes);
        }
        if (u == null) return json(o("status", 0, "message", "Invalid session key"));
        return json(action(action, u, p, uploads));
    }

    private Map<String, Object> action(String action, User u, Map<String, String> p, Map<String, byte[]> uploads) throws Exception {
        Company co = companies.get(u.company);
        switch (action) {
            case "logout":
                sessions.remove(p.get("key"));
                return ok();
            case "enterLocation": {
                Site s = siteOf(u, p.get("location"));
                if (s == null) return err("No such site");
                if (u.arenaId != 0 && u.arenaId != s.id) return err("Already checked in at site " + u.arenaId);
                u.arenaId = s.id;
                checkin(u, s, true, p);
                if ("1".equals(p.get("update_coordinates"))) {
                    setField(s, "WGS-84 Lat", p.getOrDefault("lat", ""));
                    setField(s, "WGS-84 Lon", p.getOrDefault("lon", ""));
                }
                return ok();
            }
            case "leaveLocation": {
                Site s = siteOf(u, p.get("location"));
                if (s == null || u.arenaId != s.id) return err("Not checked in at site " + p.get("location"));
                u.arenaId = 0;
                checkin(u, s, false, p);
                return ok();
            }
            case "getUserLocation":
                return ok("arena_id", u.arenaId);
            case "updateLocationCoordinates": {
                Site s = siteOf(u, p.get("location"));
                if (s == null) return err("No such site");
                setField(s, "WGS-84 Lat", p.getOrDefault("lat", ""));
                setField(s, "WGS-84 Lon", p.getOrDefault("lon", ""));
                return ok();
            }
            case "getPriorities":
                return ok("priorities", List.of(co.priorities));
            case "getCancellationReasons": {
                List<Object> l = new ArrayList<>();
                for (Reason r : co.reasons) l.add(o("id", r.id, "description", "en".equals(p.get("language")) ? r.en : r.fi, "code", r.code));
                return ok("reasons", l);
            }
            case "getJobPackageStatusList": {
                List<Object> l = new ArrayList<>();
                for (Status s : co.statuses) l.add(o("id", s.id, "order", s.order, "flags", s.flags, "names", o("fi", s.fi, "en", s.en)));
                return ok("list", o("id", co.statusListId, "statuses", l));     // "list" is the last member
            }
            case "getLocations": {
                // every site with a package of the worker, plus the sites the app holds (have_ids); always the full data
                List<Object> l = new ArrayList<>();
                List<String> have = Arrays.asList(String.valueOf(p.get("have_ids")).split(","));
                for (Site s : sites.values())
                    if (s.company == u.company && (!packages(s.id, u.id).isEmpty() || have.contains(Long.toString(s.id))))
                        l.add(siteJson(s, u.id));
                return ok("locations", l);
            }
            case "getLocation": {
                Site s = siteOf(u, p.get("id"));
                return s == null ? err("No such site") : ok("location", siteJson(s, u.id));
            }
            case "getSiteNew": {
                Site s = siteOf(u, p.get("id"));
                return s == null ? err("No such site") : ok("site", o("id", s.id, "jobs", List.of(itemJson(items.get(s.detailsItem)))));
            }
            case "getSitesMiniNew":
                return search(u, p);
            case "getPackage": {
                Item it = item(u, p.get("id"));
                if (it == null || it.pkgId == 0) return err("No such package");
                List<Object> qs = new ArrayList<>();
                for (Quote q : quotes.values()) if (q.pkg == it.pkgId) qs.add(quoteJson(q));
                Map<String, Object> m = itemJson(it);
                m.put("data", o("quotes", qs));
                return ok("package", List.of(m));
            }
            case "getPriceListRows": {
                if (!u.admin) return err("No admin");
                List<Object> l = new ArrayList<>();
                for (Quote q : quotes.values())
                    if (q.company == u.company && q.pkg == 0 && (!p.containsKey("visibility") || q.visibility == num(p.get("visibility"))))
                        l.add(quoteJson(q));
                return ok("rows", l);
            }
            case "addPriceListRow": {
                Quote q = new Quote();
                q.visibility = (int) num(p.get("visibility"));
                if (q.visibility != 0) {
                    Item pkg = item(u, p.get("package_id"));
                    if (pkg == null || pkg.pkgId == 0) return err("No such package");
                    q.pkg = pkg.pkgId;
                }
                q.id = next(quotes, 1);
                q.company = u.company;
                quotes.put(q.id, q);
                setQuote(q, p);
                return ok("id", q.id);
            }
            case "updatePriceListRow": {
                Quote q = quotes.get(num(p.get("id")));
                if (q == null || q.company != u.company) return err("No such row");
                if (p.containsKey("amount")) q.amount = Double.parseDouble(p.get("amount"));
                if (p.containsKey("visibility")) q.visibility = (int) num(p.get("visibility"));
                setQuote(q, p);
                return ok();
            }
            case "addToken":
                if (!u.tokens.contains(p.get("token"))) u.tokens.add(p.get("token"));
                return ok();
            case "copyItem": {
                Item src = item(u, p.get("item"));
                if (src == null) return err("No such item");
                Map<String, Object> data = copy(src, src.parent, "1".equals(p.get("include_responses")), new HashMap<>(), true);
                data.put("old_item_id", Long.parseLong(p.get("item")));
                return ok("data", data);
            }
            case "copyTask": {
                Task src = task(u, p.get("taskId"));
                if (src == null) return err("No such task");
                Task c = copyTask(src, src.item, !"1".equals(p.get("skip_response")));
                c.ordernum = tasksOf(src.item).size();
                return ok("task", o("id", c.id, "job", c.item));
            }
            case "updateTaskNew": {
                Task t = task(u, p.get("id"));
                if (t == null) return err("No such task");
                if (p.containsKey("data[name]")) t.name = p.get("data[name]");
                if (p.containsKey("data[ordernum]")) t.ordernum = (int) num(p.get("data[ordernum]"));
                if (p.containsKey("data[comment]")) t.comment = p.get("data[comment]");
                if (p.containsKey("data[completed]")) t.completedOn = num(p.get("data[completed]"));
                if (p.containsKey("data[response]")) answer(t, p.get("data[response]"), u);
                t.lastModified = now();
                return ok();
            }
            case "updateJobName":
            case "updateJobNew":
            case "updatePackageNew":
            case "deleteJob": {
                Item it = item(u, p.get("id"));
                if (it == null) return err("No such item");
                if (action.equals("deleteJob")) delete(it);
                if (p.containsKey("name")) it.name = p.get("name");
                if (p.containsKey("data[name]")) it.name = p.get("data[name]");
                if (p.containsKey("data[ordernum]")) it.ordernum = (int) num(p.get("data[ordernum]"));
                if (p.containsKey("cancellationreason")) it.cancellationReason = (int) num(p.get("cancellationreason"));
                if (p.containsKey("data[status]")) {
                    int s = (int) num(p.get("data[status]"));
                    boolean custom = co.statuses.stream().anyMatch(st -> st.id == s);
                    if (custom) it.customStatus = s;
                    else { it.status = s; it.customStatus = 0; }
                    if (s == 4) it.realEnd = now();
                    if (s == 1 && it.realStart == 0) it.realStart = now();
                }
                return ok();
            }
            case "deleteTask": {
                Task t = task(u, p.get("id"));
                if (t == null) return err("No such task");
                t.deleted = true;
                return ok();
            }
            case "updateFileDesc": {
                FileRec f = fileOf(u, p.get("file_id"));
                if (f == null) return err("No such file");
                f.description = p.get("description");
                return ok();
            }
            case "uploadFile":
                return upload(u, p, uploads.get("file"));
            case "createTicket": {
                Site s = siteOf(u, p.get("ticket_site_id"));
                if (s == null) return err("No such site");
                Ticket t = new Ticket();
                t.id = next(tickets, 1);
                t.site = s.id;
                t.creator = u.id;
                t.worker = num(p.get("worker")) > 0 ? num(p.get("worker")) : u.id;
                t.name = String.valueOf(p.get("name"));
                t.description = p.getOrDefault("data[description]", "");
                t.priority = (int) num(p.get("priority"));
                t.deadline = time(p.get("deadline"));
                t.startdate = time(p.get("startdate"));
                t.startReq = time(p.get("startdateRequirement"));
                t.created = t.modified = now();
                tickets.put(t.id, t);
                ticketItem(t);
                return ok("id", t.id);
            }
            case "getTicket": {
                Ticket t = ticket(u, p.get("ticket_id"));
                return t == null ? err("No such ticket") : ok("ticket", List.of(ticketJson(t)));
            }
            case "getTickets": {
                // grouped by site: an array of arrays
                Map<Long, List<Object>> bySite = new LinkedHashMap<>();
                for (Ticket t : tickets.values()) {
                    boolean open = t.status == 0 || t.status == 1 || t.status == 3;
                    if (!t.deleted && t.worker == u.id && sites.get(t.site).company == u.company && (open || !"1".equals(p.get("openonly"))))
                        bySite.computeIfAbsent(t.site, k -> new ArrayList<>()).add(ticketJson(t));
                }
                return ok("tickets", new ArrayList<Object>(bySite.values()));
            }
            case "updateTicket": {
                Ticket t = ticket(u, p.get("id"));
                if (t == null) return err("No such ticket");
                if (p.containsKey("data[ticket_site_id]") && siteOf(u, p.get("data[ticket_site_id]")) != null)
                    t.site = items.get(t.item).site = num(p.get("data[ticket_site_id]"));
                if (p.containsKey("data[deadline]")) t.deadline = time(p.get("data[deadline]"));
                if (p.containsKey("data[status]")) t.status = (int) num(p.get("data[status]"));
                if (p.containsKey("priority")) t.priority = (int) num(p.get("priority"));
                if (t.status == -1) t.deleted = true;
                t.modified = now();
                return ok();
            }
            default:
                return err("Unknown action " + action);
        }
    }

    // ---------------------------------------------------------------- auth

    private Map<String, Object> preauth(String name) {
        byte[] c = new byte[16];
        random.nextBytes(c);
        String challenge = Base64.getEncoder().encodeToString(c);
        User u = user(name);
        if (u != null) u.challenge = challenge;
        return o("status", 1, "challenge", challenge, "salt", u != null ? u.salt : hex(c).substring(0, 8));
    }

    /** pass must be md5hex(base64decode(challenge) + md5hex(salt + password)), the challenge used once. */
    private Map<String, Object> auth(String name, String pass) throws Exception {
        User u = user(name);
        if (u == null || u.challenge == null) return o("status", 0, "message", "Login failed");
        byte[] c = Base64.getDecoder().decode(u.challenge);
        u.challenge = null;
        byte[] h = u.hash.getBytes(StandardCharsets.US_ASCII);
        byte[] both = Arrays.copyOf(c, c.length + h.length);
        System.arraycopy(h, 0, both, c.length, h.length);
        if (!hex(MessageDigest.getInstance("MD5").digest(both)).equals(pass)) return o("status", 0, "message", "Login failed");
        byte[] k = new byte[16];
        random.nextBytes(k);
        String key = hex(k);
        sessions.put(key, u.id);
        return o("status", 1, "key", key, "worker_id", u.id, "company", u.company);
    }

    private User user(String name) {
        for (User u : users.values()) if (u.user.equals(name)) return u;
        return null;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- look-ups within the user's company

    private static long num(String s) {
        try {
            return s == null || s.trim().isEmpty() ? 0 : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Site siteOf(User u, String id) {
        Site s = sites.get(num(id));
        return s != null && s.company == u.company ? s : null;
    }

    /** An item by the id the app sends: its own id, or a package's real id (1000..9999, also "id - 1000000"). */
    private Item item(User u, String id) {
        long v = num(id);
        Item it = items.get(v >= 1000 && v <= 9999 ? 1000000 + v : v);
        return it != null && !it.deleted && sites.get(it.site).company == u.company ? it : null;
    }

    private Task task(User u, String id) {
        Task t = tasks.get(num(id));
        return t != null && !t.deleted && item(u, Long.toString(t.item)) != null ? t : null;
    }

    private FileRec fileOf(User u, String id) {
        FileRec f = files.get(num(id));
        return f != null && sites.get(items.get(f.item).site).company == u.company ? f : null;
    }

    private Ticket ticket(User u, String id) {
        Ticket t = tickets.get(num(id));
        return t != null && !t.deleted && sites.get(t.site).company == u.company ? t : null;
    }

    // ---------------------------------------------------------------- the work

    private void checkin(User u, Site s, boolean in, Map<String, String> p) {
        CheckIn c = new CheckIn();
        c.worker = u.id; c.site = s.id; c.in = in;
        c.tstamp = p.containsKey("tstamp") ? num(p.get("tstamp")) : now();
        c.lat = p.get("lat"); c.lon = p.get("lon");
        checkins.add(c);
    }

    /** getSitesMiniNew: the company's sites whose fields contain the query, page (0-based) of limit. */
    private Map<String, Object> search(User u, Map<String, String> p) {
        String q = p.getOrDefault("q", "").trim().toLowerCase();
        List<Site> hits = new ArrayList<>();
        for (Site s : sites.values()) {
            if (s.company != u.company) continue;
            StringBuilder all = new StringBuilder();
            for (String f : INFO) all.append(field(s, f)).append('\n');
            if (all.toString().toLowerCase().contains(q)) hits.add(s);
        }
        int limit = (int) num(p.get("limit")), page = (int) num(p.get("page"));
        int from = limit > 0 ? Math.min(hits.size(), page * limit) : 0;
        int to = limit > 0 ? Math.min(hits.size(), from + limit) : hits.size();
        List<Object> l = new ArrayList<>();
        for (Site s : hits.subList(from, to)) l.add(o("id", s.id, "jobs", List.of(itemJson(items.get(s.detailsItem)))));
        int pages = limit > 0 ? Math.max(1, (hits.size() + limit - 1) / limit) : 1;
        return ok("sites", l, "pages", pages, "total", hits.size());
    }

    private void setQuote(Quote q, Map<String, String> p) {
        if (p.containsKey("name")) q.name = p.get("name");
        if (p.containsKey("description")) q.description = p.get("description");
        if (p.containsKey("price")) q.price = Double.parseDouble(p.get("price"));
        if (p.containsKey("vat")) q.vat = num(p.get("vat"));
        if (p.containsKey("unit")) q.unit = p.get("unit");
        q.timestamp = now();
    }

    /** Stores a task's answer as updateTaskNew sends it (see the app's getTaskResponse). */
    private void answer(Task t, String r, User u) {
        if (t.type.equals("measurement")) {
            // Kept as sent: the app's analyzer card reads the "success"/"fail" prefix back.
            t.completed = r.startsWith("success|") ? 1 : 0;
            t.response = r;
        } else {
            t.response = r;
            t.completed = t.completedOn > 0 || !r.isEmpty() ? 1 : 0;
        }
        if (t.type.equals("select") || t.type.equals("dynamicSelect"))
            for (String v : r.split("\\|"))
                if (!v.isEmpty() && t.options.stream().noneMatch(o -> o.value.equals(v))) t.options.add(new Option(v, v));
        if (t.completed == 1) {
            t.completedBy = u.id;
            if (t.completedOn == 0) t.completedOn = now();
        } else {
            t.completedBy = 0;
            t.completedOn = 0;
        }
    }

    /** Copies an item tree; returns copyItem's data: new_item_id, tasks [{old_task_id,new_task_id}], jobs [...]. */
    private Map<String, Object> copy(Item src, long parent, boolean responses, Map<Long, Long> taskIds, boolean top) {
        int order = src.ordernum;
        if (top) for (Item i : children(parent)) if (i.site == src.site) order = Math.max(order, i.ordernum + 1);
        Item c = newItem(src.site, parent, src.name);
        if (src.pkgId != 0) {
            items.remove(c.id);
            c.pkgId = newPackageId();
            c.id = 1000000 + c.pkgId;
            items.put(c.id, c);
        }
        c.worker = src.worker; c.type = src.type; c.unit = src.unit; c.comment = src.comment; c.priority = src.priority;
        c.copyable = src.copyable; c.plannedStart = src.plannedStart; c.deadline = src.deadline; c.realQty = src.realQty;
        c.ordernum = order;
        c.forValues.addAll(src.forValues);
        List<Object> ts = new ArrayList<>();
        for (Task t : tasksOf(src.id)) {
            Task n = copyTask(t, c.id, responses);
            taskIds.put(t.id, n.id);
            ts.add(o("old_task_id", t.id, "new_task_id", n.id));
        }
        c.parentTaskId = taskIds.getOrDefault(src.parentTaskId, src.parentTaskId);
        List<Object> js = new ArrayList<>();
        for (Item ch : children(src.id)) js.add(copy(ch, c.id, responses, taskIds, false));
        return o("old_item_id", src.id, "new_item_id", c.id, "tasks", ts, "jobs", js);
    }

    private Task copyTask(Task src, long item, boolean responses) {
        Task n = newTask(item, src.type, src.name, src.ordernum);
        n.inputType = src.inputType; n.description = src.description; n.optional = src.optional; n.multiple = src.multiple;
        for (Option op : src.options) n.options.add(new Option(op.value, op.description));
        n.valueType.putAll(src.valueType);
        if (responses) {
            n.response = src.response; n.completed = src.completed; n.completedOn = src.completedOn;
            n.completedBy = src.completedBy; n.comment = src.comment;
        }
        n.lastModified = now();
        return n;
    }

    private void delete(Item it) {
        it.deleted = true;
        for (Item c : children(it.id)) delete(c);
    }

    /** uploadFile: a new file on a task or an item, or a new revision of file_id; replies with its id. */
    private Map<String, Object> upload(User u, Map<String, String> p, byte[] bytes) {
        if (bytes == null) return err("No file");
        FileRec f;
        if (p.containsKey("file_id")) {
            f = fileOf(u, p.get("file_id"));
            if (f == null) return err("No such file");
            f.revision++;
        } else {
            f = new FileRec();
            if (p.containsKey("task")) {
                Task t = task(u, p.get("task"));
                if (t == null) return err("No such task");
                f.task = t.id;
                f.item = t.item;
            } else {
                Item it = item(u, p.get("item"));
                if (it == null) return err("No such item");
                f.item = it.id;
            }
            f.id = next(files, 1);
            f.revision = 1;
            files.put(f.id, f);
        }
        f.name = p.getOrDefault("name", p.get("file"));
        f.description = p.getOrDefault("description", "");
        String type = p.getOrDefault("mimetype", "unknown");
        f.contentType = type.equals("unknown") ? "application/octet-stream" : type;
        f.bytes = bytes;
        f.tstamp = now();
        return ok("files", List.of(f.id));
    }
}
