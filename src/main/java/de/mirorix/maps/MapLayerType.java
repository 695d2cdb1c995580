/*
 * Lists every base map and overlay, and fixes each one's tile URL templates, zoom range and
 * transparency in the constructor. Per-type lookups give the Google map type, logo, availability,
 * default selection, season, OSM origin and drawing order. Tile URLs are assembled once, when the
 * enum is first initialized, from the tile server base, the usesTileApiV1 flag and the API key
 * read through AppConfig2. Changes to those settings after that point never reach the URLs.
 * fromCommaSeparated turns short activity keys into overlay types, whereas toNames writes layers
 * out under their enum constant names, which is a different vocabulary.
 */
package de.mirorix.maps;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.ApiConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.MapContext;
import de.mirorix.application.MapLayerFlags;

import java.util.ArrayList;
import java.util.List;

/**
 * Constants with a null template, namely the three Google types and the avalanche dummy, have null
 * primary and secondary URLs.
 */
public enum MapLayerType {

    /**
     * The arguments are the legacy tile path, the minimum zoom and the maximum zoom. The two
     * OUTDOORACTIVE_ base maps start at zoom 10, while the OSM base maps start at 1.
     */
    OUTDOORACTIVE_SUMMER("map/MirorixSummer", 10, 17),
    OUTDOORACTIVE_WINTER("map/MirorixWinter", 10, 17),

    MIRORIX_OSM("map/OSMSummer", 1, 17),
    MIRORIX_OSM_WINTER("map/OSMWinter", 1, 17),

    GOOGLE(),
    GOOGLE_TERRAIN(),
    GOOGLE_SATELLITE(),

    /**
     * This is the only constant that passes transparent=true. Every other constant goes through
     * the three-argument or no-argument constructor, both of which pass false.
     */
    SWISSTOPO("ch/topo", 10, 17, true),

    OSM_CYCLE_WAYS_LAYER("osm/xOSMRad", 10, 17),
    OSM_HIKING_WAYS_LAYER("osm_hiking_overlay", 10, 17),
    OSM_SKIRESORTS_LAYER("map/xOSMPiste", 11, 17),
    OSM_FREERIDE_LAYER("map/xOSMFreeride", 11, 17),

    OA_CYCLE_WAYS_LAYER("map/xRad", 10, 17),
    OA_LONG_DISTANCE_CYCLE_WAYS_LAYER("map/xRadFern", 10, 17),
    OA_MTB_LAYER("map/xMTB", 10, 17),
    OA_HIKING_WAYS_LAYER("map/xWandern3", 10, 17),
    OA_LONG_DISTANCE_HIKING_WAYS_LAYER("map/xWandernFern", 10, 17),
    OA_HORSEBACK_RIDING_LAYER("map/xReiten", 10, 17),
    OA_GRADIENT_DEGREES_LAYER("map/xGradient", 11, 17),
    OA_SKIRESORTS_LAYER("map/xPiste", 11, 17),
    TOPO_LAYER("mobile/topo", 16, 17),

    PAERKE_LAYER("map/xPaerke", 10, 17),
    LIMES_LAYER_BUILDINGS("map/xLimesweltenGebaeude", 10, 17),
    LIMES_LAYER_HISTORIC("map/xLimesweltenHistorischeKarte", 15, 17),

    /**
     * With a null template it gets no tile URLs but still has a zoom range of 8 to 17.
     */
    DUMMY_AVALANCHE_REPORT_LAYER(null, 8, 17),

    ;

    /**
     * Holds a template with four %d placeholders: one in the w%d/ segment after the tile server
     * base and three in the formatter. It is null when the constant has no template.
     */
    private String primaryTileUrl;

    /**
     * Built the same way as primaryTileUrl, but with f%d/ in place of w%d/.
     */
    private String secondaryTileUrl;

    private MapPosition zoomRange;
    private boolean transparent;

