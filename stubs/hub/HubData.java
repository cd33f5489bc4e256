/*
 * Stand-in for the company's hub server (not the real one): its state, the seed loader and the JSON
 * shapes the app's parsers read. HubServer serves this state over HTTPS.
 */
package hub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The hub's data. Every field is plain Java so tests (in or out of the Robolectric sandbox) can read it. */
public class HubData {

    public static class User {
        public long id, company, arenaId;       // arenaId: the site the worker is checked in at, 0 = none
        public String user, salt, hash, firstName, lastName;  // hash = md5hex(salt + password)
        public boolean admin;
        public String challenge;                // last preauth challenge (base64), used once by auth
        public final List<String> tokens = new ArrayList<>();
    }

    public static class Status { public int id, order, flags; public String fi, en; }

    public static class Reason { public int id; public String code, fi, en; }

    public static class Company {
        public long id, statusListId;
        public String name;
        public final List<String> priorities = new ArrayList<>();
        public final List<Status> statuses = new ArrayList<>();
        public final List<Reason> reasons = new ArrayList<>();
    }

    /** A site. Its fields live in the tasks of its "Basic information" item (detailsItem). */
    public static class Site {
        public long id, company, detailsItem;
        public final Map<String, Long> info = new LinkedHashMap<>();   // field name -> task id
    }

    /** An item: a package (pkgId != 0, id = 1000000 + pkgId), a job under one, a site's details item or a ticket's item. */
    public static class Item {
        public long id, pkgId, parent, site, worker, ticket, parentTaskId;
        public long plannedStart, deadline, realStart, realEnd, created;
        public double realQty;
        public String name = "", type = "", unit = "", comment = "";
        public int status, customStatus, cancellationReason, ordernum, priority, copyable;
        public boolean deleted;
        public final List<String> forValues = new ArrayList<>();
    }

    public static class Option {
        public String value, description;
        public Option(String v, String d) { value = v; description = d; }
    }

    public static class Task {
        public long id, item, completedOn, completedBy, lastModified;
        public String type = "input", inputType = "", name = "", description = "", comment = "", response = "";
        public int optional, completed, multiple, ordernum;
        public boolean deleted;
        public final List<Option> options = new ArrayList<>();
        public final Map<String, Object> valueType = new LinkedHashMap<>();
    }

    public static class FileRec {
        public long id, task, item, tstamp;
        public int revision;
        public String name = "", description = "", contentType = "application/octet-stream";
        public byte[] bytes = new byte[0];
    }

    public static class Ticket {
        public long id, creator, worker, site, item, created, modified, deadline, startdate, startReq;
        public String name = "", description = "";
        public int status, priority;
        public boolean deleted;
    }

    /** A price-list row: a package's quote (pkg = real package id) or a company template (pkg = 0). */
    public static class Quote {
        public long id, company, pkg, timestamp;
        public double amount, price, vat;
        public String description = "", identifier = "", material = "", name = "", stage = "", unit = "";
        public int visibility;
    }

    public static class CheckIn {
        public long worker, site, tstamp;
        public boolean in;
        public String lat, lon;
    }

    public final Map<Long, Company> companies = new LinkedHashMap<>();
    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<String, Long> sessions = new LinkedHashMap<>();   // key -> worker id
    public final Map<Long, Site> sites = new LinkedHashMap<>();
    public final Map<Long, Item> items = new LinkedHashMap<>();
    public final Map<Long, Task> tasks = new LinkedHashMap<>();
    public final Map<Long, FileRec> files = new LinkedHashMap<>();
    public final Map<Long, Ticket> tickets = new LinkedHashMap<>();
    public final Map<Long, Quote> quotes = new LinkedHashMap<>();
    public final List<CheckIn> checkins = new ArrayList<>();
    public final Map<String, Integer> published = new LinkedHashMap<>();   // package name -> version code
    /** Parameters of the last request per action (file parts as their file name), and every action in order. */
    public final Map<String, Map<String, String>> lastRequests = new LinkedHashMap<>();
    public final List<String> actions = new ArrayList<>();

    static final String[] INFO = {"Name", "ID", "Address", "Zipcode", "City", "Country", "WGS-84 Lat", "WGS-84 Lon", "Description"};
    static final String[] INFO_KEYS = {"name", "code", "address", "zip", "city", "country", "lat", "lon", "description"};

    // ---------------------------------------------------------------- seed

