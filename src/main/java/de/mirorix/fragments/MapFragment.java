/*
 * Shows one detailed tour or point, or the general tour list, on a map. showDetails cancels any
 * earlier MarkerLoadTask, clears mapHelper and starts a new task. The task builds marker and
 * polyline options in the background and sends each one, tagged with a MSG_* code, to
 * onProgressUpdate, which adds it to the map holder and records it in mapHelper. Calls from
 * TourListView go straight to the offline store, and a store refresh is posted once the map is
 * ready. cameraFitted is shared by onMapUpdated, onProgressUpdate and onPostExecute, and whichever
 * of them sets it first blocks the later camera moves.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;
import com.outdooractive.framework.text.TextFormatter;

import de.mirorix.actions.DateUtils2;
import de.mirorix.actions.DebugLog;
import de.mirorix.actions.GeoUtils;
import de.mirorix.actions.TextUtils2;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.maps.CategoryFilter;
import de.mirorix.maps.MapOverlays;
import de.mirorix.objects.Category;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.Pois;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.overlay.ArrowTrackOverlay;
import de.mirorix.overlay.Optional;
import de.mirorix.routing.Route;
import de.mirorix.routing.Route2;
import de.mirorix.routing.RouteStore;
import de.mirorix.tracking.TrackingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapFragment extends BaseMapFragment implements TourListView, IDetailsFragment
{
    /**
     * Message codes are the first element of every publishProgress array and select the branch in
     * onProgressUpdate; the literals 1 and 2 used in loadMarkers equal MSG_ADD_MARKER and
     * MSG_ADD_POLY.
     */
    private static final int MSG_ADD_MARKER = 1;
    private static final int MSG_ADD_POLY = 2;
    private static final int MSG_ADD_MARKERS = 3;

    /**
     * Holds the latest detail load so a new showDetails or onDestroyView can cancel it; it is null
     * until showDetails first runs.
     */
    private MarkerLoadTask loadTask;
    private MapOverlays mapHelper;
    private ProgressBar progressBar;
    /**
     * Only ever set to true, never reset, so the camera is fitted or moved at most once per
     * fragment instance.
     */
    private boolean cameraFitted = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // mapHelper is created here, before any view exists, because onMapUpdated, showDetails and
        // the load task all read it.
        mapHelper = new MapOverlays(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.logError(getClass(), "OnCreateView MapFragmentContainer");

        // progressBar is shown in onPreExecute and hidden in onPostExecute of the load task, so
        // this lookup must run before any task starts.
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarMap);
        return view;
    }

    /**
     * Refills an empty map when the map becomes usable; this is the second entry point besides
     * direct showDetails calls, which do nothing until the map holder is ready.
     */
    @Override
    protected void onMapUpdated()
    {
        super.onMapUpdated();
        // While markers exist, this skips the refill, so repeated map updates do not restart the
        // detail load.
        if (!mapHelper.hasMarkers())
        {
            FragmentActivity activity = getActivity();
            if (activity instanceof DetailsTabActivity)
            {
                DetailsTabActivity tabActivity = (DetailsTabActivity) activity;
                showDetails(tabActivity.getDetailedData());
            }
            else
            {
                // Outside the details screen the store refresh happens only once, and it uses the
                // same flag that later blocks camera fitting.
                if (!cameraFitted)
                {
                    cameraFitted = true;
                    getOfflineStore().refreshTours();
                }
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        if (loadTask != null)
        {
            // cancel(false) does not interrupt a running background step, but the loop in
            // loadMarkers checks isCancelled and stops between ids.
            loadTask.cancel(false);
        }
        // Overlays are cleared after cancelling, so a task that is being torn down adds nothing to
        // a map that is already empty.
        mapHelper.clear();
        DebugLog.logError(getClass(), "onDestroyView() removed markers");
        super.onDestroyView();
    }

    @Override
    public void onMarkerClick(Marker marker)
    {
        // Markers placed by the load task are looked up first; markers the offline store drew are
        // the fallback, and only values that are TourOrPoi are used.
        TourOrPoi poi = mapHelper.getPoi(marker);
        if (poi == null)
        {
            Optional poiObj = getOfflineStore().getPoiForMarker(marker);
            if (poiObj != null && poiObj.isPresent() && poiObj.get() instanceof TourOrPoi)
            {
                poi = (TourOrPoi) poiObj.get();
            }
        }
        if (poi != null)
        {
            // Tracks open through TrackingHelper; every other type opens DetailsTabActivity, which
            // shows this fragment again in details mode.
            if (poi.is(OoiType.TRACK))
            {
                TrackingHelper.startTrackingOrDetails(getActivity(), poi);
            }
            else
            {
                Intent intent = new Intent(getActivity(), DetailsTabActivity.class);
                ActivityHelper.putHeaderText(intent, poi.getTitle());
                intent.putExtra("ooi", poi);
                // getArguments() must be non-null here; a missing game_id key passes null through
                // as the extra.
                intent.putExtra("game_id", getArguments().getString("game_id"));
                startActivity(intent);
            }
        }
    }

    /**
     * Does nothing while the map holder is not ready or poi is null; onMapUpdated calls this again
     * once the map is ready.
     */
    @Override
    public void showDetails(DetailedTourOrPoi poi)
    {
        if (getMapHolder().isReady() && poi != null)
        {
            // Any earlier task not yet cancelled is cancelled with interruption before the clear
            // below, so its loop stops adding markers for the old poi.
            if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.RUNNING || !loadTask.isCancelled()))
            {
                loadTask.cancel(true);
            }
            mapHelper.clear();
            loadTask = new MarkerLoadTask();
            loadTask.execute(poi);
            // Planned tours with geometry also get a stored route, or the route-unavailable state
            // when RouteStore returns an invalid one.
            if (poi.is(OoiType.PLANNED) && poi.hasGeometry())
            {
                Route route = RouteStore.getRouteFor(poi);
                if (route.isValid())
                {
                    showRoute(new Route2(route));
                }
                else
                {
                    showRouteUnavailable();
                }
            }
            if (poi.hasGeometry())
            {
                // The search panel is an optional child fragment, and when present its search area
                // is narrowed to the poi geometry string.
                MapContentPanelFragment searchPanel = (MapContentPanelFragment) getChildFragmentManager().findFragmentById(R.id.map_content_panel_fragment_container);
                if (searchPanel != null)
                {
                    searchPanel.setSearchArea(poi.getGeometry());
                    DebugLog.logError(getClass(), "Limited MapContentPanel to BoundingBox");
                }
            }
        }
    }

    @Override
    public void showTours(Collection<TourOrPoi> tours, Collection<TourOrPoi> mapTours)
    {
        // Only mapTours are used, and null or empty collections leave the store and map untouched.
        if (mapTours != null && mapTours.size() > 0)
        {
            getOfflineStore().addTours(mapTours);
            notifyMapReadyListener();
        }
    }

    /**
     * Selecting a tour removes it from the store's map tours by passing it as a one-element
     * removal list.
     */
    @Override
    public void selectTour(Collection<TourOrPoi> tours, TourOrPoi tourOrPoi)
    {
        List<TourOrPoi> removeTours = new ArrayList<>();
        removeTours.add(tourOrPoi);
        updateTours(tours, removeTours);
    }

    /**
     * Only the removal list reaches the store.
     */
    @Override
    public void updateTours(Collection<TourOrPoi> tours, Collection<TourOrPoi> removeTours)
    {
        getOfflineStore().removeTours(removeTours);
    }

    /**
     * Replaces all store tours, then schedules a refresh if the map can show them.
     */
    @Override
    public void setTours(Collection<TourOrPoi> tours)
    {
        getOfflineStore().clearTours();
        getOfflineStore().addTours(tours);
        notifyMapReadyListener();
    }

    /**
     * Empties the store's tours without scheduling a refresh.
     */
    @Override
    public void currentDateTime()
    {
        getOfflineStore().clearTours();
    }

    @Override
    public void refresh()
    {

    }

    @Override
    public void onDetailLoaded(DetailedTourOrPoi detailedData)
    {
    }

    @Override
    public void showCategories(List<Category> categories, TreeType treeType)
    {
        // Because && binds tighter than ||, TOUR categories set the filter even when the list is
        // empty, while SKIRESORT needs at least one category.
        if (treeType == TreeType.TOUR || treeType == TreeType.SKIRESORT && categories.size() > 0)
        {
            setMapLayer(new CategoryFilter(categories));
        }
    }

    private void notifyMapReadyListener()
    {
        // The refresh is scheduled only while the fragment is resumed, has a view and a ready map;
        // otherwise this call schedules nothing.
        if (isResumed() && getView() != null && getMapHolder().isReady())
        {
            // Posting runs the refresh on the UI thread after the current work finishes, instead
            // of inside the caller.
            getView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    getOfflineStore().refreshTours();
                }
            });
        }
    }

    /**
     * The result is always null; all output reaches the UI thread through publishProgress.
     */
    private class MarkerLoadTask extends AsyncTaskBase<DetailedTourOrPoi, Object, Object>
    {
        @Override
        protected Object doInBackground(DetailedTourOrPoi... params)
        {
            return loadMarkers(params);
        }

        @Override
        protected void onPreExecute()
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on the background thread and only builds options; markers and polylines are added
         * in onProgressUpdate on the UI thread.
         */
        protected Object loadMarkers(DetailedTourOrPoi... params)
        {
            mapHelper.setLastLocation(getLastLocation());
            DetailedTourOrPoi poi = params[0];
            // Tours emit a start marker, their track and then their linked points; any other poi
            // emits one marker, plus lift and slope markers for ski resorts.
            if (poi.isTour())
            {
                String geometry = poi.getGeometry();
                if (geometry != null)
                {
                    MarkerOptions startOptions = mapHelper.startMarkerOptions(poi);
                    // A null third element means this marker has no poi, so tapping it falls back
                    // to the offline store lookup.
                    publishProgress(1, startOptions, null);
                    PolylineOptions plOptions = mapHelper.createTrackOptions(geometry, poi.getPolylineColor());
                    // The fourth element is the saved-offline flag, which onProgressUpdate passes
                    // to fitBounds as its animated argument.
                    publishProgress(2, plOptions, poi.getId(), poi.isSavedOffline());
                    OfflineDataManager dataManager = OfflineDataManager.getInstance(getActivity());
                    String gameId = getArguments().getString("game_id");
                    Pois pois = poi.getPois();
                    // Linked points come from the game settings when a game_id argument is
                    // present, and from the tour's own Pois otherwise.
                    if (pois != null || gameId != null)
                    {
                        String language = AppConfig2.getProjectInfo().getLanguage2();
                        final ArrayList<String> poiIds;
                        if (gameId != null)
                        {
                            poiIds = AppSettings.forGameId(gameId).getPoiIds();
                        }
                        else
                        {
                            poiIds = pois.getPoiIds();
                        }
                        // Collects the ids of points not saved for the project language as a
                        // comma-separated list, for example a,b for two missing ids.
                        String idsForLoading = "";
                        Set<TourOrPoi> markerTours = new HashSet<>();
                        // Cancellation is checked before each id, so a cancelled task stops after
                        // the current id or batch.
                        for (int i = 0; i < poiIds.size() && !isCancelled(); i++)
                        {
                            String tourId = poiIds.get(i);
                            DetailedTourOrPoi tour = dataManager.getSavedTourForLanguage(tourId, language);
                            // A point that is not saved yet adds null here; the null check in the
                            // publish loop skips it, and the loaded copy is added after the batch
                            // load.
                            markerTours.add(tour);
                            if (tour == null)
                            {
                                if (idsForLoading.length() > 0)
                                {
                                    idsForLoading = idsForLoading.concat("," + tourId);
                                }
                                else
                                {
                                    idsForLoading = idsForLoading.concat(tourId);
                                }
                            }

                            // missing pois are loaded and published in batches of ten
                            if (i == poiIds.size()-1 || (i+1) % 10 == 0)
                            {
                                // With 25 ids, batches close after indexes 9, 19 and 24, so they
                                // hold 10, 10 and 5 ids; each batch loads the missing ids in one
                                // call and saves them before publishing.
                                if (idsForLoading.length() > 0)
                                {
                                    Set<DetailedTourOrPoi> loadedTours = dataManager.loadDetailedTours(idsForLoading);
                                    dataManager.saveDetailedTours(loadedTours);
                                    markerTours.addAll(loadedTours);
                                }
                                for (TourOrPoi markerTour : markerTours)
                                {
                                    // A zero latitude or longitude counts as no position, so no
                                    // marker is published for that point.
                                    if (markerTour != null && markerTour.getLatitude() != 0 && markerTour.getLongitude() != 0)
                                    {
                                        MarkerOptions markerTourOptions = markerTour.toMarkerOptions(getContext());
                                        publishProgress(1, markerTourOptions, markerTour);
                                    }
                                }
                                // Both batch buffers are reset, so each point is published only
                                // within its own batch.
                                idsForLoading = "";
                                markerTours.clear();
                            }
                        }
                    }
                }
            }
            else
            {
                // Non-tour items with a zero coordinate get no markers at all, including the ski
                // resort features.
                if (poi.getLatitude() != 0 && poi.getLongitude() != 0)
                {
                    MarkerOptions startOptions = poi.toMarkerOptions(getContext());
                    publishProgress(MSG_ADD_MARKER, startOptions, null);
                    if (poi.is(OoiType.SKIRESORT))
                    {
                        List<MarkerOptions> markerOptions = buildSkiresortMarkers(poi.getSkiresort());
                        if (markerOptions != null && !markerOptions.isEmpty())
                        {
                            // All ski resort markers go out in one progress message as an array,
                            // which onProgressUpdate adds without a poi.
                            publishProgress(MSG_ADD_MARKERS, markerOptions.toArray(new MarkerOptions[markerOptions.size()]), null);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values)
        {
            // Layouts are [code, MarkerOptions, TourOrPoi or null], [code, PolylineOptions, id,
            // Boolean] and [code, MarkerOptions[], null]; an unknown code is ignored.
            int what = (Integer) values[0];
            switch (what)
            {
                case MSG_ADD_MARKER:
                    Marker marker = getMapHolder().addMarker((MarkerOptions) values[1]);
                    mapHelper.addMarker(marker, (TourOrPoi) values[2]);
                    break;
                case MSG_ADD_POLY:
                    PolylineOptions options = (PolylineOptions) values[1];
                    // The track is also registered with the offline store as an arrow overlay
                    // under the tour id, and the store's refreshing flag is turned off.
                    getOfflineStore().addTrackOverlay(new ArrowTrackOverlay((String) values[2], options.getColor(), options.getPoints()));
                    getOfflineStore().setRefreshing(false);
                    Polyline polyline = getMapHolder().addPolyline(options);
                    mapHelper.addPolyline(polyline);
                    Boolean animated = (Boolean) values[3];
                    // The camera is fitted to the track bounds only if nothing has positioned it
                    // yet.
                    if (mapHelper.hasBounds() && !cameraFitted)
                    {
                        cameraFitted = true;
                        getMapHolder().fitBounds(mapHelper.getBounds(), animated);
                    }
                    break;
                case MSG_ADD_MARKERS:
                    MarkerOptions[] markerOptions = (MarkerOptions[]) values[1];
                    for (MarkerOptions skiresortOptions : markerOptions)
                    {
                        marker = getMapHolder().addMarker(skiresortOptions);
                        mapHelper.addMarker(marker, null);
                    }
                    break;
            }
        }

        @Override
        protected void onPostExecute(Object o)
        {
            progressBar.setVisibility(View.GONE);
            // Fallback for results without a fitted track, such as a single point: the camera
            // moves to the first recorded marker.
            LatLng position = mapHelper.getFirstMarkerPosition();
            if (position != null && !cameraFitted)
            {
                cameraFitted = true;
                getMapHolder().moveCamera(position);
            }
        }

        /**
         * Returns null for a null resort, otherwise a list that may be empty, which is why the
         * caller checks both.
         */
        private List<MarkerOptions> buildSkiresortMarkers(Skiresort skiresort)
        {
            List<MarkerOptions> markerOptionList = null;
            if (skiresort != null)
            {
                markerOptionList = new ArrayList<>();
                // Caches icons by drawable id, so each icon descriptor is created once per call
                // and shared by all lift and slope markers.
                Map<Integer, BitmapDescriptor> lookup = new HashMap<>();
                String updatedDate = skiresort.getTransmissionTime() != null
                        ? DateUtils2.toGermanDate(skiresort.getTransmissionTime())
                        : null;
                // Builds a text of the form (Stand: date); when there is no transmission time or
                // the formatted date is empty, R.string.Keine_Angabe takes the date's place.
                String tail = "(".concat(getString(R.string.Stand)).concat(": ")
                        .concat(updatedDate != null && !updatedDate.equals("")
                                ? updatedDate
                                : getString(R.string.Keine_Angabe))
                        .concat(")");
                // Lifts that are null or have no geometry are skipped, so the list can be shorter
                // than getLiftCount.
                for (int i = 0, count = skiresort.getLiftCount(); i < count; i++)
                {
                    Skiresort.Lift lift = skiresort.getLift(i);
                    LatLng markerPosition = lift != null && lift.getGeometry() != null
                            ? GeoUtils.toLatLng(lift.getGeometry())
                            : null;
                    if (markerPosition != null)
                    {
                        MarkerOptions liftMarker = buildFeatureMarker(skiresort, markerPosition, lift.getName(), lift.isOpened(), tail, lift.getDescription(),
                                lift.getLength(), lookup);
                        // Lift snippets get the category after the length line, and slope snippets
                        // get the difficulty in the same way.
                        liftMarker.snippet(liftMarker.getSnippet().concat(", ").concat(getString(R.string.Art)).concat(": ").concat(lift.getCategoryName()));
                        markerOptionList.add(liftMarker);
                    }
                }
                for (int i = 0, count = skiresort.getSlopeCount(); i < count; i++)
                {
                    Skiresort.Slope slope = skiresort.getSlope(i);
                    LatLng markerPosition = slope != null && slope.getGeometry() != null
                            ? GeoUtils.toLatLng(slope.getGeometry())
                            : null;
                    if (markerPosition != null)
                    {
                        MarkerOptions slopeMarker = buildFeatureMarker(skiresort, markerPosition, slope.getName(), slope.isOpened(), tail, slope.getDescription(),
                                slope.getLength(), lookup);
                        slopeMarker.snippet(slopeMarker.getSnippet().concat(", ").concat(getString(R.string.Schwierigkeit)).concat(": ").concat(slope.getDifficulty()));
                        markerOptionList.add(slopeMarker);
                    }
                }
            }
            return markerOptionList;
        }

        /**
         * Title is the name plus the open or closed label; the snippet has an optional description
         * line and then a length line.
         */
        private MarkerOptions buildFeatureMarker(Skiresort skiresort, LatLng position, String name, boolean isOpened, String tail, String description, int length, Map<Integer, BitmapDescriptor> lookup)
        {
            String title = name.concat(" - ").concat(isOpened ? getString(R.string.Offen) : getString(R.string.Geschlossen));
            BitmapDescriptor icon;
            // Without a current opened state the resort uses the unknown icon and the title gets
            // the tail with the date; otherwise the open or closed icon follows isOpened.
            if (!skiresort.hasCurrentOpenedState())
            {
                icon = lookup.get(R.drawable.btn_unbekannt);
                if (icon == null)
                {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.btn_unbekannt);
                    lookup.put(R.drawable.btn_unbekannt, icon);
                }
                title = title.concat(" ").concat(tail);
            }
            else
            {
                if (isOpened)
                {
                    icon = lookup.get(R.drawable.btn_offen);
                    if (icon == null)
                    {
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.btn_offen);
                        lookup.put(R.drawable.btn_offen, icon);
                    }
                }
                else
                {
                    icon = lookup.get(R.drawable.btn_geschlossen);
                    if (icon == null)
                    {
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.btn_geschlossen);
                        lookup.put(R.drawable.btn_geschlossen, icon);
                    }
                }

            }
            StringBuilder snippetTailBuilder = new StringBuilder();
            if (description != null && !description.isEmpty())
            {
                // The description is formatted, cut with TextUtils2.truncate at 30 with a space
                // argument, and followed by a newline before the length line.
                snippetTailBuilder.append(TextUtils2.truncate(TextFormatter.format(description).toString(), 30, " ")).append("\n");
            }
            snippetTailBuilder.append(getString(R.string.Laenge)).append(": ").append(getFormatters().getDistanceFormatter().format((double) length));
            // Anchor 0.5, 0.5 centres the icon on the feature position, where a default marker
            // would rest on its bottom edge.
            return new MarkerOptions()
                    .position(position)
                    .anchor(0.5f, 0.5f)
                    .icon(icon)
                    .title(TextUtils2.truncate(title, 30, " "))
                    .snippet(snippetTailBuilder.toString());
        }
    }

}
