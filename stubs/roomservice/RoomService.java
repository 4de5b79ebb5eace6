/*
 * Stand-in for the room service behind RoomRetrofitService, which can't be had here. It listens on
 * this machine's loopback address and answers what the app asks:
 *   GET  room/{roomName}/info?userName=U     -> {"apiKey","sessionId","token"}: one session id per
 *        room, a new token for each ask, made from the room, the user and the session;
 *   POST room/{roomName}/archive (form: userName, operation=startComposite|stop) -> starts or
 *        stops the room's archive and answers it.
 * A request it can't serve gets a 4xx. Run alone with
 *   java -cp target/classes roomservice.RoomService
 * on the port of BuildConfig.GRADLE_API_BASE_URL, the app's setting for the service address.
 */
package roomservice;

import com.galtavik.opentokdemo.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RoomService {
    private static final Pattern PATH = Pattern.compile("^/room/([^/]+)/(info|archive)$");

    private final HttpServer server;
    /**
     * A random eight-digit number for each run, not the key of an OpenTok project as a real
     * service would hand out.
     */
    private final String apiKey = String.valueOf(10000000 + new SecureRandom().nextInt(90000000));
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> archives = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public RoomService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** The port of the app's setting for the service address. */
    public static int configuredPort() {
        return URI.create(BuildConfig.GRADLE_API_BASE_URL).getPort();
    }

    public static void main(String[] args) throws IOException {
        new RoomService(configuredPort()).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Each request served or refused, as "METHOD path?query body". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The id of the room's running archive, or null. */
    public String archiveOf(String roomName) {
        return archives.get(roomName);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " " + body);
        Matcher matcher = PATH.matcher(uri.getPath());
        if (!matcher.matches()) {
            answer(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        String room = matcher.group(1);
        boolean info = matcher.group(2).equals("info");
        if (!method.equals(info ? "GET" : "POST")) {
            answer(exchange, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        Map<String, String> fields = form(info ? uri.getRawQuery() : body);
        String user = fields.get("userName");
        if (user == null || user.trim().isEmpty()) {
            answer(exchange, 400, "{\"error\":\"userName is required\"}");
        } else if (info) {
            // Session ids are made up here from a UUID and kept only for this run, where a real
            // service gets them from OpenTok.
            String sessionId = sessions.computeIfAbsent(room, r -> "session-" + UUID.randomUUID());
            // The token is only Base64 of the session, room, user and a UUID behind "T1==", not a
            // token signed with an API secret as OpenTok issues.
            String token = "T1==" + Base64.getUrlEncoder().withoutPadding().encodeToString(
                    (sessionId + "|" + room + "|" + user + "|" + UUID.randomUUID())
                            .getBytes(StandardCharsets.UTF_8));
            answer(exchange, 200, "{\"apiKey\":\"" + apiKey + "\",\"sessionId\":\"" + sessionId
                    + "\",\"token\":\"" + token + "\"}");
        } else {
            archive(exchange, room, fields.get("operation"));
        }
    }

    private void archive(HttpExchange exchange, String room, String operation) throws IOException {
        if ("startComposite".equals(operation)) {
            // Starting an archive only records an id in the map, so nothing is recorded, unlike
            // OpenTok archiving.
            String archiveId = archives.computeIfAbsent(room, r -> "archive-" + UUID.randomUUID());
            answer(exchange, 200, "{\"archiveId\":\"" + archiveId + "\",\"status\":\"started\"}");
        } else if ("stop".equals(operation)) {
            String archiveId = archives.remove(room);
            if (archiveId == null) {
                answer(exchange, 409, "{\"error\":\"no archive is running\"}");
            } else {
                answer(exchange, 200, "{\"archiveId\":\"" + archiveId + "\",\"status\":\"stopped\"}");
            }
        } else {
            answer(exchange, 400, "{\"error\":\"unknown operation\"}");
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