    /** Clears the state and loads it from a seed file. */
    public synchronized void load(String seedPath) throws Exception {
        for (Map<?, ?> m : List.of(companies, users, sessions, sites, items, tasks, files, tickets, quotes, published, lastRequests))
            m.clear();
        checkins.clear();
        actions.clear();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        for (JSONObject c : objs(seed, "companies")) {
            Company co = new Company();
            co.id = c.getLong("id");
            co.name = c.getString("name");
            co.statusListId = c.optLong("statusList");
            for (String p : strs(c, "priorities")) co.priorities.add(p);
            for (JSONObject s : objs(c, "statuses")) {
                Status st = new Status();
                st.id = s.getInt("id"); st.order = s.optInt("order"); st.flags = s.optInt("flags");
                st.fi = s.getString("fi"); st.en = s.getString("en");
                co.statuses.add(st);
            }
            for (JSONObject r : objs(c, "reasons")) {
                Reason re = new Reason();
                re.id = r.getInt("id"); re.code = r.getString("code"); re.fi = r.getString("fi"); re.en = r.getString("en");
                co.reasons.add(re);
            }
            for (JSONObject q : objs(c, "templates")) quote(q, co.id, 0, 0);
            companies.put(co.id, co);
        }
        for (JSONObject u : objs(seed, "users")) {
            User us = new User();
            us.id = u.getLong("id"); us.user = u.getString("user"); us.company = u.getLong("company");
            us.salt = u.getString("salt"); us.hash = u.getString("hash");
            us.firstName = u.optString("firstName"); us.lastName = u.optString("lastName");
            us.admin = u.optBoolean("admin");
            users.put(us.id, us);
        }
        for (JSONObject s : objs(seed, "sites")) {
            Site si = new Site();
            si.id = s.getLong("id");
            si.company = s.getLong("company");
            sites.put(si.id, si);
            for (JSONObject p : objs(s, "packages")) item(p, si.id, 0);
        }
        for (JSONObject s : objs(seed, "sites")) {     // after the seeded ids, so new ids don't clash
            Site si = sites.get(s.getLong("id"));
            Item info = newItem(si.id, si.id, "Basic information");
            si.detailsItem = info.id;
            for (int i = 0; i < INFO.length; i++) {
                Task t = newTask(info.id, "input", INFO[i], i + 1);
                t.response = s.has(INFO_KEYS[i]) ? s.get(INFO_KEYS[i]).toString() : "";
                t.completed = t.response.isEmpty() ? 0 : 1;
                si.info.put(INFO[i], t.id);
            }
        }
        for (JSONObject t : objs(seed, "tickets")) {
            Ticket ti = new Ticket();
            ti.id = t.getLong("id"); ti.site = t.getLong("site");
            ti.worker = t.getLong("worker"); ti.creator = t.optLong("creator", ti.worker);
            ti.name = t.getString("name"); ti.description = t.optString("description");
            ti.status = t.optInt("status"); ti.priority = t.optInt("priority");
            ti.created = time(t.optString("created")); ti.modified = time(t.optString("modified", t.optString("created")));
            ti.deadline = time(t.optString("deadline")); ti.startdate = time(t.optString("startdate"));
            ti.startReq = time(t.optString("startdateRequirement"));
            tickets.put(ti.id, ti);
            ticketItem(ti);
        }
        JSONObject pub = seed.optJSONObject("publish");
        if (pub != null)
            for (java.util.Iterator<String> it = pub.keys(); it.hasNext(); ) {
                String k = it.next();
                published.put(k, pub.getInt(k));
            }
    }

    private Item item(JSONObject j, long site, long parent) throws Exception {
        Item it = new Item();
        if (parent == 0) {          // a package: real id 1000..9999, the app knows it as "100" + id
            it.pkgId = j.getLong("id");
            it.id = 1000000 + it.pkgId;
        } else {
            it.id = j.getLong("id");
        }
        it.parent = parent; it.site = site;
        it.worker = j.optLong("worker");
        it.name = j.getString("name"); it.type = j.optString("type"); it.unit = j.optString("unit");
        it.comment = j.optString("comment");
        it.status = j.optInt("status"); it.customStatus = j.optInt("customStatus");
        it.ordernum = j.optInt("ordernum"); it.priority = j.optInt("priority"); it.copyable = j.optInt("copyable");
        it.plannedStart = time(j.optString("plannedStart")); it.deadline = time(j.optString("deadline"));
        it.created = time(j.optString("created", "2024-01-01 08:00:00"));
        it.parentTaskId = j.optLong("parentTaskId");
        for (String v : strs(j, "forValues")) it.forValues.add(v);
        items.put(it.id, it);
        for (JSONObject t : objs(j, "tasks")) task(t, it.id);
        for (JSONObject f : objs(j, "files")) file(f, 0, it.id);
        for (JSONObject c : objs(j, "jobs")) item(c, site, it.id);
        for (JSONObject q : objs(j, "quotes")) quote(q, sites.get(site).company, it.pkgId, 1);
        return it;
    }

