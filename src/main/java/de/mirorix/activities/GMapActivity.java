/*
 * Hosts one of three map fragments, chosen from intent extras: a routing map, a location picker or
 * the offline map, and relays events between them and the activity. The hosted fragment is looked
 * up by class whenever it is needed, and each relay method does nothing when the matching fragment
 * is not found. Confirmation dialogs for deleting waypoints and recalculating a route are raised
 * here with request codes 5 and 6, and their positive answers call back into the routing fragment.
 * Route summaries and polylines from the routing side are drawn onto the marker fragment's info
 * bar and its offline overlay store.
 */
package de.mirorix.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.google.android.gms.maps.model.PolylineOptions;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.geo.GeoAddress;

import de.mirorix.actions.AdBanner;
import de.mirorix.actions.ScreenRotation;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.LocationPickerFragment;
import de.mirorix.fragments.MarkerFragment;
import de.mirorix.fragments.OfflineMapFragment;
import de.mirorix.fragments.RoutingMapFragment;
import de.mirorix.maps.MapController;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.overlay.ArrowTrackOverlay;
import de.mirorix.routing.Route;
import de.mirorix.routing.Route2;
import de.mirorix.routing.WayListListener;
import de.mirorix.ui.FragmentContainerActivity;
import de.mirorix.views.ManualDialogs;

/**
 * The {@link android.app.Activity} which displays an interactive google map.
 */
