/*
 * Runs a loopback HTTP server, on the given port or on any free one for 0, that answers /api/ and
 * /data/ from data.json. The file is loaded once into the public data object, which tests may
 * change while the server runs. Every exchange goes through answer, which counts it in busy, and
 * then to api or dataServer. Both are synchronized, so only one request at a time reads or changes
 * data and the in-memory tokens, pictures and coordinates. Apart from the token request and the
 * store link, api needs an unexpired bearer token, and it turns runtime errors into 500 answers.
 */
package pt.aldalor.stubs;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN, not the real service: the event's back office (the Retrofit API, under /api/) and its
 * data server (the Volley requests and the route map archive, under /data/) can't be had here, so
 * this small server on loopback does their work over the content of data.json. Tokens, users,
 * likes, coordinates, pictures and publicity counts live in memory for as long as it runs.
 *
 * Run: java -cp ... pt.aldalor.stubs.BackOfficeStandIn [port]; it prints both base addresses.
 */
public class BackOfficeStandIn {

    private static final DateTimeFormatter SERVER_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final long TOKEN_LIFETIME_MS = 30 * 60 * 1000;

    /** The content served; tests may change it while the server runs. */
    public final JsonObject data;

    private final File root;
    private final HttpServer server;
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Integer, byte[]> pictures = new HashMap<>();
    private final Map<Integer, JsonObject> coords = new HashMap<>();
    /** Device tokens posted for push notifications. */
    public final List<JsonObject> notificationTokens = new ArrayList<>();

    public BackOfficeStandIn(File root, int port) throws IOException {
        this.root = root;
        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(new File(root, "data.json").toPath()), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", exchange -> answer(exchange, this::api));
        server.createContext("/data/", exchange -> answer(exchange, this::dataServer));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "back office stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Requests being answered now. */
    public final AtomicInteger busy = new AtomicInteger();

    private void answer(HttpExchange exchange, HttpHandler handler) throws IOException {
        busy.incrementAndGet();
        try {
            handler.handle(exchange);
        } finally {
            busy.decrementAndGet();
        }
    }

    public String backendUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/api/";
    }