    /**
     * Runs once per constant during enum initialization.
     */
    MapLayerType(final String uriTemplate, int minZoom, int maxZoom, boolean transparent) {

        if (uriTemplate == null) {
            primaryTileUrl = null;
            secondaryTileUrl = null;
        } else {

            // These are the legacy-API defaults: the path is kept, and the tile name ends in .png
            // after three %d segments.
            String uriTemplate2 = uriTemplate;
            String formatterTemplate = "/%d/%d/%d.png";

            // Map the legacy tile paths to the v1 tile paths
            if (AppConfig2.getSecondaryPrefs().usesTileApiV1() || uriTemplate.equals("map/xPaerke")) {
                switch (uriTemplate) {
                    case "map/MirorixSummer":
                        uriTemplate2 = "map/v1/png/oac";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/MirorixWinter":
                        uriTemplate2 = "map/v1/png/oac_winter";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/xRad":
                        uriTemplate2 = "map/v1/png/oac_cycling_overlay";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/xRadFern":
                        uriTemplate2 = "map/v1/png/oac_cycling_overlay";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/xMTB":
                        uriTemplate2 = "map/v1/png/oac_mtb_overlay";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/xWandern3":
                        uriTemplate2 = "map/v1/png/oac_hiking_overlay";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/xWandernFern":
                        uriTemplate2 = "map/v1/png/oac_hiking_overlay";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/xReiten":
                        uriTemplate2 = "map/v1/png/oac_horse_overlay";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/xPiste":
                        uriTemplate2 = "map/v1/png/oac_winter_alpine_overlay";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/xGradient":
                        uriTemplate2 = "map/v1/png/oac_slope_overlay";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/OSMSummer":
                        uriTemplate2 = "map/v1/png/osm";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/OSMWinter":
                        uriTemplate2 = "map/v1/png/osm_winter";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "osm/xOSMRad":
                        uriTemplate2 = "map/v1/png/osm_cycling_overlay";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "osm_hiking_overlay":
                        uriTemplate2 = "map/v1/png/osm_hiking_overlay";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/xOSMPiste":
                        uriTemplate2 = "map/v1/png/osm_winter_alpine_overlay";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/xOSMFreeride":
                        uriTemplate2 = "map/v1/png/osm_winter_alpine_overlay";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    case "map/xPaerke":
                        uriTemplate2 = "map/v1/raster/xpaerke";
                        formatterTemplate = "/%d/%d/%d/t.png";
                        break;
                    default:
                        break;
                }
            }

            // Example for OUTDOORACTIVE_SUMMER with v1 on: base +
            // "w%d/map/v1/png/oac/%d/%d/%d/t.png?key=" + the API key. With v1 off it is base +
            // "w%d/map/MirorixSummer/%d/%d/%d.png?key=" + the key.
            primaryTileUrl = ApiConfig.getTileServerBase() + "w%d/" + uriTemplate2 + formatterTemplate + keySuffix();
            secondaryTileUrl = ApiConfig.getTileServerBase() + "f%d/" + uriTemplate2 + formatterTemplate + keySuffix();
        }

        zoomRange = new MapPosition(minZoom, maxZoom);
        this.transparent = transparent;
    }

    /**
     * The key is read on every call, but the constructor is the only caller, so in effect the key
     * is captured at enum initialization.
     */
    private static String keySuffix() {
        return "?key=" + AppConfig2.getProjectInfo().getApiKey();
    }

    MapLayerType(final String mapPath, int minZoom, int maxZoom) {
        this(mapPath, minZoom, maxZoom, false);
    }

    /**
     * Used by the Google types: no tile URLs, zoom 2 to 21, not transparent.
     */
    MapLayerType() {
        this(null, 2, 21);
    }

    public MapPosition getZoomRange() {
        return zoomRange;
    }

    public String getPrimaryUrl() {
        return primaryTileUrl;
    }

    public String getSecondaryUrl() {
        return secondaryTileUrl;
    }

    /**
     * Returns 0 for every type that is not one of the three Google types.
     */
    public int getGoogleMapType() {

        switch (this) {
            case GOOGLE:
                return 1;

            case GOOGLE_SATELLITE:
                return 2;

            case GOOGLE_TERRAIN:
                return 3;

            default:
                return 0;
        }
    }

    /**
     * Overlays, the Google types, LIMES_LAYER_HISTORIC and the avalanche dummy all return 0, which
     * is not a valid Android resource id.
     */
    public int getLogoResId() {
        switch (this) {
            case OUTDOORACTIVE_SUMMER:
            case OUTDOORACTIVE_WINTER:
            case TOPO_LAYER:
                return R.drawable.img_logo_outdooractive;
            case MIRORIX_OSM:
            case MIRORIX_OSM_WINTER:
                return R.drawable.img_logo_openstreetmap;
            case SWISSTOPO:
                return R.drawable.img_logo_swisstopo;
            default:
                return 0;
        }
    }

    /**
     * The context is ignored for every type except SWISSTOPO.
     */
    public boolean isAvailable(MapContext context) {

        switch (this) {
            case GOOGLE:
            case GOOGLE_SATELLITE:
            case GOOGLE_TERRAIN:
            case DUMMY_AVALANCHE_REPORT_LAYER:
                return false;
            case SWISSTOPO:
                return context.isSwissTopoAvailable();
            default:
                return true;
        }
    }

    /**
     * Available in the app's current map context.
     */
    public boolean isActive() {
        // AppConfig2.getDefaultPrefs() serves as the MapContext here.
        return isAvailable(AppConfig2.getDefaultPrefs());
    }

    /**
     * Returns true only for the two OSM base types, the park boundaries overlay and the LIMES_
     * buildings overlay.
     */
    public boolean isSelectedByDefault() {

        switch (this) {
            case MIRORIX_OSM:
            case MIRORIX_OSM_WINTER:
            case PAERKE_LAYER:
            case LIMES_LAYER_BUILDINGS:
                return true;
            default:
                return false;
        }
    }

