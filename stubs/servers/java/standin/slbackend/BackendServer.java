// Stand-in for the sl-backend, the driver app's HTTP API (com.sl.driver.android.network.NetworkUtil).
// It serves the five calls of NetworkUtil on loopback from drivers.json (on the class path), sends
// one-time codes the way an SMS gateway would (by printing them) and checks codes and tokens for real.
package standin.slbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {

    /** Every call sits under a path ending in this piece, whatever comes before it. */
    private static final String API_PIECE = "index.php/api/";

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, JsonObject> driversByPhone = new HashMap<>();
    private final Map<String, JsonObject> driversById = new HashMap<>();
    private final Map<String, JsonObject> bookingsByCode = new HashMap<>();

    private final Map<String, String> codeByPhone = new HashMap<>();
    private final Map<String, String> lastSentByPhone = new HashMap<>();
    private final Map<String, String> driverIdByToken = new HashMap<>();
    private final Map<String, String> trackingIdByDriver = new HashMap<>();
    private final Set<String> checkedIn = new HashSet<>();
    private JsonObject lastRequest;

    private BackendServer(int port) throws IOException {
        loadData();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("sl-backend stand-in could not start on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL to give NetworkUtil through -Dsl.backend.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/sl-backend/admin/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The last one-time code sent to this phone number (used or not), or null. */
    public synchronized String lastCodeSentTo(String phone) {
        return lastSentByPhone.get(phone);
    }

    /** The tracking (DraneTec user) id saved for this driver through sethypertrackid, or null. */
    public synchronized String trackingIdOf(String driverId) {
        return trackingIdByDriver.get(driverId);
    }

    /** The last request body received, with the common fields every call carries. */
    public synchronized JsonObject lastRequest() {
        return lastRequest;
    }

    private void loadData() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/standin/slbackend/drivers.json");
        if (in == null) {
            throw new IOException("standin/slbackend/drivers.json is not on the class path");
        }
        JsonObject root;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement e : root.getAsJsonArray("drivers")) {
            JsonObject driver = e.getAsJsonObject();
            driversByPhone.put(driver.get("phone").getAsString(), driver);
            driversById.put(driver.get("driver_id").getAsString(), driver);
        }
        for (JsonElement e : root.getAsJsonArray("bookings")) {
            JsonObject booking = e.getAsJsonObject();
            bookingsByCode.put(booking.get("bar_code").getAsString(), booking);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            int at = path.lastIndexOf(API_PIECE);
            if (at < 0) {
                send(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            JsonObject body;
            try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                body = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (RuntimeException e) {
                send(exchange, 400, "{\"error\":\"body must be a JSON object\"}");
                return;
            }
            JsonObject answer;
            synchronized (this) {
                lastRequest = body;
                answer = answer(path.substring(at + API_PIECE.length()), body);
            }
            if (answer == null) {
                send(exchange, 404, "{\"error\":\"not found\"}");
            } else {
                send(exchange, 200, GSON.toJson(answer));
            }
        } finally {
            exchange.close();
        }
    }

    private JsonObject answer(String call, JsonObject body) {
        JsonObject data = body.has("data") && body.get("data").isJsonObject()
                ? body.getAsJsonObject("data") : new JsonObject();
        switch (call) {
            case "registration":
                return registration(text(data, "mobile_number"));
            case "verification":
                return verification(text(data, "mobile_number"), text(data, "otp"));
        }
        // The remaining calls belong to a logged-in driver: the token sent with every request.
        JsonObject driver = driversById.get(driverIdByToken.get(text(body, "token")));
        switch (call) {
            case "getdriverroutes":
                return driver == null ? invalidToken() : ok(driver.getAsJsonArray("routes"));
            case "checkin":
                return driver == null ? invalidToken() : checkin(driver, text(data, "bar_code"));
            case "sethypertrackid":
                return driver == null ? invalidToken() : setTrackingId(driver, text(data, "hyper_track_id"));
            default:
                return null;
        }
    }

    private JsonObject registration(String phone) {
        if (phone.isEmpty() || !driversByPhone.containsKey(phone)) {
            return error("001", "This number is not registered as a driver.");
        }
        String code = String.valueOf(1000 + random.nextInt(9000));
        codeByPhone.put(phone, code);
        lastSentByPhone.put(phone, code);
        System.out.println("SMS to +91" + phone + " from STLINE: Your STLINE code is " + code);
        JsonObject data = new JsonObject();
        data.addProperty("mobile_number", phone);
        data.addProperty("message", "Verification code sent");
        return ok(data);
    }

    private JsonObject verification(String phone, String otp) {
        String code = codeByPhone.get(phone);
        if (code == null || !code.equals(otp)) {
            return error("002", "The verification code is not valid.");
        }
        codeByPhone.remove(phone);
        JsonObject driver = driversByPhone.get(phone);
        String token = UUID.randomUUID().toString().replace("-", "");
        driverIdByToken.put(token, driver.get("driver_id").getAsString());
        JsonObject data = new JsonObject();
        data.add("driver_id", driver.get("driver_id"));
        data.add("name", driver.get("name"));
        data.addProperty("token", token);
        return ok(data);
    }

    private JsonObject checkin(JsonObject driver, String barCode) {
        JsonObject booking = bookingsByCode.get(barCode);
        if (booking == null) {
            return error("004", "Invalid code: " + barCode);
        }
        String who = booking.get("passenger").getAsString() + ", seat " + booking.get("seat").getAsString();
        if (!drivesRoute(driver, booking.get("sl_route_id").getAsString())) {
            return error("005", "This booking is not for your routes: " + who);
        }
        if (!checkedIn.add(barCode)) {
            return error("006", "Already checked in: " + who);
        }
        JsonObject data = new JsonObject();
        data.addProperty("message", "Checked in: " + who);
        data.add("passenger", booking.get("passenger"));
        data.add("seat", booking.get("seat"));
        data.add("sl_route_id", booking.get("sl_route_id"));
        return ok(data);
    }

    private static boolean drivesRoute(JsonObject driver, String routeId) {
        for (JsonElement route : driver.getAsJsonArray("routes")) {
            if (routeId.equals(route.getAsJsonObject().get("sl_route_id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private JsonObject setTrackingId(JsonObject driver, String trackingId) {
        if (trackingId.isEmpty()) {
            return error("007", "hyper_track_id is missing.");
        }
        String driverId = driver.get("driver_id").getAsString();
        trackingIdByDriver.put(driverId, trackingId);
        JsonObject data = new JsonObject();
        data.addProperty("driver_id", driverId);
        data.addProperty("hyper_track_id", trackingId);
        return ok(data);
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.add("data", data == null ? new JsonArray() : data);
        answer.add("error", null);
        return answer;
    }

    private static JsonObject invalidToken() {
        return error("003", "Invalid token. Please login again.");
    }

    private static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("data", null);
        answer.add("error", error);
        return answer;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8002);
        System.out.println("sl-backend stand-in at " + server.baseUrl());
    }
}