    public String dataUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/data/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackOfficeStandIn standIn = new BackOfficeStandIn(new File("stubs/backoffice"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("utad.backend.url=" + standIn.backendUrl());
        System.out.println("utad.data.url=" + standIn.dataUrl());
    }

    //region Back office

    private synchronized void api(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("security/token")) {
                token(exchange, form(body));
                return;
            }
            // The app asks for the store link before it has a token, so this one is public
            if (path.equals("User/GetStoreLink/7")) {
                JsonObject link = new JsonObject();
                link.add(query.get("platform") + "_link", data.getAsJsonObject("app").get("store_link"));
                send(exchange, 200, link);
                return;
            }
            Long expiry = tokens.get(exchange.getRequestHeaders().getFirst("Authorization"));
            if (expiry == null || expiry < System.currentTimeMillis()) {
                send(exchange, 401, message("Authorization has been denied for this request."));
                return;
            }
            JsonObject json = body.isEmpty() || !body.trim().startsWith("{") ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            String lang = query.getOrDefault("lang", "pt");
            switch (path) {
                case "Parameter/GetParamsByEvent/7":
                    send(exchange, 200, data.get("params"));
                    break;
                case "User/GetUpdatePriority/7":
                    send(exchange, 200, new JsonPrimitive(updatePriority(Integer.parseInt(query.get("version")))));
                    break;
                case "Info/GetUpdatesAndDeletes/7":
                    send(exchange, 200, updatesAndDeletes("infos", query, lang, query.get("theme")));
                    break;
                case "Agenda/GetUpdatesAndDeletes/7":
                    send(exchange, 200, updatesAndDeletes("calendar", query, lang, null));
                    break;
                case "InterestPoint/GetUpdatesAndDeletes/7":
                    send(exchange, 200, updatesAndDeletes("interest_points", query, lang, null));
                    break;
                case "Publicity/GetUpdatesAndDeletes/7":
                    send(exchange, 200, publicity(query));
                    break;
                case "Publicity/PostClicksAndImpressions":
                    for (JsonElement ad : json.getAsJsonArray("ADS")) {
                        JsonObject counts = ad.getAsJsonObject();
                        JsonObject publicity = find("publicity", counts.get("ID").getAsInt());
                        if (publicity != null) {
                            add(publicity, "PRINTS", counts.get("PRINTS").getAsInt());
                            add(publicity, "CLICKS", counts.get("CLICKS").getAsInt());
                        }
                    }
                    send(exchange, 200, null);
                    break;
                case "Token/PostToken":
                    notificationTokens.add(json);
                    send(exchange, 200, null);
                    break;
                case "Trace/PostUserCoords/7": {
                    JsonObject coord = new JsonObject();
                    coord.addProperty("USER_ID", Integer.parseInt(query.get("user_id")));
                    coord.addProperty("LATITUDE", query.get("latitude"));
                    coord.addProperty("LONGITUDE", query.get("longitude"));
                    coord.addProperty("CREATED_ON", SERVER_DATE.format(Instant.now()));
                    coords.put(coord.get("USER_ID").getAsInt(), coord);
                    send(exchange, 200, null);
                    break;
                }
                case "Trace/GetUsersCoords/7": {
                    JsonArray all = new JsonArray();
                    coords.values().forEach(all::add);
                    send(exchange, 200, all);
                    break;
                }
                case "User/GetAllUsers/7": {
                    JsonArray users = new JsonArray();
                    for (JsonElement user : data.getAsJsonArray("users")) {
                        users.add(publicUser(user.getAsJsonObject()));
                    }
                    send(exchange, 200, users);
                    break;
                }
                case "User/RecoverPassword/7":
                    if (userWithEmail(query.get("email")) != null) {
                        send(exchange, 200, null);
                    } else {
                        send(exchange, 404, message("No user has this email."));
                    }
                    break;
                case "User/Login": {
                    JsonObject user = userWithEmail(string(json, "email"));
                    if (user == null || !user.get("Password").getAsString().equals(string(json, "password"))) {
                        send(exchange, 400, message("Invalid email or password."));
                    } else {
                        send(exchange, 200, publicUser(user));
                    }
                    break;
                }
                case "User/Register2":
                    register(exchange, json);
                    break;
                case "User/UpdateUser/7": {
                    JsonObject user = find("users", Integer.parseInt(query.get("user_id")));
                    if (user == null) {
                        send(exchange, 404, message("No such user."));
                        break;
                    }
                    for (String key : new String[]{"Name", "Email", "PHONE", "OPT1", "OPT2", "IS_PUBLIC"}) {
                        if (json.has(key)) {
                            user.add(key, json.get(key));
                        }
                    }
                    send(exchange, 200, publicUser(user));
                    break;
                }
                case "User/UpdateUserPicture": {
                    int userId = json.get("USER_ID").getAsInt();
                    JsonObject user = find("users", userId);
                    if (user == null) {
                        send(exchange, 404, message("No such user."));
                        break;
                    }
                    pictures.put(userId, Base64.getDecoder().decode(json.get("PICTURE").getAsString()));
                    user.addProperty("PICTURE", "pictures/" + userId + ".jpg");
                    send(exchange, 200, new JsonPrimitive(dataUrl() + "pictures/" + userId + ".jpg"));
                    break;
                }
                case "Info/GetLikesByUser/7": {
                    JsonArray likes = new JsonArray();
                    int userId = Integer.parseInt(query.get("user_id"));
                    for (JsonElement like : data.getAsJsonArray("likes")) {
                        if (like.getAsJsonObject().get("USER_ID").getAsInt() == userId) {
                            JsonObject liked = new JsonObject();
                            liked.add("INFO_ID", like.getAsJsonObject().get("INFO_ID"));
                            likes.add(liked);
                        }
                    }
                    send(exchange, 200, likes);
                    break;
                }
                case "Info/PostLike":
                case "Info/PostDislike":
                    like(exchange, json, path.equals("Info/PostLike"));
                    break;
                default:
                    send(exchange, 404, message("No such resource."));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, message(String.valueOf(e)));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> fields) throws IOException {
        JsonObject credentials = data.getAsJsonObject("app").getAsJsonObject("credentials");
        if (!"password".equals(fields.get("grant_type"))
                || !credentials.get("username").getAsString().equals(fields.get("username"))
                || !credentials.get("password").getAsString().equals(fields.get("password"))) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_grant");
            send(exchange, 400, error);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put("Bearer " + token, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("expires_in", TOKEN_LIFETIME_MS / 1000);
        send(exchange, 200, answer);
    }

    /** 2 (forced) below the lowest version still allowed, 1 (normal) below the latest, else 0. */
    private int updatePriority(int version) {
        JsonObject app = data.getAsJsonObject("app");
        if (version < app.get("min_version").getAsInt()) {
            return 2;
        }
        return version < app.get("latest_version").getAsInt() ? 1 : 0;
    }

    /**
     * The rows of a kind changed after the "date" watermark (and of the theme, if given) in the
     * asked language, one page of "records" rows by id, with the ids deleted after the watermark.
     */
    private JsonObject updatesAndDeletes(String kind, Map<String, String> query, String lang, String theme) {
        Instant since = instant(query.get("date"));
        List<JsonObject> changed = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(kind)) {
            JsonObject row = element.getAsJsonObject();
            if (instant(row.get("LAST_UPDATE_ON").getAsString()).isAfter(since)
                    && (theme == null || theme.equals(row.get("CATEGORY").getAsString()))) {
                changed.add(row);
            }
        }
        changed.sort(Comparator.comparingInt(row -> row.get("ID").getAsInt()));
        int records = Integer.parseInt(query.get("records"));
        int from = Math.min(changed.size(), Integer.parseInt(query.get("page")) * records);
        JsonArray updates = new JsonArray();
        for (JsonObject row : changed.subList(from, Math.min(changed.size(), from + records))) {
            JsonObject answer = localized(row, lang).getAsJsonObject();
            if (kind.equals("infos")) {
                answer.addProperty("LANGUAGE_ID", lang);
                answer.addProperty("LIKES", likes(row.get("ID").getAsInt()));
            }
            updates.add(answer);
        }
        JsonArray deletes = new JsonArray();
        for (JsonElement element : data.getAsJsonObject("deleted").getAsJsonArray(kind)) {
            if (instant(element.getAsJsonObject().get("DELETED_ON").getAsString()).isAfter(since)) {
                JsonObject delete = new JsonObject();
                delete.add("DELETED_ID", element.getAsJsonObject().get("ID"));
                deletes.add(delete);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("updates", updates);
        answer.add("deletes", deletes);
        answer.addProperty("date", SERVER_DATE.format(Instant.now()));
        return answer;
    }

    /** Publicity as the other updates, each with the widest image that fits the screen width. */
    private JsonObject publicity(Map<String, String> query) {
        JsonObject answer = updatesAndDeletes("publicity", query, "pt", null);
        int width = Integer.parseInt(query.get("width"));
        for (JsonElement element : answer.getAsJsonArray("updates")) {
            JsonObject publicity = element.getAsJsonObject();
            JsonObject images = publicity.remove("IMAGES_BY_WIDTH").getAsJsonObject();
            // The widest image that fits, or the narrowest when none does
            String chosen = null;
            List<String> widths = new ArrayList<>(images.keySet());
            widths.sort(Comparator.comparingInt(Integer::parseInt));
            for (String imageWidth : widths) {
                if (chosen == null || Integer.parseInt(imageWidth) <= width) {
                    chosen = images.get(imageWidth).getAsString();
                }
            }
            publicity.addProperty("SOURCE_LINK", link(chosen));
            publicity.remove("PRINTS");
            publicity.remove("CLICKS");
        }
        return answer;
    }

    private void register(HttpExchange exchange, JsonObject json) throws IOException {
        String email = string(json, "Email");
        if (email == null || string(json, "Name") == null || string(json, "Password") == null) {
            send(exchange, 400, message("Name, Email and Password are needed."));
            return;
        }
        if (userWithEmail(email) != null) {
            send(exchange, 400, message("This email is already registered."));
            return;
        }
        int id = 1;
        for (JsonElement user : data.getAsJsonArray("users")) {
            id = Math.max(id, user.getAsJsonObject().get("ID").getAsInt() + 1);
        }
        JsonObject user = new JsonObject();
        user.addProperty("ID", id);
        user.add("Name", json.get("Name"));
        user.addProperty("Email", email);
        user.add("Password", json.get("Password"));
        user.addProperty("IS_PUBLIC", true);
        user.addProperty("TRACED", "false");
        data.getAsJsonArray("users").add(user);
        send(exchange, 200, publicUser(user));
    }

    /** Counts the like (once per user) or takes it back, and answers with the info's new count. */
    private void like(HttpExchange exchange, JsonObject json, boolean like) throws IOException {
        int userId = json.get("user_id").getAsInt();
        int infoId = json.get("info_id").getAsInt();
        JsonObject info = find("infos", infoId);
        if (info == null || find("users", userId) == null) {
            send(exchange, 404, message("No such info or user."));
            return;
        }
        JsonArray likes = data.getAsJsonArray("likes");
        JsonObject existing = null;
        for (JsonElement element : likes) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("USER_ID").getAsInt() == userId && row.get("INFO_ID").getAsInt() == infoId) {
                existing = row;
            }
        }
        if (like && existing == null) {
            JsonObject row = new JsonObject();
            row.addProperty("USER_ID", userId);
            row.addProperty("INFO_ID", infoId);
            likes.add(row);
        } else if (!like && existing != null) {
            likes.remove(existing);
        }
        // The like count is part of the info, so the info counts as updated
        info.addProperty("LAST_UPDATE_ON", SERVER_DATE.format(Instant.now()));
        send(exchange, 200, new JsonPrimitive(likes(infoId)));
    }

