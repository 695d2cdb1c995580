/*
 * Turns a list of avalanche report regions into map overlay items: one marker per region, plus one
 * polygon per polygon in the region's GeoJSON geometry. The static factory is the only way in. It
 * fills the two lists through addRegions and addRegion, and returns null rather than a partly
 * filled layer when any region fails. getLayerData then hands both lists to the map as one set.
 * Markers and polygons show only inside the avalanche report layer type's zoom range, and a
 * marker's info window either opens the region's report or shows a toast.
 */
package de.mirorix.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import de.mirorix.activities.FragmentDisplayActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.AvalancheWarningFragment;
import de.mirorix.framework.OAModel;
import de.mirorix.maps.MapInfoWindow.InfoWindowOption;
import de.mirorix.objects.AvalancheReport;
import de.mirorix.overlay.AdditionalData;
import de.mirorix.overlay.MarkerOverlayItem;
import de.mirorix.overlay.PolygonOverlayItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local overlay layer for map:
 * shows avalanche report regions as markers and polygons
 */
@OAModel
public class AvalancheReportMapLayer {

    private List<AvalancheMapDataMarker> mLayerMarkers = new ArrayList<>();
    private List<AvalancheMapDataPolygon> mLayerPolygons = new ArrayList<>();

    private AvalancheReportMapLayer() {
    }

    /**
     * Builds a new set on every call, so adding to or removing from it leaves the layer's lists
     * unchanged; the items themselves are shared, and HashSet drops duplicates by the items'
     * equals.
     */
    public Set<AdditionalData> getLayerData() {
        Set<AdditionalData> layerData = new HashSet<>();
        layerData.addAll(mLayerMarkers);
        layerData.addAll(mLayerPolygons);
        return layerData;
    }

    public static AvalancheReportMapLayer create(List<AvalancheReport.AvalancheRegion> regions) {
        AvalancheReportMapLayer layer = new AvalancheReportMapLayer();
        // Returns null when the list is empty or any region fails, so callers must check for null
        // before using the layer.
        return layer.addRegions(regions) ? layer : null;
    }

    private boolean addRegions(List<AvalancheReport.AvalancheRegion> regions) {
        // An empty list starts as failure, so it yields no layer at all.
        boolean success = (regions.size() > 0);
        // stops adding regions after the first one that fails
        for (AvalancheReport.AvalancheRegion region : regions) {
            success = success && addRegion(region);
        }
        return success;
    }

