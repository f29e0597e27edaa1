/*
 * Stand-in for the app's API server: the commands of Network/Net under one base URL, the image
 * downloads and the web pages, on this machine only. The app is pointed at it by the system
 * property "kisekaejump.server" (the URL that url() returns). Every reply is computed from the
 * request and stubs/server/data.json; images are plain PNGs made here, one solid colour per
 * product. Accounts answers the account, purchase, stamp and member commands first.
 * Start: java -cp <test class path> stubserver.StubServer [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

public class StubServer {
    /** The app's lists move on by 5 rows per page (HorizontalScrollAdapter, SearchContentAdapter). */
    static final int PAGE = 5;
    /** The app reads server times as Japan time (it adds 9 hours to the device clock without one). */
    static final ZoneId ZONE = ZoneId.of("Asia/Tokyo");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] HEADERS = {"X_KISE_UUID", "X_KISE_TOKEN", "X_KISE_APPVERSION", "X_KISE_DEVICE", "X_KISE_PRIVILEGE", "Host"};
    static final String[] MASTERS = {"m_work", "m_item_resolution", "m_scheme_update", "m_set_category"};

    private static JSONObject data;
    private static final Map<String, byte[]> pngs = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private StubServer(HttpServer http) {
        this.http = http;
    }

    public static StubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            StubServer server = new StubServer(http);
            http.createContext("/", server::serve);
            http.setExecutor(server.pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static synchronized JSONObject data() {
        if (data == null) {
            try {
                data = new JSONObject(Files.readString(Path.of("stubs/server/data.json")));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("stubs/server/data.json: " + e.getMessage(), e);
            }
        }
        return data;
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server on " + server.url());
    }

    /** A reply: status code, content type and body. */
    record Reply(int code, String type, byte[] body) {
        static Reply json(String s) { return new Reply(200, "application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Reply bytes(byte[] b) { return new Reply(200, "application/octet-stream", b); }
        static Reply png(byte[] b) { return new Reply(200, "image/png", b); }
        static final Reply NOT_FOUND = new Reply(404, "text/plain", new byte[0]);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            // NetworkManager writes "k=v&k=v" without encoding, so the values are taken as sent; web pages carry theirs in the query.
            Map<String, String> params = new HashMap<>();
            for (String kv : (new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "&" + ex.getRequestURI().getRawQuery()).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) params.put(kv.substring(0, i), kv.substring(i + 1));
            }
            Map<String, String> headers = new HashMap<>();
            for (String h : HEADERS) {
                String v = ex.getRequestHeaders().getFirst(h);
                if (v != null) headers.put(h, v);
            }
            Reply reply;
            try {
                String body = Accounts.handle(path, params, headers);
                reply = body != null ? Reply.json(body) : answer(path, params, headers);
            } catch (Exception e) {
                e.printStackTrace();
                reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
            if (reply.body().length > 0) ex.getResponseBody().write(reply.body());
        } finally {
            ex.close();
        }
    }

    private Reply answer(String path, Map<String, String> p, Map<String, String> h) throws Exception {
        if (path.startsWith("pre/") || path.startsWith("img/")) return preview(path.substring(4));
        if (path.startsWith("webview/exam/")) return examPage(p);
        if (path.startsWith("webview/")) return page(path.substring(8));
        // Paged commands carry the page number after their path (CmdBase.path).
        int page = 1;
        int cut = path.lastIndexOf('/') + 1;
        if (cut > 0 && path.substring(cut).matches("\\d*")) {
            if (cut < path.length()) page = Integer.parseInt(path.substring(cut));
            path = path.substring(0, cut);
        }
        switch (path) {
            case "news/news/get_news": return Reply.json(news());
            case "newarrivals/Newarrivals/get_list": return Reply.json(menuNew());
            case "banner/banner/get_list": return Reply.json(bannerList(p, h.get("Host")));
            case "banner/banner/get_image": return bannerImage(p.get("filename"));
            case "banner/banner/extra": return Reply.json(reply(new JSONObject().put("name", extra().getString("name"))
                    .put("finished_at", day(extra().getInt("finished")))));
            case "banner/banner/extra_get": return extraImage(h.get("X_KISE_PRIVILEGE"), num(p.get("resolution"), 4));
            case "work/worklist/get_all": return Reply.json(reply(master("m_work")));
            case "item/itemresolution/get_all": return Reply.json(reply(master("m_item_resolution")));
            case "scheme/scheme/get_all": return Reply.json(reply(master("m_scheme_update")));
            case "set/setcategory/get_all": return Reply.json(reply(master("m_set_category")));
            case "calendar/calendar/get": return Reply.json(calendar());
            case "examination/Examination/get_arrivals": return Reply.json(examArrivals("TRUE".equals(p.get("list")), h.getOrDefault("X_KISE_UUID", "")));
            case "set/setlist/get_new_arrivals/": return Reply.json(newArrivals(p, page));
            case "ranking/ranking/get_ranking_setlist/": return Reply.json(ranking(page));
            case "set/setlist/get_icon/": return Reply.json(reply(page(seeded(listed(3), p.get("seed")), page)));
            case "set/setlist/get_soundwidget/": return Reply.json(reply(page(seeded(listed(4), p.get("seed")), page)));
            case "set/setlist/get_recomend": return Reply.json(recommend(num(p.get("categoryid"), 0), num(p.get("num"), PAGE)));
            case "item/itemlist/get_popular": return Reply.json(popular(num(p.get("getmax"), 12), num(p.get("resolution"), 4)));
            case "set/setlist/get_keywords/": return Reply.json(search(p, page));
            case "set/setlist/get_all": return Reply.json(reply(records(listed(num(p.get("category_id"), 0)))));
            case "set/setlist/get_productid": {
                JSONObject set = set(p.get("productid"));
                return Reply.json(reply(set == null ? new JSONArray() : new JSONArray().put(set)));
            }
            case "set/setlist/get_chargeinfo":
            case "set/setlist/get_charge": return Reply.json(charge(product(p.get("productid"))));
            case "item/itemlist/get_list": {
                JSONObject product = product(p.get("product_id"));
                return Reply.json(reply(product == null ? new JSONArray() : items(product)));
            }
            case "item/Getitem/get_timestamp": {
                JSONObject product = product(p.get("product_id"));
                if (product == null) return Reply.json(error(1, "no such product"));
                return Reply.json(reply(new JSONObject().put("timestamp", day(product.getInt("published")))));
            }
            case "set/setlist/get_profile": {
                JSONObject product = product(p.get("productid"));
                if (product == null || product.getInt("category_id") != 4) return Reply.NOT_FOUND;
                return Reply.bytes(encode(widgetProfile(product).toString().getBytes(StandardCharsets.UTF_8)));
            }
            case "item/getitem/get_item_file": return itemFile(p.get("product_id"), p.get("name"), p.get("type"));
            default: return Reply.NOT_FOUND;
        }
    }

    // ---- replies shared with Accounts ----

    /** The app's array reply: element 0 the answer, element 1 the status (server time, master dates). */
    public static String reply(Object first) throws JSONException {
        return new JSONArray().put(first).put(status()).toString();
    }

    /** NetworkManager treats an object with "error_stata" as a failed command. */
    public static String error(int code, String message) throws JSONException {
        return new JSONObject().put("error_stata", code).put("message", message).toString();
    }

    /** Element 1 of array replies: NetworkManager.updateMaster reads master_update_stauts when cmd.updateCheck. */
    public static JSONObject status() throws JSONException {
        JSONArray masters = new JSONArray();
        for (String name : MASTERS) {
            masters.put(new JSONObject().put("master_name", name)
                    .put("updated_at", data().getJSONObject("masters").getString(name))
                    .put("checksum", checksum(master(name))));
        }
        return new JSONObject().put("server_time", now()).put("master_update_stauts", masters);
    }

    /** The product of data.json with this id, or null. */
    public static JSONObject product(String id) throws JSONException {
        JSONArray products = data().getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("product_id").equals(id)) return products.getJSONObject(i);
        }
        return null;
    }

    /** The set record (the row the app's lists and the store detail read) of this product, or null. */
    public static JSONObject set(String id) throws JSONException {
        JSONObject p = product(id);
        return p == null ? null : setRecord(p);
    }

    static JSONObject setRecord(JSONObject p) throws JSONException {
        String id = p.getString("product_id");
        JSONObject s = new JSONObject();
        for (String k : new String[]{"product_id", "category_id", "title_id", "name", "introduction", "price", "charged", "salesformat", "stamp", "stamp_dl_flg"}) {
            s.put(k, p.get(k));
        }
        s.put("icon_product_id", p.optString("icon_product_id"));
        s.put("published_at", day(p.getInt("published")));
        // The app reads this value as "no end date".
        s.put("finished_at", p.has("finished") ? day(p.getInt("finished")) : "0000-00-00 00:00:00");
        s.put("status", p.optInt("status", 1));
        s.put("corner", p.optInt("corner", 20));
        s.put("bgcolor", "FFFFFF").put("fontcolor", "333333");
        // Empty: the work's copyright (work master) applies.
        s.put("copyright", "");
        s.put("widget_type", p.optInt("widget_type", 0));
        // A music player's settings file (get_profile), which the player's set-up screen reads.
        if (p.getInt("category_id") == 4) s.put("profile", "profile.json");
        s.put("register_id", String.valueOf(indexOf(id) + 1));
        s.put("posting_image_2", id + "/posting_2.png");
        s.put("posting_message", p.getString("name"));
        for (int i = 1; i <= 6; i++) {
            s.put("preview_image_" + i, "preview_" + i + ".png").put("preview_image_s" + i, "preview_s" + i + ".png");
        }
        return s;
    }

    // ---- lists ----

    /** Products on sale now: status not 0, published, not finished; category 1 also holds the wallpapers (2), no category all but calendars (5). */
    static List<JSONObject> listed(int category) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray products = data().getJSONArray("products");
        String now = now();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            int c = p.getInt("category_id");
            boolean inCategory = category <= 0 ? c != 5 : category == 1 ? c == 1 || c == 2 : c == category;
            if (inCategory && p.optInt("status", 1) != 0 && day(p.getInt("published")).compareTo(now) <= 0
                    && (!p.has("finished") || day(p.getInt("finished")).compareTo(now) > 0)) {
                list.add(p);
            }
        }
        return list;
    }

    static JSONArray records(List<JSONObject> products) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject p : products) a.put(setRecord(p));
        return a;
    }

    static JSONArray page(List<JSONObject> products, int page) throws JSONException {
        int from = Math.max(0, (page - 1) * PAGE);
        return records(products.subList(Math.min(from, products.size()), Math.min(from + PAGE, products.size())));
    }

    static List<JSONObject> seeded(List<JSONObject> products, String seed) {
        Collections.shuffle(products, new Random(num(seed, 0)));
        return products;
    }

    static Comparator<JSONObject> by(String key) {
        return Comparator.comparingInt(p -> p.optInt(key));
    }

    static String newArrivals(Map<String, String> p, int page) throws JSONException {
        List<JSONObject> list = listed(num(p.get("categoryid"), 0));
        int title = num(p.get("titleid"), 0);
        int months = num(p.get("monthlimit"), 0);
        String since = LocalDateTime.now(ZONE).minusMonths(months).format(TIME);
        list.removeIf(x -> (title > 0 && x.optInt("title_id") != title) || (months > 0 && day(x.optInt("published")).compareTo(since) < 0));
        list.sort(by("published").reversed());
        return reply(page(list, page));
    }

    static String ranking(int page) throws JSONException {
        List<JSONObject> list = listed(0);
        list.sort(by("downloads").reversed());
        JSONArray rows = page(list, page);
        for (int i = 0; i < rows.length(); i++) rows.getJSONObject(i).put("rank", String.valueOf((page - 1) * PAGE + i + 1));
        LocalDate today = LocalDate.now(ZONE);
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        String period = today.minusDays(7).format(f) + " - " + today.minusDays(1).format(f);
        return new JSONArray().put(rows).put(status()).put(new JSONObject().put("period", period)).toString();
    }

    static String recommend(int category, int num) throws JSONException {
        List<JSONObject> list = listed(category);
        list.removeIf(x -> x.optInt("recommend") <= 0);
        list.sort(by("recommend"));
        return reply(records(list.subList(0, Math.min(num, list.size()))));
    }

    /** cat1: wallpaper files of the given resolution, cat2: icon files, each from the most downloaded products. */
    static String popular(int max, int resolution) throws JSONException {
        JSONObject cats = new JSONObject();
        for (int cat = 1; cat <= 2; cat++) {
            List<JSONObject> products = listed(cat == 1 ? 1 : 3);
            products.sort(by("downloads").reversed());
            JSONArray files = new JSONArray();
            for (JSONObject product : products) {
                JSONArray items = items(product);
                for (int i = 0; i < items.length() && files.length() < max; i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (item.getInt("category_id") == cat && (cat == 2 || item.getInt("resolution_id") == resolution)) {
                        files.put(new JSONObject().put("product_id", item.getString("product_id"))
                                .put("filename", item.getString("filename")).put("corner", item.optInt("corner")));
                    }
                }
            }
            cats.put("cat" + cat, files);
        }
        return reply(cats);
    }

    /** keyword in the name, introduction or work name; type d(ate), p(rice), r(anking) or n(ame); order d(escending) or a(scending). */
    static String search(Map<String, String> p, int page) throws JSONException {
        String word = p.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        List<JSONObject> list = listed(num(p.get("category_id"), 0));
        list.removeIf(x -> !(x.optString("name") + "\n" + x.optString("introduction") + "\n" + workName(x.optInt("title_id")))
                .toLowerCase(Locale.ROOT).contains(word));
        String type = p.getOrDefault("type", "d");
        Comparator<JSONObject> order = type.equals("p") ? Comparator.comparingInt(x -> num(x.optString("price"), 0))
                : type.equals("r") ? by("downloads") : type.equals("n") ? Comparator.comparing(x -> x.optString("name")) : by("published");
        list.sort("a".equals(p.get("order")) ? order : order.reversed());
        return reply(page(list, page));
    }

    static String charge(JSONObject product) throws JSONException {
        if (product == null) return error(1, "no such product");
        return reply(new JSONObject().put("product_id", product.getString("product_id")).put("price", product.getString("price"))
                .put("charged", product.getInt("charged")).put("salesformat", product.getInt("salesformat")));
    }

    // ---- items: the files of a product ----

    /** Wallpapers (category 1, one per resolution), icons (2, the icon pack's for a set), music player parts (3). */
    static JSONArray items(JSONObject p) throws JSONException {
        JSONArray items = new JSONArray();
        String id = p.getString("product_id");
        for (int w = 1; w <= p.optInt("walls"); w++) {
            JSONArray res = p.getJSONArray("resolutions");
            for (int r = 0; r < res.length(); r++) {
                items.put(item(id, 1, String.format(Locale.ROOT, "wall_%02d_%d.png", w, res.getInt(r))).put("resolution_id", res.getInt(r)));
            }
        }
        JSONArray icons = p.optJSONArray("icons");
        for (int i = 0; icons != null && i < icons.length(); i++) {
            items.put(item(id, 2, String.format(Locale.ROOT, "icon_%02d.png", i + 1)).put("scheme_id", icons.getInt(i)).put("corner", p.optInt("corner")));
        }
        JSONObject iconPack = product(p.optString("icon_product_id"));
        if (iconPack != null && !iconPack.getString("product_id").equals(id)) {
            JSONArray packItems = items(iconPack);
            for (int i = 0; i < packItems.length(); i++) items.put(packItems.getJSONObject(i));
        }
        if (p.getInt("category_id") == 4) {
            for (String file : widgetFiles(p)) {
                // Frames of chara k (play_kk_ff) carry content_id k, as the store detail groups them.
                items.put(item(id, 3, file).put("content_id", file.startsWith("play_") ? num(file.substring(5, 7), 0) : 0));
            }
        }
        return items;
    }

    static JSONObject item(String productId, int category, String filename) throws JSONException {
        return new JSONObject().put("product_id", productId).put("category_id", category).put("filename", filename).put("content_id", 0);
    }

    static List<String> widgetFiles(JSONObject p) throws JSONException {
        List<String> files = new ArrayList<>();
        JSONObject layout = data().getJSONObject("widget").getJSONObject("layout");
        for (Iterator<String> parts = layout.keys(); parts.hasNext(); ) {
            JSONObject part = layout.getJSONObject(parts.next());
            for (String k : new String[]{"name", "off", "one"}) if (part.has(k)) files.add(part.getString(k));
        }
        files.add("repeat_01.png");
        files.add("shuffle_01.png");
        for (String kind : new String[]{"play", "stop"}) {
            int frames = kind.equals("play") ? p.getInt("frames") : data().getJSONObject("widget").getInt("stop_frames");
            for (int c = 1; c <= p.getInt("charas"); c++) {
                for (int f = 1; f <= frames; f++) files.add(String.format(Locale.ROOT, "%s_%02d_%02d.png", kind, c, f));
            }
        }
        return files;
    }

    /** The music player settings (MusicWidget.loadWidgetData): layout, play and stop animations per chara, repeat and shuffle. */
    static JSONObject widgetProfile(JSONObject p) throws JSONException {
        JSONObject widget = data().getJSONObject("widget");
        JSONObject profile = new JSONObject().put("layout", widget.getJSONObject("layout"));
        List<String> files = widgetFiles(p);
        for (String kind : new String[]{"play", "stop", "repeat", "shuffle"}) {
            JSONArray names = new JSONArray();
            for (int c = 1; c <= (kind.equals("play") || kind.equals("stop") ? p.getInt("charas") : 1); c++) {
                String key = kind.equals("play") || kind.equals("stop") ? String.format(Locale.ROOT, "%s_%02d", kind, c) : kind;
                JSONArray images = new JSONArray();
                for (String f : files) if (f.startsWith(key + "_") && f.length() == key.length() + 7) images.put(f);
                profile.put(key, new JSONObject().put("speed", widget.getDouble("speed")).put("images", images));
                names.put(key + ".png");
            }
            if (kind.equals("play")) profile.put("animations", names);
            if (kind.equals("stop")) profile.put("stops", names);
        }
        return profile;
    }

    /** type 4: a work's stamp (plain PNG); otherwise a product file, encoded as the app's ImageUtil.inflate reads it. */
    static Reply itemFile(String productId, String name, String type) throws JSONException {
        if ("4".equals(type)) {
            JSONArray works = data().getJSONArray("works");
            for (int i = 0; i < works.length(); i++) {
                if (works.getJSONObject(i).getString("stamp_name").equals(name)) return Reply.png(png(works.getJSONObject(i).getString("color"), 120, 120));
            }
            return Reply.NOT_FOUND;
        }
        JSONObject product = product(productId);
        if (product == null) return Reply.NOT_FOUND;
        JSONArray items = items(product);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.getString("filename").equals(name)) continue;
            int w = 192, h = 192;
            if (item.has("resolution_id")) {
                JSONObject res = resolution(item.getInt("resolution_id"));
                w = res.getInt("width");
                h = res.getInt("height");
            } else if (item.getInt("category_id") == 3) {
                JSONObject part = widgetPart(name);
                w = part.getInt("width");
                h = part.getInt("height");
            }
            String color = product(item.getString("product_id")).getString("color");
            return Reply.bytes(encode(png(color, w, h)));
        }
        return Reply.NOT_FOUND;
    }

    /** The layout part that shows this file; frames take the size of their animation's part. */
    static JSONObject widgetPart(String file) throws JSONException {
        JSONObject layout = data().getJSONObject("widget").getJSONObject("layout");
        for (Iterator<String> parts = layout.keys(); parts.hasNext(); ) {
            JSONObject part = layout.getJSONObject(parts.next());
            if (file.equals(part.optString("name")) || file.equals(part.optString("off")) || file.equals(part.optString("one"))) return part;
        }
        return layout.getJSONObject(file.startsWith("repeat") ? "repeatAnim" : file.startsWith("shuffle") ? "shuffleAnim" : "playingAnim");
    }

    static JSONObject resolution(int id) throws JSONException {
        JSONArray res = data().getJSONArray("resolutions");
        for (int i = 0; i < res.length(); i++) if (res.getJSONObject(i).getInt("resolution_id") == id) return res.getJSONObject(i);
        return res.getJSONObject(0);
    }

    /** pre/ and img/ paths: PRODUCT/FILE, the product's colour; preview 1 is the square icon preview. */
    static Reply preview(String path) throws JSONException {
        int slash = path.indexOf('/');
        JSONObject product = slash > 0 ? product(path.substring(0, slash)) : null;
        if (product == null) return Reply.NOT_FOUND;
        String file = path.substring(slash + 1);
        if (file.startsWith("posting")) return Reply.png(png(product.getString("color"), 600, 315));
        boolean square = file.equals("preview_1.png") || file.equals("preview_s1.png");
        return Reply.png(png(product.getString("color"), square ? 192 : 270, square ? 192 : 480));
    }

    // ---- news, menu, banners, calendar, exams ----

    static String news() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray news = data().getJSONArray("news");
        for (int i = 0; i < news.length(); i++) if (news.getJSONObject(i).getInt("days") <= 0) list.add(news.getJSONObject(i));
        list.sort(by("days").reversed());
        JSONArray rows = new JSONArray();
        for (JSONObject n : list) rows.put(new JSONObject().put("news", n.getString("news")).put("created_at", day(n.getInt("days"))));
        // BootActivity reads the latest app version and the start dialog next to the server time.
        JSONObject status = status();
        JSONObject app = data().getJSONObject("app");
        for (Iterator<String> keys = app.keys(); keys.hasNext(); ) {
            String k = keys.next();
            status.put(k, app.get(k));
        }
        return new JSONArray().put(rows).put(status).toString();
    }

    /** The last update of each menu entry (UserData.keyOrder): news and search from the data, the rest as given. */
    static String menuNew() throws JSONException {
        JSONObject dates = new JSONObject();
        JSONObject menu = data().getJSONObject("menu");
        for (Iterator<String> keys = menu.keys(); keys.hasNext(); ) {
            String k = keys.next();
            dates.put(k, day(menu.getInt(k)));
        }
        int news = Integer.MIN_VALUE;
        JSONArray all = data().getJSONArray("news");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("days") <= 0) news = Math.max(news, all.getJSONObject(i).getInt("days"));
        int published = Integer.MIN_VALUE;
        for (JSONObject p : listed(0)) published = Math.max(published, p.getInt("published"));
        dates.put("1", day(news == Integer.MIN_VALUE ? -365 : news)).put("4", day(published == Integer.MIN_VALUE ? -365 : published));
        return reply(dates);
    }

    /**
     * new=1: middle rows, bottom=1: bottom rows ([{size, data:[{file, url}]}]); else the top object cat0 (top), cat1 (sub), cat2 (running
     * exams, each linking to this server's exam page by the webview scheme, which BannerCallBack opens in WebViewActivity).
     */
    static String bannerList(Map<String, String> p, String host) throws JSONException {
        JSONArray banners = data().getJSONArray("banners");
        if ("1".equals(p.get("new")) || "1".equals(p.get("bottom"))) {
            String place = "1".equals(p.get("new")) ? "center" : "bottom";
            JSONArray rows = new JSONArray();
            for (int i = 0; i < banners.length(); i++) {
                JSONObject b = banners.getJSONObject(i);
                if (!b.getString("place").equals(place)) continue;
                JSONArray entries = new JSONArray();
                for (int j = 0; j < b.getJSONArray("data").length(); j++) {
                    JSONObject e = b.getJSONArray("data").getJSONObject(j);
                    entries.put(new JSONObject().put("file", e.getString("file")).put("url", e.getString("url")));
                }
                rows.put(new JSONObject().put("size", b.optInt("size")).put("data", entries));
            }
            return reply(rows);
        }
        JSONObject top = new JSONObject();
        String[] places = {"top", "sub"};
        for (int c = 0; c < 3; c++) {
            JSONArray files = new JSONArray(), urls = new JSONArray();
            if (c < 2) {
                for (int i = 0; i < banners.length(); i++) {
                    JSONObject b = banners.getJSONObject(i);
                    if (!b.getString("place").equals(places[c])) continue;
                    for (int j = 0; j < b.getJSONArray("data").length(); j++) {
                        files.put(b.getJSONArray("data").getJSONObject(j).getString("file"));
                        urls.put(b.getJSONArray("data").getJSONObject(j).getString("url"));
                    }
                }
            } else {
                for (JSONObject exam : runningExams()) {
                    files.put(exam.getString("banner"));
                    urls.put("webview://" + host + "/webview/exam/");
                }
            }
            JSONObject cat = new JSONObject();
            if ("TRUE".equals(p.get("filename"))) cat.put("file", files);
            if ("TRUE".equals(p.get("urlscheme"))) cat.put("urlscheme", urls);
            top.put("cat" + c, cat);
        }
        return top.toString();
    }

    static Reply bannerImage(String file) throws JSONException {
        JSONArray banners = data().getJSONArray("banners");
        for (int i = 0; i < banners.length(); i++) {
            JSONObject b = banners.getJSONObject(i);
            for (int j = 0; j < b.getJSONArray("data").length(); j++) {
                JSONObject e = b.getJSONArray("data").getJSONObject(j);
                if (e.getString("file").equals(file)) {
                    boolean top = b.getString("place").equals("top");
                    return Reply.png(png(e.getString("color"), top || b.optInt("size") == 0 ? 640 : 320, top ? 352 : 160));
                }
            }
        }
        JSONArray exams = data().getJSONArray("exams");
        for (int i = 0; i < exams.length(); i++) {
            if (exams.getJSONObject(i).getString("banner").equals(file)) return Reply.png(png(exams.getJSONObject(i).getString("color"), 640, 160));
        }
        return Reply.NOT_FOUND;
    }

    static JSONObject extra() throws JSONException {
        return data().getJSONObject("extra");
    }

    /** The special wallpaper while its campaign runs: the header must be md5(name + 1) for the wallpaper, md5(name + 2) for its picture. */
    static Reply extraImage(String privilege, int resolution) throws Exception {
        JSONObject extra = extra();
        if (day(extra.getInt("finished")).compareTo(now()) <= 0) return Reply.NOT_FOUND;
        for (int k = 1; k <= 2; k++) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((extra.getString("name") + k).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) hex.append(String.format("%02x", b));
            if (hex.toString().equals(privilege)) {
                JSONObject res = resolution(resolution);
                return Reply.png(k == 1 ? png(extra.getString("color"), res.getInt("width"), res.getInt("height")) : png(extra.getString("color"), 560, 460));
            }
        }
        return Reply.NOT_FOUND;
    }

    static String calendar() throws JSONException {
        JSONObject cal = data().getJSONObject("calendar");
        JSONArray contents = new JSONArray();
        List<JSONObject> listed = listed(5);
        for (int i = 0; i < cal.getJSONArray("contents").length(); i++) {
            JSONObject c = cal.getJSONArray("contents").getJSONObject(i);
            if (listed.contains(product(c.getString("product_id")))) contents.put(c);
        }
        Object calendar = contents.length() == 0 ? "" : new JSONObject()
                .put("month", LocalDate.now(ZONE).format(DateTimeFormatter.ofPattern("yyyy/MM")))
                .put("comment", cal.getString("comment")).put("commentcolor", cal.getString("commentcolor"))
                .put("link", cal.getInt("link")).put("contents", contents);
        return reply(new JSONObject().put("result", 0).put("calendar", calendar));
    }

    static List<JSONObject> runningExams() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray exams = data().getJSONArray("exams");
        for (int i = 0; i < exams.length(); i++) {
            JSONObject e = exams.getJSONObject(i);
            if (e.getInt("from") <= 0 && e.getInt("to") >= 0) list.add(e);
        }
        return list;
    }

    /** success: 1 when this install has passed the exam (Accounts keeps the exam checks). */
    static String examArrivals(boolean withList, String uuid) throws JSONException {
        List<JSONObject> running = runningExams();
        JSONObject answer = new JSONObject().put("num", running.size());
        if (withList) {
            JSONArray list = new JSONArray();
            for (JSONObject e : running) list.put(new JSONObject().put("examid", e.getString("examid")).put("name", e.getString("name")).put("success", Accounts.examSuccess(uuid, e.getString("examid"))));
            answer.put("list", list);
        }
        return reply(answer);
    }

    // ---- masters ----

    static JSONArray master(String name) throws JSONException {
        return data().getJSONArray(switch (name) {
            case "m_work" -> "works";
            case "m_item_resolution" -> "resolutions";
            case "m_scheme_update" -> "schemes";
            default -> "set_categories";
        });
    }

    /** The same sum the app checks (UserData.CalculateMasterDataCheckSum): the lengths of all values. */
    static int checksum(JSONArray rows) throws JSONException {
        int sum = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) sum += row.getString(keys.next()).length();
        }
        return sum == 0 ? -1 : sum;
    }

    // ---- web pages ----

    /** webview/... pages of Net.getWebUrl: a title and a line from data.json's "pages". */
    static Reply page(String path) throws JSONException {
        String key = path.replaceFirst("^menu/(menu_Android/)?", "").replaceFirst("(/index)?\\.html$|/$", "");
        JSONArray page = data().getJSONObject("pages").optJSONArray(key);
        if (page == null) return Reply.NOT_FOUND;
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page.getString(0) + "</title></head><body><h1>"
                + page.getString(0) + "</h1><p>" + page.getString(1) + "</p></body></html>";
        return new Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * webview/exam/: the running exams, each question with its choices. An exam's answer button opens
     * g-kisekaejump://?exam=ID&answer=CHOICES (comma separated), which CustomWebViewClient sends to the exam
     * check; the query (UserData.getExamQueryString: examid=1 when passed) marks the passed exams.
     */
    static Reply examPage(Map<String, String> query) throws JSONException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Exams</title><script>"
                + "function answer(id,n){var a=[];for(var i=1;i<=n;i++){var c=document.querySelector('input[name=q'+id+'_'+i+']:checked');"
                + "a.push(c?c.value:'');}location.href='g-kisekaejump://?exam='+id+'&answer='+a.join(',');}</script></head><body><h1>Exams</h1>");
        for (JSONObject exam : runningExams()) {
            String id = exam.getString("examid");
            int questions = exam.getJSONArray("answers").length();
            html.append("<h2>").append(exam.getString("name")).append("1".equals(query.get(id)) ? " (passed)" : "").append("</h2>");
            for (int q = 1; q <= questions; q++) {
                html.append("<p>Question ").append(q);
                for (int c = 1; c <= 3; c++) {
                    html.append(" <label><input type=\"radio\" name=\"q").append(id).append('_').append(q).append("\" value=\"").append(c).append("\">").append(c).append("</label>");
                }
                html.append("</p>");
            }
            html.append("<button onclick=\"answer('").append(id).append("',").append(questions).append(")\">Answer</button>");
        }
        html.append("</body></html>");
        return new Reply(200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    static String now() {
        return LocalDateTime.now(ZONE).format(TIME);
    }

    /** A date of data.json, given as days from today (server time). */
    static String day(int offset) {
        return LocalDate.now(ZONE).plusDays(offset).atTime(10, 0).format(TIME);
    }

    static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String workName(int workId) {
        try {
            JSONArray works = data().getJSONArray("works");
            for (int i = 0; i < works.length(); i++) if (works.getJSONObject(i).getInt("work_id") == workId) return works.getJSONObject(i).getString("name");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return "";
    }

    static int indexOf(String productId) throws JSONException {
        JSONArray products = data().getJSONArray("products");
        for (int i = 0; i < products.length(); i++) if (products.getJSONObject(i).getString("product_id").equals(productId)) return i;
        return -1;
    }

    /** Product files and the music player settings come XOR-ed and deflated; ImageUtil.inflate undoes both. */
    static byte[] encode(byte[] plain) {
        byte[] x = plain.clone();
        for (int j = 0; j < x.length; j++) x[j] ^= (j % 7 == 0) ? 0x30 : 0x31;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(x);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A PNG of one colour ("RRGGBB"). */
    static byte[] png(String color, int w, int h) {
        return pngs.computeIfAbsent(color + "/" + w + "x" + h, k -> {
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(Integer.parseInt(color, 16)));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }
}
