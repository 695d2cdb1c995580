// Stand-in for the app maker's web API server, which can't be had: the data of api-data.json and the answers computed from it.
package webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The content of the stand-in API: regions, category trees, objects, users, comments and baskets
 * from api-data.json, plus everything posted while the server runs (kept in memory only).
 */
class ApiStore {

    static final long DAY = 24L * 60 * 60 * 1000;

    /** Keys of the data file that only the server reads. */
    private static final Set<String> INTERNAL = new HashSet<>(Arrays.asList("owner", "tags", "inspectedDaysAgo",
            "lastModified", "public", "category", "createdDaysAgo"));

    /** Keys of a user that are never sent (the email only to the user). */
    private static final Set<String> USER_INTERNAL = new HashSet<>(Arrays.asList("password", "active", "email"));

    /** Fields of the short list form (display=list). */
    private static final Set<String> LIST_FIELDS = new HashSet<>(Arrays.asList("id", "type", "subtype", "title", "category",
            "categoryid", "categoryName", "iconName", "regions", "longitude", "latitude", "altitude", "time", "length", "ascent",
            "descent", "difficulty", "maxAltitude", "minAltitude", "imageid", "sourceId", "top", "ranking", "workflowState",
            "dayOfInspection", "publicTransportFriendly", "communityRating", "communityRatingCount", "priceText", "price",
            "location", "riskDescription", "weatherDescription", "relatedObjectId"));

    final JsonObject project;
    final JsonObject root;
    final Map<String, JsonObject> objects = new LinkedHashMap<>();
    final List<JsonObject> comments = new ArrayList<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> baskets = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> resetHashes = new HashMap<>();
    final Map<String, String> activationHashes = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    /** Usage events counted by the tracking request. */
    final Map<String, Integer> events = new HashMap<>();
    /** Category id to [tree name, category node]. */
    private final Map<String, Object[]> categories = new HashMap<>();
    private int counter;

    ApiStore(InputStream in) {
        root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        project = root.getAsJsonObject("project");
        for (JsonElement e : root.getAsJsonArray("objects")) {
            objects.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : root.getAsJsonArray("comments")) {
            comments.add(e.getAsJsonObject());
        }
        for (JsonElement e : root.getAsJsonArray("users")) {
            users.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (JsonElement e : root.getAsJsonArray("baskets")) {
            baskets.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> tree : root.getAsJsonObject("categoryTrees").entrySet()) {
            indexCategories(tree.getKey(), tree.getValue().getAsJsonArray());
        }
    }

    private void indexCategories(String tree, JsonArray nodes) {
        for (JsonElement e : nodes) {
            categories.put(str(e.getAsJsonObject(), "id"), new Object[] {tree, e.getAsJsonObject()});
            if (e.getAsJsonObject().has("category")) {
                indexCategories(tree, e.getAsJsonObject().getAsJsonArray("category"));
            }
        }
    }

    synchronized String nextId(String prefix) {
        return prefix + "-" + (++counter) + "-" + Long.toString(System.currentTimeMillis(), 36);
    }

    // ---------------------------------------------------------------- helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o != null ? o.get(key) : null;
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o != null ? o.get(key) : null;
        return e != null && !e.isJsonNull() ? e.getAsDouble() : 0;
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        return o;
    }