    private boolean addRegion(AvalancheReport.AvalancheRegion region) {
        // A region without geometry fails before anything is added, and this makes the whole layer
        // fail in addRegions.
        if (!region.hasJsonGeometry()) {
            return false;
        }

        // marker: region
        AvalancheMapDataMarker regionItem = new AvalancheMapDataMarker(region);
        // The marker goes in first and is taken out again below if no polygon results.
        mLayerMarkers.add(regionItem);

        JSONArray geometryJsonPolygons;
        try {
            JSONObject geometryJson = new JSONObject(region.getJsonGeometry());
            String geometryType = geometryJson.optString("type");

            // Both GeoJSON geometry types are matched case-insensitively; any other type, or a
            // missing coordinates array, yields no polygons from this region.
            if (geometryType != null && geometryType.equalsIgnoreCase("polygon")) {
                // single polygon -> big array must be faked
                JSONArray singlePolygon = geometryJson.optJSONArray("coordinates");
                if (singlePolygon != null) {
                    geometryJsonPolygons = new JSONArray();
                    // Wrapping one polygon's ring array in an outer array gives it the same shape
                    // as a multipolygon's coordinates, so the single loop below handles both.
                    geometryJsonPolygons.put(singlePolygon);
                } else {
                    geometryJsonPolygons = null;
                }
            } else if (geometryType != null && geometryType.equalsIgnoreCase("multipolygon")) {
                // big array of polygons
                geometryJsonPolygons = geometryJson.optJSONArray("coordinates");
            } else {
                geometryJsonPolygons = null;
            }

            // read polygons and add item(s)
            if (geometryJsonPolygons != null) {
                for (int polygonIndex = 0; polygonIndex < geometryJsonPolygons.length(); polygonIndex++) {
                    List<LatLng> points = new ArrayList<>();
                    JSONArray geometryJsonPolygon = geometryJsonPolygons.optJSONArray(polygonIndex);

                    // loop through all rings and accumulate points (exclude/include of holes is ignored)
                    for (int ringIndex = 0; ringIndex < geometryJsonPolygon.length(); ringIndex++) {
                        JSONArray geometryJsonRing = geometryJsonPolygon.optJSONArray(ringIndex);
                        if (geometryJsonRing != null) {
                            for (int i = 0; i < geometryJsonRing.length(); i++) {
                                JSONArray latLng = geometryJsonRing.optJSONArray(i);
                                if (latLng != null) {
                                    // GeoJSON positions are [longitude, latitude], so the indices
                                    // are swapped for LatLng: [11.2, 47.6] becomes LatLng(47.6,
                                    // 11.2). A missing entry reads as NaN through optDouble.
                                    points.add(new LatLng(latLng.optDouble(1), latLng.optDouble(0)));
                                }
                            }
                        }
                    }

                    // A polygon whose rings held no readable positions is skipped, but its index
                    // is still used up, so ids can have gaps.
                    if (points.size() > 0) {
                        // Ids join the region id and the polygon index, such as R1_0 and R1_1 for
                        // a region with two polygons; alpha 200 of 255 makes the fill partly
                        // transparent.
                        AvalancheMapDataPolygon polygonItem = new AvalancheMapDataPolygon(region.getId() + "_" + polygonIndex, Color.argb(200, 142, 152, 48), points);
                        mLayerPolygons.add(polygonItem);
                    }
                }
            }

            if (mLayerPolygons.size() > 0) {
                return true;
            } else {
                // remove region-item again
                mLayerMarkers.remove(regionItem);
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    @OAModel
    private class AvalancheMapDataPolygon extends PolygonOverlayItem {

        /**
         * Visibility depends only on this layer type's zoom range; the visible map bounds passed
         * in are ignored.
         */
        private MapPosition mZoomRange = MapLayerType.DUMMY_AVALANCHE_REPORT_LAYER.getZoomRange();

        public AvalancheMapDataPolygon (String id, int polygonColor, List<LatLng> points) {
            super(id, polygonColor, points);
        }

        @Override
        public boolean isVisible(LatLngBounds viewRange, float zoom) {
            return mZoomRange.contains(zoom);
        }


    }

    @OAModel
    private class AvalancheMapDataMarker extends MarkerOverlayItem {

        private MapPosition mZoomRange = MapLayerType.DUMMY_AVALANCHE_REPORT_LAYER.getZoomRange();
        /**
         * Read from the region once at construction and used later when the info window action
         * runs.
         */
        private boolean mHasDetails;

        public AvalancheMapDataMarker(AvalancheReport.AvalancheRegion region) {
            super(region.getId(), region.getGeometryLatLng(), region.getName(), null, region.getImageUri());
            mHasDetails = region.hasDetails();
        }

        @Override
        public boolean isVisible(LatLngBounds viewRange, float zoom) {
            return mZoomRange.contains(zoom);
        }

        @Override
        public boolean ownsMarker(Marker marker) {
            // Matches by equals against the marker this item holds; a null marker never matches.
            return marker != null && marker.equals(getMarker());
        }

        // part of the id before the first "_", or the whole id if it has no "_"
        private String getAvalancheRegionId() {
            String id = getId();
            if (id != null) {
                // Marker ids come from region.getId() without a suffix, so the whole id is the
                // region id.
                if (id.indexOf("_") != -1) {
                    id = id.substring(0, id.indexOf("_"));
                }
            }
            return id;
        }

        @Override
        public InfoWindowOption getInfoWindowOption(final Context context, final Marker marker) {
            // The Runnable reads the region id and the details flag only when it runs, not when
            // the option is built.
            return new InfoWindowOption(context.getString(R.string.Details_anzeigen), new Runnable() {
                @Override
                public void run() {
                    String regionId = getAvalancheRegionId();

                    if (mHasDetails && regionId != null) {
                        // open the avalanche report of this region
                        Intent intent = new Intent(context, FragmentDisplayActivity.class);
                        // FragmentDisplayActivity receives the fragment class by name, the action
                        // bar title and a one-element array of region ids, such as {"R1"}.
                        intent.putExtra("fragment_class", AvalancheWarningFragment.class.getName());
                        intent.putExtra("actionbar_title", context.getString(R.string.Lawinenlagebericht));
                        intent.putExtra("key_avalanche_regions", new String[] { regionId });
                        context.startActivity(intent);
                    } else {
                        // show toast: no valid report available for this region
                        Toast.makeText(context, R.string.Fuer_diese_Region_liegt_kein_gültiger_Bericht_vor, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

}
