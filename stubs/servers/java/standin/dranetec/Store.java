// Stand-in for the DraneTec API (the SDK's server, which cannot be had here): the in-memory data
// (users, actions, events, push tokens, logs, places) and the values computed from it: the
// actions' distance, duration and eta, the users' last location, the placeline, place search and
// the simulated route.
package standin.dranetec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static standin.dranetec.Geo.obj;
import static standin.dranetec.Geo.str;

final class Store {

    static final double ASSUMED_SPEED = 10.0; // m/s (36 km/h), for an action's eta
    static final double PLACE_MATCH_RADIUS = 150; // metres: a location this near a known place is that place
    static final int SIMULATE_INTERVAL = 5; // seconds between the simulated route's points
    static final double SIMULATE_SPEED = 10.0; // m/s, about, along the simulated route

    private static final String[] USER_FIELDS = {"name", "phone", "photo", "lookup_id"};
    private static final String[] ACTION_FIELDS = {"type", "lookup_id", "collection_id", "expected_at", "metadata"};
    private static final String SHORT_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> actions = new LinkedHashMap<>();
    final Map<String, JsonObject> places = new LinkedHashMap<>();
    private final Map<String, String> runCommands = new LinkedHashMap<>();
    final List<JsonObject> events = new ArrayList<>();
    final List<JsonObject> pushTokens = new ArrayList<>();
    final List<String> logs = new ArrayList<>();
    private final Random random = new Random();

    Store() {
        // The places data file: [{"id","name","address","locality","lat","lng"}, ...]
        try (Reader reader = new InputStreamReader(
                Store.class.getResourceAsStream("/standin/dranetec/places.json"), StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject p = element.getAsJsonObject();
                places.put(str(p, "id"), Geo.place(str(p, "id"), str(p, "name"), str(p, "address"),
                        str(p, "locality"), new double[]{p.get("lat").getAsDouble(), p.get("lng").getAsDouble()}));
            }
        } catch (Exception e) {
            throw new IllegalStateException("places.json not readable from the class path", e);
        }
    }

    // ---- users

    /** A lookup id names one user: creating it again answers the user that holds it. */
    synchronized JsonObject createUser(JsonObject params) {
        String lookupId = str(params, "lookup_id");
        for (JsonObject existing : users.values()) {
            if (lookupId != null && lookupId.equals(str(existing, "lookup_id"))) return existing;
        }
        JsonObject user = nulls("id", "name", "phone", "photo", "lookup_id", "last_heartbeat_at", "last_location");
        user.addProperty("id", UUID.randomUUID().toString());
        copy(params, user, USER_FIELDS);
        user.add("display", nulls("speed", "battery"));
        users.put(str(user, "id"), user);
        return user;
    }

    JsonObject user(String id) {
        JsonObject user = users.get(id);
        if (user == null) throw new ApiServer.Failure(404, "User not found: " + id);
        return user;
    }

    JsonObject updateUser(String id, JsonObject params) {
        copy(params, user(id), USER_FIELDS);
        return user(id);
    }

    JsonObject usersWithLookupId(String lookupId) {
        return list(users.values().stream()
                .filter(u -> lookupId == null || lookupId.equals(str(u, "lookup_id"))).collect(Collectors.toList()));
    }

    /**
     * SDKControls for the user: tighter collection and shorter batches while the user has an
     * assigned action, looser ones otherwise. started_at is now, the start of the ttl.
     */
    JsonObject controls(String userId) {
        user(userId);
        String runCommand = runCommands.remove(userId);
        boolean active = !findActions(a -> userId.equals(str(a, "user_id")) && "assigned".equals(str(a, "status"))).isEmpty();
        JsonObject controls = nulls("user_id", "run_command");
        controls.addProperty("user_id", userId);
        controls.addProperty("run_command", runCommand);
        controls.addProperty("ttl", active ? 600 : 0);
        controls.addProperty("batch_duration", active ? 30 : 300);
        controls.addProperty("minimum_duration", active ? 5 : 30);
        controls.addProperty("minimum_displacement", active ? 10 : 50);
        controls.addProperty("number_of_updates", 3);
        controls.addProperty("max_duration", 60);
        controls.addProperty("started_at", Geo.format(Instant.now()));
        return controls;
    }