    static String date(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.GERMANY).format(new Date(millis));
    }

    static long startOfToday() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).parse(date(System.currentTimeMillis(), "yyyy-MM-dd")).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    static long parseDate(String text) {
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.GERMANY).parse(text).getTime();
            } catch (java.text.ParseException | NullPointerException e) {
                // next pattern
            }
        }
        return 0;
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> result = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                result.add(e.getAsString());
            }
        }
        return result;
    }

    static JsonArray array(Collection<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    // ---------------------------------------------------------------- users

    String userOf(String token) {
        return token != null ? tokens.get(token) : null;
    }

    JsonObject findUserByEmail(String email) {
        for (JsonObject u : users.values()) {
            if (email != null && email.trim().equalsIgnoreCase(str(u, "email"))) {
                return u;
            }
        }
        return null;
    }

    String userName(String userId) {
        JsonObject u = users.get(userId);
        return u != null ? (nonNull(str(u, "firstName")) + " " + nonNull(str(u, "lastName"))).trim() : "";
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    /** A community user as CommunityUser reads it; counts come from the stored content. */
    JsonObject renderUser(JsonObject u, boolean own) {
        JsonObject r = new JsonObject();
        for (Map.Entry<String, JsonElement> e : u.entrySet()) {
            if (!USER_INTERNAL.contains(e.getKey())) {
                r.add(e.getKey(), e.getValue());
            }
        }
        if (own) {
            r.addProperty("email", str(u, "email"));
        } else {
            r.remove("purchases");
        }
        String id = str(u, "id");
        r.addProperty("tourCount", ownedBy(id, true, own).size());
        r.addProperty("conditionCount", ownedBy(id, false, own).size());
        int commentCount = 0;
        for (JsonObject c : comments) {
            if (id.equals(str(c, "owner"))) {
                commentCount++;
            }
        }
        r.addProperty("commentCount", commentCount);
        r.addProperty("source", project.get("title").getAsString());
        return r;
    }

    /** Ids of a user's tours (tours=true) or conditions; private ones only for the user. */
    List<String> ownedBy(String userId, boolean tours, boolean own) {
        List<String> ids = new ArrayList<>();
        for (JsonObject o : objects.values()) {
            boolean isCondition = "condition".equals(str(o, "type"));
            if (userId.equals(str(o, "owner")) && isCondition != tours && (own || isPublic(o))) {
                ids.add(str(o, "id"));
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- objects

    static boolean isPublic(JsonObject o) {
        return o.get("owner") == null || bool(o, "public");
    }

    boolean visible(JsonObject o, String userId) {
        return o != null && (isPublic(o) || (userId != null && userId.equals(str(o, "owner"))));
    }

    /** The tree type family an object belongs to in category lists ("pois" also holds huts). */
    static String family(JsonObject o) {
        String type = str(o, "type");
        if ("hut".equals(type) || "lodging".equals(type)) {
            return "poi";
        }
        if ("planned".equals(type) || "track".equals(type)) {
            return "tour";
        }
        return type;
    }

    JsonObject category(String id) {
        Object[] c = categories.get(id);
        return c != null ? (JsonObject) c[1] : null;
    }

    String categoryTree(String id) {
        Object[] c = categories.get(id);
        return c != null ? (String) c[0] : null;
    }

    /** The category and all categories below it. */
    Set<String> categoryAndChildren(String id) {
        Set<String> ids = new HashSet<>();
        collect(category(id), ids);
        return ids;
    }

    private void collect(JsonObject node, Set<String> ids) {
        if (node != null) {
            ids.add(str(node, "id"));
            if (node.has("category")) {
                for (JsonElement e : node.getAsJsonArray("category")) {
                    collect(e.getAsJsonObject(), ids);
                }
            }
        }
    }

    long lastModified(JsonObject o) {
        return o.has("lastModified") ? parseDate(str(o, "lastModified")) : 0;
    }

    /** [lon, lat, alt] of an object: its own position or the start of its geometry. */
    static double[] position(JsonObject o) {
        if (o.has("latitude") && o.has("longitude")) {
            return new double[] {num(o, "longitude"), num(o, "latitude"), num(o, "altitude")};
        }
        List<double[]> points = points(str(o, "geometry"));
        return points.isEmpty() ? null : points.get(0);
    }

    /** Points of a geometry "lon,lat[,alt] lon,lat[,alt] ...". */
    static List<double[]> points(String geometry) {
        List<double[]> result = new ArrayList<>();
        if (geometry != null) {
            for (String p : geometry.trim().split("\\s+")) {
                String[] v = p.split(",");
                if (v.length >= 2) {
                    result.add(new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1]), v.length > 2 ? Double.parseDouble(v[2]) : Double.NaN});
                }
            }
        }
        return result;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Terrain height at a point, weighted from the heights of all known points near it. */
    double elevationAt(double lat, double lon) {
        double sum = 0, weights = 0;
        for (JsonObject o : objects.values()) {
            List<double[]> pts = o.has("geometry") ? points(str(o, "geometry")) : new ArrayList<double[]>();
            if (o.has("altitude") && o.has("latitude")) {
                pts.add(new double[] {num(o, "longitude"), num(o, "latitude"), num(o, "altitude")});
            }
            for (double[] p : pts) {
                if (!Double.isNaN(p[2])) {
                    double d = Math.max(distance(lat, lon, p[1], p[0]), 1);
                    sum += p[2] / (d * d);
                    weights += 1 / (d * d);
                }
            }
        }
        return weights > 0 ? sum / weights : 0;
    }

    /**
     * An object in the form the app reads (WebTourOrPoi / DetailedWebTourOrPoi): "list" gives the
     * short form, "geometry" the id with the line in "geoJson", "verbose" all texts and the comments (own
     * tours without geometry, which the app asks for separately) and "full" adds the conditions.
     */
    JsonObject render(JsonObject o, String display) {
        JsonObject r = new JsonObject();
        String id = str(o, "id");
        if ("geometry".equals(display)) {
            r.addProperty("id", id);
            r.addProperty("type", str(o, "type"));
            r.addProperty("title", str(o, "title"));
            r.addProperty("geoJson", str(o, "geometry"));
            return r;
        }
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!INTERNAL.contains(e.getKey())) {
                r.add(e.getKey(), e.getValue());
            }
        }
        double[] pos = position(o);
        if (pos != null && !o.has("latitude")) {
            r.addProperty("longitude", pos[0]);
            r.addProperty("latitude", pos[1]);
            if (!Double.isNaN(pos[2])) {
                r.addProperty("altitude", pos[2]);
            }
        }
        JsonObject cat = category(str(o, "category"));
        if (cat != null) {
            JsonObject c = new JsonObject();
            c.addProperty("id", str(cat, "id"));
            c.addProperty("name", str(cat, "name"));
            c.addProperty("iconName", str(cat, "iconName"));
            r.add("category", c);
            r.addProperty("categoryid", str(cat, "id"));
            r.addProperty("categoryName", str(cat, "name"));
            r.addProperty("iconName", str(cat, "iconName"));
        }
        if (o.has("inspectedDaysAgo")) {
            r.addProperty("dayOfInspection", date(startOfToday() - o.get("inspectedDaysAgo").getAsLong() * DAY, "yyyy-MM-dd"));
        }
        if (tagged(o, "summer") || tagged(o, "winter")) {
            r.addProperty("top", true);
        }
        if ("list".equals(display)) {
            for (String key : new ArrayList<>(r.keySet())) {
                if (!LIST_FIELDS.contains(key)) {
                    r.remove(key);
                }
            }
            return r;
        }
        r.add("meta", meta(o));
        addDerived(o, r);
        int ratings = 0;
        double sum = 0;
        JsonArray commentList = new JsonArray();
        for (JsonObject c : comments) {
            if (id.equals(str(c, "relatedObjectId"))) {
                ratings++;
                sum += num(c, "assessment");
                commentList.add(renderComment(c));
            }
        }
        if (ratings > 0) {
            r.addProperty("communityRatingCount", ratings);
            r.addProperty("communityRating", sum / ratings);
        }
        if ("verbose".equals(display) && o.has("owner") && !"condition".equals(str(o, "type"))) {
            r.remove("geometry");
        }
        // the details page (display=verbose) shows the comments as well
        r.add("comments", commentList);
        // the full form carries the public conditions about the object, the details page their ids
        JsonArray conditions = new JsonArray();
        JsonArray conditionIds = new JsonArray();
        for (JsonObject c : objects.values()) {
            if (id.equals(str(c, "relatedObjectId")) && isPublic(c)) {
                conditions.add(render(c, "list"));
                JsonObject ref = new JsonObject();
                ref.addProperty("id", str(c, "id"));
                conditionIds.add(ref);
            }
        }
        if ("full".equals(display)) {
            r.add("conditions", conditions);
        } else if ("verbose".equals(display) && conditionIds.size() > 0) {
            r.add("conditionIds", conditionIds);
        }
        return r;
    }

    /**
     * Detail parts computed from the data: the image gallery, the regions with their data, the
     * elevation profile of a line, the points within 1.5 km of a tour and the avalanche regions
     * the object lies in.
     */
    private void addDerived(JsonObject o, JsonObject r) {
        String id = str(o, "id");
        if (o.has("imageid") && !o.has("images")) {
            JsonObject image = new JsonObject();
            image.addProperty("id", str(o, "imageid"));
            image.addProperty("title", str(o, "title"));
            image.addProperty("gallery", true);
            JsonObject source = meta(o).getAsJsonObject("source");
            if (source != null) {
                image.addProperty("sourceName", str(source, "name"));
            }
            JsonArray list = new JsonArray();
            list.add(image);
            JsonObject images = new JsonObject();
            images.add("image", list);
            r.add("images", images);
        }
        JsonArray regionDetails = new JsonArray();
        for (String regionId : strings(o, "regions")) {
            JsonObject region = findRegion(root.getAsJsonArray("regions"), regionId);
            if (region != null) {
                JsonObject detail = region.deepCopy();
                detail.remove("region");
                regionDetails.add(detail);
            }
        }
        r.add("regionDetails", regionDetails);
        List<double[]> line = points(str(o, "geometry"));
        if (line.size() > 1) {
            JsonObject profile = new JsonObject();
            profile.addProperty("id", "elevation-" + id);
            r.add("elevationProfile", profile);
            Set<String> near = new LinkedHashSet<>();
            for (JsonObject p : objects.values()) {
                double[] pos = "poi".equals(family(p)) && isPublic(p) ? position(p) : null;
                for (int i = 0; pos != null && i < line.size() && !near.contains(str(p, "id")); i++) {
                    if (distance(pos[1], pos[0], line.get(i)[1], line.get(i)[0]) < 1500) {
                        near.add(str(p, "id"));
                    }
                }
            }
            JsonObject pois = new JsonObject();
            pois.add("poiIds", array(near));
            r.add("pois", pois);
        }
        double[] pos = position(o);
        List<String> avalancheRegions = new ArrayList<>();
        for (JsonElement e : root.getAsJsonObject("avalanche").getAsJsonArray("regions")) {
            double minLon = 180, maxLon = -180, minLat = 90, maxLat = -90;
            for (double[] p : points(str(e.getAsJsonObject(), "geometry"))) {
                minLon = Math.min(minLon, p[0]);
                maxLon = Math.max(maxLon, p[0]);
                minLat = Math.min(minLat, p[1]);
                maxLat = Math.max(maxLat, p[1]);
            }
            if (pos != null && pos[0] >= minLon && pos[0] <= maxLon && pos[1] >= minLat && pos[1] <= maxLat) {
                avalancheRegions.add(str(e.getAsJsonObject(), "id"));
            }
        }
        if (!avalancheRegions.isEmpty()) {
            r.addProperty("avalancheRegions", String.join(",", avalancheRegions));
        }
    }

    private JsonObject meta(JsonObject o) {
        JsonObject meta = new JsonObject();
        String owner = str(o, "owner");
        if (owner != null) {
            meta.addProperty("author", userName(owner));
            meta.addProperty("authorId", owner);
            JsonObject author = new JsonObject();
            author.addProperty("id", owner);
            author.addProperty("name", userName(owner));
            author.addProperty("profileImageId", str(users.get(owner), "profileImageId"));
            meta.add("authorFull", author);
        }
        for (JsonElement s : root.getAsJsonArray("sources")) {
            if (s.getAsJsonObject().get("id").getAsString().equals(str(o, "sourceId"))) {
                meta.add("source", s);
            }
        }
        JsonObject dates = new JsonObject();
        long modified = lastModified(o);
        if (modified > 0) {
            dates.addProperty("created", date(modified, "yyyy-MM-dd'T'HH:mm:ss"));
            dates.addProperty("lastModified", date(modified, "yyyy-MM-dd'T'HH:mm:ss"));
        }
        meta.add("date", dates);
        return meta;
    }

    static boolean tagged(JsonObject o, String tag) {
        return strings(o, "tags").contains(tag);
    }

    JsonObject renderComment(JsonObject c) {
        JsonObject r = new JsonObject();
        r.addProperty("id", str(c, "id"));
        r.addProperty("type", "comment");
        r.addProperty("title", str(c, "title"));
        r.addProperty("relatedObjectId", str(c, "relatedObjectId"));
        r.addProperty("description", str(c, "description"));
        r.addProperty("authorName", userName(str(c, "owner")));
        r.addProperty("assessment", c.get("assessment").getAsInt());
        long created = c.has("created") ? c.get("created").getAsLong()
                : System.currentTimeMillis() - c.get("createdDaysAgo").getAsLong() * DAY;
        r.addProperty("dateOfCreation", date(created, "yyyy-MM-dd'T'HH:mm:ss"));
        JsonObject related = objects.get(str(c, "relatedObjectId"));
        double[] pos = related != null ? position(related) : null;
        if (pos != null) {
            r.addProperty("longitude", pos[0]);
            r.addProperty("latitude", pos[1]);
        }
        if (c.has("images")) {
            JsonObject images = new JsonObject();
            JsonArray list = new JsonArray();
            for (String imageId : strings(c, "images")) {
                JsonObject image = new JsonObject();
                image.addProperty("id", imageId);
                image.addProperty("authorName", userName(str(c, "owner")));
                list.add(image);
            }
            images.add("image", list);
            r.add("images", images);
        }
        return r;
    }

    /**
     * Public objects (and the user's own) of a type family, categories and regions (null: any),
     * best ranked first.
     */
    List<JsonObject> select(String family, Set<String> categoryIds, Set<String> regionIds, String userId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : objects.values()) {
            if (visible(o, userId) && (family == null || family.equals(family(o)))
                    && (categoryIds == null || categoryIds.contains(str(o, "category")))
                    && (regionIds == null || !Collections.disjoint(regionIds, strings(o, "regions")))) {
                result.add(o);
            }
        }
        result.sort((a, b) -> Double.compare(num(b, "ranking"), num(a, "ranking")));
        return result;
    }

    // ---------------------------------------------------------------- regions

    JsonObject findRegion(JsonArray nodes, String id) {
        for (JsonElement e : nodes) {
            JsonObject r = e.getAsJsonObject();
            if (id.equals(str(r, "id"))) {
                return r;
            }
            JsonObject found = r.has("region") ? findRegion(r.getAsJsonArray("region"), id) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A copy of a region subtree with the number of public objects in each region. */
    JsonObject regionWithCounts(JsonObject region) {
        JsonObject r = region.deepCopy();
        r.addProperty("contentCount", select(null, null, regionIds(region), null).size());
        if (region.has("region")) {
            JsonArray children = new JsonArray();
            for (JsonElement e : region.getAsJsonArray("region")) {
                children.add(regionWithCounts(e.getAsJsonObject()));
            }
            r.add("region", children);
        }
        return r;
    }

    /** The id of the region and of all regions below it. */
    Set<String> regionIds(JsonObject region) {
        Set<String> ids = new HashSet<>();
        ids.add(str(region, "id"));
        if (region.has("region")) {
            for (JsonElement e : region.getAsJsonArray("region")) {
                ids.addAll(regionIds(e.getAsJsonObject()));
            }
        }
        return ids;
    }

    /** The centre of a region's box "minLon,minLat,maxLon,maxLat" as [lon, lat]. */
    static double[] center(JsonObject region) {
        String[] b = str(region, "bbox").split(",");
        return new double[] {(Double.parseDouble(b[0]) + Double.parseDouble(b[2])) / 2, (Double.parseDouble(b[1]) + Double.parseDouble(b[3])) / 2};
    }

    // ---------------------------------------------------------------- community content

    /** Creates a condition report at the place of the object it is about. */
    synchronized JsonObject addCondition(String userId, JsonObject body) {
        JsonObject related = objects.get(str(body, "relatedObject"));
        JsonObject c = new JsonObject();
        String id = nextId("c");
        c.addProperty("id", id);
        c.addProperty("type", "condition");
        c.addProperty("title", str(body, "title"));
        c.addProperty("longText", str(body, "description"));
        c.addProperty("riskDescription", str(body, "tips"));
        c.addProperty("weatherDescription", str(body, "weather"));
        JsonObject conditionRoot = root.getAsJsonObject("categoryTrees").getAsJsonArray("condition").get(0).getAsJsonObject();
        c.addProperty("category", str(conditionRoot, "id"));
        c.addProperty("owner", userId);
        c.addProperty("public", true);
        long day = body.has("date") && num(body, "date") > 0 ? (long) num(body, "date") : System.currentTimeMillis();
        c.addProperty("inspectedDaysAgo", Math.max(0, (startOfToday() - day + DAY - 1) / DAY));
        c.addProperty("lastModified", date(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss"));
        if (related != null) {
            c.addProperty("relatedObjectId", str(related, "id"));
            c.add("regions", related.has("regions") ? related.get("regions") : new JsonArray());
            double[] pos = position(related);
            if (pos != null) {
                c.addProperty("longitude", pos[0]);
                c.addProperty("latitude", pos[1]);
                c.addProperty("altitude", Double.isNaN(pos[2]) ? 0 : pos[2]);
            }
        } else if (str(body, "location") != null && findRegion(root.getAsJsonArray("regions"), str(body, "location")) != null) {
            JsonObject region = findRegion(root.getAsJsonArray("regions"), str(body, "location"));
            c.add("regions", array(Arrays.asList(str(region, "id"))));
            c.addProperty("longitude", center(region)[0]);
            c.addProperty("latitude", center(region)[1]);
        }
        if (body.has("images")) {
            c.add("images", images(body.getAsJsonArray("images")));
        }
        objects.put(id, c);
        return c;
    }

    /**
     * A tour the app uploads as GeoJSON (a FeatureCollection whose LineString is the track, with its
     * title, activity, time and length): a new track of the user, or the new state of one of theirs.
     */
    synchronized JsonObject saveTour(String userId, JsonObject tour, JsonObject geoJson) {
        JsonObject t = tour;
        if (t == null) {
            t = new JsonObject();
            t.addProperty("id", nextId("t"));
            t.addProperty("type", "track");
            t.addProperty("owner", userId);
            objects.put(str(t, "id"), t);
        }
        JsonArray features = geoJson.has("features") ? geoJson.getAsJsonArray("features") : new JsonArray();
        for (JsonElement e : features) {
            JsonObject geometry = e.getAsJsonObject().getAsJsonObject("geometry");
            JsonObject properties = e.getAsJsonObject().getAsJsonObject("properties");
            if (geometry != null && "LineString".equals(str(geometry, "type")) && properties != null) {
                List<String> points = new ArrayList<>();
                for (JsonElement position : geometry.getAsJsonArray("coordinates")) {
                    List<String> values = new ArrayList<>();
                    for (JsonElement value : position.getAsJsonArray()) {
                        values.add(value.getAsString());
                    }
                    points.add(String.join(",", values));
                }
                t.addProperty("geometry", String.join(" ", points));
                t.addProperty("title", str(properties, "title"));
                t.addProperty("time", num(properties, "time"));
                t.addProperty("length", num(properties, "length"));
                if (category(str(properties, "activity")) != null) {
                    t.addProperty("category", str(properties, "activity"));
                }
            }
        }
        t.addProperty("lastModified", date(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss"));
        return t;
    }

    synchronized JsonObject addComment(String userId, JsonObject body) {
        JsonObject c = new JsonObject();
        c.addProperty("id", nextId("cm"));
        c.addProperty("relatedObjectId", str(body, "relatedObject"));
        c.addProperty("owner", userId);
        String text = str(body, "text") != null ? str(body, "text") : "";
        c.addProperty("title", text.length() > 40 ? text.substring(0, 40) + "…" : text);
        c.addProperty("description", text);
        c.addProperty("assessment", body.has("rating") ? body.get("rating").getAsInt() : 0);
        c.addProperty("created", System.currentTimeMillis());
        if (body.has("images")) {
            c.add("images", body.getAsJsonArray("images"));
        }
        comments.add(c);
        return c;
    }

    private static JsonObject images(JsonArray ids) {
        JsonObject images = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject image = new JsonObject();
            image.add("id", id);
            list.add(image);
        }
        images.add("image", list);
        return images;
    }

    /** A basket as the app syncs it: id, title, the type of a built-in basket and the ids it holds. */
    static JsonObject renderBasket(JsonObject b) {
        JsonObject r = new JsonObject();
        r.addProperty("id", str(b, "id"));
        r.addProperty("title", str(b, "title"));
        if (str(b, "type") != null) {
            r.addProperty("type", str(b, "type"));
        }
        r.add("contentIds", b.get("items"));
        return r;
    }

    /**
     * Applies a basket change: a new title, a full id list ("contentIds") or the ids added and
     * removed since the last sync ("newContentIds", "removedContentIds").
     */
    static void updateBasket(JsonObject b, JsonObject change) {
        if (str(change, "title") != null) {
            b.addProperty("title", str(change, "title"));
        }
        Set<String> items = new LinkedHashSet<>(change.has("contentIds") ? strings(change, "contentIds") : strings(b, "items"));
        items.addAll(strings(change, "newContentIds"));
        items.removeAll(strings(change, "removedContentIds"));
        b.add("items", array(items));
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