    public boolean isWinter() {

        switch (this) {
            case MIRORIX_OSM_WINTER:
            case OUTDOORACTIVE_WINTER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the two OSM base types count; OSM overlays such as OSM_CYCLE_WAYS_LAYER return false.
     */
    public boolean isOsmBased() {

        switch (this) {
            case MIRORIX_OSM:
            case MIRORIX_OSM_WINTER:
                return true;
            default:
                return false;
        }
    }

    // Layer order; overlays get higher values than base maps
    public int getZOrder() {

        // OSM_HIKING_WAYS_LAYER and the two OA_LONG_DISTANCE_ overlays are not listed, so they
        // fall through to 6 and are ordered above every other overlay.
        switch (this) {
            case GOOGLE:
            case GOOGLE_SATELLITE:
            case GOOGLE_TERRAIN:
                return 0;
            case MIRORIX_OSM:
            case MIRORIX_OSM_WINTER:
                return 1;
            case OUTDOORACTIVE_SUMMER:
            case OUTDOORACTIVE_WINTER:
            case TOPO_LAYER:
            case SWISSTOPO:
            case LIMES_LAYER_HISTORIC:
                return 2;
            case OA_GRADIENT_DEGREES_LAYER:
                return 3;
            case PAERKE_LAYER:
            case LIMES_LAYER_BUILDINGS:
                return 4;
            case OA_CYCLE_WAYS_LAYER:
            case OA_HIKING_WAYS_LAYER:
            case OSM_CYCLE_WAYS_LAYER:
            case OSM_SKIRESORTS_LAYER:
            case OSM_FREERIDE_LAYER:
            case OA_HORSEBACK_RIDING_LAYER:
            case OA_MTB_LAYER:
            case OA_SKIRESORTS_LAYER:
            case DUMMY_AVALANCHE_REPORT_LAYER:
                return 5;
            default:
                return 6;
        }
    }

    public static List<MapLayerType> fromCommaSeparated(String commaSeparatedLayers) {
        // A null input gives an empty list. The string is split on commas without trimming, so "
        // hiking" does not match, and unknown keys are dropped while duplicates are kept. Example:
        // "hiking,slope,foo" gives [OA_HIKING_WAYS_LAYER, OA_GRADIENT_DEGREES_LAYER], and "" gives
        // an empty list.
        return commaSeparatedLayers != null ? fromNames(commaSeparatedLayers.split(",")) : new ArrayList<MapLayerType>();
    }

    private static List<MapLayerType> fromNames(String... names) {
        List<MapLayerType> mapLayers = new ArrayList<>();
        if (names != null && names.length > 0) {
            for (String name : names) {
                MapLayerType mapLayerType = fromName(name);
                if (mapLayerType != null) {
                    mapLayers.add(mapLayerType);
                }
            }
        }
        return mapLayers;
    }

    /**
     * Maps an activity key to an overlay type, or to null for a null or unknown key. The secondary
     * prefs are read on every call. When their flag is off, the two long-distance keys fall back
     * to the regular overlay; for example, "longDistanceCycling" then gives OA_CYCLE_WAYS_LAYER.
     * Both mountain bike keys give OA_MTB_LAYER.
     */
    private static MapLayerType fromName(String name) {
        if (name != null) {
            MapLayerFlags appFlags = AppConfig2.getSecondaryPrefs();
            switch (name) {
                case "hiking":
                    return OA_HIKING_WAYS_LAYER;
                case "longDistanceHiking":
                    return appFlags.isLongDistanceHikingWaysLayerEnabled() ? OA_LONG_DISTANCE_HIKING_WAYS_LAYER : OA_HIKING_WAYS_LAYER;
                case "cycling":
                    return OA_CYCLE_WAYS_LAYER;
                case "longDistanceCycling":
                    return appFlags.isLongDistanceCycleWaysLayerEnabled() ? OA_LONG_DISTANCE_CYCLE_WAYS_LAYER : OA_CYCLE_WAYS_LAYER;
                case "mountainbiking":
                case "transalpMountainbiking":
                    return OA_MTB_LAYER;
                case "skiresort":
                    return OA_SKIRESORTS_LAYER;
                case "slope":
                    return OA_GRADIENT_DEGREES_LAYER;
                case "horseback":
                    return OA_HORSEBACK_RIDING_LAYER;
            }
        }
        return null;
    }

    /**
     * A null list gives an empty array. The output holds enum constant names such as
     * OA_HIKING_WAYS_LAYER, which fromName does not accept, so fromCommaSeparated cannot read it
     * back.
     */
    public static String[] toNames(List<MapLayer> mapLayers) {
        String[] mapLayerNames = new String[mapLayers != null ? mapLayers.size() : 0];
        if (mapLayers != null) {
            for (int i = 0; i < mapLayerNames.length; i++) {
                mapLayerNames[i] = mapLayers.get(i).getType().name();
            }
        }
        return mapLayerNames;
    }
}
