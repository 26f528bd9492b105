/*
 * Stand-in for the EMPE app's server (the real one can't be had): a small HTTP server on the JDK's
 * com.sun.net.httpserver. It keeps its state (users, items with their files, comments, likes, bookmarks,
 * item types/versions, the latest app version) in memory, loaded from a JSON data file (see data.json),
 * answers POST /api/<endpoint> with the JSON the app's callers parse, and serves stored files at
 * GET /files/<path> (from the data's "files_dir", where uploads go too). Errors: {"error": "..."}.
 * Run: java -cp <org.json>:<classes> empeserver.EmpeServer <port> <data.json>
 */
package empeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmpeServer {

    static final int PAGE_SIZE = 10;
    static final List<String> SORT_KEYS = Arrays.asList("views", "created", "likes", "comments", "title");

    public JSONObject data;
    HttpServer server;
    ExecutorService executor;

    public EmpeServer(JSONObject data) {
        this.data = data;
    }

    /* Reads the data file; a relative "files_dir" is resolved against the file's folder */
    public static JSONObject load(File file) throws IOException, JSONException {
        JSONObject jo = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        File dir = new File(jo.optString("files_dir", "files"));
        if (!dir.isAbsolute())
            dir = new File(file.getAbsoluteFile().getParentFile(), dir.getPath());
        jo.put("files_dir", dir.getPath());
        return jo;
    }

    public EmpeServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleFile(exchange);
            }
        });
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File file = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        EmpeServer empeServer = new EmpeServer(load(file)).start(port);
        System.out.println(empeServer.url());
    }

    File filesDir() {
        return new File(data.optString("files_dir", "files"));
    }

    // ---------------------------------------------------------------- HTTP

    void handleApi(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String name = ex.getRequestURI().getPath().substring("/api/".length());
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> p = new HashMap<>();
            List<Part> files = new ArrayList<>();
            if (ex.getRequestURI().getRawQuery() != null)
                parseForm(ex.getRequestURI().getRawQuery(), p);
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"))
                parseMultipart(body, contentType, p, files);
            else
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            synchronized (this) {
                answer = api(name, p, files);
            }
            if (answer == null) {
                status = 404;
                answer = error("Unknown endpoint: " + name);
            }
        } catch (Exception e) {
            status = 500;
            answer = new JSONObject();
            try {
                answer.put("error", String.valueOf(e));
            } catch (JSONException ignored) {
            }
        }
        send(ex, status, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    void handleFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/files/".length());
        File file = new File(filesDir(), path);
        if (("/" + path.replace('\\', '/') + "/").contains("/../") || !file.isFile()) {
            send(ex, 404, "text/plain; charset=UTF-8", "File not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseForm(String s, Map<String, String> p) throws UnsupportedEncodingException {
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int i = pair.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    /* One part of a multipart body that carried a filename */
    static class Part {
        String name, filename;
        byte[] body;
    }

    static final Pattern NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
    static final Pattern FILENAME = Pattern.compile("(?i)\\bfilename=\"([^\"]*)\"");

    /* Plain multipart/form-data: text parts go to p, parts with a filename to files */
    static void parseMultipart(byte[] body, String contentType, Map<String, String> p, List<Part> files) {
        String boundary = null;
        for (String s : contentType.split(";")) {
            s = s.trim();
            if (s.toLowerCase(Locale.ROOT).startsWith("boundary="))
                boundary = s.substring(9).replace("\"", "");
        }
        if (boundary == null)
            return;
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0)
            return;
        pos += first.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int he = indexOf(body, headEnd, pos);
            int next = he < 0 ? -1 : indexOf(body, delim, he + 4);
            if (next < 0)
                return;
            String headers = new String(body, pos, he - pos, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, he + 4, next);
            Matcher name = NAME.matcher(headers), filename = FILENAME.matcher(headers);
            if (name.find()) {
                if (filename.find()) {
                    Part part = new Part();
                    part.name = name.group(1);
                    part.filename = filename.group(1);
                    part.body = content;
                    files.add(part);
                } else {
                    p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next + delim.length;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++)
                if (a[i + j] != b[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- endpoints

    JSONObject api(String name, Map<String, String> p, List<Part> files) throws Exception {
        String uid = arg(p, "user_id");
        switch (name) {
            case "getAllPosts":
                return list(allPosts(arg(p, "type"), arg(p, "search_title")), p);
            case "getUserItems":
                return list(select("items", "user_id", uid), p);
            case "getUserLikedItems":
                return list(linked("likes", uid), p);
            case "getUserBookmarkedItems":
                return list(linked("bookmarks", uid), p);
            case "getUserInfo":
                if (find("users", uid) == null)
                    return error("Unknown user");
                return data(new JSONObject()
                        .put("like_count", select("likes", "user_id", uid).size())
                        .put("comment_count", select("comments", "user_id", uid).size())
                        .put("bookmarks_count", select("bookmarks", "user_id", uid).size())
                        .put("item_count", select("items", "user_id", uid).size()));
            case "checkLogin":
                return checkLogin(arg(p, "username").trim(), arg(p, "email").trim());
            case "checkAnyPendingUploads":
                for (JSONObject it : select("items", "user_id", uid))
                    if ("pending".equals(s(it, "status")))
                        return error("You already have an item awaiting review");
                return success("You can upload a new item");
            case "getItemDetails":
                return itemDetails(find("items", arg(p, "item_id")));
            case "getItemComment":
                JSONArray comments = new JSONArray();
                for (JSONObject c : select("comments", "item_id", arg(p, "item_id")))
                    comments.put(new JSONObject()
                            .put("ItemComment", fields(c, "id", "comment", "created"))
                            .put("User", new JSONObject().put("id", s(c, "user_id")).put("username", username(s(c, "user_id")))));
                return data(new JSONObject().put("comments", comments));
            case "createComment":
                return createComment(find("items", arg(p, "item_id")), find("users", uid), arg(p, "comment").trim());
            case "deleteComment":
                return deleteComment(arg(p, "comment_id"), uid);
            case "getGenericData":
                return new JSONObject().put("types", arr("types")).put("versions", arr("versions"));
            case "checkUpdate":
                return checkUpdate(arg(p, "version_code"));
            case "postItemData":
                return postItemData(p, files);
            default:
                return null;
        }
    }

    List<JSONObject> allPosts(String type, String search) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject it : select("items", null, null)) {
            if (!"approved".equals(s(it, "status")))
                continue;
            if (!type.isEmpty() && !s(it, "type").regionMatches(true, 0, type, 0, 2))
                continue;
            if (!search.isEmpty() && !s(it, "title").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))
                continue;
            out.add(it);
        }
        return out;
    }

    /* Items that the user has linked in likes/bookmarks */
    List<JSONObject> linked(String table, String uid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject link : select(table, "user_id", uid)) {
            JSONObject it = find("items", s(link, "item_id"));
            if (it != null)
                out.add(it);
        }
        return out;
    }

    /* Sorts by sort_by/order_by and answers one page (page size 10) */
    JSONObject list(List<JSONObject> items, Map<String, String> p) throws JSONException {
        String sortBy = arg(p, "sort_by").toLowerCase(Locale.ROOT);
        final String key = SORT_KEYS.contains(sortBy) ? sortBy : "created";
        final boolean desc = "desc".equalsIgnoreCase(arg(p, "order_by"));
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = compareValues(s(a, key), s(b, key));
                return desc ? -c : c;
            }
        });
        int page = Math.max(1, toInt(arg(p, "page"), 1));
        int pageCount = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JSONArray ja = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(items.size(), page * PAGE_SIZE); i++) {
            JSONObject it = items.get(i);
            ja.put(new JSONObject()
                    .put("Item", fields(it, "id", "title", "excerpt", "views", "comments", "likes", "type", "created"))
                    .put("CreatedBy", new JSONObject().put("username", username(s(it, "user_id")))));
        }
        return data(new JSONObject().put("page_count", String.valueOf(pageCount)).put("items", ja));
    }

    static int compareValues(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    JSONObject checkLogin(String username, String email) throws JSONException {
        if (username.isEmpty() || email.isEmpty())
            return error("Username and email are required");
        for (JSONObject u : select("users", null, null))
            if (s(u, "email").equalsIgnoreCase(email))
                return success("Logged in").put("data", new JSONObject().put("user_id", s(u, "id")));
        int id = nextId("users");
        arr("users").put(new JSONObject().put("id", id).put("username", username).put("email", email));
        return success("Registered").put("data", new JSONObject().put("user_id", String.valueOf(id)));
    }

    JSONObject itemDetails(JSONObject it) throws JSONException {
        if (it == null)
            return error("Item not found");
        it.put("views", it.optInt("views") + 1);
        JSONArray images = new JSONArray();
        JSONArray stored = it.optJSONArray("images");
        for (int i = 0; stored != null && i < stored.length(); i++)
            images.put(fields(stored.getJSONObject(i), "image", "description"));
        return data(new JSONObject()
                .put("Item", fields(it, "id", "title", "type", "description", "excerpt", "credit", "credit_link",
                        "video_id", "views", "likes", "comments", "created", "zip_link"))
                .put("CreatedBy", new JSONObject().put("id", s(it, "user_id")).put("username", username(s(it, "user_id"))))
                .put("ItemImages", images));
    }

    JSONObject createComment(JSONObject it, JSONObject user, String comment) throws JSONException {
        if (it == null)
            return error("Item not found");
        if (user == null)
            return error("Please log in to comment");
        if (comment.isEmpty())
            return error("Comment can not be empty");
        arr("comments").put(new JSONObject().put("id", nextId("comments")).put("item_id", it.opt("id"))
                .put("user_id", user.opt("id")).put("comment", comment).put("created", now()));
        it.put("comments", it.optInt("comments") + 1);
        return success("Comment posted");
    }

    JSONObject deleteComment(String commentId, String uid) throws JSONException {
        JSONArray comments = arr("comments");
        for (int i = 0; i < comments.length(); i++) {
            JSONObject c = comments.getJSONObject(i);
            if (!s(c, "id").equals(commentId))
                continue;
            if (!s(c, "user_id").equals(uid))
                break;
            comments.remove(i);
            JSONObject it = find("items", s(c, "item_id"));
            if (it != null)
                it.put("comments", Math.max(0, it.optInt("comments") - 1));
            return success("Comment deleted");
        }
        return error("You can only delete your own comments");
    }

    JSONObject checkUpdate(String versionCode) throws JSONException {
        JSONObject app = data.optJSONObject("app");
        if (app == null)
            app = new JSONObject();
        if (app.optInt("version_code") > toInt(versionCode, 0))
            return data(new JSONObject().put("updateAvailable", true)
                    .put("isOnPlayStore", app.optBoolean("isOnPlayStore")).put("link", app.optString("link")));
        return data(new JSONObject().put("updateAvailable", false)
                .put("message", app.optString("message", "You are using the latest version")));
    }

    JSONObject postItemData(Map<String, String> p, List<Part> files) throws Exception {
        JSONObject user = find("users", arg(p, "data[Item][user_id]"));
        String title = arg(p, "data[Item][title]").trim();
        if (user == null)
            return error("Unknown user");
        if (title.isEmpty())
            return error("Title is required");
        Part zip = null;
        List<Part> images = new ArrayList<>();
        for (Part part : files) {
            if (part.name.equals("data[ItemZip]"))
                zip = part;
            else if (part.name.equals("data[ItemImages][]"))
                images.add(part);
        }
        if (zip == null)
            return error("No item file uploaded");
        int id = nextId("items");
        File dir = new File(filesDir(), "items/" + id);
        if (!dir.isDirectory() && !dir.mkdirs())
            return error("Can not store the files");
        JSONArray imageArray = new JSONArray();
        for (Part image : images)
            imageArray.put(new JSONObject().put("image", store(dir, id, image)).put("description", ""));
        String description = arg(p, "data[Item][description]");
        JSONObject it = new JSONObject().put("id", id).put("user_id", user.opt("id")).put("title", title);
        for (String k : new String[]{"type", "credit", "credit_link", "video_id", "type_id", "version_id"})
            it.put(k, arg(p, "data[Item][" + k + "]"));
        it.put("type", s(it, "type").toUpperCase(Locale.ROOT))
                .put("description", description)
                .put("excerpt", description.length() > 100 ? description.substring(0, 100) : description)
                .put("views", 0).put("likes", 0).put("comments", 0).put("created", now())
                .put("zip_link", store(dir, id, zip)).put("status", "pending").put("images", imageArray);
        arr("items").put(it);
        return success("Item uploaded, awaiting review");
    }

    /* Writes an uploaded file into dir under a safe name; returns its path relative to files_dir */
    static String store(File dir, int id, Part part) throws IOException {
        String name = part.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "");
        if (name.isEmpty())
            name = "file";
        File file = new File(dir, name);
        for (int i = 1; file.exists(); i++)
            file = new File(dir, i + "_" + name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(part.body);
        out.close();
        return "items/" + id + "/" + file.getName();
    }

    // ---------------------------------------------------------------- state helpers

    JSONArray arr(String name) {
        JSONArray ja = data.optJSONArray(name);
        if (ja == null) {
            ja = new JSONArray();
            try {
                data.put(name, ja);
            } catch (JSONException ignored) {
            }
        }
        return ja;
    }

    /* Rows of a table whose key equals value (all rows when key is null) */
    List<JSONObject> select(String table, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray ja = arr(table);
        for (int i = 0; i < ja.length(); i++) {
            JSONObject o = ja.optJSONObject(i);
            if (o != null && (key == null || s(o, key).equals(value)))
                out.add(o);
        }
        return out;
    }

    JSONObject find(String table, String id) {
        List<JSONObject> rows = select(table, "id", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    int nextId(String table) {
        int max = 0;
        for (JSONObject o : select(table, null, null))
            max = Math.max(max, o.optInt("id"));
        return max + 1;
    }

    String username(String uid) {
        JSONObject u = find("users", uid);
        return u == null ? "" : s(u, "username");
    }

    static JSONObject fields(JSONObject src, String... keys) throws JSONException {
        JSONObject jo = new JSONObject();
        for (String k : keys)
            jo.put(k, s(src, k));
        return jo;
    }

    static String s(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    static String arg(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static JSONObject data(JSONObject d) throws JSONException {
        return new JSONObject().put("data", d);
    }

    static JSONObject success(String message) throws JSONException {
        return new JSONObject().put("success", message);
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
