/*
 * Stand-in for the app's music backend, which is not available here. It serves the protocol of
 * the app's AppHelper (one JSON POST per request, one JSON answer) over the JDK's HttpServer on
 * 127.0.0.1, computing every answer from a JSON catalogue file (stubs/server/catalogue.json), and
 * serves a short generated WAV tone for each song url (image urls are names only: the app
 * fetches no image).
 * Compiled only with the tests; main() runs it by hand.
 */
package musicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class MusicServer {

    /** Items per page of every paged method. */
    public static final int PAGE_SIZE = 10;

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject settings;
    private final List<JSONObject> artists;
    private final List<JSONObject> albums;
    private final List<JSONObject> categories;
    private final List<JSONObject> banners;
    private final List<JSONObject> playlists;
    private final List<JSONObject> songs;
    private final List<JSONObject> users;
    private final List<JSONObject> suggestions = Collections.synchronizedList(new ArrayList<>());

    private MusicServer(int port, JSONObject catalogue) throws IOException, JSONException {
        settings = catalogue.getJSONObject("settings");
        artists = list(catalogue, "artists");
        albums = list(catalogue, "albums");
        categories = list(catalogue, "categories");
        banners = list(catalogue, "banners");
        playlists = list(catalogue, "playlists");
        songs = list(catalogue, "songs");
        users = list(catalogue, "users");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/api", this::handleApi);
        server.createContext("/audio/", this::handleAudio);
    }

    /** Starts a server on 127.0.0.1 at the port (0 = any free port) over the catalogue file. */
    public static MusicServer start(int port, File catalogue) throws IOException {
        JSONObject json;
        try {
            json = new JSONObject(Files.readString(catalogue.toPath(), StandardCharsets.UTF_8));
            MusicServer musicServer = new MusicServer(port, json);
            musicServer.server.start();
            return musicServer;
        } catch (JSONException e) {
            throw new IOException("Bad catalogue " + catalogue + ": " + e.getMessage(), e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address the app's AppSettings.serverUrl takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/api";
    }

    /** The suggestions received so far, each {"user_id", "title", "message"}. */
    public List<JSONObject> getSuggestions() {
        synchronized (suggestions) {
            return new ArrayList<>(suggestions);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Args: port [catalogue path]. Prints the url and serves until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File catalogue = new File(args.length > 1 ? args[1] : "stubs/server/catalogue.json");
        MusicServer musicServer = start(port, catalogue);
        System.out.println(musicServer.getUrl());
    }

    // ---- HTTP ----

    private void handleApi(HttpExchange exchange) throws IOException {
        String body = readAll(exchange.getRequestBody());
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + getPort();
        }
        String answer;
        try {
            answer = answer(new JSONObject(body), "http://" + host).toString();
        } catch (JSONException e) {
            // Not a JSON object (or not a POST with one): a bad request.
            answer = "{\"status\":\"0\",\"code\":\"0\",\"message\":\"Bad request\"}";
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void handleAudio(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        JSONObject song = name.endsWith(".wav") ? find(songs, name.substring(0, name.length() - 4)) : null;
        if (song == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "audio/wav", tone(song.optString("id")));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** One second of 8 kHz, 8-bit mono PCM: a sine tone whose pitch follows the song id. */
    private static byte[] tone(String id) {
        int rate = 8000;
        int samples = rate;
        double frequency = 220 + 20 * Math.floorMod(id.hashCode(), 40);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + samples);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16);
        writeShort(out, 1);          // PCM
        writeShort(out, 1);          // mono
        writeInt(out, rate);
        writeInt(out, rate);         // bytes per second
        writeShort(out, 1);          // block align
        writeShort(out, 8);          // bits per sample
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    // ---- The protocol ----

    /** Answers one request; base is "http://host:port", the address urls point back at. */
    JSONObject answer(JSONObject request, String base) throws JSONException {
        String method = request.optString("method_name");
        int page = Math.max(1, request.optInt("page", 1));
        String itemId = request.optString("item_id");
        String[] keys = listKeys(method, request.optString("type"));
        if (keys == null) {
            return status("0", "0", "Unknown method: " + method);
        }
        if (!settings.optString("package_name").equals(request.optString("package_name"))) {
            return empty(status("1", "-1", "This app is not authorized to use this server"), keys);
        }
        String serverMessage = settings.optString("server_message");
        if (!serverMessage.isEmpty()) {
            return empty(status("1", "-2", serverMessage), keys);
        }
        JSONObject answer = status("1", "1", "Success");
        switch (method) {
            case "home_new":
                answer.put("banners", named(banners, base, "banner"));
                answer.put("albums", albumArray(page(albums, 1), base));
                answer.put("artists", artistArray(page(artists, 1), base));
                List<JSONObject> trending = new ArrayList<>(songs);
                trending.sort(Comparator.comparingInt((JSONObject s) -> s.optInt("plays")).reversed());
                answer.put("songs", songArray(page(trending, 1), base));
                break;
            case "album_list":
                answer.put("albums", albumArray(page(albums, page), base));
                break;
            case "artist_album_list":
                answer.put("albums", albumArray(page(filter(albums, a -> a.optString("artist").equals(itemId)), page), base));
                break;
            case "artist_list":
                answer.put("artists", artistArray(page(artists, page), base));
                break;
            case "cat_list":
                answer.put("categories", named(page(categories, page), base, "category"));
                break;
            case "playlist":
                answer.put("playlists", named(page(playlists, page), base, "playlist"));
                break;
            case "latest":
                List<JSONObject> latest = new ArrayList<>(songs);
                latest.sort(Comparator.comparing((JSONObject s) -> s.optString("added")).reversed());
                answer.put("songs", songArray(page(latest, page), base));
                break;
            case "all_songs":
                answer.put("songs", songArray(page(songs, page), base));
                break;
            case "get_favourite_post":
                JSONObject user = find(users, request.optString("user_id"));
                List<JSONObject> favourites = new ArrayList<>();
                if (user != null && "song".equals(request.optString("type"))) {
                    JSONArray ids = user.optJSONArray("favourites");
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        JSONObject song = find(songs, ids.optString(i));
                        if (song != null) {
                            favourites.add(song);
                        }
                    }
                }
                answer.put("songs", songArray(page(favourites, page), base));
                break;
            case "song_search":
                search(answer, decode(request.optString("search_text")), request.optString("type"), page, base);
                break;
            case "cat_songs":
                answer.put("songs", songArray(page(filter(songs, s -> s.optString("category").equals(itemId)), page), base));
                break;
            case "album_songs":
                answer.put("songs", songArray(page(filter(songs, s -> s.optString("album").equals(itemId)), page), base));
                break;
            case "artist_songs":
                answer.put("songs", songArray(page(filter(songs, s -> s.optString("artist").equals(itemId)), page), base));
                break;
            case "banner_songs":
                answer.put("songs", songArray(page(filter(songs, s -> contains(s.optJSONArray("banners"), itemId)), page), base));
                break;
            case "playlist_songs":
                answer.put("songs", songArray(page(filter(songs, s -> contains(s.optJSONArray("playlists"), itemId)), page), base));
                break;
            case "login":
                String email = request.optString("email").trim();
                String password = request.optString("password");
                JSONObject match = null;
                for (JSONObject u : users) {
                    if (u.optString("email").equalsIgnoreCase(email) && u.optString("password").equals(password)) {
                        match = u;
                    }
                }
                if (match == null) {
                    answer.put("message", "Wrong email or password");
                } else {
                    answer.put("message", "Welcome " + match.optString("name"));
                    answer.put("user", new JSONObject().put("id", match.optString("id"))
                            .put("name", match.optString("name")).put("email", match.optString("email")));
                }
                break;
            case "suggestion":
                suggestions.add(new JSONObject().put("user_id", request.optString("user_id"))
                        .put("title", request.optString("title")).put("message", request.optString("message")));
                answer.put("message", "Thank you");
                break;
            case "app_details":
                JSONObject out = new JSONObject();
                for (String key : new String[]{"latest_version_code", "update_message", "ad_network",
                        "native_ad_enabled", "native_ad_type", "native_ad_id"}) {
                    out.put(key, settings.optString(key));
                }
                answer.put("settings", out);
                break;
            default:
                return status("0", "0", "Unknown method: " + method);
        }
        return answer;
    }

    /** The list keys a method answers with (for the empty lists of "-1"/"-2"), null if unknown. */
    private static String[] listKeys(String method, String type) {
        switch (method) {
            case "home_new":
                return new String[]{"banners", "albums", "artists", "songs"};
            case "album_list":
            case "artist_album_list":
                return new String[]{"albums"};
            case "artist_list":
                return new String[]{"artists"};
            case "cat_list":
                return new String[]{"categories"};
            case "playlist":
                return new String[]{"playlists"};
            case "latest":
            case "all_songs":
            case "get_favourite_post":
            case "cat_songs":
            case "album_songs":
            case "artist_songs":
            case "banner_songs":
            case "playlist_songs":
                return new String[]{"songs"};
            case "song_search":
                switch (type) {
                    case "song":
                        return new String[]{"songs"};
                    case "artist":
                        return new String[]{"artists"};
                    case "album":
                        return new String[]{"albums"};
                    default:
                        return new String[]{"songs", "artists", "albums"};
                }
            case "login":
            case "suggestion":
            case "app_details":
                return new String[0];
            default:
                return null;
        }
    }

    private void search(JSONObject answer, String text, String type, int page, String base) throws JSONException {
        String query = text.trim().toLowerCase(Locale.ROOT);
        if (type.isEmpty() || type.equals("song")) {
            answer.put("songs", songArray(page(filter(songs, s -> has(s.optString("title"), query)
                    || has(artistName(s.optString("artist")), query)), page), base));
        }
        if (type.isEmpty() || type.equals("artist")) {
            answer.put("artists", artistArray(page(filter(artists, a -> has(a.optString("name"), query)), page), base));
        }
        if (type.isEmpty() || type.equals("album")) {
            answer.put("albums", albumArray(page(filter(albums, a -> has(a.optString("name"), query)), page), base));
        }
    }

    /** The app sends spaces as %20; "+" stays a plus. */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text.replace("%20", " ");
        }
    }

    private static boolean has(String value, String query) {
        return value.toLowerCase(Locale.ROOT).contains(query);
    }

    private static boolean contains(JSONArray ids, String id) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optString(i).equals(id)) {
                return true;
            }
        }
        return false;
    }

    private String artistName(String artistId) {
        JSONObject artist = find(artists, artistId);
        return artist == null ? "" : artist.optString("name");
    }

    private JSONArray songArray(List<JSONObject> list, String base) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject s : list) {
            String id = s.optString("id");
            array.put(new JSONObject().put("id", id).put("title", s.optString("title"))
                    .put("artist", artistName(s.optString("artist")))
                    .put("image", base + "/image/album/" + s.optString("album") + ".png")
                    .put("url", base + "/audio/" + id + ".wav"));
        }
        return array;
    }

    private JSONArray albumArray(List<JSONObject> list, String base) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject a : list) {
            String image = base + "/image/album/" + a.optString("id") + ".png";
            array.put(new JSONObject().put("id", a.optString("id")).put("name", a.optString("name"))
                    .put("image", image).put("thumb", image).put("artist", artistName(a.optString("artist"))));
        }
        return array;
    }

    private static JSONArray artistArray(List<JSONObject> list, String base) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject a : list) {
            String image = base + "/image/artist/" + a.optString("id") + ".png";
            array.put(new JSONObject().put("id", a.optString("id")).put("name", a.optString("name"))
                    .put("image", image).put("thumb", image));
        }
        return array;
    }

    /** Banners, categories and server playlists: {"id", "name", "image"}. */
    private static JSONArray named(List<JSONObject> list, String base, String kind) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject o : list) {
            array.put(new JSONObject().put("id", o.optString("id")).put("name", o.optString("name"))
                    .put("image", base + "/image/" + kind + "/" + o.optString("id") + ".png"));
        }
        return array;
    }

    private static List<JSONObject> page(List<JSONObject> list, int page) {
        int from = (page - 1) * PAGE_SIZE;
        if (from >= list.size()) {
            return Collections.emptyList();
        }
        return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    private static List<JSONObject> filter(List<JSONObject> list, Predicate<JSONObject> keep) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) {
            if (keep.test(o)) {
                out.add(o);
            }
        }
        return out;
    }

    private static JSONObject find(List<JSONObject> list, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (JSONObject o : list) {
            if (o.optString("id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static JSONObject status(String status, String code, String message) throws JSONException {
        return new JSONObject().put("status", status).put("code", code).put("message", message);
    }

    private static JSONObject empty(JSONObject answer, String[] keys) throws JSONException {
        for (String key : keys) {
            answer.put(key, new JSONArray());
        }
        return answer;
    }

    private static List<JSONObject> list(JSONObject catalogue, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = catalogue.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }
}
