/*
 * The app's server replacement: a small working stand-in for the radio app's server, which can't be
 * had. Plain Java on the JDK's HTTP server, on a loopback port, speaking the protocol of
 * README.md. Its data is stubs/server/data.json (stations, the station directory, each station's
 * features and pages, shows, songs, posts, a preroll); it answers from that data, computing what
 * depends on the clock (today's schedule, the show and song on air, posts newest first), keeps what
 * the app sends (events, push registrations, uploaded recordings) and lists it back under
 * /received. It serves the audio files of stubs/server/audio, each also as an endless live stream,
 * and solid-colour logos.
 *
 * Start: AppServer.start(port) (0 = any free port), or main with the port as its argument.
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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class AppServer {
    public static final File DIR = new File("stubs/server");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String baseUrl;
    private final JSONObject data;
    private final List<JSONObject> received = new ArrayList<JSONObject>();

    private AppServer(int port) throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        String text = new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), StandardCharsets.UTF_8);
        data = new JSONObject(text.replace("{server}", baseUrl));
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static AppServer start(int port) throws IOException, JSONException {
        AppServer server = new AppServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server replacement at " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The data it answers from (data.json); a test may change it, e.g. a show's times.
     */
    public JSONObject getData() {
        return data;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private static class Answer extends Exception {
        final int code;

        Answer(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path[0].equals("audio") && path.length == 2) {
                sendFile(exchange, new File(new File(DIR, "audio"), path[1]));
            } else if (path[0].equals("live") && path.length == 2) {
                sendLive(exchange, new File(new File(DIR, "audio"), path[1]));
            } else if (path[0].equals("images") && path.length == 2 && path[1].matches("[0-9a-f]{6}\\.png")) {
                sendImage(exchange, Integer.parseInt(path[1].substring(0, 6), 16));
            } else if (method.equals("GET")) {
                send(exchange, 200, get(path, query).toString());
            } else if (method.equals("POST")) {
                send(exchange, 200, post(path, query, readAll(exchange.getRequestBody())).toString());
            } else {
                throw new Answer(404, "no such request");
            }
        } catch (Answer answer) {
            send(exchange, answer.code, "{\"error\":" + JSONObject.quote(answer.getMessage()) + "}");
        } catch (Exception e) {
            send(exchange, 500, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    private JSONObject get(String[] path, Map<String, String> query) throws Answer, JSONException {
        if (path[0].equals("lists") && path.length == 2) {
            return list(path[1]);
        } else if (path[0].equals("received") && path.length == 1) {
            JSONArray items = new JSONArray();
            synchronized (received) {
                for (JSONObject item : received) {
                    if (!query.containsKey("kind") || query.get("kind").equals(item.getString("kind"))) {
                        items.put(item);
                    }
                }
            }
            return new JSONObject().put("items", items);
        } else if (path[0].equals("stations") && path.length == 1) {
            JSONArray stations = new JSONArray();
            JSONArray all = data.getJSONArray("stations");
            for (int i = 0; i < all.length(); i++) {
                JSONObject station = all.getJSONObject(i);
                stations.put(new JSONObject().put("id", station.get("id")).put("name", station.get("name"))
                        .put("strapline", station.optString("strapline")).put("logo", station.optString("logo")));
            }
            return new JSONObject().put("stations", stations);
        } else if (path[0].equals("stations") && path.length >= 3) {
            JSONObject station = station(path[1]);
            String what = path[2] + (path.length > 3 ? "/" + path[3] : "");
            switch (what) {
                case "features":
                    return features(station);
                case "shows":
                    return shows(station);
                case "shows/current":
                    ZonedDateTime now = ZonedDateTime.now();
                    JSONArray shows = station.getJSONArray("shows");
                    for (int i = 0; i < shows.length(); i++) {
                        JSONObject show = show(shows.getJSONObject(i), station, now);
                        if (show.optBoolean("isLive")) {
                            return show;
                        }
                    }
                    throw new Answer(404, "no show on air");
                case "songs":
                    JSONArray songs = station.getJSONArray("songs");
                    int minutes = LocalTime.now().toSecondOfDay() / 60;
                    return new JSONObject().put("currentSong",
                            songs.get(minutes / station.optInt("songMinutes", 4) % songs.length()));
                case "posts":
                    return posts(station, query.get("type"), query.get("source"));
                default:
            }
        }
        throw new Answer(404, "no such request");
    }

    private JSONObject post(String[] path, Map<String, String> query, byte[] body) throws Answer, JSONException {
        String kind = path[0].equals("events") && path.length == 2 ? path[1]
                : path[0].equals("push") ? "push"
                : path[0].equals("clients") ? "client"
                : path[0].equals("uploads") ? "upload" : null;
        if (kind == null || !kind.matches("play|end|record|push|client|upload")) {
            throw new Answer(404, "no such request");
        }
        JSONObject item = kind.equals("upload") ? upload(body)
                : new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
        for (Map.Entry<String, String> param : query.entrySet()) {
            item.put(param.getKey(), param.getValue());
        }
        item.put("kind", kind).put("time", ZonedDateTime.now().format(ISO));
        int count;
        synchronized (received) {
            received.add(item);
            count = received.size();
        }
        if (kind.equals("client")) {
            return new JSONObject().put("clientID", "client-" + count);
        }
        if (kind.equals("play") && item.optBoolean("preroll") && query.containsKey("stationID")) {
            JSONObject station = station(query.get("stationID"));
            if (station.has("preroll")) {
                return station.getJSONObject("preroll");
            }
        }
        return new JSONObject();
    }

    /**
     * A list of the station directory: its items, lists with the number of their own items and
     * stations with their name, description and logo from the station's data.
     */
    private JSONObject list(String id) throws Answer, JSONException {
        JSONObject lists = data.getJSONObject("lists");
        if (!lists.has(id)) {
            throw new Answer(404, "unknown list " + id);
        }
        JSONArray items = new JSONArray(lists.getJSONArray(id).toString());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("type").equals("list")) {
                item.put("ChildrenCount", String.valueOf(lists.getJSONArray(item.getString("ID")).length()));
            } else {
                JSONObject station = station(item.getString("ID"));
                item.put("Name", station.get("name")).put("Description", station.optString("strapline"))
                        .put("Frequency", station.optString("frequency")).put("Streamable", "1")
                        .put("stationIconURL", station.optString("logo")).put("WLS", station.optString("WLS"));
            }
        }
        return new JSONObject().put("GenericList id", id).put("Items", items);
    }

    private JSONObject station(String id) throws Answer, JSONException {
        JSONArray stations = data.getJSONArray("stations");
        for (int i = 0; i < stations.length(); i++) {
            if (stations.getJSONObject(i).getString("id").equals(id)) {
                return stations.getJSONObject(i);
            }
        }
        throw new Answer(404, "unknown station " + id);
    }

    private static JSONObject features(JSONObject station) throws JSONException {
        JSONObject info = new JSONObject()
                .put("stationName", station.get("name"))
                .put("stationLogoUrl", station.optString("logo"))
                .put("twitterShareText", station.optString("twitterShareText"))
                .put("onDemandShareText", station.optString("onDemandShareText"))
                .put("playlistEnabled", station.optBoolean("playlistEnabled"))
                .put("sideMenu", new JSONObject().put("pages", station.getJSONArray("pages")));
        return new JSONObject(station.getJSONObject("features").toString())
                .put("stationInfo", new JSONObject().put(station.getString("id"), info));
    }

    private static JSONObject shows(JSONObject station) throws JSONException {
        ZonedDateTime now = ZonedDateTime.now();
        JSONArray shows = new JSONArray();
        for (int i = 0; i < station.getJSONArray("shows").length(); i++) {
            shows.put(show(station.getJSONArray("shows").getJSONObject(i), station, now));
        }
        return new JSONObject().put("shows", shows);
    }

    /**
     * A show of the daily schedule ("from"/"to", times of day; "to" at or before "from" ends the
     * next day) dated today, or yesterday's when that one airs now; an episode ("minutesAgo",
     * "durationMinutes") dated back from now. The show on air plays the station's live stream.
     */
    private static JSONObject show(JSONObject data, JSONObject station, ZonedDateTime now) throws JSONException {
        JSONObject show = new JSONObject(data.toString());
        ZonedDateTime start;
        ZonedDateTime end;
        if (data.has("from")) {
            LocalTime from = LocalTime.parse(show.remove("from").toString());
            LocalTime to = LocalTime.parse(show.remove("to").toString());
            LocalDate day = now.toLocalDate();
            start = day.minusDays(1).atTime(from).atZone(now.getZone());
            end = (to.isAfter(from) ? start : start.plusDays(1)).with(to);
            if (!now.isBefore(end)) {
                start = start.plusDays(1);
                end = end.plusDays(1);
            }
        } else {
            start = now.minusMinutes(show.getLong("minutesAgo"));
            end = start.plusMinutes(show.getLong("durationMinutes"));
        }
        boolean onAir = !now.isBefore(start) && now.isBefore(end);
        show.put("startTime", start.format(ISO)).put("endTime", end.format(ISO))
                .put("isLive", onAir).put("isEndless", onAir);
        if (onAir) {
            JSONObject live = station.getJSONObject("liveStream");
            show.put("streamUrl", live.get("streamUrl")).put("streamUrlType", live.get("streamUrlType"))
                    .put("downloadURL", "");
        }
        return show;
    }

    /**
     * The station's posts of one feed type, of the given source (posts without a source belong to
     * every source), newest first, each dated back from now.
     */
    private static JSONObject posts(JSONObject station, String type, String source) throws Answer, JSONException {
        if (type == null) {
            throw new Answer(404, "posts need a type");
        }
        ZonedDateTime now = ZonedDateTime.now();
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray all = station.getJSONArray("posts");
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = new JSONObject(all.getJSONObject(i).toString());
            if (post.getString("feed").equals(type)
                    && (source == null || !post.has("source") || post.getString("source").equals(source))) {
                post.put("date", now.minusMinutes(post.getLong("minutesAgo")).format(ISO));
                if (post.has("show")) {
                    post.put("show", show(post.getJSONObject("show"), station, now));
                }
                found.add(post);
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(a.optLong("minutesAgo"), b.optLong("minutesAgo")));
        return new JSONObject().put("posts", new JSONArray(found));
    }

    /**
     * What is kept of an uploaded recording: its size and, for a WAV file, its length in seconds.
     */
    private static JSONObject upload(byte[] body) throws JSONException {
        JSONObject item = new JSONObject().put("bytes", body.length);
        ByteBuffer wav = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        if (body.length >= 12 && new String(body, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(body, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            int bytesPerSecond = 0;
            for (int at = 12, size; at + 8 <= body.length && (size = wav.getInt(at + 4)) >= 0; at += 8 + size) {
                String chunk = new String(body, at, 4, StandardCharsets.US_ASCII);
                if (chunk.equals("fmt ") && at + 20 <= body.length) {
                    bytesPerSecond = wav.getInt(at + 16);
                } else if (chunk.equals("data") && bytesPerSecond > 0) {
                    item.put("seconds", (double) Math.min(size, body.length - at - 8) / bytesPerSecond);
                    break;
                }
            }
        }
        return item;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * An audio file, whole or from the start of a "Range: bytes=N-" request on.
     */
    private static void sendFile(HttpExchange exchange, File file) throws IOException, Answer {
        if (!file.isFile()) {
            throw new Answer(404, "no file " + file.getName());
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = range != null && range.matches("bytes=\\d+-\\d*") ? Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1")) : 0;
        long length = file.length();
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".mp3") ? "audio/mpeg" : "audio/aac");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[8192];
            in.seek(from);
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * A live stream, as a station's stream server sends it: an audio file over and over without
     * end, the first time at once and then each time in its playing time (the files are 32 kbit/s),
     * until the listener goes or the server stops.
     */
    private static void sendLive(HttpExchange exchange, File file) throws IOException, Answer {
        if (!file.isFile()) {
            throw new Answer(404, "no file " + file.getName());
        }
        byte[] audio = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".mp3") ? "audio/mpeg" : "audio/aac");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; ; i++) {
                Thread.sleep(i == 0 ? 0 : audio.length * 1000L / 4000);
                out.write(audio);
                out.flush();
            }
        } catch (IOException | InterruptedException gone) {
            exchange.close();
        }
    }

    private static void sendImage(HttpExchange exchange, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, 96, 96);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
        exchange.close();
    }
}
