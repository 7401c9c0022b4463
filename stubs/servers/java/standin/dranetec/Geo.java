// Stand-in for the DraneTec API (the SDK's server, which cannot be had here): distance, time and
// location helpers shared by the stand-in's store and placeline.
package standin.dranetec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

final class Geo {

    private static final double EARTH_RADIUS = 6371000.0;

    /** The SDK's DateTimeUtility format: ISO-8601 in UTC with milliseconds. */
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static String format(Instant time) {
        return time == null ? null : FORMAT.format(time);
    }

    /** Parses an ISO-8601 time; null for a missing or malformed one. */
    static Instant parse(String time) {
        if (time == null) return null;
        try {
            return Instant.parse(time);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static String str(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static JsonObject obj(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /**
     * [lat, lng] of a GeoJSON point, of a DraneTecLocation (its "geojson") or of a Place (its
     * "location"); null when there is none.
     */
    static double[] latLng(JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject object = element.getAsJsonObject();
        if (object.has("geojson")) return latLng(object.get("geojson"));
        if (object.has("location")) return latLng(object.get("location"));
        JsonElement coordinates = object.get("coordinates");
        if (coordinates == null || !coordinates.isJsonArray() || coordinates.getAsJsonArray().size() < 2) return null;
        JsonArray lngLat = coordinates.getAsJsonArray();
        return new double[]{lngLat.get(1).getAsDouble(), lngLat.get(0).getAsDouble()};
    }

    /** Place JSON: {"id","name","address","locality","location":{"type":"Point","coordinates":[lng,lat]}}. */
    static JsonObject place(String id, String name, String address, String locality, double[] latLng) {
        JsonObject place = new JsonObject();
        place.addProperty("id", id);
        place.addProperty("name", name);
        place.addProperty("address", address);
        place.addProperty("locality", locality);
        JsonObject point = new JsonObject();
        point.addProperty("type", "Point");
        JsonArray coordinates = new JsonArray();
        coordinates.add(latLng[1]);
        coordinates.add(latLng[0]);
        point.add("coordinates", coordinates);
        place.add("location", point);
        return place;
    }

    /** Great-circle distance in metres. */
    static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Initial bearing from a to b in degrees, 0..360. */
    static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Length in metres of the path through the events' locations, in order. */
    static double pathLength(List<JsonObject> located) {
        double length = 0;
        for (int i = 1; i < located.size(); i++)
            length += haversine(latLng(located.get(i - 1).get("location")), latLng(located.get(i).get("location")));
        return length;
    }

    /** Parses "lat,lng". */
    static double[] parseLatLng(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        if (parts.length != 2) throw new ApiServer.Failure(400, "Expected lat,lng but got: " + text);
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            throw new ApiServer.Failure(400, "Expected lat,lng but got: " + text);
        }
    }
}
