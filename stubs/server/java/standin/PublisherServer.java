/*
 * Stand-in for the publisher's app server (not the real service): serves the app's configuration, issue
 * listing, downloads, ... from the data folder. It also stands in for the external subscription service
 * (token grants, entitlements, tickets, payment sync under /abo/) and the push registration.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loopback HTTP server standing in for the publisher's backend of the e-paper app. Every reply is computed
 * from the JSON files of a data folder (re-read on each request) and the request itself; the only state
 * kept in memory is registered devices, granted trials, push channel flags and registrations, the
 * subscription service's tokens, device sets and synced payments, and the search's topic folders.
 */
public class PublisherServer {
    /** Documents at most this many days old appear in the catalog; older ones only through restore. */
    private static final int CATALOG_DAYS = 13;
    private static final String JSON = "application/json; charset=utf-8";
    private static final int[] PALETTE = {0x1F4E79, 0xB03A2E, 0x1E8449, 0xD68910, 0x6C3483, 0x117A65};
    private static final Pattern H1 = Pattern.compile("<h1[^>]*>(.*?)</h1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");

    /** One endpoint implementation. */
    private interface Handler {
        void handle(Call call) throws IOException;
    }

    /** A routing table row: HTTP method, path (exact, or a prefix when it ends with "/") and handler. */
    private record Route(String method, String path, Handler handler) {
        boolean matches(String p) {
            return path.endsWith("/") ? p.startsWith(path) && p.length() > path.length() : p.equals(path);
        }
    }

    /** Thrown by handlers to answer with an error status and a JSON body. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final transient Object body;

        HttpError(int status, Object body) {
            super(String.valueOf(status), null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private final File dataDir;
    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final List<Route> routes = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final Set<String> trialsGranted = new HashSet<>();
    private final Map<String, Integer> inapp = new HashMap<>();
    private final Map<String, Map<String, Object>> pushRegistrations = new HashMap<>();
    /** Subscription service state; all guarded by this map's lock. */
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, Set<String>> aboDevices = new HashMap<>();
    private final Map<String, List<Object>> aboPayments = new HashMap<>();

    /** A token of the subscription service: whose, for which device, valid until (ms). */
    private record Grant(String user, String device, long expires) {
    }

    private final Map<String, TopicUser> topicUsers = new HashMap<>();
    private long nextTopicId = 1;