    private int likes(int infoId) {
        int count = 0;
        for (JsonElement like : data.getAsJsonArray("likes")) {
            if (like.getAsJsonObject().get("INFO_ID").getAsInt() == infoId) {
                count++;
            }
        }
        return count;
    }

    private JsonObject userWithEmail(String email) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("Email").getAsString().equalsIgnoreCase(email)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** A user as the app reads it: no password, the picture as an address. */
    private JsonObject publicUser(JsonObject user) {
        JsonObject answer = user.deepCopy();
        answer.remove("Password");
        if (user.has("PICTURE")) {
            answer.addProperty("PICTURE", link(user.get("PICTURE").getAsString()));
        }
        return answer;
    }

    //endregion Back office

    //region Data server

    private synchronized void dataServer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/data/".length());
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        JsonObject source = data.getAsJsonObject("data_server");
        JsonObject answer = new JsonObject();
        switch (path) {
            case "getDateUtadInv.php":
            case "getDateUtadInvMap.php": {
                JsonObject date = new JsonObject();
                date.add("date", source.get(path.equals("getDateUtadInv.php") ? "date" : "map_date"));
                JsonArray dates = new JsonArray();
                dates.add(date);
                answer.add("date", dates);
                break;
            }
            case "getRfid_Utad_Inov.php":
                answer.add("rfid_tags", source.get("rfid_tags"));
                break;
            case "getPoi_Utad_Inov.php":
                answer.add("poi", localized(source.get("poi"), query.getOrDefault("language", "pt")));
                break;
            case "getCR.php":
                answer.add("cr", source.get("cr"));
                break;
            case "getStairs.php":
                answer.add("st", source.get("st"));
                break;
            default:
                file(exchange, path);
                return;
        }
        send(exchange, 200, answer);
    }

    /** Images of the content, uploaded pictures and the route map archive. */
    private void file(HttpExchange exchange, String path) throws IOException {
        byte[] bytes = null;
        if (path.startsWith("pictures/")) {
            bytes = pictures.get(Integer.parseInt(path.replaceAll("\\D", "")));
        } else if (path.equals("Maps/RouteNodes/Utad_Inovation/Utad_Inovation.zip")) {
            bytes = RouteMap.archive(root);
        } else if (path.startsWith("images/") && !path.contains("..")) {
            File file = new File(root, path);
            bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        if (bytes == null) {
            send(exchange, 404, message("No such file."));
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    //endregion Data server

    /** Picks the asked language out of every {"pt": ..., "en": ...} value and makes links absolute. */
    private JsonElement localized(JsonElement element, String lang) {
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            element.getAsJsonArray().forEach(item -> array.add(localized(item, lang)));
            return array;
        }
        if (!element.isJsonObject()) {
            return element;
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("pt") && object.has("en") && object.size() == 2) {
            return localized(object.has(lang) ? object.get(lang) : object.get("pt"), lang);
        }
        JsonObject answer = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = localized(entry.getValue(), lang);
            if (entry.getKey().equals("SOURCE_LINK") && value.isJsonPrimitive()) {
                value = new JsonPrimitive(link(value.getAsString()));
            }
            answer.add(entry.getKey(), value);
        }
        return answer;
    }

    private String link(String path) {
        return path.startsWith("http") ? path : dataUrl() + path;
    }

    private JsonObject find(String kind, int id) {
        for (JsonElement element : data.getAsJsonArray(kind)) {
            if (element.getAsJsonObject().get("ID").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static void add(JsonObject object, String key, int value) {
        object.addProperty(key, (object.has(key) ? object.get(key).getAsInt() : 0) + value);
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() || value.getAsString().trim().isEmpty() ? null : value.getAsString();
    }

    /** Watermarks and row dates are UTC, with or without fraction and zone. */
    private static Instant instant(String date) {
        String iso = date.endsWith("Z") ? date : date + "Z";
        return Instant.parse(iso);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> fields = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("Message", text);
        return message;
    }

    private static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : new GsonBuilder().serializeNulls().create().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