    private void task(JSONObject j, long item) throws Exception {
        Task t = new Task();
        t.id = j.getLong("id"); t.item = item;
        t.type = j.getString("type"); t.inputType = j.optString("inputType");
        t.name = j.getString("name"); t.description = j.optString("description");
        t.optional = j.optInt("optional"); t.multiple = j.optInt("multiple"); t.ordernum = j.optInt("ordernum");
        t.response = j.optString("response"); t.comment = j.optString("comment");
        t.completed = j.optInt("completed", t.response.isEmpty() ? 0 : 1);
        for (JSONObject o : objs(j, "options")) t.options.add(new Option(o.getString("value"), o.optString("description")));
        JSONObject vt = j.optJSONObject("valueType");
        if (vt != null)
            for (java.util.Iterator<String> it = vt.keys(); it.hasNext(); ) {
                String k = it.next();
                t.valueType.put(k, vt.get(k));
            }
        tasks.put(t.id, t);
        for (JSONObject f : objs(j, "files")) file(f, t.id, item);
    }

    private void file(JSONObject j, long task, long item) throws Exception {
        FileRec f = new FileRec();
        f.id = j.getLong("id"); f.task = task; f.item = item;
        f.name = j.getString("name"); f.description = j.optString("description");
        f.contentType = j.getString("contentType");
        f.bytes = j.has("base64") ? Base64.getDecoder().decode(j.getString("base64"))
                : j.optString("text").getBytes(StandardCharsets.UTF_8);
        f.tstamp = time(j.optString("time", "2024-01-01 08:00:00"));
        f.revision = 1;
        files.put(f.id, f);
    }

    private void quote(JSONObject j, long company, long pkg, int visibility) throws Exception {
        Quote q = new Quote();
        q.id = j.getLong("id"); q.company = company; q.pkg = pkg; q.visibility = visibility;
        q.amount = j.optDouble("amount", 0); q.price = j.optDouble("price", 0); q.vat = j.optDouble("vat", 0);
        q.name = j.getString("name"); q.description = j.optString("description"); q.identifier = j.optString("identifier");
        q.material = j.optString("material"); q.stage = j.optString("stage"); q.unit = j.optString("unit");
        q.timestamp = time(j.optString("time", "2024-01-01 08:00:00"));
        quotes.put(q.id, q);
    }

    /** A ticket's item with the four follow-up tasks, in the order (by id) the app pairs them with its own. */
    void ticketItem(Ticket ti) {
        Item it = newItem(ti.site, 0, ti.name);
        it.ticket = ti.id;
        it.worker = ti.worker;
        it.created = ti.created;
        ti.item = it.id;
        newTask(it.id, "input", "Completion message", 1);
        newTask(it.id, "picture", "Completion picture", 2);
        newTask(it.id, "input", "Completion time", 3).inputType = "date";
        newTask(it.id, "input", "Received time", 4).inputType = "date";
    }

    // ---------------------------------------------------------------- ids and look-ups

    static <T> long next(Map<Long, T> m, long floor) {
        long max = floor - 1;
        for (long k : m.keySet()) max = Math.max(max, k);
        return max + 1;
    }

    Item newItem(long site, long parent, String name) {
        Item it = new Item();
        long max = 9999;
        for (Item i : items.values()) if (i.pkgId == 0) max = Math.max(max, i.id);
        it.id = max + 1;
        it.site = site; it.parent = parent; it.name = name;
        it.created = now();
        items.put(it.id, it);
        return it;
    }

    long newPackageId() {
        long max = 999;
        for (Item i : items.values()) max = Math.max(max, i.pkgId);
        return max + 1;
    }

    Task newTask(long item, String type, String name, int ordernum) {
        Task t = new Task();
        t.id = next(tasks, 1);
        t.item = item; t.type = type; t.name = name; t.description = name; t.ordernum = ordernum;
        tasks.put(t.id, t);
        return t;
    }

    public List<Item> children(long parent) {
        List<Item> l = new ArrayList<>();
        for (Item i : items.values()) if (i.parent == parent && !i.deleted && i.ticket == 0) l.add(i);
        l.sort(Comparator.comparingInt((Item i) -> i.ordernum).thenComparingLong(i -> i.id));
        return l;
    }

