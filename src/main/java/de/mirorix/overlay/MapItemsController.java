/*
 * Keeps three sets of map items (list tours, panel objects and pinned items), overlays by id, and
 * avalanche region data, and redraws them through the map controller. Most changes call update,
 * which runs draw on the main thread at once or after a debounce delay. draw builds the shown list
 * (pinned items always, others only if the filter accepts them), may move the camera to fit them,
 * removes markers of items no longer shown, adds markers for items in the viewport and renders all
 * additional data. The item-to-marker map lets tapped markers be traced back to their item or
 * overlay.
 */
package de.mirorix.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.activities.BaseActivity;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.maps.AvalancheReportMapLayer;
import de.mirorix.maps.MapController;
import de.mirorix.maps.MapInfoWindow.InfoWindowOption;
import de.mirorix.maps.MapLayer2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the items and overlays a map shows and draws those inside the visible area: tours from
 * lists, objects of the content panel and objects pinned by the user, each filtered by the
 * current content layer.
 */
public class MapItemsController {
    /**
     * Each update first cancels the pending run, so calls within 300 ms of each other end in a
     * single draw.
     */
    private static final long UPDATE_DELAY_MS = 300;

    private final Context context;
    /**
     * Bound to the main looper so that draw, which changes map markers, runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered sets; an item added twice is held once, judged by the items' own equals
     * and hashCode.
     */
    private final Set<MapItem> tours = new LinkedHashSet<>();
    private final Set<MapItem> objects = new LinkedHashSet<>();
    private final Set<MapItem> pinned = new LinkedHashSet<>();
    /**
     * One overlay per id; addOverlay decides whether a new one replaces the existing one.
     */
    private final Map<String, AdditionalData> overlays = new LinkedHashMap<>();
    /**
     * Holds an item only while its marker is on the map; draw, removeMarker and removeDrawn keep
     * it in step with the map.
     */
    private final Map<MapItem, Marker> markers = new HashMap<>();
    private final Set<AdditionalData> avalancheData = new LinkedHashSet<>();
    private MapController mapController;
    private MapLayer2 filter = new MapLayer2();
    private boolean avalancheShown;
    private boolean fitToContent;
    /**
     * While set, update schedules and draws nothing; setMapController clears it again.
     */
    private boolean destroyed;

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            draw();
        }
    };

    public MapItemsController(Context context) {
        this.context = context;
    }

    public void setMapController(MapController mapController) {
        this.mapController = mapController;
        destroyed = false;
    }

    public void setFilter(MapLayer2 filter) {
        this.filter = filter != null ? filter : new MapLayer2();
        update(true);
    }

    /**
     * Shows or hides the avalanche regions; their data comes from the cached avalanche report.
     */
    public void setAvalancheLayerShown(boolean shown) {
        if (shown == avalancheShown) {
            return;
        }
        avalancheShown = shown;
        if (shown) {
            // Without a cached layer the flag is still set to true, so a later call with true
            // returns early and adds nothing.
            AvalancheReportMapLayer layer = OfflineDataManager.getInstance(context).getAvalancheMapLayer();
            if (layer != null) {
                avalancheData.addAll(layer.getLayerData());
            }
        } else {
            // Hidden before the set is cleared, since afterwards no reference is left to remove
            // their shapes from the map.
            for (AdditionalData data : avalancheData) {
                data.hide();
            }
            avalancheData.clear();
        }
        update(true);
    }

    // items

    public void addTours(Collection<? extends MapItem> items) {
        if (items != null) {
            tours.addAll(items);
            update(true);
        }
    }

    public void removeTours(Collection<? extends MapItem> items) {
        if (items != null) {
            tours.removeAll(items);
            update(true);
        }
    }

    public void clearTours() {
        tours.clear();
        update(true);
    }

    /**
     * Draws the tour markers again, e.g. after their icons changed.
     */
    public void refreshTours() {
        // Dropping the markers lets the immediate draw rebuild them from toMarkerOptions, but only
        // for tours that are shown and inside the viewport.
        for (MapItem item : tours) {
            removeMarker(item);
        }
        update(false);
    }

    public void addObjects(Collection<? extends MapItem> items) {
        if (items != null) {
            objects.addAll(items);
            update(true);
        }
    }

    public void removeObjects(Collection<? extends MapItem> items) {
        if (items != null) {
            objects.removeAll(items);
            update(true);
        }
    }

    /**
     * Pinned changes schedule no draw; they appear at the next update, flush or refresh.
     */
    public void add(MapItem item) {
        pinned.add(item);
    }

    public void addAll(Set<? extends MapItem> items) {
        pinned.addAll(items);
    }

    public void remove(MapItem item) {
        pinned.remove(item);
    }

    // overlays

    public void addOverlay(AdditionalData overlay, boolean replace) {
        // With replace false an existing overlay of the same id stays; with true the old one is
        // hidden first so its drawing does not remain on the map. The new overlay is drawn at the
        // next update.
        AdditionalData old = overlays.get(overlay.getId());
        if (old != null) {
            if (!replace) {
                return;
            }
            old.hide();
        }
        overlays.put(overlay.getId(), overlay);
    }

    public void addTrackOverlay(AdditionalData overlay) {
        addOverlay(overlay, true);
    }

    public void removeOverlay(String id) {
        AdditionalData old = overlays.remove(id);
        if (old != null) {
            old.hide();
        }
    }

    // drawing

    /**
     * Draws for the current view, after a short delay if delayed (so a moving camera does not
     * redraw on every frame).
     */
    public void update(boolean delayed) {
        // Cancelling first means an immediate draw also discards any pending delayed one.
        handler.removeCallbacks(updateRunnable);
        if (destroyed) {
            return;
        }
        if (delayed) {
            handler.postDelayed(updateRunnable, UPDATE_DELAY_MS);
        } else {
            draw();
        }
    }

    public void cancelUpdate() {
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * True schedules a redraw, false draws pending changes now.
     */
    public void setRefreshing(boolean refreshing) {
        update(refreshing);
    }

    /**
     * Draws pending changes now.
     */
    public void flush() {
        update(false);
    }

    /**
     * Removes everything drawn and draws again; fit moves the camera to show all items.
     */
    public void refresh(boolean fit) {
        removeDrawn();
        // The OR keeps a fit request already set by setFitToContent(true).
        fitToContent = fitToContent || fit;
        update(false);
    }

    public void setFitToContent(boolean fit) {
        fitToContent = fit;
        if (fit) {
            update(true);
        }
    }

    /**
     * Removes all items and overlays.
     */
    public void clear() {
        // Drawn things are removed before the sets are emptied, because removeDrawn reaches the
        // items' additional data through getShownItems. Avalanche data is not cleared here.
        removeDrawn();
        tours.clear();
        objects.clear();
        pinned.clear();
        overlays.clear();
    }

    public void destroy() {
        cancelUpdate();
        removeDrawn();
        mapController = null;
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    private List<MapItem> getShownItems() {
        // Pinned first, then objects, then tours; an item in several sets appears once, and if it
        // is pinned it bypasses the filter. Example: a tour the filter rejects is still shown
        // while it is also pinned.
        Set<MapItem> all = new LinkedHashSet<>(pinned);
        all.addAll(objects);
        all.addAll(tours);
        List<MapItem> shown = new ArrayList<>();
        for (MapItem item : all) {
            if (pinned.contains(item) || filter.accepts(item)) {
                shown.add(item);
            }
        }
        return shown;
    }

    private void draw() {
        // Before the map is ready nothing is drawn; a later update has to come for the items to
        // appear.
        if (mapController == null || !mapController.isReady()) {
            return;
        }
        List<MapItem> shown = getShownItems();
        // If no item has a position, fitCamera returns false, fitToContent stays true and drawing
        // goes on for the current view.
        if (fitToContent && fitCamera(shown)) {
            // the camera change triggers another update for the new view
            fitToContent = false;
            return;
        }
        LatLngBounds viewport = mapController.getVisibleBounds();
        float zoom = mapController.getZoom();

        // Iterates over a copy because removeMarker changes the markers map, which would break
        // iteration over its own key set.
        for (MapItem item : new ArrayList<>(markers.keySet())) {
            if (!shown.contains(item)) {
                removeMarker(item);
                Set<AdditionalData> removedExtra = item.getAdditionalData();
                if (removedExtra != null) {
                    for (AdditionalData data : removedExtra) {
                        data.hide();
                    }
                }
            }
        }
        for (MapItem item : shown) {
            LatLngE6 position = item.getLatLngE6();
            // Items without a position, or with no visible bounds, count as outside and lose their
            // marker.
            boolean visible = viewport != null && position != null && viewport.contains(position.toLatLng());
            if (visible && !markers.containsKey(item)) {
                MarkerOptions options = item.toMarkerOptions(context);
                // A null result leaves the item without a marker; each later draw tries again.
                if (options != null) {
                    markers.put(item, mapController.addMarker(options));
                }
            } else if (!visible) {
                removeMarker(item);
            }
            // Additional data is rendered whether or not the marker is visible; each piece decides
            // with its own isVisible.
            Set<AdditionalData> extra = item.getAdditionalData();
            if (extra != null) {
                for (AdditionalData data : extra) {
                    data.render(mapController, viewport, zoom);
                }
            }
        }
        for (AdditionalData data : overlays.values()) {
            data.render(mapController, viewport, zoom);
        }
        for (AdditionalData data : avalancheData) {
            data.render(mapController, viewport, zoom);
        }
    }

    private boolean fitCamera(List<MapItem> items) {
        if (items.isEmpty()) {
            return false;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean hasPoint = false;
        for (MapItem item : items) {
            LatLngE6 position = item.getLatLngE6();
            if (position != null) {
                builder.include(position.toLatLng());
                hasPoint = true;
            }
        }
        if (!hasPoint) {
            return false;
        }
        LatLngBounds bounds = builder.build();
        // All positions equal, e.g. a single item, give bounds of zero size, so the camera just
        // moves to that point instead of fitting bounds.
        if (bounds.northeast.equals(bounds.southwest)) {
            mapController.moveCamera(bounds.northeast);
        } else {
            mapController.fitBounds(bounds, true);
        }
        return true;
    }

    private void removeMarker(MapItem item) {
        Marker marker = markers.remove(item);
        if (marker != null) {
            marker.remove();
        }
    }

    private void removeDrawn() {
        for (Marker marker : markers.values()) {
            if (marker != null) {
                marker.remove();
            }
        }
        markers.clear();
        for (AdditionalData data : overlays.values()) {
            data.hide();
        }
        for (AdditionalData data : avalancheData) {
            data.hide();
        }
        // Only the additional data of items currently shown is hidden; data of items the filter
        // now rejects is not reached here.
        for (MapItem item : getShownItems()) {
            Set<AdditionalData> extra = item.getAdditionalData();
            if (extra != null) {
                for (AdditionalData data : extra) {
                    data.hide();
                }
            }
        }
    }

    // markers

    private MapItem findItem(Marker marker) {
        if (marker == null) {
            return null;
        }
        // Linear search over all drawn markers, comparing with the marker's equals.
        for (Map.Entry<MapItem, Marker> entry : markers.entrySet()) {
            if (marker.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public boolean isPoiMarker(Marker marker) {
        return findItem(marker) != null;
    }

    public Optional<MapItem> getPoiForMarker(Marker marker) {
        return Optional.ofNullable(findItem(marker));
    }

    /**
     * What tapping the marker's info window does: the item's own action, or that of the overlay
     * that drew the marker.
     */
    public InfoWindowOption getInfoWindowOption(BaseActivity activity, Marker marker) {
        MapItem item = findItem(marker);
        if (item != null) {
            return item.getInfoWindowOption(activity, marker);
        }
        // Overlays are asked before avalanche data; the first whose ownsMarker returns true
        // supplies the option.
        List<AdditionalData> all = new ArrayList<>(overlays.values());
        all.addAll(avalancheData);
        for (AdditionalData data : all) {
            if (data.ownsMarker(marker)) {
                return data.getInfoWindowOption(activity, marker);
            }
        }
        return null;
    }
}
