/*
 * Shows a running route guidance and draws it on a map, while the guidance itself lives in a
 * started and bound RouteGuidanceService. onCreate builds the views in code, adds the map fragment
 * once, then starts and binds the service. The service reports through the GuidanceUpdateListener
 * methods, which fill the turn panel, the warning row and the summary, and replace the markers and
 * polylines on the map. The service connection and onMapSet can arrive in either order, so each of
 * them asks the service for pushRouteState. onDestroy detaches the listener and unbinds, but the
 * guidance keeps running.
 */
package de.mirorix.routeguidance;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.format.AppServices;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.maps.MapController;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen of a running route guidance: the next turns above the map, the route on the map and a
 * summary with a stop button below. The guidance itself runs in {@link RouteGuidanceService}, so
 * it goes on when this screen is closed.
 */
public class RouteGuidanceActivity extends BaseActivity implements GuidanceUpdateListener,
        BaseMapFragment.MapFragmentListener, BaseMapFragment.MapReadyListener {
    /**
     * Tag used to find the map fragment that the fragment manager restores after recreation, so a
     * second map is not stacked on it.
     */
    private static final String MAP_TAG = "guidance_map";

    private View turnPanel;
    private View bottomBar;
    private ImageView directionIcon;
    private TextView distanceText;
    private ImageView nextDirectionIcon;
    private TextView nextDistanceText;
    private TextView warningText;
    private TextView summaryText;
    /**
     * Created on the first show request, reused after that, and dismissed in onDestroy.
     */
    private ProgressDialog calculatingDialog;

    /**
     * Null until onMapSet runs; the drawing methods below call it without a null check, so
     * onMapSet must run before they do.
     */
    private MapController map;
    /**
     * Markers now on the map, kept so the next showRouteMarkers call can remove all of them.
     */
    private final List<Marker> routeMarkers = new ArrayList<>();
    /**
     * Each of these three holds the line currently drawn for its role and is swapped through
     * replace.
     */
    private Polyline routeLine;
    private Polyline remainingLine;
    private Polyline traveledLine;
    private Marker positionMarker;

    private RouteGuidanceService service;
    /**
     * True only if bindService succeeded; onDestroy unbinds only in that case.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The local binder hands out the service object itself, so the listener and the calls
            // below go straight to it.
            service = ((RouteGuidanceService.LocalBinder) binder).getService();
            service.setListener(RouteGuidanceActivity.this);
            // On a fresh start the guidance begins with this screen's intent extras; if it is
            // already running because the screen was reopened, only the current state is pushed
            // again so the new views get redrawn.
            if (!service.isGuidanceActive()) {
                service.startGuidance(getIntent().getExtras());
            } else {
                service.pushRouteState();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildLayout());

        if (getSupportFragmentManager().findFragmentByTag(MAP_TAG) == null) {
            BaseMapFragment mapFragment = new BaseMapFragment();
            Bundle args = new Bundle();
            // Puts the fragment in route-guidance tracking and hides its own content and map
            // panels, since this screen supplies its own.
            args.putString("tracking_mode", BaseMapFragment.LocationMode.ROUTE_GUIDANCE.name());
            args.putBoolean("hide_content_panel", true);
            args.putBoolean("hide_my_map_panel", true);
            mapFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mapFragment, MAP_TAG).commit();
        }

        // Starting the service before binding keeps it alive after onDestroy unbinds, so the
        // guidance goes on without this screen; a service that was only bound would end when its
        // last client unbinds.
        Intent intent = new Intent(this, RouteGuidanceService.class);
        startService(intent);
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private View buildLayout() {
        // Converts 8 dp to pixels, e.g. density 2.0 gives 16 px; the same factor is used for the
        // 48 dp icons below.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(padding, padding, padding, padding);
        directionIcon = new ImageView(this);
        distanceText = new TextView(this);
        distanceText.setTextSize(28);
        distanceText.setPadding(padding, 0, padding * 2, 0);
        nextDirectionIcon = new ImageView(this);
        nextDistanceText = new TextView(this);
        nextDistanceText.setPadding(padding, 0, 0, 0);
        int iconSize = Math.round(48 * getResources().getDisplayMetrics().density);
        panel.addView(directionIcon, new LinearLayout.LayoutParams(iconSize, iconSize));
        panel.addView(distanceText);
        // The icon for the turn after next is drawn at half size, e.g. 48 px against 96 px at
        // density 2.0.
        panel.addView(nextDirectionIcon, new LinearLayout.LayoutParams(iconSize / 2, iconSize / 2));
        panel.addView(nextDistanceText);
        root.addView(panel);
        turnPanel = panel;

        warningText = new TextView(this);
        warningText.setBackgroundColor(Color.rgb(200, 40, 40));
        warningText.setTextColor(Color.WHITE);
        warningText.setPadding(padding, padding, padding, padding);
        warningText.setVisibility(View.GONE);
        root.addView(warningText);

        FrameLayout mapContainer = new FrameLayout(this);
        // The fragment transaction in onCreate targets this id, which works because setContentView
        // runs before it.
        mapContainer.setId(R.id.fragment_container);
        // A height of 0 with weight 1 gives the map all the height the panels leave free.
        root.addView(mapContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(padding, padding, padding, padding);
        summaryText = new TextView(this);
        bottom.addView(summaryText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button stopButton = new Button(this);
        stopButton.setText(R.string.Beenden);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a service, only the guidance is stopped and the screen stays open until
                // onNavigationFinished closes it; without a service there is nothing to stop, so
                // the screen just closes.
                if (service != null) {
                    service.stopGuidance();
                } else {
                    finish();
                }
            }
        });
        bottom.addView(stopButton);
        root.addView(bottom);
        bottomBar = bottom;
        return root;
    }

    @Override
    public void onAttachFragment(android.support.v4.app.Fragment fragment) {
        super.onAttachFragment(fragment);
        // Fragments also attach when they are restored after recreation, so the listener is set
        // here and not where the fragment is created.
        if (fragment instanceof BaseMapFragment) {
            ((BaseMapFragment) fragment).setMapReadyListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the listener first so the service stops calling into views that are being
        // destroyed.
        if (service != null) {
            service.setListener(null);
        }
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        // Dismisses a dialog that may still be showing, so it does not outlive its window.
        if (calculatingDialog != null) {
            calculatingDialog.dismiss();
        }
        super.onDestroy();
    }

    // map

    @Override
    public void onMapSet(MapController controller) {
        // Only the first controller triggers a push, which covers the case where the service
        // connected before the map was ready.
        boolean first = map == null;
        map = controller;
        if (first && service != null) {
            service.pushRouteState();
        }
    }

    @Override
    public boolean isMapReady() {
        return map != null && map.isReady();
    }

    @Override
    public void showRouteMarkers(List<MarkerOptions> markers) {
        // All old markers are removed before the new set is drawn; null results from addMarker are
        // not kept.
        for (Marker marker : routeMarkers) {
            marker.remove();
        }
        routeMarkers.clear();
        for (MarkerOptions options : markers) {
            Marker marker = map.addMarker(options);
            if (marker != null) {
                routeMarkers.add(marker);
            }
        }
    }

    /**
     * Removes the old line and draws the new one; null options just clear that line, and the
     * method then returns null.
     */
    private Polyline replace(Polyline old, PolylineOptions options) {
        if (old != null) {
            old.remove();
        }
        return options != null ? map.addPolyline(options) : null;
    }

    @Override
    public void showRoute(PolylineOptions route) {
        routeLine = replace(routeLine, route);
    }

    @Override
    public void showRemainingPolyline(PolylineOptions polyline) {
        remainingLine = replace(remainingLine, polyline);
    }

    @Override
    public void showTraveledPolyline(PolylineOptions polyline) {
        traveledLine = replace(traveledLine, polyline);
    }

    @Override
    public void showPositionMarker(MarkerOptions marker) {
        // Same rule as replace: the old marker always goes, and null means no new one.
        if (positionMarker != null) {
            positionMarker.remove();
            positionMarker = null;
        }
        if (marker != null) {
            positionMarker = map.addMarker(marker);
        }
    }

    @Override
    public void onMapLayoutChanged() {
        // Redraws only when the map is ready and a route has been drawn.
        if (map != null && map.isReady() && routeLine != null) {
            map.refreshOverlays();
        }
    }

    // panel

    @Override
    public void showCalculatingDialog(boolean show) {
        if (show) {
            if (calculatingDialog == null) {
                calculatingDialog = new ProgressDialog(this);
                calculatingDialog.setMessage(getString(R.string._Ihre_Route_wir_berechnet___));
                // Back may close the dialog; the guidance itself is not affected by that here.
                calculatingDialog.setCancelable(true);
            }
            calculatingDialog.show();
        } else if (calculatingDialog != null) {
            calculatingDialog.dismiss();
        }
    }

    @Override
    public void showNoGpsSignal() {
        // The warning row is shared by the no-GPS and off-route messages and stays visible until
        // showDistanceToNextTurn hides it.
        warningText.setText(R.string.Kein_GPS_Signal);
        warningText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showOffRouteWarning(float distance) {
        // The off-route text is followed by the formatted distance in parentheses.
        warningText.setText(getString(R.string.Nicht_auf_der_Route) + " ("
                + AppServices.getInstance(this).getUnitFormatter().formatDistance(distance) + ")");
        warningText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showDistanceToNextTurn(float distance) {
        // A distance to the next turn means the position is usable again, so any warning is
        // hidden.
        warningText.setVisibility(View.GONE);
        distanceText.setText(AppServices.getInstance(this).getUnitFormatter().formatNavigationStep(distance));
    }

    @Override
    public void showDirectionIcon(TurnDirection direction) {
        directionIcon.setImageResource(direction.getDrawableResId());
        directionIcon.setContentDescription(direction.getLabel(this));
    }

    @Override
    public void showDistanceAfterNextTurn(float distance) {
        nextDistanceText.setText(AppServices.getInstance(this).getUnitFormatter().formatDistance(distance));
    }

    @Override
    public void showNextDirectionIcon(TurnDirection direction) {
        nextDirectionIcon.setImageResource(direction.getDrawableResId());
        nextDirectionIcon.setContentDescription(direction.getLabel(this));
    }

    @Override
    public void showRouteSummary(GuidanceData data) {
        // Null data leaves the last summary in place.
        if (data == null) {
            return;
        }
        AppServices services = AppServices.getInstance(this);
        // Remaining distance and remaining time are joined with a middle dot, the time formatted
        // as hours and minutes.
        summaryText.setText(services.getUnitFormatter().formatDistance((float) data.getValue(GuidanceField.REMAINING_DISTANCE))
                + " · " + services.getTimeFormatter().format2(de.mirorix.format.TimeFormatter.FormatStyle.HH_h_MM_min,
                data.getValue(GuidanceField.REMAINING)));
    }

    @Override
    public void onNavigationFinished() {
        finish();
    }

    // map fragment host

    @Override
    public void onFullscreenChanged(boolean fullscreen) {
        // in fullscreen only the map stays
        turnPanel.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        // In fullscreen both bars are hidden, so only the map stays.
        bottomBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCompassChanged(boolean compass) {
        // the map fragment shows and hides its compass itself
    }

    @Override
    public void onLayerChanged() {
        // the route is drawn again over the new base map
        if (service != null) {
            // A new base map comes without the old overlays, so the service is asked to push the
            // route state again.
            service.pushRouteState();
        }
    }
}
