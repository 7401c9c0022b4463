// Stand-in for the DraneTec API (the SDK's server, https://api.dranetec.com/api/v1/, which cannot
// be had here): an HTTP server on loopback answering the calls the SDK makes from the data it keeps
// in memory. Point the SDK at it with -Ddranetec.api.url=http://127.0.0.1:PORT/api/v1/
package standin.dranetec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static standin.dranetec.Geo.str;

public final class ApiServer {

    static final String PREFIX = "/api/v1/";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** An answer other than success: the status and its JSON body ({"detail": ...} or a list). */
    static final class Failure extends RuntimeException {
        final int status;
        final JsonElement body;

        Failure(int status, String detail) {
            this(status, detail(detail));
        }

        Failure(int status, JsonElement body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;
    /**
     * Users, actions, events, push tokens and logs exist only in this Store's in-memory maps and
     * lists, so stopping the process loses all of them, whereas the real API keeps its data
     * between runs.
     */
    private final Store store = new Store();
    private final Map<String, Integer> received = new HashMap<>();

    private ApiServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on 127.0.0.1 at the given port (0 picks a free one). */
    public static ApiServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ApiServer api = new ApiServer(http);
            http.createContext("/", api::handle);
            http.start();
            return api;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8001);
        System.out.println("DraneTec API stand-in on http://127.0.0.1:" + api.port() + PREFIX);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public int eventCount() {
        synchronized (store) { return store.events.size(); }
    }

    /** How many requests of this route ("METHOD path", as {@link #route} names it) came in. */
    public int received(String route) {
        synchronized (store) { return received.getOrDefault(route, 0); }
    }

    public int logCount() {
        synchronized (store) { return store.logs.size(); }
    }

    /** The stored user, or null. */
    public JsonObject user(String id) {
        synchronized (store) { return store.users.containsKey(id) ? store.users.get(id).deepCopy() : null; }
    }

    /** The action as the API answers it (with its computed values), or null. */
    public JsonObject action(String id) {
        synchronized (store) { return store.actions.containsKey(id) ? store.render(store.actions.get(id)) : null; }
    }

    /** As an operator would: the user's SDK gets this command (GO_OFFLINE, FLUSH_DATA) with its next controls. */
    public void sendRunCommand(String userId, String command) {
        synchronized (store) { store.sendRunCommand(userId, command); }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (!path.startsWith(PREFIX)) throw new Failure(404, "Not found.");
            // Only a missing Authorization header gets a 401. Any value at all is accepted and
            // never compared to a key, unlike the real API, which rejects a key it does not know.
            if (exchange.getRequestHeaders().getFirst("Authorization") == null)
                throw new Failure(401, "Authentication credentials were not provided.");
            List<String> parts = Arrays.stream(path.substring(PREFIX.length()).split("/"))
                    .filter(p -> !p.isEmpty()).collect(Collectors.toList());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            synchronized (store) {
                answer = route(method, parts, query, body);
            }
            if ("POST".equals(method) && (parts.size() == 1 || parts.get(0).equals("sdk_data"))) status = 201;
        } catch (Failure f) {
            status = f.status;
            answer = f.body;
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            status = 400;
            answer = detail("Malformed request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = detail("Server error: " + e);
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers "METHOD path" where the path's ids read {id}, e.g. "POST users/{id}/assign_actions". */
    private JsonElement route(String method, List<String> parts, Map<String, String> query, String body) {
        String id = parts.size() > 1 ? parts.get(1) : null;
        StringBuilder pattern = new StringBuilder(parts.isEmpty() ? "" : parts.get(0));
        for (int i = 1; i < parts.size(); i++)
            pattern.append(i == 1 && pattern.toString().matches("users|actions") && !"edit_destination".equals(id)
                    ? "/{id}" : "/" + parts.get(i));
        received.merge(method + " " + pattern, 1, Integer::sum);
        switch (method + " " + pattern) {
            case "POST users": return store.createUser(json(body));
            case "GET users": return store.usersWithLookupId(query.get("lookup_id"));
            case "GET users/{id}": return store.user(id);
            case "PATCH users/{id}": return store.updateUser(id, json(body));
            case "GET users/{id}/controls": return store.controls(id);
            case "GET users/{id}/placeline": {
                LocalDate day = query.containsKey("date") ? LocalDate.parse(query.get("date")) : LocalDate.now(ZoneOffset.UTC);
                Instant from = Geo.parse(query.get("min_recorded_at")), to = Geo.parse(query.get("max_recorded_at"));
                return store.placeline(id, day.toString(),
                        from != null ? from : day.atStartOfDay(ZoneOffset.UTC).toInstant(),
                        to != null ? to : day.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().minusMillis(1));
            }
            case "POST users/{id}/assign_actions": return store.assignActions(id, json(body));
            case "POST users/{id}/complete_actions":
            case "POST users/{id}/cancel_actions": {
                String lookupId = query.get("action_lookup_id");
                String collectionId = lookupId == null ? required(query, "action_collection_id") : null;
                return store.renderList(store.finishActions(id, lookupId, collectionId,
                        parts.get(2).equals("complete_actions") ? json(body) : null));
            }
            case "POST actions": return store.render(store.createAction(json(body)));
            case "GET actions": {
                String field = query.containsKey("short_code") ? "short_code"
                        : query.containsKey("lookup_id") ? "lookup_id" : "collection_id";
                String value = required(query, field), type = query.get("type");
                return store.renderList(store.findActions(a -> value.equals(str(a, field))
                        && (type == null || type.equals(str(a, "type")))));
            }
            case "GET actions/{id}": return store.render(store.action(id));
            case "PATCH actions/{id}": return store.render(store.updateAction(id, json(body)));
            case "POST actions/{id}/complete": return store.render(store.complete(store.action(id), json(body)));
            case "POST actions/{id}/cancel": return store.render(store.cancel(store.action(id)));
            case "POST actions/edit_destination":
                return store.renderList(store.editDestination(required(query, "action_collection_id"), json(body)));
            case "POST sdk_data/bulk": return store.addEvents(JsonParser.parseString(body));
            case "POST gcmdevices": return store.addPushToken(json(body));
            case "POST logs": {
                JsonObject kept = new JsonObject();
                kept.addProperty("count", store.addLogs(body));
                return kept;
            }
            case "GET places/search": {
                boolean near = query.containsKey("lat") && query.containsKey("lon");
                return store.searchPlaces(query.get("q"), near ? Geo.parseLatLng(query.get("lat") + "," + query.get("lon")) : null);
            }
            case "GET simulate":
                return store.simulate(Geo.parseLatLng(required(query, "origin")), Geo.parseLatLng(required(query, "destination")));
            default:
                throw new Failure(404, "Not found.");
        }
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) throw new Failure(400, name + " is required.");
        return value;
    }

    private static JsonObject json(String body) {
        if (body == null || body.isBlank()) return new JsonObject();
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static JsonObject detail(String text) {
        JsonObject detail = new JsonObject();
        detail.addProperty("detail", text);
        return detail;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            // The SDK appends ids as they are, so a "+" (in a phone number) stays a "+".
            String[] nameValue = URLDecoder.decode(pair.replace("+", "%2B"), StandardCharsets.UTF_8).split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        return query;
    }
}
