/*
 * Hosts a Google map inside a child SupportMapFragment and puts the app's own controls on top of
 * it: location tracking, fullscreen, a compass panel, a layer picker, an info bar, a scale bar, a
 * source logo and an elevation profile for routes. Arguments read in onCreate and onCreateView
 * choose the content layer, the hidden controls, offline mode and the starting tracking mode. The
 * map arrives asynchronously through onMapReady. After that, refresh wires the shared
 * MapController to the location tracker, the item store, the overlays and the camera, then
 * releases queued map callbacks. onPause and onStop undo that wiring, and each later onResume
 * repeats it through refresh.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.sensors.OrientationTracker;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.PermissionRequester;
import de.mirorix.framework.Connectivity;
import de.mirorix.framework.DialogHost;
import de.mirorix.overlay.MapItemsController;
import de.mirorix.location.LocationTracker;
import de.mirorix.maps.CategoryFilter;
import de.mirorix.maps.CompassLayerController;
import de.mirorix.maps.LayerSelection;
import de.mirorix.maps.MapController;
import de.mirorix.maps.MapItemsLayer;
import de.mirorix.maps.MapLayer2;
import de.mirorix.maps.MapLayerGroup;
import de.mirorix.maps.MapLayerNamesMapLayer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.maps.MapManager;
import de.mirorix.maps.MapPosition;
import de.mirorix.maps.MarkerClickHandler;
import de.mirorix.maps.OoiLayerInfo;
import de.mirorix.maps.OoiLayerMapLayer;
import de.mirorix.maps.QrCodeMapLayer;
import de.mirorix.image.MarkerIconCache;
import de.mirorix.objects.Category;
import de.mirorix.mapsources.OfflineCoverage;
import de.mirorix.mapsources.Overlay;
import de.mirorix.mapsources.OverlayFactory;
import de.mirorix.format.AppServices;
import de.mirorix.routing.Route2;
import de.mirorix.saveoffline.Tile;
import de.mirorix.saveoffline.TileUtils;
import de.mirorix.actions.DebugLog;
import de.mirorix.actions.LocationUtils;
import de.mirorix.actions.NetworkUtils;
import de.mirorix.actions.ScreenRotation;
import de.mirorix.actions.SlowNetworkChecker;
import de.mirorix.views.DialogFactory;
import de.mirorix.views.RoutingInfoWindow;

import java.util.ArrayList;
import java.util.List;

public class BaseMapFragment extends BaseFragment implements
        GoogleMap.InfoWindowAdapter, OnMapReadyCallback,
        OrientationTracker.OrientationListener, LocationTracker.LocationListener2,
        MarkerClickHandler.Listener {

    /**
     * Modes of the location button. Every mode except NONE counts as tracking in isTracking.
     */
    public enum LocationMode {
        NONE,
        TRACK, TRACK_N_ROTATE, ROUTE_GUIDANCE;

        /**
         * The button cycles NONE → TRACK → TRACK_N_ROTATE → NONE. ROUTE_GUIDANCE maps to itself,
         * so a button press never leaves route guidance.
         */
        public LocationMode next() {
            switch (this) {
                case NONE:
                    return TRACK;
                case TRACK:
                    return TRACK_N_ROTATE;
                case TRACK_N_ROTATE:
                    return NONE;
                case ROUTE_GUIDANCE:
                    return ROUTE_GUIDANCE;
                default:
                    return NONE;
            }
        }

        public boolean isTracking() {
            return this == TRACK || this == TRACK_N_ROTATE || this == ROUTE_GUIDANCE;
        }
    }

    private TextView leftInfoText;
    private TextView centerInfoText;
    private TextView rightInfoText;
    private RelativeLayout infoBar;
    private MapFragmentListener listener;
    private MapReadyListener mapReadyListener;
    /**
     * Callbacks handed to runWithMap before a map exists. notifyMapReadyListener drains them in
     * insertion order, and each one runs exactly once.
     */
    private final List<MapReadyCallback> pendingMapCallbacks = new ArrayList<MapReadyCallback>();
    /**
     * True while the compass view is attached as the root view's last child. toggleCompassPanel
     * depends on that position when it removes the view again.
     */
    private boolean compassOpen = false;
    private boolean fullscreen = false;
    private boolean googlePlayMissing = false;

    /**
     * Created in onAttach, so it exists before onCreate. hasMap stays false until onMapReady hands
     * over a non-null map.
     */
    private MapController mapHolder;
    /**
     * Guards the one-time camera placement in refresh, so later resumes of the same instance leave
     * the camera where it is.
     */
    private boolean initialCameraSet = false;
    private MapManager mapManager;
    /**
     * Reset to NONE in onCreateView and possibly replaced by the tracking_mode argument. After
     * that it changes through the location button, a denied permission or a failed GPS start.
     */
    private LocationMode trackingMode;
    private MapLayer2 mapLayer;
    /**
     * Created in onAttach. onCreate passes it to the offline MapItemsLayer, and refresh gives it
     * the map controller.
     */
    private MapItemsController offlineStore;
    private RoutingInfoWindow infoWindowProvider;
    private OrientationTracker sensorManager;
    private CompassLayerController compassController;

    private ImageView locationButton;
    private ImageView fullscreenButton;
    private ImageView compassButton;
    private ImageView layerButton;
    private ImageView additionalButton;
    private TextView locationDegreesText;
    private TextView mapScaleText;
    private ImageView mapScaleImage;
    private ImageView mapLogo;
    private ImageView locationCourseImage;
    /**
     * Overlays created by loadMapContent. clearOverlays removes each one from the map before the
     * list is rebuilt or the fragment pauses.
     */
    private List<Overlay> overlays;
    private boolean offlineMode;

    /**
     * Limits the slow-network dialog to one showing per fragment instance.
     */
    private boolean dataPromptShown;
    private SlowNetworkChecker slowNetworkChecker;

    /**
     * Only the first matching argument key decides the content layer, checked in the order
     * qrCodeContent, category, ooi_layer_info, map_layer_names. An invalid QR layer, a null
     * parcelable or an empty name array leaves the plain MapLayer2 in place. The layer is only
     * stored here; refresh passes it to MapManager once a map exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overlays = new ArrayList<Overlay>();
        mapManager = MapManager.getInstance();

        // Layers are built only on first creation. The map layer is built from the arguments on
        // every creation.
        if (null == savedInstanceState) {
            if (AppConfig2.getDefaultPrefs().isOfflineEnabled()) {
                mapManager.addLayer(new MapItemsLayer(offlineStore, mapManager
                        .getLayers()));
            }
        }

            mapLayer = new MapLayer2();

            final Bundle args = getArguments();
            if (args != null) {
                // optional: map layer built from QR code content
                if (args.containsKey("qrCodeContent")) {
                    String qrCodeContent = args.getString("qrCodeContent");
                    QrCodeMapLayer qrCodeMapLayer = new QrCodeMapLayer(
                            qrCodeContent);
                    // An unusable QR payload is ignored instead of failing, and the fallback layer
                    // stays.
                    if (qrCodeMapLayer.isValid()) {
                        mapLayer = qrCodeMapLayer;
                    }
                } else if (args.containsKey("category")) {
                    Category category = args.getParcelable("category");
                    if (category != null) {
                        mapLayer = new CategoryFilter(category);
                    }
                } else if (args.containsKey("ooi_layer_info")) {
                    OoiLayerInfo ooiLayerInfo = args
                            .getParcelable("ooi_layer_info");
                    if (ooiLayerInfo != null) {
                        mapLayer = new OoiLayerMapLayer(ooiLayerInfo);
                    }
                } else if (args.containsKey("map_layer_names")) {
                    String[] layerNames = args.getStringArray("map_layer_names");
                    // A null or empty array is treated like a missing key.
                    if (layerNames != null && layerNames.length > 0) {
                        mapLayer = new MapLayerNamesMapLayer(layerNames);
                    }
                }
            }

        sensorManager = OrientationTracker
                .getInstance(getActivity());

        dataPromptShown = false;

        // The checker calls back into showSlowNetworkDialog. refresh may start it, and onPause
        // stops it.
        slowNetworkChecker = new SlowNetworkChecker(new SlowNetworkChecker.SlowNetworkCallback() {
            @Override
            public void onSlowNetwork() {
                showSlowNetworkDialog();
            }
        });
    }

    /**
     * Inflates the container layout, binds the control views with their click handlers and applies
     * the display arguments. The map itself is not created here: onActivityCreated adds the
     * SupportMapFragment into mapFragmentContainer.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // MANUALLY INFLATE THE LAYOUT
        View rootView = inflater.inflate(R.layout.mapfragment_container, container, false);

        DebugLog.logDebug(getClass(), "OnCreateView BaseMapFragment");

        if (AppConfig2.isShowAllObjects()) {
            View v = rootView.findViewById(R.id.locationLayer);
            v.setBackgroundResource(R.color.oa_map_button_gray);
        }

        infoBar = (RelativeLayout) rootView
                .findViewById(R.id.infoBarMap);
        // The accent colour is reused at alpha 180 of 255, about 70% opaque, so the map shows
        // faintly through the info bar.
        int accentColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
        infoBar.setBackgroundColor(Color.argb(180, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
        leftInfoText = (TextView) rootView
                .findViewById(R.id.textViewLeftInfoBarMap);
        centerInfoText = (TextView) rootView
                .findViewById(R.id.textViewCenterInfoBarMap);
        rightInfoText = (TextView) rootView
                .findViewById(R.id.textViewRightInfoBarMap);

        locationButton = (ImageView) rootView.findViewById(R.id.btnLocation);
        // activate corresponding state on touch event
        locationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The mode advances before the permission check, and the result is applied only in
                // the asynchronous callback. Example: NONE becomes TRACK, permission is requested,
                // and once it is granted updateLocationMode starts updates and the controller
                // follows the location.
                trackingMode = trackingMode.next();

                if (trackingMode != LocationMode.NONE) {
                    getPermissionHelper().request(PermissionRequester.PermissionGroup.LOCATION,
                            new PermissionRequester.OnChecksReady() {
                                @Override
                                public void onChecksReady(PermissionRequester.PermissionChecks checks) {
                                    if (checks.hasLocationPermission()) {
                                        updateLocationMode();
                                        mapHolder
                                                .setLocationTracker(getLocationManager());
                                        mapHolder.setMyLocationEnabled(true);
                                        mapHolder.followLocation(trackingMode);
                                    } else {
                                        // Without permission the mode drops back to NONE, so the
                                        // next press starts again from TRACK.
                                        trackingMode = LocationMode.NONE;
                                    }
                                }
                            });
                } else {
                    // Switching to NONE needs no permission: updateLocationMode stops updates and
                    // the controller stops following.
                    updateLocationMode();
                    mapHolder.followLocation(trackingMode);
                }

            }
        });

        fullscreenButton = (ImageView) rootView
                .findViewById(R.id.btnFullscreen);
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });

        compassButton = (ImageView) rootView.findViewById(R.id.btnCompass);
        compassButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCompassPanel();
            }
        });

        layerButton = (ImageView) rootView.findViewById(R.id.btnLayer);
        layerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayerDialog();
            }
        });

        additionalButton = (ImageView) rootView
                .findViewById(R.id.additionalButton);

        locationDegreesText = (TextView) rootView
                .findViewById(R.id.tvLocationDegrees);
        mapScaleText = (TextView) rootView.findViewById(R.id.tvMapScale);
        mapScaleImage = (ImageView) rootView.findViewById(R.id.imgMapScale);
        mapLogo = (ImageView) rootView.findViewById(R.id.imgMapLogo);
        locationCourseImage = (ImageView) rootView
                .findViewById(R.id.imgLocationCourse);

        // These defaults are set on every view creation. A recreated view therefore starts
        // untracked and online unless the arguments say otherwise.
        offlineMode = false;
        trackingMode = LocationMode.NONE;

        Bundle arguments = getArguments();

        if (arguments != null) {
            locationButton.setVisibility((arguments.getBoolean("hide_position", false)
                    ? View.GONE : View.VISIBLE));
            compassButton.setVisibility(
                    arguments.getBoolean("hide_compass", false) == false ? View.VISIBLE : View.GONE);

            // optional: offline mode
            offlineMode = arguments.getBoolean("offline_mode");

            // Tracking from the arguments is honoured only with a network connection. The string
            // must name a LocationMode constant exactly, or valueOf throws
            // IllegalArgumentException.
            if (arguments.containsKey("tracking_mode") && Connectivity.isConnected(getContext())) {
                trackingMode = LocationMode.valueOf(arguments
                        .getString("tracking_mode"));
            }

            if (!arguments.getBoolean("hide_my_map_panel", false)) {
                MyMapPanelFragment.showIn(this);
            }
        }

        // Runs before any map exists, because it needs only the layer group from MapManager.
        updateContentPanel();
        FrameLayout mapFragmentContainer = (FrameLayout) rootView
                .findViewById(R.id.mapFragmentContainer);
        // let the map's surface show through the container
        ((ViewGroup) rootView)
                .requestTransparentRegion(mapFragmentContainer);

        return rootView;
    }

    /**
     * Looks the map fragment up by tag, so after recreation the restored SupportMapFragment is
     * reused rather than a second one added. onResume fetches it by the same tag to request the
     * map.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        String tag = "mapFragment";
        Fragment mapFragment = fm.findFragmentByTag(tag);
        if (null == mapFragment) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.mapFragmentContainer, mapFragment, tag)
                    .commit();
        }
    }

    /**
     * Creates the controller and the item store on every attach, before onCreate uses
     * offlineStore. The host must implement MapFragmentListener, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);

        mapHolder = new MapController(activity);
        offlineStore = new MapItemsController(activity);

        listener = (MapFragmentListener) activity;
    }

    /**
     * With no map yet, it asks the SupportMapFragment for one, and onMapReady then calls refresh.
     * With a map already present, refresh runs at once to redo the wiring that onPause removed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (compassController != null) {
            compassController.register();
        }

        if (!mapHolder.hasMap()) {
            DebugLog.logError(getClass(), "mMap was null");
            // Try to obtain the map from the SupportMapFragment.
            FragmentManager fm = getChildFragmentManager();
            SupportMapFragment frag = (SupportMapFragment) fm
                    .findFragmentByTag("mapFragment");
            frag.getMapAsync(this);
        } else {
            refresh();
        }

        DebugLog.logDebug(getClass(), "onResume()");
    }

    /**
     * A null map is taken to mean Google Play services are missing: the flag is set and the whole
     * view is replaced by an install prompt. Otherwise the map goes to the controller, the zoom
     * and camera listeners are installed, and refresh wires the rest.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap == null) {
            DebugLog.logError(getClass(),
                    "GoogleMap can't be obtained -> Google Play Services not installed.");
            googlePlayMissing = true;
            showPlayServicesMissing();
        } else {
            mapHolder.setMap(googleMap);
            currentDateTime();
            refresh();
        }
    }

    /**
     * Installs the zoom-range provider and the camera listener on the controller. The provider
     * computes the range on every call, so layer or offline changes take effect without
     * reinstalling it. Example: a combined range of 3 to 18 becomes 3 to 16 in offline mode, while
     * 3 to 14 stays 3 to 14.
     */
    private void currentDateTime() {
        mapHolder.setZoomRangeProvider(new MapController.ZoomRangeProvider() {
            @Override
            public MapPosition getZoomRange() {
                MapPosition zoom = mapManager.getLayerGroup()
                        .getCombinedZoomRange();

                // restrict to zoom max 16 in offline mode
                if (offlineMode) {
                    zoom = new MapPosition(zoom.getMinZoom(), Math.min(zoom.getMaxZoom(), 16));
                }

                return zoom;
            }
        });

        // While the camera moves, pending item loads are cancelled. The scale and the items are
        // updated only when the camera comes to rest, so loading happens once per pan rather than
        // during it.
        mapHolder.setCameraListener(new MapController.CameraListener() {
            @Override
            public void onCameraIdle() {
                updateLogo();
                updateScale();
                offlineStore.update(true);
            }

            @Override
            public void onCameraMove() {
                updateLogo();
                offlineStore.cancelUpdate();
            }
        });
    }

    /**
     * Wires the fragment to the map after the map first arrives and again on each resume. The
     * tracker, the item store's controller and the map layer are set first, because the marker
     * handler, the overlays and the location mode depend on them.
     */
    private void refresh() {
        mapHolder.setLocationTracker(getLocationManager());
        offlineStore.setMapController(mapHolder);
        mapManager.setMapLayer(mapLayer);

        mapHolder.setMarkerClickHandler(new MarkerClickHandler(getPermissionHelper(),
                offlineStore, this));

        mapHolder.setInfoWindowAdapter(this);
        // Paired with removeListener in onStop.
        getLocationManager().addListener(this);

        if (getLastLocation() != null) {
            updateLocationText(getLastLocation());
        }
        loadMapContent();

        // Posted so it runs after the current layout pass, when the scale image has a measured
        // width.
        mapScaleImage.post(new Runnable() {
            @Override
            public void run() {
                updateScale();
            }
        });

        updateLocationMode();

        // set the initial camera only once, unless route guidance controls it
        if (trackingMode == LocationMode.ROUTE_GUIDANCE) {
            mapHolder.startRouteGuidance();
        } else if (!initialCameraSet) {
            initialCameraSet = true;

            Bundle args = getArguments();
            if (args != null && args.containsKey("map_camera_position")) {
                CameraPosition position = args
                        .getParcelable("map_camera_position");
                mapHolder.moveCamera(CameraUpdateFactory.newCameraPosition(position));
            } else {
                mapHolder.moveToDefaultPosition();
            }
        }

        // The hint applies only when network checks are configured and the user has not accepted
        // the hint. A network already known to be slow shows the dialog now; otherwise the checker
        // watches and shows it later.
        if (AppConfig2.getDefaultPrefs().shouldCheckNetwork() && !AppSettings.getNetworkSettings().isSlowNetworkHintAccepted()) {
            if (NetworkUtils.isSlowNetwork()) {
                showSlowNetworkDialog();
            } else {
                slowNetworkChecker.start(getActivity());
            }
        }

        // Runs last, so pending callbacks and the listener see a fully wired map.
        notifyMapReadyListener();
    }

    public void setOnMapReadyListener(MapReadyListener mapReadyListener) {
        setMapReadyListener(mapReadyListener);
    }

    /**
     * Stores the listener and calls it at once if a map exists; otherwise the first call comes
     * from refresh. Unlike runWithMap callbacks, it is called again on every later refresh.
     */
    public void setMapReadyListener(MapReadyListener mapReadyListener) {
        this.mapReadyListener = mapReadyListener;
        notifyMapReadyListener();
    }

    /**
     * Hook for subclasses. It runs on each notifyMapReadyListener call that finds a map, before
     * the queued callbacks.
     */
    protected void onMapUpdated() {
    }

    /**
     * Runs the callback with the map controller: at once if the map exists, otherwise once it has
     * been created.
     */
    public void runWithMap(MapReadyCallback callback) {
        if (mapHolder != null && mapHolder.hasMap()) {
            callback.onMapReady(mapHolder);
        } else {
            pendingMapCallbacks.add(callback);
        }
    }

    /**
     * Does nothing until a map exists. Then the order is: the hook, the queued callbacks in
     * first-in, first-out order, then the listener. Each callback is removed before it runs, and a
     * callback that calls runWithMap again is run at once instead of being queued.
     */
    private void notifyMapReadyListener() {
        if (mapHolder != null && mapHolder.hasMap()) {
            onMapUpdated();
            while (!pendingMapCallbacks.isEmpty()) {
                pendingMapCallbacks.remove(0).onMapReady(mapHolder);
            }
            if (mapReadyListener != null) {
                mapReadyListener.onMapSet(mapHolder);
            }
        }
    }

    /**
     * Undoes what refresh set up: the compass sensor, the slow-network checker, the tracker on the
     * controller and the overlays. The next refresh rebuilds them.
     */
    @Override
    public void onPause() {
        if (compassController != null) {
            compassController.unregister();
        }
        slowNetworkChecker.stop();
        mapHolder.setLocationTracker((LocationTracker) null);
        clearOverlays();
        DebugLog.logDebug(getClass(), "onPause()");

        super.onPause();
    }

    /**
     * refresh re-adds the location listener, and updateLocationMode re-adds the orientation
     * listener in TRACK_N_ROTATE.
     */
    @Override
    public void onStop() {
        getLocationManager().removeListener(this);
        sensorManager.removeListener(this);
        DebugLog.logDebug(getClass(), "onStop()");

        super.onStop();
    }

    /**
     * Releases the item store and the shared marker icon cache together with the view.
     */
    @Override
    public void onDestroyView() {
        offlineStore.destroy();
        MarkerIconCache.clearCache();
        DebugLog.logDebug(getClass(), "onDestroyView()");
        super.onDestroyView();
    }

    /**
     * The map follows the location only in a tracking mode. The coordinate text is updated in
     * every mode, and a null location leaves it unchanged.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null && trackingMode != LocationMode.NONE) {
            mapHolder.updateLocation(
                    LocationUtils
                            .toLatLng(location),
                    trackingMode);
        }

        updateLocationText(location);
    }

    @Override
    public void onLocationRefreshed(Location location) {
        updateLocationText(location);
    }

    /**
     * Delegates to buildMenuItems, so subclasses change the info window options by overriding that
     * method.
     */
    @Override
    public MarkerClickHandler.InfoWindowOption[] getInfoWindowOptions(Marker marker) {
        return buildMenuItems(marker);
    }

    /** The actions of the marker's info window; none by default, subclasses add theirs. */
    public MarkerClickHandler.InfoWindowOption[] buildMenuItems(Marker marker) {
        return null;
    }

    @Override
    public void onMarkerClick(Marker marker) {
    }

    /**
     * Both info window views come from the lazily created RoutingInfoWindow.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return getInfoWindowProvider().getInfoContents(marker);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return getInfoWindowProvider().getInfoWindow(marker);
    }

    /**
     * Rotation happens only while resumed and in TRACK_N_ROTATE. The course image, hidden in other
     * modes, becomes visible once the first rotation completes.
     */
    @Override
    public void onOrientationChanged(int orientation, float pitch, float roll,
                                     int calibration) {
        if (isResumed() && trackingMode == LocationMode.TRACK_N_ROTATE) {
            mapHolder.rotate(orientation,
                    new MapController.RotationCallback() {
                        @Override
                        public void onRotated() {
                            locationCourseImage.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * A null layer is ignored and the current one stays. The stored layer is applied again on
     * every refresh.
     */
    public void setMapLayer(MapLayer2 mapLayer) {
        if (mapLayer != null) {
            this.mapLayer = mapLayer;
            mapManager.setMapLayer(this.mapLayer);
        }
    }

    /**
     * Switches the window's FLAG_FULLSCREEN and the button image, flips the flag and tells the
     * host. Leaving fullscreen is refused while an elevation profile shows in landscape: the
     * method returns early, so neither the flag nor the host changes.
     */
    public void toggleFullscreen() {
        Activity activity = getActivity();

        if (!fullscreen) {
            fullscreenButton.setBackgroundResource(R.drawable.btn_kleiner);
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {

            // if fullscreen was set due to the landscape layout,
            // don't unset fullscreen
            if (!(isElevationProfileShown() && getResources().getConfiguration()
                    .orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                fullscreenButton.setBackgroundResource(R.drawable.btn_groesser);
                activity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                return;
            }
        }

        fullscreen = !fullscreen;

        listener.onFullscreenChanged(fullscreen);
    }

    /**
     * Sets all three texts, then shows the bar if it was GONE.
     */
    public void showInfoBar(String left, String center, String right) {
        leftInfoText.setText(left);
        centerInfoText.setText(center);
        rightInfoText.setText(right);
        if (infoBar.getVisibility() == View.GONE) {
            infoBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideInfoBar() {
        if (infoBar.getVisibility() == View.VISIBLE) {
            infoBar.setVisibility(View.GONE);
        }
    }

    /** Shows the route's summary in the info bar and the button for its elevation profile. */
    public void showRoute(Route2 route) {
        AppServices services = AppServices.getInstance(getActivity());
        showInfoBar(services.getRouteFormatter().formatSummary(route), "",
                services.getRouteFormatter().formatDetails(route));
        showElevationButton(route);
    }

    /** No route can be shown: the info bar and the elevation button are hidden. */
    public void showRouteUnavailable() {
        hideInfoBar();
        hideElevationButton();
    }

    public void showInfoPanel(String left, String center, String right) {
        showInfoBar(left, center, right);
    }

    public void hideInfoPanel() {
        hideInfoBar();
    }

    /** The compass panel now covers the map: its buttons are hidden. */
    protected void onOverlayShown() {
        hideControls();
    }

    protected void onOverlayHidden() {
        showControls();
    }

    /**
     * All location work goes through the single LocationTracker instance.
     */
    private static LocationTracker getLocationManager() {
        return (LocationTracker.getInstance());
    }

    /**
     * getMapHolder, getMap and getMapController return the same controller, which holds no map
     * until onMapReady.
     */
    public MapController getMapHolder() {
        return mapHolder;
    }

    public MapController getMap() {
        return mapHolder;
    }

    public MapController getMapController() {
        return mapHolder;
    }

    public MapItemsController getOfflineStore() {
        return offlineStore;
    }

    public boolean isGooglePlayMissing() {
        return googlePlayMissing;
    }

    /**
     * Created on first use, then reused for every marker.
     */
    protected RoutingInfoWindow getInfoWindowProvider() {
        if (infoWindowProvider == null) {
            infoWindowProvider = new RoutingInfoWindow(
                    getActivity());
        }
        return infoWindowProvider;
    }

    /**
     * Closes an open compass panel first, then hides the four map buttons and shrinks the controls
     * padding from 87 to 27. additionalButton is tagged only if this call hid it, so showControls
     * brings back only a button that was visible before.
     */
    protected void hideControls() {
        if (compassOpen) {
            toggleCompassPanel();
        }

        compassButton.setVisibility(View.GONE);
        fullscreenButton.setVisibility(View.GONE);
        locationButton.setVisibility(View.GONE);
        layerButton.setVisibility(View.GONE);

        mapHolder.setControlsPadding(27);

        if (additionalButton.getVisibility() == View.VISIBLE) {
            // set a tag to determine later if additionalButton was hidden here
            additionalButton.setTag(Boolean.TRUE);
            additionalButton.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the four buttons and the padding of 87, which matches loadMapContent's value when
     * the location button shows. The coordinate text is refreshed from the last location, or
     * cleared when there is none.
     */
    protected void showControls() {
        compassButton.setVisibility(View.VISIBLE);
        fullscreenButton.setVisibility(View.VISIBLE);
        locationButton.setVisibility(View.VISIBLE);
        layerButton.setVisibility(View.VISIBLE);

        mapHolder.setControlsPadding(87);

        if (additionalButton.getTag() != null) {
            additionalButton.setTag(null);
            additionalButton.setVisibility(View.VISIBLE);
        }

        Location currentLocation = getLastLocation();
        if (currentLocation != null) {
            updateLocationText(currentLocation);
        } else {
            locationDegreesText.setText("");
        }
    }

    protected Location getLastLocation() {
        return getLocationManager().getLastLocation();
    }

    /**
     * Shows a short toast and returns false when GPS is off.
     */
    protected boolean checkGpsEnabled() {
        if (!getLocationManager().isGpsEnabled()) {
            Toast.makeText(getActivity(), R.string.GPS_nicht_verfuegbar,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Height of the coordinate text's parent, which is 0 before layout.
     */
    protected int getLocationDegreesHeight() {
        return ((View) locationDegreesText.getParent()).getHeight();
    }

    protected View getLogoView() {
        return mapLogo;
    }

    /**
     * Opening hides the controls, locks screen rotation, registers a new compass controller and
     * appends its view as the root's last child. Tapping that view closes the panel again. Closing
     * reverses each step and removes the root's last child, which must still be the compass view.
     * While the panel is open, onResume and onPause also register and unregister the same
     * controller.
     */
    private void toggleCompassPanel() {
        ViewGroup mainLayout = (ViewGroup) getView();
        if (!compassOpen) {

            onOverlayShown();

            final CompassLayerController compassLayer = new CompassLayerController(getActivity(), sensorManager);
            compassController = compassLayer;

            ScreenRotation.lock(getActivity());
            compassLayer.getView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle's close branch unregisters the compass and removes the view.
                    toggleCompassPanel();
                }
            });
            View v = compassLayer.register().getView();
            mainLayout.addView(v);

        } else {
            onOverlayHidden();

            // Hands rotation back to the sensor, replacing the lock taken on opening.
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            if (compassController != null) {
                compassController.unregister();
                compassController = null;
            }

            mainLayout.removeViewAt(mainLayout.getChildCount() - 1);
        }

        compassOpen = !compassOpen;

        listener.onCompassChanged(compassOpen);
    }

    /**
     * Updates {@link #locationButton #locationCourseImage #mapHolder}
     */
    private void updateLocationMode() {
        // Applies the mode to the controller, the orientation sensor, the location updates and the
        // button image. ROUTE_GUIDANCE reaches the default branch and changes nothing beyond the
        // controller's mode. TRACK_N_ROTATE leaves the course image alone, and
        // onOrientationChanged shows it after the first rotation.
        this.mapHolder.setLocationMode(trackingMode);

        switch (trackingMode) {
            case NONE:
                sensorManager.removeListener(this);
                getLocationManager().stopUpdates(this);
                locationCourseImage.setVisibility(View.GONE);
                locationButton.setBackgroundResource(R.drawable.btn_ort_inact);
                break;

            case TRACK:
                locationCourseImage.setVisibility(View.GONE);
                locationButton.setBackgroundResource(R.drawable.btn_ort_act);
                startLocationTracking();
                break;

            case TRACK_N_ROTATE:
                locationButton
                        .setBackgroundResource(R.drawable.btn_ort_richtung);
                sensorManager.addListener(this);
                startLocationTracking();
                break;

            default:
                break;
        }
    }

    /**
     * Stops before starting, so the fragment never holds two update registrations. If startUpdates
     * fails, the mode falls to NONE and updateLocationMode runs once more. The NONE branch does
     * not call back here, so the recursion ends after one step.
     */
    private void startLocationTracking() {
        getLocationManager().stopUpdates(this);

        if (!getLocationManager().startUpdates(this)) {
            Toast.makeText(getActivity(), R.string.GPS_nicht_verfuegbar,
                    Toast.LENGTH_SHORT).show();
            trackingMode = LocationMode.NONE;
            updateLocationMode();

        }
    }

    /**
     * A null location keeps the previous text.
     */
    private void updateLocationText(Location location) {
        if (location != null) {
            String text = getFormatter().getCoordinateFormatter()
                    .format(location);

            locationDegreesText.setText(text);
        }
    }

    /**
     * Replaces the whole fragment view with a message and an install button. The button opens the
     * store app by market URI and, when no app handles that, the web page of the same listing.
     */
    private void showPlayServicesMissing() {
        final ViewGroup layout = (ViewGroup) getView();
        layout.removeAllViews();

        LinearLayout linearLayoutPlayServicesMissing = new LinearLayout(
                getActivity());
        linearLayoutPlayServicesMissing.setPadding(20, 20, 20, 20);
        linearLayoutPlayServicesMissing.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        TextView textViewPlayServicesMissing = new TextView(getActivity());
        textViewPlayServicesMissing
                .setText(R.string.Zur_Nutzung_der_Karte_sind_die_Google_Play_Dienste_erforderlich__welche_auf_Ihrem_Telefon_nicht_installiert_sind_);
        linearLayoutPlayServicesMissing
                .addView(textViewPlayServicesMissing, layoutParams);

        Button buttonInstallPlayServices = new Button(getActivity());
        buttonInstallPlayServices
                .setText(R.string.Google_Play_Dienste_installieren);
        buttonInstallPlayServices.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.gms")));
                } catch (ActivityNotFoundException ex) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                }
            }
        });
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(0, 20, 0, 0);
        linearLayoutPlayServicesMissing.addView(buttonInstallPlayServices,
                layoutParams);

        layout.addView(linearLayoutPlayServicesMissing);
        layout.invalidate();
    }

    /**
     * Shown at most once per fragment instance, and only while the hint is neither accepted nor
     * disabled. Choosing yes accepts the hint permanently. A ticked check box disables it through
     * setLocationLock, whichever button was pressed.
     */
    private void showSlowNetworkDialog() {
        if (!AppSettings.getNetworkSettings().isSlowNetworkHintAccepted()) {
            if (!dataPromptShown) {
                if (AppSettings.getHintSettings().isSlowNetworkHintEnabled()) {
                    ListDialogBuilder
                            .builder()
                            .title(R.string.Langsame_Netzwerkverbindung)
                            .message(R.string.Es_werden_Kartendaten_aus_dem_Web_nachgeladen_)
                            .showCheckBox(true)
                            .checkBoxText(R.string.Diesen_Hinweis_nicht_mehr_zeigen)
                            .positiveButton(R.string.yes)
                            .negativeButton(R.string.no)
                            .cancelable(true)
                            .build()
                            .setListener(
                                    DialogFactory
                                            .wrap(new DialogUtils.ListCallback() {
                                                @Override
                                                public boolean onResult(
                                                        int requestCode,
                                                        DialogUtils.ResultType resultType,
                                                        Intent data) {
                                                    if (resultType == DialogUtils.ResultType.POSITIVE) {
                                                        AppSettings
                                                                .getNetworkSettings()
                                                                .setSlowNetworkHintAccepted(true);
                                                    }
                                                    setLocationLock(DialogUtils
                                                            .isCheckBoxChecked(data));
                                                    return true;
                                                }
                                            }))
                            .show(0,
                                    DialogHost.from(this));
                    dataPromptShown = true;
                }
            }
        }
    }

    /**
     * Only a ticked box changes the setting, so an unticked box never re-enables the hint.
     */
    private void setLocationLock(boolean checked) {
        if (checked) {
            AppSettings.getHintSettings().setSlowNetworkHintEnabled(false);
        }
    }

    /**
     * Does nothing without a map. Applies the group's layer type and logo, then replaces all
     * overlays with new ones from the group's factories, skipping null factories. Finally it
     * refreshes the controller and sets padding to 87 when the location button shows, else 0.
     */
    public void loadMapContent() {
        if (mapHolder.hasMap()) {
            MapLayerGroup group = mapManager.getLayerGroup();

            MapLayerType layerType = group.getLayerType();
            mapHolder.setLayerType(layerType);
            mapLogo.setBackgroundResource(layerType.getLogoResId());

            clearOverlays();

            List<OverlayFactory> layers = group.getOverlayFactories();
            for (int i = 0; i < layers.size(); i++) {
                OverlayFactory layer = layers.get(i);
                if (layer != null) {
                    overlays.add(layer.create(mapHolder));
                }
            }

            mapHolder.refreshOverlays();

            mapHolder
                    .setControlsPadding(locationButton.getVisibility() == View.VISIBLE ? 87
                            : 0);
        }
    }

    /**
     * Adds the panel when none exists. An existing panel is replaced only if the panel is
     * switchable and its layer-selection state differs from the group's; its tasks are cancelled
     * and its drawer closed first. Example: a panel built without selection, a now enabled group
     * and a switchable panel lead to removal and a new panel with selection. hide_content_panel
     * stops the adding but not the removal.
     */
    private void updateContentPanel() {
        MapContentPanelFragment fragment =
                (MapContentPanelFragment) getChildFragmentManager().findFragmentById(
                        R.id.map_content_panel_fragment_container);
        boolean hasLayerSelection = mapManager.getLayerGroup().isEnabled();

        boolean hasLayerSelectionChanged = fragment != null && AppConfig2.isContentPanelSwitchable()
                && hasLayerSelection != fragment.hasLayerSelection();

        if (fragment != null && hasLayerSelectionChanged) {
            fragment.cancelAllTasks();
            fragment.hideDrawer();
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        Boolean hideContentPanel =
                getArguments() != null
                        && getArguments().getBoolean("hide_content_panel", false);
        if ((fragment == null || hasLayerSelectionChanged)
                && !hideContentPanel) {
            MapContentPanelFragment.showIn(this,
                    hasLayerSelection);
        }
    }

    /**
     * Each overlay is removed from the map before the references are dropped.
     */
    private void clearOverlays() {
        for (Overlay overlay : overlays) {
            overlay.remove();
        }

        overlays.clear();
    }

    private void showLayerDialog() {
        MapTypeDialog dialog = new MapTypeDialog();
        dialog.setMapType(mapManager.getLayerGroup())
                .setListener(new MapTypeDialog.MapTypeListener() {
                    @Override
                    public void onMapTypeSelected(LayerSelection layerSelection) {
                        onLayerSelected(layerSelection);
                    }
                })
                .show(getChildFragmentManager());
    }

    /**
     * A null selection always reloads. Otherwise the reload, the panel update and the host
     * notification happen only when applyTo returns true.
     */
    private void onLayerSelected(LayerSelection layerSelection) {
        if (layerSelection == null || layerSelection.applyTo(mapManager.getLayerGroup())) {
            loadMapContent();
            updateContentPanel();
            listener.onLayerChanged();
        }
    }

    /**
     * Without a ready camera nothing changes. At zoom 6 or below the Natural Earth logo shows.
     * Above that, the logo changes only when the group has a selected downloadable child;
     * otherwise the layer-type logo set by loadMapContent stays.
     */
    private void updateLogo() {
        if (mapHolder.isCameraReady()) {
            if (mapHolder.getZoom() <= 6) {
                mapLogo.setBackgroundResource(R.drawable.img_logo_naturalearth);
            } else {
                MapLayerGroup layerGroup = mapManager.getLayerGroup();
                DebugLog.logInfo(getClass(), "containsOSMContent="
                        + layerGroup.hasSelectedDownloadableChild());

                if (layerGroup.hasSelectedDownloadableChild()) {
                    mapLogo.setBackgroundResource(getLogoResource(layerGroup));
                }
            }
        }
    }

    /**
     * The OSM logo wins for OSM-only groups and for zooms below the content range. Otherwise the
     * centre tile at the rounded zoom is checked against offline coverage. OSM coverage gives the
     * combined logo, plain coverage gives the provider logo, and anything else, including missing
     * coverage data, gives the OSM logo. Example: Swisstopo at zoom 12.6 checks the tile at z 13;
     * if covered without OSM, the Swisstopo logo shows.
     */
    private int getLogoResource(MapLayerGroup layerGroup) {
        int defaultLogo = R.drawable.img_logo_openstreetmap;

        // OSM logo has priority
        if (layerGroup.isOpenStreetMapOnly()
                || mapHolder.getZoom() < layerGroup.getContentZoomRange().getMinZoom()) {
            return defaultLogo;
        }

        defaultLogo = R.drawable.img_logo_outdooractive;
        int offlineLogo = R.drawable.img_logo_outdooractive_osm;

        if (layerGroup
                .getLayerType() == MapLayerType.SWISSTOPO) {
            defaultLogo = R.drawable.img_logo_swisstopo;
            offlineLogo = R.drawable.img_logo_openstreetmap_swisstopo;
        }

        LatLng center = mapHolder.getCenter();
        Tile tile = TileUtils
                .getTile(center.latitude, center.longitude,
                        Math.round(mapHolder.getZoom()));

        OfflineCoverage coverage = layerGroup
                .getOfflineCoverage();

        if (coverage == null) {
            return R.drawable.img_logo_openstreetmap;
        }

        if (coverage.isCoveredWithOsm(tile.x,
                tile.y, tile.z) == true) {
            return offlineLogo;

        } else {
            if (coverage.isCovered(tile.x, tile.y,
                    tile.z) == true) {
                return defaultLogo;
            }

            return R.drawable.img_logo_openstreetmap;
        }
    }

    /**
     * Scales the per-pixel value to the image width. Example: meterPerPixel 500, pixel 100 and a
     * 150-pixel image give 500 × 1.5 = 750. Nine or more characters use 10sp, eight use 11sp, and
     * shorter strings use 12sp. If pixel is 0, the double division gives Infinity, or NaN for a
     * zero width, which Math.round turns into Long.MAX_VALUE or 0.
     */
    private void updateScale() {
        float meterPerPixel = mapHolder.getScaleMeters();
        int pixel = mapHolder.getScalePixels();
        long scale = Math.round(meterPerPixel
                * ((double) mapScaleImage.getWidth() / pixel));

        String display = getFormatter().getDistanceFormatter().format(scale);
        if (display.length() >= 9) {
            mapScaleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else if (display.length() >= 8) {
            mapScaleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        } else {
            mapScaleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        mapScaleText.setText(display);
    }

    // listeners

    public interface MapFragmentListener {
        /**
         * Implemented by the host activity and cast in onAttach. toggleFullscreen,
         * toggleCompassPanel and onLayerSelected call these methods after their own state has
         * changed.
         */
        public abstract void onFullscreenChanged(boolean fullscreen);

        public abstract void onCompassChanged(boolean compass);

        public abstract void onLayerChanged();
    }

    /**
     * Turning to landscape while the elevation profile shows forces fullscreen, and
     * toggleFullscreen refuses to leave it in that state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isElevationProfileShown() && !isFullscreen()
                && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleFullscreen();
        }
    }

    private boolean isElevationProfileShown() {
        return getChildFragmentManager().findFragmentByTag(
                "elevationprofile") != null;
    }

    /**
     * Adds or replaces the profile under the tag elevationprofile, so at most one exists. A route
     * without a profile adds nothing and returns false. The commit is scheduled, not immediate, so
     * isElevationProfileShown can still be false right afterwards.
     */
    private boolean showElevationProfile(Route2 route) {
        boolean elevationProfileShown = route.hasElevationProfile();

        if (elevationProfileShown) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(
                            R.id.additionalFragmentContainer,
                            ElevationProfileFragment
                                    .newInstance(
                                            route.getPoints(), route.getElevationData(), route.getName(),
                                            false),
                            "elevationprofile")
                    .commit();
        }

        return elevationProfileShown;
    }

    private void hideElevationProfile() {
        if (isElevationProfileShown()) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(
                            getChildFragmentManager().findFragmentByTag(
                                    "elevationprofile"))
                    .commit();
        }
    }

    /**
     * Show the button for showing the elevation profile if the route has one.
     */
    public void showElevationButton(final Route2 route) {
        // Needs both a profile and a view. Clearing the tag drops any mark left by hideControls.
        if (route.hasElevationProfile() && getView() != null) {

            additionalButton.setTag(null);
            additionalButton.setVisibility(View.VISIBLE);

            additionalButton
                    .setBackgroundResource(R.drawable.btn_hoehenprofil);

            // Each tap toggles the profile and fullscreen together: showing it enters fullscreen
            // if needed, and hiding it leaves fullscreen if on.
            additionalButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isElevationProfileShown()) {
                        hideElevationProfile();

                        if (isFullscreen()) {
                            toggleFullscreen();
                        }
                    } else {
                        if (showElevationProfile(route)) {
                            if (!isFullscreen()) {
                                toggleFullscreen();
                            }
                        }
                    }
                }
            });

            // in case the elevation profile was visible when the configuration
            // changed,
            // show it again
            if (isElevationProfileShown()) {
                showElevationProfile(route);
            }
        }
    }

    /**
     * The null check lets this run before onCreateView has bound the button.
     */
    public void hideElevationButton() {
        if (isElevationProfileShown()) {
            hideElevationProfile();
        }

        if (additionalButton != null) {
            additionalButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the listener is set while a map exists, and on every refresh after that.
     */
    public interface MapReadyListener {
        void onMapSet(MapController controller);
    }

    /**
     * Called once per runWithMap call, either at once or when the map arrives.
     */
    public interface MapReadyCallback {
        void onMapReady(MapController map);
    }
}