    public List<Task> tasksOf(long item) {
        List<Task> l = new ArrayList<>();
        for (Task t : tasks.values()) if (t.item == item && !t.deleted) l.add(t);
        l.sort(Comparator.comparingInt((Task t) -> t.ordernum).thenComparingLong(t -> t.id));
        return l;
    }

    public List<FileRec> filesOf(long task, long item) {
        List<FileRec> l = new ArrayList<>();
        for (FileRec f : files.values()) if (task != 0 ? f.task == task : (f.task == 0 && f.item == item)) l.add(f);
        return l;
    }

    /** The worker's packages at a site. */
    public List<Item> packages(long site, long worker) {
        List<Item> l = new ArrayList<>();
        for (Item i : children(0)) if (i.pkgId != 0 && i.site == site && i.worker == worker) l.add(i);
        return l;
    }

    /** A site field ("Name", "ID", "Address", ..., "WGS-84 Lat"), read from its Basic information task. */
    public String field(Site s, String name) {
        return tasks.get(s.info.get(name)).response;
    }

    void setField(Site s, String name, String value) {
        Task t = tasks.get(s.info.get(name));
        t.response = value;
        t.completed = value.isEmpty() ? 0 : 1;
        t.lastModified = now();
    }

    // ---------------------------------------------------------------- times (Europe/Helsinki wall time)

    static final ZoneId ZONE = ZoneId.of("Europe/Helsinki");
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static long now() { return System.currentTimeMillis() / 1000; }

    static String date(long unix) { return FMT.format(Instant.ofEpochSecond(unix).atZone(ZONE)); }

