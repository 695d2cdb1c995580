/*
 * Robolectric tests check how tracks and layers reach the map. The first test builds a GoogleMap
 * around a plain View and hands it to a MapController. It then renders an ArrowTrackOverlay for a
 * straight south-to-north track with different visible bounds and zoom levels, counting the
 * markers on the map after each step. The second test feeds a LINESTRING to MapOverlays and checks
 * the resulting points, bounds and start marker. The third checks how MapLayerType parses activity
 * names and orders its layers.
 */
package de.mirorix.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.maps.MapController;
import de.mirorix.maps.MapLayerType;
import de.mirorix.maps.MapOverlays;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.overlay.ArrowTrackOverlay;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class MapRulesTest {

    /**
     * The application context is shared by all tests in this class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // Job: direction arrows along a shown track appear on the map, more of them the closer the zoom, none off-screen.
    @Test
    public void trackArrowsFollowViewportAndZoom() {
        // ReflectionHelpers calls the View-taking GoogleMap constructor by reflection, so no map
        // fragment or map view is needed.
        GoogleMap map = ReflectionHelpers.callConstructor(GoogleMap.class, ClassParameter.from(View.class, new View(context)));
        MapController controller = new MapController(context);
        controller.setMap(map);
        List<LatLng> points = new ArrayList<>();
        // Eleven points run due north from 47.50 to 47.59 at longitude 11.0, each 0.009 degrees
        // apart (about 1 km), which gives ten segments.
        for (int i = 0; i <= 10; i++) {
            points.add(new LatLng(47.50 + i * 0.009, 11.0));
        }
        // The colour is ARGB: alpha 0x80 over pure red.
        ArrowTrackOverlay arrows = new ArrowTrackOverlay("1500001", 0x80FF0000, points);
        // The track bounds enclose every point; the other bounds lie far to the north-east.
        LatLngBounds track = new LatLngBounds(new LatLng(47.45, 10.9), new LatLng(47.65, 11.1));
        LatLngBounds elsewhere = new LatLngBounds(new LatLng(48.0, 12.0), new LatLng(48.1, 12.1));

        // When the visible area misses the track, no arrow is drawn.
        arrows.render(controller, elsewhere, 17f);
        assertTrue(map.getMarkers().isEmpty());

        // The camera is moved to the same zoom that is passed to render, so both match.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.55, 11.0), 17f));
        arrows.render(controller, track, 17f);
        int close = map.getMarkers().size();
        // At zoom 17 the overlay yields ten arrows, as many as there are segments, and the loop
        // checks that each one lies inside the visible bounds.
        assertEquals(10, close);
        for (Marker marker : map.getMarkers()) {
            assertTrue(track.contains(marker.getPosition()));
        }

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.55, 11.0), 10f));
        arrows.render(controller, track, 10f);
        int far = map.getMarkers().size();
        // Zooming out to 10 keeps at least one arrow but fewer than at 17; the failure message
        // shows both counts.
        assertTrue(far + " of " + close, far > 0 && far < close);

        arrows.render(controller, elsewhere, 10f);
        // Rendering with off-screen bounds leaves no markers, so the overlay removes the arrows it
        // drew before.
        assertTrue(map.getMarkers().isEmpty());
    }

    // Job: a tour's track and start marker on the map: line points, the bounds the camera fits, the distance snippet.
    @Test
    public void trackOptionsAndBounds() {
        MapOverlays overlays = new MapOverlays(context);
        // Bounds exist only after a track has been created.
        assertFalse(overlays.hasBounds());
        PolylineOptions line = overlays.createDefaultTrackOptions("LINESTRING(11.0 47.5, 11.1 47.6, 11.05 47.7)", true);
        // LINESTRING pairs are longitude then latitude, so "11.0 47.5" becomes LatLng(47.5, 11.0).
        assertEquals(Arrays.asList(new LatLng(47.5, 11.0), new LatLng(47.6, 11.1), new LatLng(47.7, 11.05)), line.getPoints());
        assertTrue(overlays.hasBounds());
        // The bounds combine extremes from different points: south-west is the minimum latitude
        // 47.5 with minimum longitude 11.0, and north-east is the maximum latitude 47.7 with
        // maximum longitude 11.1.
        assertEquals(new LatLng(47.5, 11.0), overlays.getBounds().southwest);
        assertEquals(new LatLng(47.7, 11.1), overlays.getBounds().northeast);

        TourOrPoi tour = new TourOrPoi();
        tour.setId("1500001");
        tour.setType(OoiType.TOUR);
        tour.setLatitude(47.5);
        tour.setLongitude(11.0);
        // With no known distance, the snippet reads as the distance label, one space, then the
        // no-information text.
        assertEquals(context.getString(R.string.Entfernung__) + " " + context.getString(R.string.Keine_Angabe),
                overlays.startMarkerOptions(tour).getSnippet());
        assertEquals(new LatLng(47.5, 11.0), overlays.startMarkerOptions(tour).getPosition());
        // Building start marker options does not record a first marker position.
        assertNull(overlays.getFirstMarkerPosition());
    }

    // Job: map layers named by a category's activities, their order and availability.
    @Test
    public void layerTypesFromActivityNames() {
        // Five names give four layers: "nordic" gives none, both mountain-biking names give the
        // MTB layer, the duplicate is kept and input order is preserved.
        assertEquals(Arrays.asList(MapLayerType.OA_HIKING_WAYS_LAYER, MapLayerType.OA_LONG_DISTANCE_HIKING_WAYS_LAYER,
                MapLayerType.OA_MTB_LAYER, MapLayerType.OA_MTB_LAYER),
                MapLayerType.fromCommaSeparated("hiking,longDistanceHiking,nordic,mountainbiking,transalpMountainbiking"));
        // A null name list gives an empty list rather than failing.
        assertTrue(MapLayerType.fromCommaSeparated(null).isEmpty());
        assertTrue(MapLayerType.GOOGLE.getZOrder() < MapLayerType.MIRORIX_OSM.getZOrder());
        assertTrue(MapLayerType.OUTDOORACTIVE_SUMMER.getZOrder() < MapLayerType.OA_HIKING_WAYS_LAYER.getZOrder());
        // GOOGLE is inactive in this product, while the OSM layer is active.
        assertFalse(MapLayerType.GOOGLE.isActive());
        assertTrue(MapLayerType.MIRORIX_OSM.isActive());
        assertTrue(MapLayerType.MIRORIX_OSM_WINTER.isWinter() && MapLayerType.MIRORIX_OSM_WINTER.isOsmBased());
    }
}
