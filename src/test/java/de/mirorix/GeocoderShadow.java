/*
 * Replaces Geocoder's methods under Robolectric with look-ups in one list that is read once from
 * api-data.json and shared by every test in the process. Both query methods build their addresses
 * with address(), which tests which region boxes hold a point and takes the country, the state and
 * the smallest municipality and smallest other region. getFromLocation adds the nearest point
 * entry within range as the feature. getFromLocationName adds the matched name instead. line()
 * joins feature, place and country into the first address line.
 */
package de.mirorix;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import webapi.ApiServer;

/**
 * The host's geocoding backend, which Robolectric leaves out (its Geocoder finds nothing): name
 * searches and reverse look-ups answered from the web API stand-in's data file, i.e. its places
 * (weather stations), regions (bounding boxes in the region tree) and objects with their names and
 * positions. A name search finds the names containing the text, whole names first; a reverse
 * look-up gives the address at the position: the named place or object within 1 km as feature,
 * the municipality, the mountain range or park, the state and the country whose regions hold it.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

    /**
     * In metres, the unit in which Location.distanceBetween reports the distance.
     */
    private static final double FEATURE_RADIUS_M = 1000;

    /** A named position; a region also has its bounding box and its depth in the tree. */
    private static final class Named {
        String name;
        double latitude;
        double longitude;
        /**
         * Holds minimum longitude, minimum latitude, maximum longitude and maximum latitude, as
         * address() reads it. It is null for places and objects, which can only be features.
         */
        double[] bbox;
        /**
         * 1 for top-level regions (country), 2 for their children (state), deeper regions count on
         * from there, and 0 for entries that are not regions.
         */
        int level;
        /**
         * The region's categoryTitle or null; address() gives only the value "Gemeinde" a meaning
         * of its own.
         */
        String kind;
    }

    private static List<Named> named;

    /**
     * Builds the list lazily on the first call; being synchronized, concurrent first calls still
     * load the file only once.
     */
    private static synchronized List<Named> named() {
        if (named == null) {
            named = new ArrayList<>();
            try (InputStream in = ApiServer.class.getResourceAsStream("api-data.json")) {
                JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : data.getAsJsonArray("weatherStations")) {
                    JsonObject place = e.getAsJsonObject();
                    add(place.get("name").getAsString(), place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble(), null, 0, null);
                }
                addRegions(data.getAsJsonArray("regions"), 1);
                for (JsonElement e : data.getAsJsonArray("objects")) {
                    JsonObject o = e.getAsJsonObject();
                    if (o.has("latitude")) {
                        add(o.get("title").getAsString(), o.get("latitude").getAsDouble(), o.get("longitude").getAsDouble(), null, 0, null);
                    } else if (o.has("geometry")) {
                        // The geometry is a whitespace-separated list of "longitude,latitude"
                        // points, and the first point places the object; for "11.1,47.5 11.2,47.6"
                        // the latitude is 47.5 and the longitude is 11.1.
                        String[] first = o.get("geometry").getAsString().trim().split("\\s+")[0].split(",");
                        add(o.get("title").getAsString(), Double.parseDouble(first[1]), Double.parseDouble(first[0]), null, 0, null);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return named;
    }

    private static void addRegions(JsonArray regions, int level) {
        if (regions == null) {
            return;
        }
        for (JsonElement e : regions) {
            JsonObject region = e.getAsJsonObject();
            String[] b = region.get("bbox").getAsString().split(",");
            double[] bbox = {Double.parseDouble(b[0]), Double.parseDouble(b[1]), Double.parseDouble(b[2]), Double.parseDouble(b[3])};
            // A region's position is the centre of its box: the box 10,47,12,48 gives latitude
            // 47.5 and longitude 11.
            add(region.get("name").getAsString(), (bbox[1] + bbox[3]) / 2, (bbox[0] + bbox[2]) / 2, bbox, level,
                    region.has("categoryTitle") ? region.get("categoryTitle").getAsString() : null);
            // The recursion is depth first, so each region is added before its children, which are
            // one level deeper.
            addRegions(region.getAsJsonArray("region"), level + 1);
        }
    }

    private static void add(String name, double latitude, double longitude, double[] bbox, int level, String kind) {
        Named n = new Named();
        n.name = name;
        n.latitude = latitude;
        n.longitude = longitude;
        n.bbox = bbox;
        n.level = level;
        n.kind = kind;
        // Writes into the static list directly, so it may only run while named() is building that
        // list.
        named.add(n);
    }

    private static float distance(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0].
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    @Implementation
    protected static boolean isPresent() {
        // Returning true keeps app code that checks Geocoder.isPresent from skipping geocoding.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> result = new ArrayList<>();
        if (maxResults > 0) {
            Named feature = null;
            for (Named n : named()) {
                double d = distance(latitude, longitude, n.latitude, n.longitude);
                // Only entries without a box within 1000 m are candidates, and only a strictly
                // nearer one replaces the current pick, so on a tie the earlier entry in the file
                // wins.
                if (n.bbox == null && d <= FEATURE_RADIUS_M
                        && (feature == null || d < distance(latitude, longitude, feature.latitude, feature.longitude))) {
                    feature = n;
                }
            }
            Address address = address(latitude, longitude);
            if (feature != null) {
                address.setFeatureName(feature.name);
            }
            // An address is returned only when a feature or a country was found, so a point
            // outside every top-level box and far from every place gives an empty list; any
            // positive maxResults yields at most one address.
            if (address.getFeatureName() != null || address.getCountryName() != null) {
                address.setAddressLine(0, line(address));
                result.add(address);
            }
        }
        return result;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        // The query is trimmed and lowercased with German rules like the names, so matching
        // ignores case; a null query counts as empty and yields an empty list.
        String query = locationName == null ? "" : locationName.trim().toLowerCase(Locale.GERMAN);
        List<Address> whole = new ArrayList<>();
        List<Address> partial = new ArrayList<>();
        if (query.isEmpty()) {
            return whole;
        }
        for (Named n : named()) {
            String name = n.name.toLowerCase(Locale.GERMAN);
            if (name.contains(query)) {
                Address address = address(n.latitude, n.longitude);
                address.setFeatureName(n.name);
                address.setAddressLine(0, line(address));
                (name.equals(query) ? whole : partial).add(address);
            }
        }
        // Exact matches come before partial ones, and within each group the order follows the
        // file.
        whole.addAll(partial);
        // A negative maxResults returns nothing; with 5 matches and maxResults 3 the first 3 are
        // returned, copied so the caller's list does not depend on the internal one.
        return new ArrayList<>(whole.subList(0, Math.min(Math.max(maxResults, 0), whole.size())));
    }

    /** The address at the position: the regions that hold it, from the country down. */
    private static Address address(double latitude, double longitude) {
        Address address = new Address(Locale.GERMANY);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        Named town = null;
        Named area = null;
        for (Named n : named()) {
            // The bounds are inclusive, so a point on a box edge counts as inside.
            if (n.bbox == null || longitude < n.bbox[0] || latitude < n.bbox[1] || longitude > n.bbox[2] || latitude > n.bbox[3]) {
                continue;
            }
            // When several level-1 or level-2 boxes hold the point, the last one in the list is
            // the one that stays set.
            if (n.level == 1) {
                address.setCountryName(n.name);
            } else if (n.level == 2) {
                address.setAdminArea(n.name);
            } else if ("Gemeinde".equals(n.kind)) {
                town = smaller(town, n);
            } else {
                area = smaller(area, n);
            }
        }
        if (town != null) {
            address.setLocality(town.name);
        }
        if (area != null) {
            address.setSubAdminArea(area.name);
        }
        return address;
    }

    private static Named smaller(Named current, Named candidate) {
        if (current == null) {
            return candidate;
        }
        // Areas are measured in square degrees, which is enough to compare two boxes with each
        // other.
        double a = (current.bbox[2] - current.bbox[0]) * (current.bbox[3] - current.bbox[1]);
        double b = (candidate.bbox[2] - candidate.bbox[0]) * (candidate.bbox[3] - candidate.bbox[1]);
        // On equal areas the current, earlier region is kept.
        return b < a ? candidate : current;
    }

    private static String line(Address address) {
        List<String> parts = new ArrayList<>();
        for (String part : new String[] {address.getFeatureName(),
                address.getLocality() != null ? address.getLocality() : address.getSubAdminArea(), address.getCountryName()}) {
            // Nulls and repeats are skipped: feature "X", locality "X" and country "Y" give "X,
            // Y".
            if (part != null && !parts.contains(part)) {
                parts.add(part);
            }
        }
        return String.join(", ", parts);
    }
}