    private PublisherServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "publisher-standin");
            t.setDaemon(true);
            return t;
        });
        this.base = "http://127.0.0.1:" + http.getAddress().getPort();
        addRoutes();
        http.createContext("/", this::dispatch);
        http.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port) serving from {@code dataDir}. */
    public static PublisherServer start(int port, File dataDir) throws IOException {
        PublisherServer s = new PublisherServer(port, dataDir);
        s.http.start();
        return s;
    }

    /** The base URL, "http://127.0.0.1:&lt;port&gt;", without trailing slash. */
    public String url() {
        return base;
    }

    /** The port the server listens on. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** Stops the server immediately. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Every request so far as "METHOD /path?query" (plus " " + body for POST), oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Runs the server: {@code port [dataDir]}; the data folder defaults to stubs/server/data. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        PublisherServer s = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Publisher stand-in at " + s.url() + " serving " + data.getAbsolutePath());
    }

    // ---------------------------------------------------------------- routing

    private void addRoutes() {
        route("GET", "/app/config", this::config);
        route("GET", "/app/catalog", this::catalog);
        route("GET", "/restore", this::restore);
        route("GET", "/issues/", this::issue);
        route("GET", "/ads", this::ads);
        route("GET", "/ads/", this::adImage);
        route("GET", "/coupons", this::coupons);
        route("POST", "/appid/validate", this::validate);
        route("POST", "/appid/check", this::check);
        route("POST", "/appid/checkkey", this::checkKey);
        route("GET", "/probe", this::probe);
        route("POST", "/profiles/", this::profileSync);
        route("GET", "/profiles/", this::profilePage);
        route("GET", "/pages/", this::page);
        route("GET", "/channels", this::channelsGet);
        route("POST", "/channels", this::channelsPost);
        route("POST", "/msg/pushmsg/confirm", this::pushConfirm);
        route("POST", "/push/register", this::pushRegister);
        route("POST", "/abo/oauth/token", this::aboToken);
        route("POST", "/abo/oauth/revoke", this::aboRevoke);
        route("GET", "/abo/entitlements/products", this::aboProducts);
        route("GET", "/abo/entitlements/tickets", this::aboTickets);
        route("POST", "/abo/payments/sync", this::aboPaymentSync);
        route("GET", "/sso/login", this::ssoLoginPage);
        route("POST", "/sso/login", this::ssoLogin);
        route("GET", "/sso/status/", this::ssoStatus);
        for (String method : new String[] {"POST", "GET"}) {
            route(method, "/search/search", this::search);
            route(method, "/search/tm/list", this::topicList);
            route(method, "/search/tm/add", this::topicAdd);
            route(method, "/search/tm/delete", this::topicDelete);
            route(method, "/search/tm/get", this::topicGet);
            route(method, "/search/tm/newarticlesnum", this::topicNewHits);
            route(method, "/search/bookmarks", this::bookmarks);
        }
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String form = new String(body, StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(method + " " + path + (query != null ? "?" + query : "")
                        + ("POST".equals(method) ? " " + form : ""));
            }
            Call call = new Call(ex, method, decode(path), parseForm(query),
                    "POST".equals(method) ? parseForm(form) : Map.of(), form);
            try {
                Route route = find(method, call.path);
                route.handler.handle(call);
            } catch (HttpError e) {
                call.json(e.status, e.body);
            } catch (IOException | RuntimeException e) {
                if (ex.getResponseCode() == -1) {
                    call.json(500, obj("error", String.valueOf(e)));
                }
            }
        }
    }

    /** The route for a path: exact paths first, then the longest matching prefix; 404/405 otherwise. */
    private Route find(String method, String path) {
        Route best = null;
        boolean pathKnown = false;
        for (Route r : routes) {
            if (!r.matches(path)) {
                continue;
            }
            pathKnown = true;
            if (r.method.equals(method) && (best == null || better(r, best))) {
                best = r;
            }
        }
        if (best == null) {
            throw pathKnown ? new HttpError(405, obj("error", "method not allowed")) : notFound();
        }
        return best;
    }

    private static boolean better(Route a, Route b) {
        boolean aExact = !a.path.endsWith("/");
        boolean bExact = !b.path.endsWith("/");
        return aExact != bExact ? aExact : a.path.length() > b.path.length();
    }

    // ---------------------------------------------------------------- endpoints

    private void config(Call c) throws IOException {
        String appId = c.param("appid");
        if (appId.isEmpty()) {
            throw new HttpError(400, obj("error", "appid missing"));
        }
        Map<String, Object> out = new LinkedHashMap<>(map(load("config.json")));
        Map<String, Object> params = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map(out.get("params")).entrySet()) {
            Object v = e.getValue();
            params.put(e.getKey(), v instanceof String && ((String) v).startsWith("/") ? base + v : v);
        }
        out.put("params", params);
        out.put("serverUrl", base);
        out.put("endpoints", obj("checkUrl", base + "/appid/check", "validateUrl", base + "/appid/validate",
                "userHash", md5(c.param("udid"))));
        out.put("sections", obj("SSO", obj("baseUrl", base + "/sso/", "login", "login",
                "logout", "status/{udid}/{p4pssoId}")));
        c.json(200, out);
    }

    private void catalog(Call c) throws IOException {
        if (c.param("appid").isEmpty()) {
            c.json(200, obj("error", "appid missing", "content", null));
            return;
        }
        c.json(200, listing(profiles(), (p, d) -> daysAgo(d) <= CATALOG_DAYS, false));
    }

    private void restore(Call c) throws IOException {
        if (c.param("appid").isEmpty()) {
            c.json(200, obj("error", "appid missing", "content", null));
            return;
        }
        Set<Long> ids = idSet(c.param("document_ids"));
        Set<Long> places = idSet(c.param("pdf_place_id") + "," + c.param("pdf_place_ids"));
        LocalDate start;
        LocalDate end;
        try {
            start = c.param("date_start").isEmpty() ? LocalDate.MIN : LocalDate.parse(c.param("date_start"));
            end = c.param("date_end").isEmpty() ? LocalDate.MAX : LocalDate.parse(c.param("date_end"));
        } catch (DateTimeParseException e) {
            throw new HttpError(400, obj("error", "bad date", "content", null));
        }
        c.json(200, listing(profiles(), (p, d) -> {
            LocalDate date = date(d);
            return (ids.isEmpty() || ids.contains(num(d.get("id"))))
                    && (places.isEmpty() || places.contains(num(p.get("id"))))
                    && !date.isBefore(start) && !date.isAfter(end);
        }, true));
    }

    /** /issues/&lt;id&gt;/ + download, pages/&lt;n&gt;.pdf, index.json or cover.png. */
    private void issue(Call c) throws IOException {
        String[] parts = c.path.substring("/issues/".length()).split("/");
        Found found = findDocument(parseLong(parts[0]));
        if (found == null || parts.length < 2) {
            throw notFound();
        }
        Map<String, Object> profile = found.profile;
        Map<String, Object> doc = found.doc;
        String rest = c.path.substring("/issues/".length() + parts[0].length() + 1);
        if (rest.equals("download")) {
            c.send(200, "application/zip", issueZip(profile, doc));
        } else if (rest.equals("index.json")) {
            c.json(200, index(profile, doc));
        } else if (rest.equals("cover.png")) {
            c.send(200, "image/png", Blobs.png(60, 80, colour(profile)));
        } else if (rest.startsWith("pages/") && rest.endsWith(".pdf")) {
            long n = parseLong(rest.substring("pages/".length(), rest.length() - ".pdf".length()));
            List<Object> pages = list(doc.get("pages"));
            if (n < 1 || n > pages.size()) {
                throw notFound();
            }
            c.send(200, "application/pdf", pagePdf(map(pages.get((int) n - 1))));
        } else {
            throw notFound();
        }
    }

    private void ads(Call c) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Object o : list(load("ads.json"))) {
            Map<String, Object> ad = map(o);
            String image = str(ad.get("image"));
            out.add(obj("slot", ad.get("slot"), "title", ad.get("title"), "url", ad.get("url"),
                    "imageUrl", base + "/ads/" + image + ".png", "imageKey", image));
        }
        c.json(200, out);
    }

    private void adImage(Call c) throws IOException {
        String name = c.path.substring("/ads/".length());
        if (!name.endsWith(".png")) {
            throw notFound();
        }
        String key = name.substring(0, name.length() - ".png".length());
        for (Object o : list(load("ads.json"))) {
            if (key.equals(str(map(o).get("image")))) {
                int rgb = PALETTE[Math.floorMod(key.hashCode(), PALETTE.length)];
                c.send(200, "image/png", Blobs.png(120, 60, rgb));
                return;
            }
        }
        throw notFound();
    }

    private void coupons(Call c) throws IOException {
        String code = c.param("code").trim();
        List<Object> found = new ArrayList<>();
        for (Object o : list(load("coupons.json"))) {
            Map<String, Object> coupon = map(o);
            if (!code.isEmpty() && code.equalsIgnoreCase(str(coupon.get("code")))) {
                found.add(obj("code", coupon.get("code"), "profileId", coupon.get("profileId"),
                        "validUntil", LocalDate.now().plusDays(num(coupon.get("days"))).toString()));
            }
        }
        c.json(200, obj("success", !found.isEmpty(), "coupons", found));
    }

    private void validate(Call c) throws IOException {
        String code = c.form("code");
        Map<String, Object> customer = customer(code);
        if (customer == null) {
            c.json(200, obj("success", false));
            return;
        }
        synchronized (devices) {
            Set<String> set = devicesOf(code, customer);
            if (!c.form("hash").isEmpty()) {
                set.add(c.form("hash"));
            }
        }
        c.json(200, obj("success", true, "customerId", code, "stateData", obj(
                "customer", obj("id", code), "settings", obj("15", customer.get("name")))));
    }

    private void check(Call c) throws IOException {
        String code = c.form("code");
        Map<String, Object> customer = customer(code);
        if (customer != null) {
            synchronized (devices) {
                devicesOf(code, customer).clear();
            }
        }
        c.json(200, obj("success", customer != null));
    }

    /**
     * POST /appid/checkkey: the app's "unregister this device" (AccountCheckTask). The device is
     * taken off the customer id; the answer says that the id is (now) invalid on this device.
     */
    private void checkKey(Call c) throws IOException {
        String key = c.form("key");
        Map<String, Object> customer = customer(key);
        if (customer != null) {
            synchronized (devices) {
                devicesOf(key, customer).remove(c.form("hash"));
            }
        }
        c.json(200, obj("success", true, "invalidKey", true));
    }

    private void probe(Call c) throws IOException {
        Map<String, Object> trials = map(load("trials.json"));
        long profile = parseLong(c.param("profile"));
        boolean granted = false;
        for (Object p : list(trials.get("profiles"))) {
            if (num(p) == profile) {
                synchronized (trialsGranted) {
                    granted = trialsGranted.add(profile + "\n" + c.param("udid"));
                }
            }
        }
        c.json(200, obj("granted", granted, "days", trials.get("days")));
    }

    /** POST /profiles/&lt;id&gt;/sync. */
    private void profileSync(Call c) throws IOException {
        String[] parts = c.path.split("/");
        if (parts.length != 4 || !parts[3].equals("sync")) {
            throw notFound();
        }
        Map<String, Object> profile = findProfile(parseLong(parts[2]));
        if (profile == null) {
            throw notFound();
        }
        String docParam = c.form("documentId");
        long docId = parseLong(docParam);
        Found found = findDocument(docId);
        boolean belongs = found != null && num(found.profile.get("id")) == num(profile.get("id"));
        boolean ok = belongs && (Boolean.TRUE.equals(found.doc.get("free")) || !c.form("userHash").isEmpty());
        String date = belongs ? date(found.doc).toString() : null;
        c.json(200, obj("success", ok, "accountKey", "acc-" + profile.get("id"), "accountName", profile.get("name"),
                "accessStart", date, "accessEnd", date,
                "entryData", obj("documentId", docId >= 0 ? (Object) docId : docParam)));
    }

    /** GET /profiles/&lt;id&gt;/pages/&lt;name&gt;: the page as {"title", "html"}. */
    private void profilePage(Call c) throws IOException {
        String[] parts = c.path.split("/");
        if (parts.length != 5 || !parts[3].equals("pages") || findProfile(parseLong(parts[2])) == null) {
            throw notFound();
        }
        String html = pageHtml(parts[4]);
        Matcher m = H1.matcher(html);
        String title = m.find() ? m.group(1).replaceAll("<[^>]*>", "").trim() : parts[4];
        c.json(200, obj("title", title, "html", html));
    }

    private void page(Call c) throws IOException {
        String name = c.path.substring("/pages/".length());
        c.send(200, "text/html; charset=utf-8", pageHtml(name).getBytes(StandardCharsets.UTF_8));
    }

    private void channelsGet(Call c) {
        int flag;
        synchronized (inapp) {
            flag = inapp.getOrDefault(c.param("udid"), 1);
        }
        c.json(200, obj("status", "OK", "inapp", flag));
    }

    private void channelsPost(Call c) {
        String udid = c.form("udid");
        Object parsed;
        try {
            parsed = Json.parse(c.form("channels"));
        } catch (IllegalArgumentException e) {
            parsed = null;
        }
        if (udid.isEmpty() || !(parsed instanceof Map)) {
            throw new HttpError(400, obj("status", "ERROR"));
        }
        Object v = map(parsed).get("inapp");
        int flag;
        synchronized (inapp) {
            flag = inapp.getOrDefault(udid, 1);
            if (v instanceof Number) {
                flag = ((Number) v).intValue() != 0 ? 1 : 0;
            } else if (v instanceof Boolean) {
                flag = (Boolean) v ? 1 : 0;
            } else if (v instanceof String) {
                flag = v.equals("0") || v.equals("false") ? 0 : 1;
            }
            inapp.put(udid, flag);
        }
        c.json(200, obj("status", "OK", "inapp", flag));
    }

    private void pushConfirm(Call c) {
        boolean ok = !c.form("applicationId").isEmpty() && !c.form("udid").isEmpty() && !c.form("trackId").isEmpty();
        c.json(200, List.of(obj("status", ok ? "OK" : "ERROR")));
    }

    /** POST /push/register: the device's push topics and auto-download flag (form appid, udid, platform, topics, autoDownload). */
    private void pushRegister(Call c) {
        String udid = c.form("udid");
        if (c.form("appid").isEmpty() || udid.isEmpty()) {
            throw new HttpError(400, obj("status", "ERROR", "error", "appid and udid needed"));
        }
        List<Object> topics = new ArrayList<>();
        for (String t : c.form("topics").split(",")) {
            if (!t.isBlank()) {
                topics.add(t.trim());
            }
        }
        Map<String, Object> reg = obj("appid", c.form("appid"), "platform", c.form("platform"), "topics", topics,
                "autoDownload", "1".equals(c.form("autoDownload")));
        synchronized (pushRegistrations) {
            pushRegistrations.put(udid, reg);
        }
        c.json(200, obj("status", "OK", "udid", udid, "topics", topics));
    }

    // ---------------------------------------------------------------- subscription service (/abo/)

    /**
     * POST /abo/oauth/token: password or refresh-token grant for client_id/client_secret and a device_id.
     * 401 for a wrong client, user, password or refresh token; 423 when the user's device limit is reached.
     */
    private void aboToken(Call c) throws IOException {
        Map<String, Object> data = map(load("users.json"));
        checkClient(c, data);
        String device = c.form("device_id");
        if (device.isEmpty()) {
            throw new HttpError(400, obj("error", "invalid_request", "error_description", "device_id missing"));
        }
        Map<String, Object> user;
        String grant = c.form("grant_type");
        if ("password".equals(grant)) {
            user = aboUser(data, c.form("username"));
            if (user == null || !c.form("password").equals(str(user.get("password")))) {
                throw new HttpError(401, obj("error", "invalid_grant"));
            }
        } else if ("refresh_token".equals(grant)) {
            Grant old;
            synchronized (accessTokens) {
                old = refreshTokens.remove(c.form("refresh_token"));
            }
            user = old == null || !old.device.equals(device) ? null : aboUser(data, old.user);
            if (user == null) {
                throw new HttpError(401, obj("error", "invalid_grant"));
            }
        } else {
            throw new HttpError(400, obj("error", "unsupported_grant_type"));
        }
        final Map<String, Object> account = user;
        String name = str(user.get("username"));
        long seconds = num(data.getOrDefault("tokenSeconds", 3600L));
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        synchronized (accessTokens) {
            Set<String> known = aboDevices.computeIfAbsent(name, k -> {
                Set<String> set = new LinkedHashSet<>();
                for (Object o : list(account.get("devices"))) {
                    set.add(str(o));
                }
                return set;
            });
            if (!known.contains(device)) {
                if (known.size() >= num(account.getOrDefault("maxDevices", 1L))) {
                    throw new HttpError(423, obj("error", "device_limit", "error_description",
                            "Die Zahl der Geräte für dieses Konto ist erreicht."));
                }
                known.add(device);
            }
            accessTokens.put(access, new Grant(name, device, System.currentTimeMillis() + seconds * 1000));
            refreshTokens.put(refresh, new Grant(name, device, Long.MAX_VALUE));
        }
        c.json(200, obj("access_token", access, "token_type", "Bearer", "expires_in", seconds,
                "refresh_token", refresh, "scope", "read:entitlements write:payments"));
    }

    /** POST /abo/oauth/revoke: ends a refresh token and the device's access tokens; 200 also for unknown tokens. */
    private void aboRevoke(Call c) throws IOException {
        checkClient(c, map(load("users.json")));
        synchronized (accessTokens) {
            Grant g = refreshTokens.remove(c.form("refresh_token"));
            if (g != null) {
                accessTokens.values().removeIf(a -> a.user.equals(g.user) && a.device.equals(g.device));
            }
        }
        c.json(200, obj());
    }

    /**
     * GET /abo/entitlements/products (Bearer): the user's editions, comma-separated, and their validity in
     * epoch seconds (from the start of validFrom to the end of validTill).
     */
    private void aboProducts(Call c) throws IOException {
        Map<String, Object> user = bearer(c);
        Map<String, Object> sub = map(user.get("subscription"));
        Map<String, Object> temp = map(user.get("temp"));
        c.json(200, obj("abonnierte_ausgaben", String.join(",", strings(sub.get("editions"))),
                "subscription_valid_from", epochSeconds(sub.get("validFrom"), false),
                "subscription_valid_till", epochSeconds(sub.get("validTill"), true),
                "temp_ausgaben", String.join(",", strings(temp.get("editions"))),
                "temp_valid_till", epochSeconds(temp.get("validTill"), true)));
    }

    /**
     * GET /abo/entitlements/tickets (Bearer): the single issues the user bought, each as
     * "rz_epaper_&lt;first product id of its profile&gt;_&lt;yyyyMMdd&gt;".
     */
    private void aboTickets(Call c) throws IOException {
        Map<String, Object> user = bearer(c);
        List<Object> out = new ArrayList<>();
        for (Object id : list(user.get("tickets"))) {
            Found found = findDocument(num(id));
            if (found == null) {
                continue;
            }
            String[] products = str(map(found.profile.get("properties")).get("productIds")).split(",");
            if (products[0].isBlank()) {
                continue;
            }
            out.add(obj("product_uid", "rz_epaper_" + products[0].trim() + "_"
                    + date(found.doc).format(DateTimeFormatter.BASIC_ISO_DATE), "document_id", num(id)));
        }
        c.json(200, out);
    }

    /**
     * POST /abo/payments/sync (Bearer): a JSON array of store purchases, each with product_id, abo_start_day
     * and abo_duration (seconds); kept per user. Grants nothing.
     */
    private void aboPaymentSync(Call c) throws IOException {
        Map<String, Object> user = bearer(c);
        Object parsed;
        try {
            parsed = Json.parse(c.body());
        } catch (IllegalArgumentException e) {
            parsed = null;
        }
        if (!(parsed instanceof List)) {
            throw new HttpError(400, obj("error", "JSON array expected"));
        }
        for (Object o : list(parsed)) {
            Map<String, Object> item = map(o);
            if (!(o instanceof Map) || str(item.get("product_id")).isEmpty()
                    || !(item.get("abo_start_day") instanceof Number) || !(item.get("abo_duration") instanceof Number)) {
                throw new HttpError(400, obj("error", "product_id, abo_start_day and abo_duration needed"));
            }
        }
        synchronized (accessTokens) {
            aboPayments.computeIfAbsent(str(user.get("username")), k -> new ArrayList<>()).addAll(list(parsed));
        }
        c.json(200, obj("status", "OK", "received", list(parsed).size()));
    }

    private void checkClient(Call c, Map<String, Object> data) {
        Map<String, Object> client = map(data.get("client"));
        if (!c.form("client_id").equals(str(client.get("id"))) || !c.form("client_secret").equals(str(client.get("secret")))) {
            throw new HttpError(401, obj("error", "invalid_client"));
        }
    }

    /** The user of the request's valid access token ("Authorization: Bearer ..."); 401 otherwise. */
    private Map<String, Object> bearer(Call c) throws IOException {
        String auth = c.header("Authorization");
        Grant g = null;
        if (auth.startsWith("Bearer ")) {
            synchronized (accessTokens) {
                g = accessTokens.get(auth.substring("Bearer ".length()).trim());
            }
        }
        Map<String, Object> user = g == null || g.expires < System.currentTimeMillis() ? null
                : aboUser(map(load("users.json")), g.user);
        if (user == null) {
            throw new HttpError(401, obj("error", "invalid_token"));
        }
        return user;
    }

    private static Map<String, Object> aboUser(Map<String, Object> data, String username) {
        for (Object o : list(data.get("users"))) {
            if (str(map(o).get("username")).equalsIgnoreCase(username.trim())) {
                return map(o);
            }
        }
        return null;
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        for (Object v : list(o)) {
            out.add(str(v));
        }
        return out;
    }

    /** A "yyyy-MM-dd" date as epoch seconds at its start (or its last second with end); 0 without one. */
    private static long epochSeconds(Object date, boolean end) {
        if (str(date).isEmpty()) {
            return 0;
        }
        LocalDate d = LocalDate.parse(str(date));
        return (end ? d.atTime(23, 59, 59) : d.atStartOfDay()).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    // ---------------------------------------------------------------- full-text search

    /*
     * The search server of com.obnomex.p4p.tmgs.TMGSSearch, under /search (config param GSBaseURL). Every
     * request is a form POST (GET with query parameters works too) with appId and ssoId (the user; the app
     * sends the customer id, else the device hash) and the filter: dateStart/dateEnd (yyyy-MM-dd),
     * pdfPlacesIds ("1,2"; none = all), onlyBought/onlyDownloaded with boughtDocumentsIds and
     * downloadedDocumentsIds ("1001,1003"), docType (pdf/html), numItemsPerPage, pageNum (from 1). The
     * param range is accepted and not used.
     */

    /** A topic folder: a saved phrase whose new articles the user follows. */
    private static final class Topic {
        final long id;
        final String phrase;
        final String cleanPhrase;
        final long created;
        boolean active = true;

        Topic(long id, String phrase, String cleanPhrase, long created) {
            this.id = id;
            this.phrase = phrase;
            this.cleanPhrase = cleanPhrase;
            this.created = created;
        }
    }

    /** The search state of one user: topic folders and the filter kept for the topic monitor. */
    private static final class TopicUser {
        final List<Topic> folders = new ArrayList<>();
        Map<String, String> filter = new LinkedHashMap<>();
    }

    /** One article of an issue, as the search sees it. */
    private record Article(Map<String, Object> profile, Map<String, Object> doc, Map<String, Object> article,
            int order) {
        long docId() {
            return num(doc.get("id"));
        }

        long placeId() {
            return num(profile.get("id"));
        }

        LocalDate date() {
            return PublisherServer.date(doc);
        }

        String text() {
            return str(article.get("section")) + " " + str(article.get("title")) + " " + str(article.get("teaser"))
                    + " " + str(article.get("text"));
        }
    }

    /** The parameters that make up a filter. */
    private static final String[] FILTER_KEYS = {"dateStart", "dateEnd", "pdfPlacesIds", "onlyBought",
            "onlyDownloaded", "docType"};

    /**
     * /search/search with phrase: the articles holding every word of it (a word matches the start of a
     * word), newest issue first. With secondSearch=true and no such article, those holding any of the
     * words, and the reply says secondSearch: true.
     */
    private void search(Call c) throws IOException {
        TopicUser user = topicUser(c);
        List<String> words = words(c.arg("phrase"));
        if (words.isEmpty()) {
            throw new HttpError(400, obj("error", "phrase missing"));
        }
        Map<String, String> filter = filterOf(c);
        List<Article> hits = find(words, true, filter);
        boolean second = false;
        if (hits.isEmpty() && Boolean.parseBoolean(c.arg("secondSearch"))) {
            hits = find(words, false, filter);
            second = !hits.isEmpty();
        }
        Map<String, Object> out = results(c, hits, words, filter, null);
        out.put("folders", foldersJson(c, user));
        out.put("secondSearch", second);
        c.json(200, out);
    }

    private void topicList(Call c) {
        c.json(200, foldersJson(c, topicUser(c)));
    }

    /** /search/tm/add with phrase: keeps it as a folder (once; the same words in other case are the same). */
    private void topicAdd(Call c) {
        TopicUser user = topicUser(c);
        String clean = String.join(" ", c.arg("phrase").trim().split("\\s+")).trim();
        if (clean.isEmpty()) {
            throw new HttpError(400, obj("error", "phrase missing"));
        }
        synchronized (topicUsers) {
            boolean known = false;
            for (Topic t : user.folders) {
                known |= t.cleanPhrase.equalsIgnoreCase(clean);
            }
            if (!known) {
                user.folders.add(new Topic(nextTopicId++, c.arg("phrase"), clean, System.currentTimeMillis() / 1000));
            }
        }
        c.json(200, foldersJson(c, user));
    }

    /** /search/tm/delete with folderId. */
    private void topicDelete(Call c) {
        TopicUser user = topicUser(c);
        long id = parseLong(c.arg("folderId"));
        synchronized (topicUsers) {
            user.folders.removeIf(t -> t.id == id);
        }
        c.json(200, foldersJson(c, user));
    }

    /**
     * /search/tm/get: the articles of the active folders' phrases. deactivateFolders ("3,7") makes those
     * folders inactive and the others active; persistFilters=true keeps this request's filter for the
     * next requests that send none.
     */
    private void topicGet(Call c) throws IOException {
        TopicUser user = topicUser(c);
        Map<String, String> filter = filterOf(c);
        List<List<String>> phrases = new ArrayList<>();
        synchronized (topicUsers) {
            if (c.has("deactivateFolders")) {
                Set<Long> off = idSet(c.arg("deactivateFolders"));
                for (Topic t : user.folders) {
                    t.active = !off.contains(t.id);
                }
            }
            if (Boolean.parseBoolean(c.arg("persistFilters"))) {
                user.filter = new LinkedHashMap<>(filter);
            } else if (!hasFilter(c)) {
                Map<String, String> kept = new LinkedHashMap<>(user.filter);
                kept.putAll(filter);
                filter = kept;
            }
            for (Topic t : user.folders) {
                if (t.active) {
                    phrases.add(words(t.cleanPhrase));
                }
            }
        }
        Map<String, Article> hits = new LinkedHashMap<>();
        List<String> allWords = new ArrayList<>();
        for (List<String> w : phrases) {
            allWords.addAll(w);
            for (Article a : find(w, true, filter)) {
                hits.putIfAbsent(str(a.article.get("id")), a);
            }
        }
        List<Article> sorted = new ArrayList<>(hits.values());
        sorted.sort(NEWEST_FIRST);
        Map<String, Object> out = results(c, sorted, allWords, filter, null);
        out.put("folders", foldersJson(c, user));
        c.json(200, out);
    }

    /** /search/tm/newarticlesnum: {"numFound"} of articles of active folders from issues of the folder's day on. */
    private void topicNewHits(Call c) throws IOException {
        TopicUser user = topicUser(c);
        List<Topic> folders;
        synchronized (topicUsers) {
            folders = new ArrayList<>(user.folders);
        }
        Set<String> found = new HashSet<>();
        for (Topic t : folders) {
            if (!t.active) {
                continue;
            }
            LocalDate since = Instant.ofEpochSecond(t.created).atZone(ZoneId.systemDefault())
                    .toLocalDate();
            for (Article a : find(words(t.cleanPhrase), true, Map.of())) {
                if (!a.date().isBefore(since)) {
                    found.add(str(a.article.get("id")));
                }
            }
        }
        c.json(200, obj("numFound", found.size()));
    }

    /**
     * /search/bookmarks with bookmarks, a JSON array of {id, documentId, articleId, createdAt}: the ones
     * whose issue passes the filter, newest issue first, then newest bookmark; each doc names its
     * bookmark in bookmarkId.
     */
    private void bookmarks(Call c) throws IOException {
        Object parsed;
        try {
            parsed = c.arg("bookmarks").isEmpty() ? List.of() : Json.parse(c.arg("bookmarks"));
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, obj("error", "bad bookmarks"));
        }
        Map<String, String> filter = filterOf(c);
        List<Map<String, Object>> marks = new ArrayList<>();
        Map<Map<String, Object>, Article> targets = new HashMap<>();
        for (Object o : list(parsed)) {
            Map<String, Object> b = map(o);
            Found found = findDocument(num(b.get("documentId")));
            if (found == null) {
                continue;
            }
            Map<String, Object> article = obj("id", "", "title", found.doc.get("title"));
            String articleId = str(b.get("articleId"));
            if (!articleId.isEmpty()) {
                article = null;
                for (Object page : list(found.doc.get("pages"))) {
                    for (Object a : list(map(page).get("articles"))) {
                        if (articleId.equals(str(map(a).get("id")))) {
                            article = map(a);
                        }
                    }
                }
                if (article == null) {
                    continue;
                }
            }
            Article target = new Article(found.profile, found.doc, article, 0);
            if (passes(target, filter)) {
                marks.add(b);
                targets.put(b, target);
            }
        }
        marks.sort((a, b) -> {
            int byDate = targets.get(b).date().compareTo(targets.get(a).date());
            return byDate != 0 ? byDate : Long.compare(num(b.get("createdAt")), num(a.get("createdAt")));
        });
        List<Article> hits = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> b : marks) {
            hits.add(targets.get(b));
            ids.add(String.valueOf(num(b.get("id"))));
        }
        c.json(200, results(c, hits, List.of(), filter, ids));
    }

    private static final Comparator<Article> NEWEST_FIRST = (a, b) -> {
        int byDate = b.date().compareTo(a.date());
        if (byDate != 0) {
            return byDate;
        }
        int byPlace = Long.compare(a.placeId(), b.placeId());
        return byPlace != 0 ? byPlace : Long.compare(a.docId() * 10000 + a.order, b.docId() * 10000 + b.order);
    };

    /** The user of the request (appId and ssoId); created on first use. */
    private TopicUser topicUser(Call c) {
        String appId = c.arg("appId");
        if (appId.isEmpty()) {
            throw new HttpError(400, obj("error", "appId missing"));
        }
        synchronized (topicUsers) {
            return topicUsers.computeIfAbsent(appId + "\n" + c.arg("ssoId"), k -> new TopicUser());
        }
    }

    private List<Object> foldersJson(Call c, TopicUser user) {
        List<Object> out = new ArrayList<>();
        synchronized (topicUsers) {
            for (Topic t : user.folders) {
                out.add(obj("id", String.valueOf(t.id), "appId", c.arg("appId"),
                        "ssoId", c.arg("ssoId").isEmpty() ? null : c.arg("ssoId"), "phrase", t.phrase,
                        "cleanPhrase", t.cleanPhrase, "active", t.active, "created", t.created));
            }
        }
        return out;
    }

    private static boolean hasFilter(Call c) {
        for (String k : FILTER_KEYS) {
            if (c.has(k)) {
                return true;
            }
        }
        return false;
    }

    /** The filter of the request with the user's document id lists. */
    private static Map<String, String> filterOf(Call c) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String k : FILTER_KEYS) {
            if (c.has(k)) {
                f.put(k, c.arg(k));
            }
        }
        for (String k : new String[] {"boughtDocumentsIds", "downloadedDocumentsIds"}) {
            if (c.has(k)) {
                f.put(k, c.arg(k));
            }
        }
        return f;
    }

    /** The lower-case words of text. */
    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.GERMAN).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                out.add(w);
            }
        }
        return out;
    }

    /** The articles holding all (or any) of the words and passing the filter, newest issue first. */
    private List<Article> find(List<String> words, boolean all, Map<String, String> filter) throws IOException {
        List<Article> out = new ArrayList<>();
        if (words.isEmpty()) {
            return out;
        }
        for (Map<String, Object> p : profiles()) {
            for (Object d : list(p.get("documents"))) {
                int order = 0;
                for (Object page : list(map(d).get("pages"))) {
                    for (Object a : list(map(page).get("articles"))) {
                        Article art = new Article(p, map(d), map(a), order++);
                        List<String> tokens = words(art.text());
                        int matched = 0;
                        for (String w : words) {
                            if (tokens.stream().anyMatch(t -> t.startsWith(w))) {
                                matched++;
                            }
                        }
                        if ((all ? matched == words.size() : matched > 0) && passes(art, filter)) {
                            out.add(art);
                        }
                    }
                }
            }
        }
        out.sort(NEWEST_FIRST);
        return out;
    }

    private static boolean passes(Article a, Map<String, String> f) {
        try {
            String start = f.getOrDefault("dateStart", "");
            String end = f.getOrDefault("dateEnd", "");
            if (!start.isEmpty() && a.date().isBefore(LocalDate.parse(start))
                    || !end.isEmpty() && a.date().isAfter(LocalDate.parse(end))) {
                return false;
            }
        } catch (DateTimeParseException e) {
            throw new HttpError(400, obj("error", "bad date"));
        }
        Set<Long> places = idSet(f.getOrDefault("pdfPlacesIds", ""));
        if (!places.isEmpty() && !places.contains(a.placeId())) {
            return false;
        }
        if (Boolean.parseBoolean(f.get("onlyBought"))
                && !idSet(f.getOrDefault("boughtDocumentsIds", "")).contains(a.docId())) {
            return false;
        }
        if (Boolean.parseBoolean(f.get("onlyDownloaded"))
                && !idSet(f.getOrDefault("downloadedDocumentsIds", "")).contains(a.docId())) {
            return false;
        }
        // every issue here is a PDF issue
        return !"html".equals(f.get("docType"));
    }

    /**
     * The reply of a search: one page of hits (numItemsPerPage, pageNum) as response.docs, their texts with
     * the words marked in highlighting, and the filter that was applied. bookmarkIds names each hit's
     * bookmark.
     */
    private Map<String, Object> results(Call c, List<Article> hits, List<String> words, Map<String, String> filter,
            List<String> bookmarkIds) {
        long perPage = Math.max(1, Math.min(100, c.has("numItemsPerPage") ? parseLong(c.arg("numItemsPerPage")) : 10));
        long page = Math.max(1, c.has("pageNum") ? parseLong(c.arg("pageNum")) : 1);
        int start = (int) Math.min(hits.size(), (page - 1) * perPage);
        int end = (int) Math.min(hits.size(), start + perPage);
        Pattern mark = words.isEmpty() ? null : Pattern.compile("(?<![\\p{L}\\p{N}])(?:"
                + String.join("|", words.stream().map(Pattern::quote).toList()) + ")[\\p{L}\\p{N}]*",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        List<Object> docs = new ArrayList<>();
        Map<String, Object> highlighting = new LinkedHashMap<>();
        for (int i = start; i < end; i++) {
            Article a = hits.get(i);
            String articleId = str(a.article.get("id"));
            String id = bookmarkIds != null ? "bm-" + bookmarkIds.get(i) : articleId;
            Map<String, Object> doc = obj("id", id, "document_id", a.docId(), "pdf_place_id", a.placeId(),
                    "release_date", a.date() + "T00:00:00Z");
            if (!articleId.isEmpty()) {
                doc.put("article_id", articleId);
            }
            if (bookmarkIds != null) {
                doc.put("bookmarkId", bookmarkIds.get(i));
            }
            docs.add(doc);
            highlighting.put(id, obj("title_highlight", List.of(marked(str(a.article.get("title")), mark)),
                    "subtitle_highlight", List.of(marked(str(a.article.get("teaser")), mark)),
                    "body_highlight", List.of(marked(str(a.article.get("text")), mark))));
        }
        Map<String, Object> filters = obj("onlyBought", Boolean.parseBoolean(filter.get("onlyBought")),
                "onlyDownloaded", Boolean.parseBoolean(filter.get("onlyDownloaded")),
                "docType", filter.getOrDefault("docType", "all"));
        for (String k : new String[] {"dateStart", "dateEnd"}) {
            if (!filter.getOrDefault(k, "").isEmpty()) {
                filters.put(k, filter.get(k));
            }
        }
        filters.put("pdfPlacesIds", filter.getOrDefault("pdfPlacesIds", ""));
        Map<String, Object> out = obj("responseHeader", obj("status", 0, "params", obj("phrase", c.arg("phrase"))),
                "response", obj("numFound", hits.size(), "start", start, "docs", docs));
        out.put("highlighting", highlighting);
        out.put("filters", filters);
        return out;
    }

    /** text with HTML special characters escaped and the matching words in &lt;b&gt;. */
    private static String marked(String text, Pattern mark) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return mark == null ? escaped : mark.matcher(escaped).replaceAll("<b>$0</b>");
    }

    // ---------------------------------------------------------------- issues, listings

    /** {"error": null, "content": {"profiles": [...]}} with the documents accepted by {@code filter}. */
    private Map<String, Object> listing(List<Map<String, Object>> profiles,
            BiPredicate<Map<String, Object>, Map<String, Object>> filter, boolean dropEmpty) throws IOException {
        Map<String, Object> trials = map(load("trials.json"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : profiles) {
            List<Map<String, Object>> docs = new ArrayList<>();
            for (Object o : list(p.get("documents"))) {
                if (filter.test(p, map(o))) {
                    docs.add(map(o));
                }
            }
            if (dropEmpty && docs.isEmpty()) {
                continue;
            }
            docs.sort((a, b) -> {
                int byDate = date(b).compareTo(date(a));
                return byDate != 0 ? byDate : Long.compare(num(b.get("id")), num(a.get("id")));
            });
            Map<String, Object> pj = new LinkedHashMap<>(p);
            pj.remove("documents");
            pj.put("baseUrl", base + "/profiles/" + p.get("id"));
            for (Object t : list(trials.get("profiles"))) {
                if (num(t) == num(p.get("id"))) {
                    pj.put("praInfo", obj("days", trials.get("days")));
                }
            }
            List<Object> dj = new ArrayList<>();
            for (Map<String, Object> d : docs) {
                dj.add(documentJson(p, d));
            }
            pj.put("documents", dj);
            out.add(pj);
        }
        return obj("error", null, "content", obj("profiles", out));
    }

    private Map<String, Object> documentJson(Map<String, Object> p, Map<String, Object> d) {
        Object id = d.get("id");
        Object productId = null;
        for (Object o : list(p.get("products"))) {
            if ("SINGLE".equals(map(o).get("type"))) {
                productId = map(o).get("id");
                break;
            }
        }
        Map<String, Object> out = obj("id", id, "profileId", p.get("id"), "title", d.get("title"),
                "date", date(d).toString(), "endDate", null, "free", Boolean.TRUE.equals(d.get("free")),
                "version", d.getOrDefault("version", 1L), "pages", list(d.get("pages")).size());
        out.put("size", issueZip(p, d).length);
        out.put("coverUrl", base + "/issues/" + id + "/cover.png");
        out.put("downloadUrl", base + "/issues/" + id + "/download");
        out.put("pdfPlaceId", p.get("id"));
        out.put("productId", productId);
        out.put("properties", d.getOrDefault("properties", new LinkedHashMap<>()));
        return out;
    }

    private Map<String, Object> index(Map<String, Object> p, Map<String, Object> d) {
        List<Object> pages = new ArrayList<>();
        List<Object> articles = new ArrayList<>();
        List<Object> src = list(d.get("pages"));
        for (int n = 0; n < src.size(); n++) {
            Map<String, Object> page = map(src.get(n));
            pages.add(obj("file", "page_" + (n + 1) + ".pdf", "label", page.get("label"),
                    "width", page.get("width"), "height", page.get("height")));
            for (Object a : list(page.get("articles"))) {
                Map<String, Object> art = map(a);
                Map<String, Object> aj = obj("id", art.get("id"), "page", n, "section", art.get("section"));
                aj.put("title", art.get("title"));
                aj.put("teaser", art.get("teaser"));
                aj.put("text", art.get("text"));
                articles.add(aj);
            }
        }
        Map<String, Object> out = obj("documentId", d.get("id"), "profileId", p.get("id"), "title", d.get("title"),
                "date", date(d).toString(), "version", d.getOrDefault("version", 1L));
        out.put("pages", pages);
        out.put("articles", articles);
        out.put("media", issueMedia(d).getOrDefault("media", new ArrayList<>()));
        return out;
    }

    /** The issue archive: page_&lt;n&gt;.pdf for each page and index.json; deterministic bytes. */
    private byte[] issueZip(Map<String, Object> p, Map<String, Object> d) {
        Map<String, byte[]> entries = Blobs.entries();
        List<Object> pages = list(d.get("pages"));
        for (int n = 0; n < pages.size(); n++) {
            entries.put("page_" + (n + 1) + ".pdf", pagePdf(map(pages.get(n))));
        }
        entries.putAll(mediaFiles(d));
        entries.put("index.json", Json.write(index(p, d)).getBytes(StandardCharsets.UTF_8));
        return Blobs.zip(entries);
    }

    private static byte[] pagePdf(Map<String, Object> page) {
        List<String> titles = new ArrayList<>();
        for (Object a : list(page.get("articles"))) {
            titles.add(str(map(a).get("title")));
        }
        return Blobs.pdf((int) num(page.get("width")), (int) num(page.get("height")), str(page.get("label")), titles);
    }

    // ---------------------------------------------------------------- data access

    private Object load(String name) throws IOException {
        return Json.parse(Files.readString(new File(dataDir, name).toPath(), StandardCharsets.UTF_8));
    }

    private List<Map<String, Object>> profiles() throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(load("profiles.json"))) {
            out.add(map(o));
        }
        return out;
    }

    private Map<String, Object> findProfile(long id) throws IOException {
        for (Map<String, Object> p : profiles()) {
            if (num(p.get("id")) == id) {
                return p;
            }
        }
        return null;
    }

    /** A document with the profile it belongs to. */
    private record Found(Map<String, Object> profile, Map<String, Object> doc) {
    }

    /** The document with this id and its profile, or null. */
    private Found findDocument(long id) throws IOException {
        for (Map<String, Object> p : profiles()) {
            for (Object d : list(p.get("documents"))) {
                if (num(map(d).get("id")) == id) {
                    return new Found(p, map(d));
                }
            }
        }
        return null;
    }

    private Map<String, Object> customer(String code) throws IOException {
        Object c = map(map(load("customers.json")).get("ids")).get(code);
        return c == null ? null : map(c);
    }

    /** The in-memory device set of a customer, seeded from the data file on first use (lock devices). */
    private Set<String> devicesOf(String code, Map<String, Object> customer) {
        return devices.computeIfAbsent(code, k -> {
            Set<String> set = new LinkedHashSet<>();
            for (Object o : list(customer.get("devices"))) {
                set.add(str(o));
            }
            return set;
        });
    }

    private String pageHtml(String name) throws IOException {
        String n = name.endsWith(".html") ? name.substring(0, name.length() - 5) : name;
        File f = new File(new File(dataDir, "pages"), n + ".html");
        if (!NAME.matcher(n).matches() || !f.isFile()) {
            throw notFound();
        }
        return Files.readString(f.toPath(), StandardCharsets.UTF_8);
    }

    private static int colour(Map<String, Object> profile) {
        return PALETTE[(int) Math.floorMod(num(profile.get("id")), (long) PALETTE.length)];
    }

    private static long daysAgo(Map<String, Object> doc) {
        return num(doc.getOrDefault("daysAgo", 0L));
    }

    private static LocalDate date(Map<String, Object> doc) {
        return LocalDate.now().minusDays(daysAgo(doc));
    }

    // ---------------------------------------------------------------- small helpers

    private static HttpError notFound() {
        return new HttpError(404, obj("error", "not found"));
    }

    /** An ordered map from alternating keys and values. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : parseLong(str(o));
    }

    /** Parses a decimal id; -1 when it is not one. */
    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Set<Long> idSet(String csv) {
        Set<Long> out = new LinkedHashSet<>();
        for (String part : csv.split(",")) {
            if (!part.isBlank()) {
                out.add(parseLong(part));
            }
        }
        return out;
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Parses "a=1&amp;b=2" (query string or form body); the first value of a repeated name wins. */
    private static Map<String, String> parseForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return out;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(k, v);
        }
        return out;
    }

    /** One request being answered: its exchange, method, decoded path, query parameters and form fields. */
    private record Call(HttpExchange ex, String method, String path, Map<String, String> query,
            Map<String, String> form, String body) {

        /** A request header, "" when absent. */
        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        /** A query parameter, "" when absent. */
        String param(String name) {
            return query.getOrDefault(name, "");
        }

        /** A form field of a POST body, "" when absent. */
        String form(String name) {
            return form.getOrDefault(name, "");
        }

        /** A form field, else a query parameter of that name; "" when neither is there. */
        String arg(String name) {
            return form.containsKey(name) ? form.get(name) : param(name);
        }

        /** True when the request names the parameter, as form field or in the query. */
        boolean has(String name) {
            return form.containsKey(name) || query.containsKey(name);
        }

        void json(int status, Object body) {
            send(status, JSON, Json.write(body).getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String type, byte[] bytes) {
            try {
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    // ---------------------------------------------------------------- web login (config section SSO)

    /** Web login sessions: device hash (udid) to the account name it logged in with (lock itself). */
    private final Map<String, String> ssoSessions = new HashMap<>();

    /** GET /sso/login: the login page (data/pages/sso-login.html). */
    private void ssoLoginPage(Call c) throws IOException {
        c.send(200, "text/html; charset=utf-8", pageHtml("sso-login").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * POST /sso/login (form customerId, udid): a customer of customers.json logs in; the answer
     * redirects to .../webview/{customerId}/{accountName}/{token}, which the app's login screen
     * takes. An unknown id gets the page again.
     */
    private void ssoLogin(Call c) throws IOException {
        String id = c.form("customerId");
        Map<String, Object> customer = customer(id);
        if (customer == null || c.form("udid").isEmpty()) {
            ssoLoginPage(c);
            return;
        }
        String name = str(customer.get("name")).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", ".");
        synchronized (ssoSessions) {
            ssoSessions.put(c.form("udid"), name);
        }
        c.ex.getResponseHeaders().set("Location", base + "/sso/webview/" + id + "/" + name + "/" + md5(id + c.form("udid")));
        c.send(302, "text/plain", new byte[0]);
    }

    /** GET /sso/status/{udid}/{p4pssoId}: appId and p4pssoId of the session, both "null" without one. */
    private void ssoStatus(Call c) {
        String[] parts = c.path.substring("/sso/status/".length()).split("/");
        String name;
        synchronized (ssoSessions) {
            name = ssoSessions.get(parts[0]);
        }
        boolean in = name != null && parts.length > 1 && name.equals(parts[1]);
        c.json(200, obj("appId", in ? "de.oblelia.epaper" : "null", "p4pssoId", in ? name : "null"));
    }

    /**
     * Holds every issue download (GET /issues/&lt;id&gt;/download) until the returned release runs, so a
     * test can watch a download in progress. Other requests are served as usual.
     */
    public Runnable holdDownloads() {
        CountDownLatch released = new CountDownLatch(1);
        http.createContext("/issues/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("/download")) {
                try {
                    released.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            dispatch(ex);
        });
        return () -> {
            http.removeContext("/issues/");
            released.countDown();
        };
    }

    // ---------------------------------------------------------------- media placed on pages

    /**
     * What media.json (optional) holds for the document: "media", the entries placed on its
     * pages as the reader's index lists them, and "files", the files they name (a value
     * "png:WxH:RRGGBB" is a picture of one colour, any other value the text of the file).
     */
    private Map<String, Object> issueMedia(Map<String, Object> d) {
        if (!new File(dataDir, "media.json").isFile()) {
            return new LinkedHashMap<>();
        }
        try {
            Object m = map(load("media.json")).get(String.valueOf(num(d.get("id"))));
            return m != null ? map(m) : new LinkedHashMap<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The files of the document's media, by their names in the issue's folder. */
    private Map<String, byte[]> mediaFiles(Map<String, Object> d) {
        Map<String, byte[]> out = Blobs.entries();
        Object files = issueMedia(d).get("files");
        if (files == null) {
            return out;
        }
        for (Map.Entry<String, Object> f : map(files).entrySet()) {
            String v = str(f.getValue());
            if (v.startsWith("png:")) {
                String[] spec = v.substring(4).split(":");
                String[] size = spec[0].split("x");
                out.put(f.getKey(), Blobs.png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Integer.parseInt(spec[1], 16)));
            } else {
                out.put(f.getKey(), v.getBytes(StandardCharsets.UTF_8));
            }
        }
        return out;
    }
}