    /** Unix seconds from "yyyy-MM-dd HH:mm:ss" (Helsinki), ISO 8601 (with or without offset), a date, or a number; 0 if blank. */
    static long time(String s) {
        s = s == null ? "" : s.trim();
        if (s.isEmpty()) return 0;
        if (s.matches("-?\\d+")) { long v = Long.parseLong(s); return v > 100000000000L ? v / 1000 : v; }
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) return LocalDate.parse(s).atStartOfDay(ZONE).toEpochSecond();
        String t = s.replace(' ', 'T');
        try {
            return OffsetDateTime.parse(t.replaceAll("([+-]\\d{2})(\\d{2})$", "$1:$2")).toEpochSecond();
        } catch (Exception e) {
            return LocalDateTime.parse(t.replaceAll("\\.\\d+$", "")).atZone(ZONE).toEpochSecond();
        }
    }

    // ---------------------------------------------------------------- reply shapes

    /** Ordered JSON object from key/value pairs; null values are left out. */
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A site as getLocations/getLocation send it: arena_id before items, the worker's packages as items. */
    Map<String, Object> siteJson(Site s, long worker) {
        List<Object> pk = new ArrayList<>();
        long next = 0;
        for (Item p : packages(s.id, worker)) {
            pk.add(itemJson(p));
            if (p.deadline > 0 && p.status != 4 && (next == 0 || p.deadline < next)) next = p.deadline;
        }
        return o("arena_id", s.id, "site_name", field(s, "Name"),
                "address", field(s, "Address") + "\n" + field(s, "Zipcode") + " " + field(s, "City") + "\n" + field(s, "Country"),
                "ID", field(s, "ID"), "site_description", field(s, "Description"),
                "WGS-84 Lat", field(s, "WGS-84 Lat"), "WGS-84 Lon", field(s, "WGS-84 Lon"),
                "next_deadline", next > 0 ? next : null, "items", pk);
    }

    Map<String, Object> itemJson(Item it) {
        Map<String, Object> m = o("id", it.id, "parent_item_id", it.parent, "site_id", it.site, "worker_id", it.worker);
        User w = users.get(it.worker);
        if (w != null) { m.put("worker_firstname", w.firstName); m.put("worker_lastname", w.lastName); }
        m.put("name", it.name);
        if (it.pkgId != 0) m.put("misc", "THIS IS A PACKAGE");
        else if (!it.type.isEmpty()) m.put("type", it.type);
        if (it.plannedStart > 0) m.put("planned_start", it.plannedStart);
        if (it.deadline > 0) m.put("deadline", it.deadline);
        if (it.realStart > 0) m.put("real_start", it.realStart);
        if (it.realEnd > 0) m.put("real_end", it.realEnd);
        m.putAll(o("planned_qty", it.priority, "real_qty", it.realQty, "copyable", it.copyable, "unit", it.unit,
                "comment", it.comment, "status", it.status));
        Company c = companies.get(sites.get(it.site).company);
        for (Status s : c.statuses)
            if (s.id == it.customStatus)
                m.put("status-ext", o("id", s.id, "list", c.statusListId, "order", s.order, "deleted", 0, "flags", s.flags,
                        "names", o("fi", s.fi, "en", s.en)));
        if (it.cancellationReason != 0) m.put("cancellationreason", it.cancellationReason);
        m.put("ordernum", it.ordernum);
        m.put("created", date(it.created));
        if ("condition".equals(it.type)) m.put("data", o("parentTaskId", it.parentTaskId, "forValues", it.forValues));
        m.put("files", filesJson(0, it.id));
        List<Object> ts = new ArrayList<>();
        for (Task t : tasksOf(it.id)) ts.add(taskJson(t));
        m.put("tasks", ts);
        List<Object> js = new ArrayList<>();
        for (Item c2 : children(it.id)) js.add(itemJson(c2));
        m.put("jobs", js);
        return m;
    }

    Map<String, Object> taskJson(Task t) {
        Map<String, Object> m = o("id", t.id, "job", t.item, "type", t.type, "name", t.name, "description", t.description,
                "optional", t.optional);
        if (!t.inputType.isEmpty()) m.put("inputType", t.inputType);
        if (t.type.equals("select") || t.type.equals("dynamicSelect") || t.type.equals("location")) m.put("multiple", t.multiple);
        m.putAll(o("ordernum", t.ordernum, "completed_on", t.completedOn, "completed_by", t.completedBy, "comment", t.comment));
        // "" means true to the yes/no parser, so an unanswered yes/no task has no response
        if (!t.type.equals("bool") || t.completed != 0 || !t.response.isEmpty()) m.put("response", t.response);
        m.put("completed", t.completed);
        if (t.lastModified > 0) m.put("last_modified", date(t.lastModified));
        if (t.type.equals("select") || t.type.equals("dynamicSelect")) {
            List<Object> os = new ArrayList<>();
            for (Option op : t.options) os.add(o("value", op.value, "description", op.description));
            m.put("options", os);
        }
        if (t.type.equals("measurement") && !t.valueType.isEmpty()) m.put("valueType", t.valueType);
        m.put("files", filesJson(t.id, t.item));
        return m;
    }

    List<Object> filesJson(long task, long item) {
        List<Object> l = new ArrayList<>();
        for (FileRec f : filesOf(task, item))
            l.add(o("id", f.id, "filename", f.name, "description", f.description, "content_type", f.contentType,
                    "tstamp", f.tstamp, "length", (long) f.bytes.length, "revision", f.revision));
        return l;
    }

    Map<String, Object> ticketJson(Ticket t) {
        Item it = items.get(t.item);
        List<Object> ts = new ArrayList<>();
        for (Task task : tasksOf(it.id)) ts.add(taskJson(task));
        return o("id", t.id, "creator", t.creator, "created", date(t.created), "modified", date(t.modified),
                "deadline", t.deadline > 0 ? date(t.deadline) : null,
                "startdate", t.startdate > 0 ? date(t.startdate) : null,
                "startdateRequirement", t.startReq > 0 ? date(t.startReq) : null,
                "name", t.name, "description", t.description, "data", o("description", t.description),
                "ticket_site_id", t.site, "status", t.status, "priority", t.priority,
                "items", List.of(o("id", it.id, "site_id", it.site, "name", it.name, "files", filesJson(0, it.id), "tasks", ts)));
    }

    Map<String, Object> quoteJson(Quote q) {
        return o("id", q.id, "amount", q.amount, "company", q.company, "price", q.price, "vat", q.vat,
                "description", q.description, "identifier", q.identifier, "material", q.material, "name", q.name,
                "stage", q.stage, "unit", q.unit, "timestamp", date(q.timestamp), "visibility", q.visibility);
    }

    /** Writes maps, lists, strings, numbers and booleans as JSON (keys in insertion order). */
    static void json(Object v, StringBuilder sb) {
        if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                json(String.valueOf(e.getKey()), sb);
                sb.append(':');
                json(e.getValue(), sb);
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) v).size(); i++) {
                if (i > 0) sb.append(',');
                json(((List<?>) v).get(i), sb);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            String s = String.valueOf(v);
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    // ---------------------------------------------------------------- seed helpers

    static List<JSONObject> objs(JSONObject j, String key) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = j.optJSONArray(key);
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static List<String> strs(JSONObject j, String key) throws Exception {
        List<String> l = new ArrayList<>();
        JSONArray a = j.optJSONArray(key);
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.getString(i));
        return l;
    }
}