    /** A command (GO_OFFLINE, FLUSH_DATA, ...) for the user's SDK, sent with its next controls. */
    void sendRunCommand(String userId, String command) {
        runCommands.put(userId, command);
    }

    // ---- actions

    /** POST actions/: creates the action and, when the body names a user, assigns it to them. */
    JsonObject createAction(JsonObject params) {
        JsonObject action = nulls("id", "user_id", "type", "lookup_id", "collection_id", "expected_at", "metadata",
                "expected_place", "assigned_at", "started_at", "started_place", "completed_at", "completed_place", "canceled_at");
        action.addProperty("id", UUID.randomUUID().toString());
        action.addProperty("type", "visit");
        action.addProperty("status", "created");
        action.addProperty("distance_unit", "km");
        applyParams(action, params);
        boolean lookupIdAsShortCode = params.has("lookup_id_as_short_code")
                && params.get("lookup_id_as_short_code").getAsBoolean() && str(action, "lookup_id") != null;
        action.addProperty("short_code", lookupIdAsShortCode ? str(action, "lookup_id") : newShortCode());
        if (str(params, "user_id") != null) assign(action, str(params, "user_id"), params.get("current_location"));
        actions.put(str(action, "id"), action);
        return action;
    }

    JsonObject action(String id) {
        JsonObject action = actions.get(id);
        if (action == null) throw new ApiServer.Failure(404, "Action not found: " + id);
        return action;
    }

    List<JsonObject> findActions(Predicate<JsonObject> filter) {
        return actions.values().stream().filter(filter).collect(Collectors.toList());
    }

    /** PATCH actions/{id}/: the given fields change; a new user_id reassigns the action. */
    JsonObject updateAction(String id, JsonObject params) {
        JsonObject action = action(id);
        applyParams(action, params);
        String userId = str(params, "user_id");
        if (userId != null && !userId.equals(str(action, "user_id"))) assign(action, userId, params.get("current_location"));
        return action;
    }

    /** actions/edit_destination/: the expected place of the collection's open actions changes. */
    List<JsonObject> editDestination(String collectionId, JsonObject params) {
        JsonObject place = new JsonObject();
        for (String field : new String[]{"expected_place_id", "expected_place"})
            if (params.has(field)) place.add(field, params.get(field));
        List<JsonObject> found = findActions(a -> collectionId.equals(str(a, "collection_id")) && !isFinished(a));
        found.forEach(a -> applyParams(a, place));
        return found;
    }

    /** Copies the given ActionParams fields and the expected place (by id or given whole) onto the action. */
    private void applyParams(JsonObject action, JsonObject params) {
        copy(params, action, ACTION_FIELDS);
        String placeId = str(params, "expected_place_id");
        JsonObject place = obj(params, "expected_place");
        if (placeId == null && place != null) {
            placeId = str(place, "id");
            if (placeId == null || !places.containsKey(placeId)) {
                place = place.deepCopy();
                if (placeId == null) place.addProperty("id", placeId = UUID.randomUUID().toString());
                places.put(placeId, place);
            }
        }
        if (placeId == null) return;
        if (!places.containsKey(placeId)) throw new ApiServer.Failure(404, "Place not found: " + placeId);
        action.add("expected_place", places.get(placeId).deepCopy());
    }

