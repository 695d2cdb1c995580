/*
 * Shows a list of AR overlay items as markers on a Google map and, for the selected marker, an
 * info panel with its altitude, distance and coordinates. The map lives in a child
 * SupportMapFragment added in onActivityCreated. onResume requests it asynchronously, and
 * onMapReady stores it and calls updateMap, which sets up the map and redraws any stored peaks.
 * showPeaks may be called before the map exists: it keeps the list, and markers are built once the
 * map is ready. Markers are built in an AsyncTask, and selectedTitle survives rebuilds so the same
 * peak is highlighted again.
 */
package de.mirorix.ar;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.outdooractive.formatting.CoordinateText;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.BaseFragment;
import de.mirorix.location.LocationTracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MountainMapFragment extends BaseFragment implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback
{
	/**
	 * Null until onMapReady delivers a map, and set back to null whenever a fresh child map
	 * fragment is created.
	 */
	private GoogleMap map;

	private TextView altitudeView;

	private TextView distanceView;

	private TextView latitudeView;

	private TextView longitudeView;

	private BitmapDescriptor defaultIcon;
	private BitmapDescriptor highlightIcon;

	/**
	 * Chooses the marker icon pair in updateMap; read from the arguments in onCreate.
	 */
	private AugmentedReality.ArMode mode;

	/**
	 * List last passed to showPeaks, kept so updateMap can redraw it when the map becomes
	 * available or the fragment resumes.
	 */
	private List<ArOverlayItem> peaks;

	/**
	 * Markers currently on the map, in the order they were added. onMarkerClick searches it to
	 * give the previously selected marker its default icon back.
	 */
	private List<Marker> markers;

	/**
	 * Only the most recent marker build is tracked; showPeaks cancels it before starting another.
	 */
	private AsyncTask<Void, Void, List<MarkerOptions>> markerTask;

	/**
	 * Selection is matched by title equality, not by marker identity, so it survives markers being
	 * removed and re-created.
	 */
	private String selectedTitle = null;

	/**
	 * The mode is stored by enum name; onCreate turns it back with valueOf, so the name must match
	 * an ArMode constant.
	 */
	public static MountainMapFragment newInstance(final AugmentedReality.ArMode mode)
	{
		final MountainMapFragment fragment = new MountainMapFragment();
		final Bundle args = new Bundle();
		args.putString("armode", mode.name());
		fragment.setArguments(args);
		return fragment;
	}

	public MountainMapFragment()
	{
		// Required empty public constructor
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			// If the "armode" key is missing, getString returns null and valueOf throws; without
			// any arguments the mode falls back to PEAK_FINDER.
			mode = AugmentedReality.ArMode.valueOf(getArguments().getString("armode"));
		}
		else
		{
			mode = AugmentedReality.ArMode.PEAK_FINDER;
		}
		// Created here so that the AsyncTask callbacks and onMarkerClick always find a list.
		markers = new ArrayList<>();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		final View rootView = inflater.inflate(R.layout.mountain_map_fragment, container, false);

		altitudeView = (TextView) rootView
				.findViewById(R.id.textview_mountain_map_fragment_altitude);

		distanceView = (TextView) rootView
				.findViewById(R.id.textview_mountain_map_fragment_distance);

		latitudeView = (TextView) rootView
				.findViewById(R.id.textview_mountain_map_fragment_latitude);

		longitudeView = (TextView) rootView
				.findViewById(R.id.textview_mountain_map_fragment_longitude);

		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Don't add a new map after orientation change
		final FragmentManager fm = getChildFragmentManager();
		// The child fragment manager keeps the map fragment across configuration changes, so it is
		// looked up by tag and created only if absent.
		SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag("mapFragment");
		if (mapFragment == null)
		{
			// Clearing map makes onResume request the map of the newly added fragment.
			map = null;
			mapFragment = SupportMapFragment.newInstance();
			fm.beginTransaction()
					.add(R.id.mountain_map_fragment_container, mapFragment, "mapFragment").commit();
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Reset the private child fragment manager via reflection so it is recreated on the next attach
		try
		{
			// If the support Fragment class has no field of this name, or it cannot be set,
			// detaching throws a RuntimeException.
			final Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		}
		catch (final NoSuchFieldException e)
		{
			throw new RuntimeException(e);
		}
		catch (final IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Without a map yet, request it asynchronously; onMapReady continues the setup. This
		// relies on the fragment tagged "mapFragment" added in onActivityCreated.
		if (map == null)
		{
			DebugLog.logError(getClass(), "mMap was null");
			final SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager()
					.findFragmentByTag("mapFragment");

			fragment.getMapAsync(this);
		}
		else
		{
			// With a map already present, re-apply the settings and redraw the stored peaks.
			updateMap();
		}
	}

	@Override
	public void onMapReady(final GoogleMap googleMap)
	{
		// Check if we were successful in obtaining the map.
		if (googleMap == null)
		{
			DebugLog.logError(getClass(),
					"GoogleMap can't be obtained -> Google Play Services not installed.");
		}
		else
		{
			map = googleMap;
			updateMap();
		}
	}

	private void updateMap()
	{
		// Any other mode keeps whatever icons were set before.
		switch (mode)
		{
			case PEAK_FINDER:
				highlightIcon = BitmapDescriptorFactory
						.fromResource(R.drawable.mountain_highlighted);
				defaultIcon = BitmapDescriptorFactory.fromResource(R.drawable.mountain_foreground);
				break;
			case TOURORPOIS:
				highlightIcon = BitmapDescriptorFactory.fromResource(R.drawable.ar_eye_highlighted);
				defaultIcon = BitmapDescriptorFactory.fromResource(R.drawable.ar_eye_black);
				break;
			default:
				break;
		}
		// Location dots come from the shared LocationTracker rather than the map's own provider.
		map.setLocationSource(LocationTracker.getInstance());
		map.setMyLocationEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setCompassEnabled(true);
		map.setOnMarkerClickListener(this);
		// An empty or missing list leaves the map as it is.
		if (peaks != null && peaks.size() > 0)
		{
			showPeaks(peaks);
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (map != null)
		{
			map.clear();
		}
	}

	public void showPeaks(final List<ArOverlayItem> peaks)
	{
		this.peaks = peaks;
		// The list is stored even when nothing can be drawn yet, so a later updateMap picks it up.
		if (map != null && this.peaks != null && this.peaks.size() > 0)
		{
			if (markerTask != null)
			{
				// cancel(false) does not interrupt the running task. buildMarkerOptions checks
				// isCancelled for each item and returns null, and AsyncTask does not call
				// onPostExecute for a cancelled task.
				markerTask.cancel(false);
			}
			markerTask = new AsyncTask<Void, Void, List<MarkerOptions>>()
			{
				// Bounds start outside the valid ranges so the first peak sets both minimum and
				// maximum. One peak at 47.5, 11.0 gives min = max = (47.5, 11.0), a single-point
				// box.
				private double minLat = 81;
				private double maxLat = -81;
				private double minLon = 181;
				private double maxLon = -181;

				@Override
				protected List<MarkerOptions> doInBackground(final Void... params)
				{
					return buildMarkerOptions(params);
				}

				@Override
				protected void onPostExecute(final List<MarkerOptions> markerOptions)
				{
					addMarkersToMap(markerOptions);
				}

				@Override
				protected void onPreExecute()
				{
					// Runs on the UI thread before the background work, so old markers are gone
					// before the new ones are added.
					for (final Marker m : markers)
					{
						m.remove();
					}
					markers.clear();
					map.clear();
				}

				// Runs on a background thread and writes the bounds fields that addMarkersToMap
				// later reads on the UI thread. Altitude and distance are packed into the snippet
				// as "altitude,distance", for example "1234.0,5678.9", and showMarkerInfo parses
				// them back.
				protected List<MarkerOptions> buildMarkerOptions(final Void... params)
				{
					List<MarkerOptions> result = new ArrayList<MarkerOptions>();
					for (final ArOverlayItem peak : MountainMapFragment.this.peaks)
					{
						if (isCancelled())
						{
							result = null;
							break;
						}
						final double lat = peak.getLatitude();
						final double lon = peak.getLongitude();
						minLat = minLat > lat ? lat : minLat;
						maxLat = maxLat < lat ? lat : maxLat;
						minLon = minLon > lon ? lon : minLon;
						maxLon = maxLon < lon ? lon : maxLon;
						final MarkerOptions options = new MarkerOptions();
						options.title(peak.getTitle());
						options.position(new LatLng(lat, lon));
						options.icon(defaultIcon);
						options.snippet(Double.toString(peak.getAltitude()) + "," + Double.toString(peak.getDistance()));

						result.add(options);
					}
					return result;
				}

				protected void addMarkersToMap(final List<MarkerOptions> result)
				{
					if (!isCancelled() && result != null)
					{
						for (final MarkerOptions options : result)
						{
							final Marker marker = map.addMarker(options);
							// Re-highlights the previously selected peak after every rebuild and
							// refreshes its panel.
							if (selectedTitle != null && marker.getTitle().equals(selectedTitle))
							{
								showMarkerInfo(marker);
							}
							markers.add(marker);
						}
						// Fits the camera to the box around all peaks, with 40 pixels of padding.
						map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
								new LatLng(minLat, minLon), new LatLng(maxLat, maxLon)), 40));
					}
				}
			};
			markerTask.execute();
		}
	}

	/**
	 * Takes effect only at the next marker build, when a marker with this title is added.
	 */
	public void setSelectedTitle(final String title)
	{
		selectedTitle = title;
	}

	/**
	 *
	 * @param marker
	 *            the marker that we show information for
	 */
	private void showMarkerInfo(final Marker marker)
	{
		// Show informative panel on first marker click
		final LinearLayout infoPanel = (LinearLayout) altitudeView.getParent();
		if (infoPanel.getVisibility() == View.GONE)
		{
			final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(final Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(final Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(final Animation animation)
				{
				}
			});
			infoPanel.setVisibility(View.VISIBLE);
			infoPanel.startAnimation(anim);
		}
		// Stores the title so the next click or rebuild can find this marker again.
		marker.setIcon(highlightIcon);
		selectedTitle = marker.getTitle();
		// Altitude is truncated to whole units before formatting: a snippet "1234.7,5000.0" shows
		// altitude 1234.
		final int altitude = (int) Double
				.parseDouble(marker.getSnippet().split(",")[0]);
		final double distance = Double.parseDouble(marker.getSnippet().split(",")[1]);
		altitudeView.setText(getFormatters().getAltitudeFormatter().format((double) altitude));
		distanceView.setText(getFormatters().getDistanceFormat().format(distance));
		CoordinateText coords = getFormatters().getCoordinateFormat().format(
				marker.getPosition().latitude, marker.getPosition().longitude);
		latitudeView.setText(coords.getLatitudeText());
		longitudeView.setText(coords.getLongitudeText());
		try
		{
			// Cuts the title at its last "(", so "Peak (1234 m)" becomes "Peak " with its trailing
			// space. Errors from setTitle are only printed.
			setTitle(marker.getTitle().contains("(") ? marker.getTitle().substring(0, marker.getTitle().lastIndexOf("(")) : marker.getTitle());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onMarkerClick(final Marker marker)
	{
		// Only the first marker whose title matches the old selection gets its default icon back.
		if (selectedTitle != null)
		{
			for (final Marker m : markers)
			{
				if (m.getTitle().equals(selectedTitle))
				{
					m.setIcon(defaultIcon);
					break;
				}
			}
		}
		showMarkerInfo(marker);
		// Returning true consumes the click, so the map shows neither its default info window nor
		// its default camera move.
		return true;
	}
}