public class GMapActivity extends FragmentContainerActivity implements MarkerFragment.MapHostListener,
		BaseMapFragment.MapFragmentListener, WayListListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(ActivityHelper.getHeaderText(this, R.string.Karte));

		// The category is copied in every mode; the other extras are added per mode below.
		Bundle args = new Bundle();
		if (getIntent().hasExtra("category"))
		{
			args.putParcelable("category", getIntent().getParcelableExtra("category"));
		}

		// Routing mode wins over location selection when both extras are set; if neither is set,
		// the offline map is shown.
		if (getIntent().getBooleanExtra("ROUTING_MODE", false))
		{
			setToolbarTitle(AppConfig2.getTourPlannerUrl());
			setToolbarSubtitleRes(R.string.Karte);

			args.putParcelable("routing_bundle", getIntent().getParcelableExtra("routing_bundle"));
			showFragment(RoutingMapFragment.newInstance(args));
		}
		else if (getIntent().getBooleanExtra("MAPMODE_LOCATION_SELECTION", false))
		{
			GeoAddress geoAddress = getIntent().getParcelableExtra("geoAddress");
			// A missing or invalid address is left out, so the picker gets no starting address.
			if (geoAddress != null && geoAddress.isValid())
			{
				args.putParcelable("geoAddress", geoAddress);
			}

			ManualDialogs.showLocationManual(this);
			showFragment(LocationPickerFragment.newInstance(args));
		}
		else
		{
			// Each optional extra is copied only when present, so the fragment can tell an absent
			// value from a default.
			if (getIntent().hasExtra("qrCodeContent"))
			{
				args.putString("qrCodeContent", getIntent().getStringExtra("qrCodeContent"));
			}
			if (getIntent().hasExtra("map_camera_position"))
			{
				args.putParcelable("map_camera_position", getIntent().getParcelableExtra("map_camera_position"));
			}
			if (getIntent().hasExtra("map_layer_names"))
			{
				args.putStringArray("map_layer_names", getIntent().getStringArrayExtra("map_layer_names"));
			}
			if (getIntent().hasExtra("hide_content_panel"))
			{
				args.putBoolean("hide_content_panel", getIntent().getBooleanExtra("hide_content_panel", false));
			}
			if (getIntent().hasExtra("hide_my_map_panel"))
			{
				args.putBoolean("hide_my_map_panel", getIntent().getBooleanExtra("hide_my_map_panel", false));
			}
			showFragment(OfflineMapFragment.newInstance(args));
		}

		// Portrait is locked at start and released after five seconds (5000 ms).
		if (getIntent().getBooleanExtra("orientation_portrait", false))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			ScreenRotation.releaseOrientationDelayed(this, 5000L);
		}

		if (AppConfig2.isIncludeAdmob())
		{
			// Created only for what its constructor does; no reference is kept.
			new AdBanner(this);
		}
	}

	@Override
	public void onFullscreenChanged(boolean enabled)
	{
		if (enabled)
		{
			enterFullscreen();
		}
		else
		{
			exitFullscreen();
		}

	}

	@Override
	public void onCompassChanged(boolean enabled)
	{
	}

	@Override
	public void onLayerChanged()
	{
		supportInvalidateOptionsMenu();
	}

	@Override
	public void confirmDeleteWaypoints()
	{
		// Answered in onDialogResult under request code 5; the recalculation dialog below uses
		// code 6 the same way.
		showCustomDialog(5, R.string.Wegpunkte_loeschen,
				R.string.Sollen_die_Wegpunkte_wirklich_geloescht_werden_, R.string.yes, R.string.no, true);
	}

	@Override
	public void confirmRouteRecalculation()
	{
		showCustomDialog(6, R.string.Route_neu_berechnen, R.string.Route_wirklich_neu_berechnen_,
				R.string.yes,
				R.string.no, true);
	}

	@Override
	public void onTextEntered(int requestCode, String text)
	{
	}

	@Override
	public boolean onDialogResult(int requestCode, DialogUtils.ResultType result, Intent args)
	{
		boolean handled = true;
		// Manual dialogs get the first chance; only results they leave unhandled reach the switch,
		// and unknown codes go to the parent.
		if (!ManualDialogs.handleManualResult(requestCode, result, args))
		{
			switch (requestCode)
			{
				case 5:
					if (result == DialogUtils.ResultType.POSITIVE)
					{
						RoutingMapFragment map = findRoutingFragment();
						if (map != null)
						{
							map.discardRoute();
						}
					}
					break;
				case 6:
					if (result == DialogUtils.ResultType.POSITIVE)
					{
						RoutingMapFragment map = findRoutingFragment();
						if (map != null)
						{
							map.refreshRoute();
						}
					}
					break;
				default:
					handled = super.onDialogResult(requestCode, result, args);
					break;
			}
		}

		return handled;
	}

	@Override
	public void onItemSelected(TourOrPoi item)
	{
		// Forwarded to whichever of the two fragments is found.
		RoutingMapFragment map = findRoutingFragment();
		if (map != null)
		{
			map.onItemSelected(item);
		}
		LocationPickerFragment poiFragment = findPoiFragment();
		if (poiFragment != null)
		{
			poiFragment.onItemSelected(item);
		}
	}

	@Override
	public void setCallbacks(MarkerFragment.MarkerCallbacks callbacks)
	{
		MarkerFragment map = findMapFragment();
		if (map != null)
		{
			map.setCallbacks(callbacks);
		}
	}

	@Override
	public MapController getMapController()
	{
		MarkerFragment map = findMapFragment();
		// Null until the fragment exists and its map holder reports the map ready, so callers must
		// handle null.
		return map != null && map.getMapHolder().isMapReady() ? map.getMapHolder() : null;
	}

	@Override
	public boolean isReady()
	{
		MarkerFragment map = findMapFragment();
		// Ready means the fragment is present and Google Play services are not missing.
		return map != null && !map.isGooglePlayMissing();
	}

	@Override
	public void showRoute(Route route)
	{
		MarkerFragment map = findMapFragment();
		if (map != null)
		{
			// A valid route is wrapped in Route2 to format the summary and details and to feed the
			// elevation button; an invalid one hides both instead.
			if (route.isValid())
			{
				Route2 route2 = new Route2(route);
				map.showInfoBar(getServices().getRouteFormatter().formatSummary(route2), "",
						getServices().getRouteFormatter().formatDetails(route2));
				map.showElevationButton(route2);
			}
			else
			{
				map.hideInfoBar();
				map.hideElevationButton();
			}
		}
	}

	@Override
	public void showPolyline(String encodedPolyline, PolylineOptions options)
	{
		MarkerFragment map = findMapFragment();
		if (map != null)
		{
			ArrowTrackOverlay trackOverlay = new ArrowTrackOverlay(encodedPolyline, options.getColor(), options.getPoints());
			// The encoded polyline string identifies the overlay, and removePolyline uses the same
			// string to take it off again.
			map.getOfflineStore().addOverlay(trackOverlay, true);
			map.getOfflineStore().update(false);
		}
	}

	@Override
	public void removePolyline(String encodedPolyline)
	{
		MarkerFragment map = findMapFragment();
		if (map != null)
		{
			map.getOfflineStore().removeOverlay(encodedPolyline);
		}
	}

	private RoutingMapFragment findRoutingFragment()
	{
		// Lookup by class; callers treat a null result as the fragment not being shown.
		return findDialog(RoutingMapFragment.class);
	}

	private MarkerFragment findMapFragment()
	{
		return findDialog(MarkerFragment.class);
	}

	private LocationPickerFragment findPoiFragment()
	{
		return findDialog(LocationPickerFragment.class);
	}
}