    /** users/{id}/assign_actions/ with {"action_ids", "current_location"}: answers the user. */
    JsonObject assignActions(String userId, JsonObject params) {
        user(userId);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement id : params.getAsJsonArray("action_ids")) found.add(action(id.getAsString()));
        found.forEach(a -> assign(a, userId, params.get("current_location")));
        return user(userId);
    }

    /** Assigns the action to the user; the first assignment starts it at the given location. */
    private void assign(JsonObject action, String userId, JsonElement currentLocation) {
        user(userId);
        if (isFinished(action)) return;
        String now = Geo.format(Instant.now());
        action.addProperty("user_id", userId);
        action.addProperty("status", "assigned");
        action.addProperty("assigned_at", now);
        if (str(action, "started_at") == null) {
            action.addProperty("started_at", now);
            action.add("started_place", placeAt(currentLocation));
        }
    }

    /** users/{id}/complete_actions/ (with a completion) or cancel_actions/ (null) by lookup or collection id. */
    List<JsonObject> finishActions(String userId, String lookupId, String collectionId, JsonObject completion) {
        user(userId);
        List<JsonObject> found = findActions(a -> userId.equals(str(a, "user_id"))
                && (lookupId != null ? lookupId.equals(str(a, "lookup_id")) : collectionId.equals(str(a, "collection_id"))));
        found.forEach(a -> {
            if (completion != null) complete(a, completion);
            else cancel(a);
        });
        return found;
    }

    /** Completes the action with the ActionCompletionModel's time and location (now if none). */
    JsonObject complete(JsonObject action, JsonObject completion) {
        if (isFinished(action)) return action;
        String time = str(completion, "completion_time");
        action.addProperty("status", "completed");
        action.addProperty("completed_at", time != null ? time : Geo.format(Instant.now()));
        action.add("completed_place", placeAt(completion.get("completion_location")));
        return action;
    }

    JsonObject cancel(JsonObject action) {
        if (isFinished(action)) return action;
        action.addProperty("status", "canceled");
        action.addProperty("canceled_at", Geo.format(Instant.now()));
        return action;
    }

    private static boolean isFinished(JsonObject action) {
        return "completed".equals(str(action, "status")) || "canceled".equals(str(action, "status"));
    }

    /**
     * The action as answered: the stored one plus its user, and distance, duration, eta and
     * display computed now from the events received.
     */
    JsonObject render(JsonObject stored) {
        JsonObject action = stored.deepCopy();
        String userId = str(stored, "user_id"), status = str(stored, "status");
        JsonObject user = userId == null ? null : users.get(userId);
        action.add("user", user == null ? JsonNull.INSTANCE : user.deepCopy());

        // Travelled: the user's location.changed path from started_at to completion, cancellation or now.
        Instant started = Geo.parse(str(stored, "started_at"));
        Instant ended = Geo.parse(str(stored, "completed_at"));
        if (ended == null) ended = Geo.parse(str(stored, "canceled_at"));
        if (ended == null) ended = Instant.now();
        action.addProperty("distance", started == null ? 0 : Math.round(Geo.pathLength(locationEvents(userId, started, ended))));
        action.addProperty("duration", started == null ? 0 : Math.max(0, Duration.between(started, ended).getSeconds()));

        // Remaining: straight from the user's last location to the expected place, at ASSUMED_SPEED.
        double[] here = user == null ? null : Geo.latLng(user.get("last_location"));
        double[] there = Geo.latLng(stored.get("expected_place"));
        Long remaining = "assigned".equals(status) && here != null && there != null ? Math.round(Geo.haversine(here, there)) : null;
        Long secondsLeft = remaining == null ? null : Math.round(remaining / ASSUMED_SPEED);
        action.addProperty("distance_remaining", remaining);
        action.addProperty("eta", secondsLeft == null ? null : Geo.format(Instant.now().plusSeconds(secondsLeft)));

        String statusText = "completed".equals(status) ? "Completed" : "canceled".equals(status) ? "Canceled"
                : !"assigned".equals(status) ? "Not started"
                : remaining != null && remaining <= 100 ? "Arrived"
                : remaining != null && remaining <= 1000 ? "Arriving" : "On the way";
        JsonObject display = new JsonObject();
        display.addProperty("status_text", statusText);
        display.addProperty("show_summary", "completed".equals(status));
        display.addProperty("duration_remaining", secondsLeft);
        display.addProperty("distance_unit", str(stored, "distance_unit"));
        action.add("display", display);
        return action;
    }

    JsonObject renderList(List<JsonObject> stored) {
        return list(stored.stream().map(this::render).collect(Collectors.toList()));
    }

    private String newShortCode() {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append(SHORT_CODE_CHARS.charAt(random.nextInt(SHORT_CODE_CHARS.length())));
            if (findActions(a -> code.toString().equals(str(a, "short_code"))).isEmpty()) return code.toString();
        }
    }

    // ---- events, push tokens, logs

    /**
     * POST sdk_data/bulk/: all events are kept, or none. A rejected batch answers 400 with an array
     * aligned with the posted one: {} for a good event, {"field": ["problem"]} for a bad one.
     */
    JsonArray addEvents(JsonElement body) {
        if (!body.isJsonArray()) throw new ApiServer.Failure(400, "Expected a list of events.");
        JsonArray problems = new JsonArray();
        boolean rejected = false;
        for (JsonElement element : body.getAsJsonArray()) {
            JsonObject problem = new JsonObject();
            JsonObject event = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            if (str(event, "type") == null) problem.add("type", message("This field is required."));
            if (!users.containsKey(str(event, "user_id"))) problem.add("user_id", message("Unknown user."));
            if (Geo.parse(str(event, "recorded_at")) == null) problem.add("recorded_at", message("Not a valid time."));
            rejected |= problem.size() > 0;
            problems.add(problem);
        }
        if (rejected) throw new ApiServer.Failure(400, problems);
        for (JsonElement element : body.getAsJsonArray()) {
            events.add(element.getAsJsonObject());
            applyEvent(element.getAsJsonObject());
        }
        return body.getAsJsonArray();
    }

    /** What an event tells of its user: heartbeat, last location and speed, battery, a completed action. */
    private void applyEvent(JsonObject event) {
        JsonObject user = users.get(str(event, "user_id"));
        String type = str(event, "type");
        Instant recordedAt = Geo.parse(str(event, "recorded_at"));
        Instant heartbeat = Geo.parse(str(user, "last_heartbeat_at"));
        if (heartbeat == null || recordedAt.isAfter(heartbeat)) user.addProperty("last_heartbeat_at", str(event, "recorded_at"));

        JsonObject location = obj(event, "location");
        if (location != null && Geo.latLng(location) != null) {
            Instant last = Geo.parse(str(obj(user, "last_location"), "recorded_at"));
            Instant at = Geo.parse(str(location, "recorded_at"));
            if (last == null || !(at != null ? at : recordedAt).isBefore(last)) {
                user.add("last_location", location);
                obj(user, "display").add("speed", location.get("speed"));
            }
        }
        JsonObject health = obj(event, "health");
        if ("health.power.changed".equals(type) && health != null && health.has("battery_percentage"))
            obj(user, "display").add("battery", health.get("battery_percentage"));

        JsonObject data = obj(event, "data");
        if ("action.completed".equals(type) && data != null) {
            JsonObject completion = new JsonObject();
            completion.addProperty("completion_time", str(event, "recorded_at"));
            completion.add("completion_location", location);
            String actionId = str(data, "action_id"), lookupId = str(data, "lookup_id");
            findActions(a -> actionId != null ? actionId.equals(str(a, "id"))
                    : lookupId != null && lookupId.equals(str(a, "lookup_id")) && str(user, "id").equals(str(a, "user_id")))
                    .forEach(a -> complete(a, completion));
        }
    }

    /** The user's location.changed events recorded between from and to, oldest first. */
    List<JsonObject> locationEvents(String userId, Instant from, Instant to) {
        return events.stream()
                .filter(e -> "location.changed".equals(str(e, "type")) && userId != null && userId.equals(str(e, "user_id")))
                .filter(e -> Geo.latLng(e.get("location")) != null)
                .filter(e -> !Geo.parse(str(e, "recorded_at")).isBefore(from) && !Geo.parse(str(e, "recorded_at")).isAfter(to))
                .sorted(Comparator.comparing(e -> Geo.parse(str(e, "recorded_at"))))
                .collect(Collectors.toList());
    }

    /** POST gcmdevices/: a device's same token is kept once. */
    JsonObject addPushToken(JsonObject token) {
        pushTokens.removeIf(t -> String.valueOf(str(t, "device_id")).equals(str(token, "device_id"))
                && String.valueOf(str(t, "push_token")).equals(str(token, "push_token")));
        pushTokens.add(token);
        return token;
    }

    /** POST logs/: a JSON array of lines, or plain text. Answers how many lines were kept. */
    int addLogs(String body) {
        int before = logs.size();
        JsonElement parsed = null;
        try {
            parsed = JsonParser.parseString(body);
        } catch (RuntimeException notJson) {
            // plain text
        }
        if (parsed != null && parsed.isJsonArray()) {
            for (JsonElement line : parsed.getAsJsonArray()) logs.add(line.isJsonPrimitive() ? line.getAsString() : line.toString());
        } else {
            for (String line : body.split("\\R")) if (!line.isEmpty()) logs.add(line);
        }
        return logs.size() - before;
    }

    // ---- placeline

    /**
     * PlacelineData {"user_id","date","segments"} for the events recorded between from and to.
     * activity.started/ended give one segment per activity lookup id; tracking.ended until the
     * next tracking.started is a location_void with unknown_reason "sdk_inactive".
     */
    JsonObject placeline(String userId, String date, Instant from, Instant to) {
        user(userId);
        List<JsonObject> received = events.stream().filter(e -> userId.equals(str(e, "user_id")))
                .filter(e -> !Geo.parse(str(e, "recorded_at")).isBefore(from) && !Geo.parse(str(e, "recorded_at")).isAfter(to))
                .sorted(Comparator.comparing(e -> Geo.parse(str(e, "recorded_at"))))
                .collect(Collectors.toList());

        Map<String, JsonObject> raw = new LinkedHashMap<>();
        String trackingEndedAt = null;
        for (JsonObject event : received) {
            String type = str(event, "type");
            JsonObject data = obj(event, "data");
            if (("activity.started".equals(type) || "activity.ended".equals(type)) && data != null) {
                String id = str(data, "lookup_id") != null ? str(data, "lookup_id") : str(event, "recorded_at");
                JsonObject segment = raw.computeIfAbsent(id, k -> new JsonObject());
                segment.addProperty("id", id);
                segment.addProperty("activity", str(data, "type"));
                segment.addProperty("unknown_reason", str(data, "unknown_reason"));
                if (!segment.has("started_at"))
                    segment.addProperty("started_at", str(data, "started_at") != null ? str(data, "started_at") : str(event, "recorded_at"));
                String endedAt = str(data, "ended_at");
                if (endedAt == null && "activity.ended".equals(type)) endedAt = str(event, "recorded_at");
                if (endedAt != null) segment.addProperty("ended_at", endedAt);
                if (!segment.has("location") && obj(event, "location") != null) segment.add("location", event.get("location"));
            } else if ("tracking.ended".equals(type)) {
                trackingEndedAt = str(event, "recorded_at");
            } else if ("tracking.started".equals(type) && trackingEndedAt != null) {
                raw.put("void-" + trackingEndedAt, inactive(trackingEndedAt, str(event, "recorded_at")));
                trackingEndedAt = null;
            }
        }
        if (trackingEndedAt != null) raw.put("void-" + trackingEndedAt, inactive(trackingEndedAt, null));

        Instant end = Instant.now().isBefore(to) ? Instant.now() : to;
        JsonArray segments = new JsonArray();
        raw.values().stream().map(r -> segment(userId, r, end))
                .sorted(Comparator.comparing(s -> Geo.parse(str(s, "started_at")))).forEach(segments::add);
        JsonObject placeline = new JsonObject();
        placeline.addProperty("user_id", userId);
        placeline.addProperty("date", date);
        placeline.add("segments", segments);
        return placeline;
    }

    private static JsonObject inactive(String from, String until) {
        JsonObject segment = new JsonObject();
        segment.addProperty("id", "void-" + from);
        segment.addProperty("activity", "unknown");
        segment.addProperty("unknown_reason", "sdk_inactive");
        segment.addProperty("started_at", from);
        if (until != null) segment.addProperty("ended_at", until);
        return segment;
    }

    /**
     * The Segment for a raw one: "stop" (with the place at its location), "unknown" (or no
     * activity) a "location_void", any other activity a "trip" with the distance of its locations.
     */
    private JsonObject segment(String userId, JsonObject raw, Instant openEnd) {
        Instant start = Geo.parse(str(raw, "started_at"));
        Instant ended = Geo.parse(str(raw, "ended_at"));
        Instant end = ended != null ? ended : openEnd;
        List<JsonObject> located = locationEvents(userId, start, end);
        JsonElement location = located.isEmpty() ? raw.get("location") : located.get(0).get("location");
        String activity = str(raw, "activity");
        String type = "stop".equals(activity) ? "stop"
                : activity == null || "unknown".equals(activity) ? "location_void" : "trip";
        JsonObject segment = new JsonObject();
        segment.addProperty("id", str(raw, "id"));
        segment.addProperty("type", type);
        segment.addProperty("activity_type", type.equals("trip") ? activity : null);
        segment.addProperty("unknown_reason", type.equals("location_void") ? str(raw, "unknown_reason") : null);
        segment.addProperty("started_at", Geo.format(start));
        segment.addProperty("ended_at", Geo.format(ended));
        segment.addProperty("duration", Math.max(0, Duration.between(start, end).getSeconds()));
        segment.addProperty("distance", type.equals("trip") ? Math.round(Geo.pathLength(located)) : 0);
        segment.add("place", type.equals("stop") ? placeAt(location) : null);
        segment.add("location", location);
        return segment;
    }

    // ---- places and the simulated route

    /** A Place at a location: the known place within PLACE_MATCH_RADIUS if any, else one with the location only. */
    JsonObject placeAt(JsonElement location) {
        double[] here = Geo.latLng(location);
        if (here == null) return null;
        return places.values().stream()
                .filter(p -> Geo.latLng(p) != null && Geo.haversine(here, Geo.latLng(p)) <= PLACE_MATCH_RADIUS)
                .min(Comparator.comparingDouble(p -> Geo.haversine(here, Geo.latLng(p))))
                .map(JsonObject::deepCopy)
                .orElse(Geo.place(null, null, null, null, here));
    }

    /** places/search/?q=: places whose name, address or locality hold every word; nearest first when near is given. */
    JsonObject searchPlaces(String query, double[] near) {
        String[] words = query == null ? new String[0] : query.toLowerCase().trim().split("\\s+");
        List<JsonObject> found = places.values().stream().filter(p -> {
            String text = (str(p, "name") + " " + str(p, "address") + " " + str(p, "locality")).toLowerCase();
            for (String word : words) if (!text.contains(word)) return false;
            return true;
        }).collect(Collectors.toList());
        if (near != null) found.sort(Comparator.comparingDouble(p -> Geo.latLng(p) == null ? Double.MAX_VALUE : Geo.haversine(near, Geo.latLng(p))));
        return list(found);
    }

    /** simulate/: MockLocations {"coordinates":[GPXLog...]} interpolated from origin to destination, from now on. */
    JsonObject simulate(double[] origin, double[] destination) {
        double total = Geo.haversine(origin, destination);
        int steps = (int) Math.max(1, Math.min(500, Math.ceil(total / (SIMULATE_SPEED * SIMULATE_INTERVAL))));
        Instant start = Instant.now();
        JsonArray coordinates = new JsonArray();
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / steps;
            JsonObject point = new JsonObject();
            point.addProperty("lat", origin[0] + f * (destination[0] - origin[0]));
            point.addProperty("lng", origin[1] + f * (destination[1] - origin[1]));
            point.addProperty("time", Geo.format(start.plusSeconds((long) i * SIMULATE_INTERVAL)));
            point.addProperty("accuracy", 10.0);
            point.addProperty("bearing", Geo.bearing(origin, destination));
            point.addProperty("speed", i == steps ? 0.0 : total / steps / SIMULATE_INTERVAL);
            coordinates.add(point);
        }
        JsonObject route = new JsonObject();
        route.add("coordinates", coordinates);
        return route;
    }

    // ---- helpers

    /** {"count": n, "results": [...]} */
    static JsonObject list(List<JsonObject> results) {
        JsonObject list = new JsonObject();
        list.addProperty("count", results.size());
        JsonArray array = new JsonArray();
        results.forEach(array::add);
        list.add("results", array);
        return list;
    }

    private static JsonObject nulls(String... fields) {
        JsonObject object = new JsonObject();
        for (String field : fields) object.add(field, JsonNull.INSTANCE);
        return object;
    }

    private static void copy(JsonObject from, JsonObject to, String[] fields) {
        for (String field : fields) if (from.has(field) && !from.get(field).isJsonNull()) to.add(field, from.get(field));
    }

    private static JsonArray message(String text) {
        JsonArray messages = new JsonArray();
        messages.add(text);
        return messages;
    }
}
