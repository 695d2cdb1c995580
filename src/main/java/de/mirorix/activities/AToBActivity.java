/*
 * Runs an A-to-B routing screen made of two text fields for start (tag "A") and end (tag "B"), a
 * routing fragment returned by getRoutePresenter, and a route map fragment tagged "atobmap". On
 * first creation it builds a routing request from the "activity_data" intent extra and adds both
 * fragments. Input from the fields and the map goes to the routing fragment as start and end
 * points or as addresses to geocode. The callbacks showWaypoints and showRoute then update the
 * markers, the field texts and the navigation button. The field texts and the navigation-mode flag
 * are saved to and restored from the instance state bundle.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.MarkerOptions;
import com.outdooractive.framework.views.ContentView;
import com.outdooractive.framework.views.ListButton;
import com.outdooractive.geo.GeoPoint;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.fragments.AToBRoutingFragment;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.MarkerFragment;
import de.mirorix.fragments.RouteMapFragment;
import de.mirorix.images.RoutingBundleFactory;
import de.mirorix.images.RoutingRequest;
import de.mirorix.maps.MapWaypoint;
import de.mirorix.maps.RouteInfo;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.routeguidance.GuidanceInput;
import de.mirorix.routeguidance.RouteGuidanceActivity;
import de.mirorix.tourplanner.ActivityData;
import de.mirorix.ui.FragmentContainerActivity;
import de.mirorix.views.ClearableEditText;

import java.util.ArrayList;

public class AToBActivity extends FragmentContainerActivity implements MarkerFragment.ItemSelectListener, AToBRoutingFragment.AToBRoutingListener,
        BaseMapFragment.MapFragmentListener {

    private ClearableEditText startInput;
    private ClearableEditText endInput;
    private LinearLayout inputLayout;
    private RelativeLayout descriptionLayout;
    private ListButton navigationButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContentView contentView = setContentLayout(R.layout.atob_activity);
        startInput = (ClearableEditText) contentView.findView(R.id.atob_start_input);
        // The tag is how the shared listener and the waypoint methods tell the fields apart: "A"
        // means start, and every other tag means end.
        startInput.setTag("A");
        startInput.setInlineText(R.string.A);
        endInput = (ClearableEditText) contentView.findView(R.id.atob_end_input);
        endInput.setTag("B");
        endInput.setInlineText(R.string.B);
        inputLayout = (LinearLayout) contentView.findView(R.id.atob_input_layout);
        descriptionLayout = (RelativeLayout) contentView.findView(R.id.atob_description_layout);
        navigationButton = (ListButton) contentView.findView(R.id.atob_start_navigation_button);
        // Only reachable while updateNavigationMode shows the button, so the routing fragment
        // should already hold a route to pass to guidance.
        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AToBActivity.this, RouteGuidanceActivity.class);
                intent.putExtra("guidanceinput", GuidanceInput.create(getRoutePresenter().getRoute()));
                startActivity(intent);
            }
        });

        // Fragments are added only on first creation, because after recreation the fragment
        // manager restores them and adding them again would duplicate them.
        if (savedInstanceState == null) {
            // The extra is required, because activityData is dereferenced again when the map
            // arguments are built.
            ActivityData activityData = getIntent().getParcelableExtra("activity_data");
            RoutingRequest routingRequest = new RoutingRequest(activityData, AppSettings.get());

            Bundle args = new Bundle();
            args.putParcelable("routing_bundle", RoutingBundleFactory.create(routingRequest));
            AToBRoutingFragment tAToBRoutingFragment = new AToBRoutingFragment();
            tAToBRoutingFragment.setArguments(args);

            addFragment(tAToBRoutingFragment);

            RouteMapFragment mapFragment = new RouteMapFragment();
            Bundle mapArgs = new Bundle();
            mapArgs.putParcelable("category", activityData.getSettings().getCategory());
            mapFragment.setArguments(mapArgs);
            // The "atobmap" tag is the key that getRouteMapFragment and getMarkerMapFragment use
            // to look this fragment up later.
            getSupportFragmentManager().beginTransaction().add(R.id.atob_mapfragmentcontainer, mapFragment, "atobmap").commit();
        }

        // Both fields share one listener, and the tag argument identifies which waypoint is
        // affected.
        ClearableEditText.Listener waypointInputListener = new ClearableEditText.Listener() {
            @Override
            public void onSubmitted(IBinder windowToken, String text, String tag) {
                hideKeyboard(windowToken);
                // The typed text is sent for geocoding under the field's tag, so the result
                // applies to start or end.
                getRoutePresenter().geocodeAddress(text, tag);
            }

            @Override
            public void onTextChanged2() {
            }

            @Override
            public void onCleared(IBinder windowToken, String tag) {
                hideKeyboard(windowToken);
                // Passing null clears the matching start or end point in the routing fragment.
                applyWaypoint(tag, null);
            }
        };
        startInput.addListener(waypointInputListener);
        endInput.addListener(waypointInputListener);

        setToolbarTitle(ActivityHelper.getHeaderText(this, R.string.A_nach_B));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map progress indicator reflects whether the routing fragment still has a task
        // running, which covers tasks that finished while the activity was paused.
        setMapFragmentEnabled(getRoutePresenter().isTaskRunning());
    }

    /**
     * Index 0 is the start and index 1 is the end, so the array needs at least two slots. Null
     * slots get no marker and leave their field untouched. For example, [start, null] adds one
     * marker and sets only the start text.
     */
    @Override
    public void showWaypoints(MapWaypoint[] waypoints) {
        ArrayList<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
        for (int i = 0; i < waypoints.length; i++) {
            if (waypoints[i] != null) {
                markerOptions.add(waypoints[i].toMarkerOptions());
            }
        }
        getRouteMapFragment().addMarkers(markerOptions);
        if (waypoints[0] != null) {
            hideKeyboard(startInput.getWindowToken());
            startInput.setText(waypoints[0].toText(this));
        }
        if (waypoints[1] != null) {
            hideKeyboard(endInput.getWindowToken());
            endInput.setText(waypoints[1].toText(this));
        }
    }

    @Override
    public void showRoute(RouteInfo route) {
        // A non-null route switches to navigation mode and a null route returns to the description
        // panel.
        updateNavigationMode(route != null);
        getRouteMapFragment().showRoute(route);
    }

    @Override
    public void clearRouting() {
        getRoutePresenter().pushResults();
    }

    @Override
    public void onFullscreenChanged(boolean isFullscreen) {
        if (isFullscreen) {
            hideActionBar();
            inputLayout.setVisibility(View.GONE);
        } else {
            showActionBar();
            inputLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCompassChanged(boolean isCompassOpen) {
        if (isCompassOpen) {
            hideActionBar();
            inputLayout.setVisibility(View.GONE);
        } else {
            // If the map is still fullscreen when the compass closes, the bars stay hidden and
            // fullscreen is toggled instead of restoring the input layout here.
            if (getMarkerMapFragment().isFullscreen()) {
                getMarkerMapFragment().toggleFullscreen();
            } else {
                showActionBar();
                inputLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLayerChanged() {
    }

    @Override
    public void addWaypoint(GeoPoint point) {
        getRoutePresenter().assignPoint(point);
    }

    @Override
    public void setWaypoint(GeoPoint point, String type) {
        // Every type other than "A" is treated as the end point.
        if (type.equals("A")) {
            getRoutePresenter().setStartPoint(point);
        } else {
            getRoutePresenter().setEndPoint(point);
        }
    }

    @Override
    public void clearWaypoint(String type) {
        // Clearing either waypoint first drops the shown route, which also hides the navigation
        // button.
        showRoute(null);
        if (type.equals("A")) {
            startInput.clearText();
            getRoutePresenter().setStartPoint((GeoPoint) null);
        } else {
            endInput.clearText();
            getRoutePresenter().setEndPoint((GeoPoint) null);
        }
    }

    @Override
    public void setMapFragmentEnabled(boolean enabled) {
        // findFragmentByTag returns null when no fragment carries the tag, so the call is skipped
        // in that case.
        if (getRouteMapFragment() != null) {
            getRouteMapFragment().setProgressVisible(enabled);
        }
    }

    @Override
    public void onItemSelected(TourOrPoi data) {
        RouteMapFragment mapFragment = getRouteMapFragment();
        if (mapFragment != null) {
            mapFragment.onItemSelected(data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("waypoint_name_a", startInput.getText());
        outState.putString("waypoint_name_b", endInput.getText());
        // Navigation mode is not stored separately; it is read back from the button's visibility.
        outState.putBoolean("is_in_navigation_mode", navigationButton.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        startInput.setText(savedInstanceState.getString("waypoint_name_a"));
        endInput.setText(savedInstanceState.getString("waypoint_name_b"));
        updateNavigationMode(savedInstanceState.getBoolean("is_in_navigation_mode"));
    }

    private void applyWaypoint(String type, GeoPoint pointOfInterest) {
        if (type.equals("A")) {
            getRoutePresenter().setStartPoint(pointOfInterest);
        } else {
            getRoutePresenter().setEndPoint(pointOfInterest);
        }
    }

    private void updateNavigationMode(boolean isNavigationMode) {
        // Navigation mode needs both a route and the app config to include navigation. Otherwise
        // the description stays visible.
        if (isNavigationMode && AppConfig2.isNavigationIncluded()) {
            descriptionLayout.setVisibility(View.GONE);
            navigationButton.setVisibility(View.VISIBLE);
        } else {
            descriptionLayout.setVisibility(View.VISIBLE);
            navigationButton.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard(IBinder windowToken) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        inputManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private RouteMapFragment getRouteMapFragment() {
        return (RouteMapFragment) getSupportFragmentManager().findFragmentByTag("atobmap");
    }

    private MarkerFragment getMarkerMapFragment() {
        // The marker fragment is a child of the route map fragment, so this call requires the
        // "atobmap" fragment to exist.
        return (MarkerFragment) getRouteMapFragment().getChildFragmentManager().findFragmentByTag("markermap");
    }

    private AToBRoutingFragment getRoutePresenter() {
        // The routing fragment is looked up by its class rather than by a tag.
        return findDialog(AToBRoutingFragment.class);
    }
}
