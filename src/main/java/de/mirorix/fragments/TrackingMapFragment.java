/*
 * Shows a track recording on the map and drives the recording controls. The host activity supplies
 * track data through onTrackData, which starts a background RouteLoadTask. That task builds marker
 * and polyline options off the main thread and hands them back through progress codes, so the map
 * objects are created in onProgressUpdate and kept in the shared MapOverlays helper. Live
 * positions then arrive through onLocationUpdate, which extends the drawn polyline and now and
 * then rebuilds the arrow overlay. Button clicks go to the attached TrackingActivity, and
 * setRecordingState maps the recorder status to the buttons that are shown.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.maps.MapOverlays;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.overlay.ArrowTrackOverlay;
import de.mirorix.overlay.MapItemsController;
import de.mirorix.tracking.TrackRecorder.RecorderStatus;
import de.mirorix.tracking.TrackingActivity;
import de.mirorix.views.MapButton;

import java.util.ArrayList;
import java.util.Vector;

public class TrackingMapFragment extends BaseMapFragment implements PoiSelectionListener {

	// progress codes published by RouteLoadTask
	private static final int PROGRESS_TRACK_TEMPLATE_POLYLINE = 1;
	private static final int PROGRESS_MARKER = 2;
	private static final int PROGRESS_TRACK_POLYLINE = 3;

	/**
	 * Set in onAttach and cleared in onDetach; every click handler checks it for null, so clicks
	 * after detach do nothing.
	 */
	private TrackingActivity trackingActivity;
	private MapOverlays mapHelper;
	private ProgressBar progressBar;
	private MapButton startButton, pauseButton, resumeButton, stopButton;
	private ImageView addWaypointButton, addImageButton;
	/**
	 * Track length at the last arrow overlay rebuild; startLoading seeds it with the loaded
	 * track's length, so the 500-unit step in onLocationUpdate counts from there.
	 */
	private double lastTrackLength;
	/**
	 * Only one load runs at a time: onTrackData skips new data while this task is running, and
	 * onDestroyView cancels it.
	 */
	private RouteLoadTask routeLoadTask;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, because onDestroyView, onTrackData and the load task all
        // read and clear its markers and polylines.
        mapHelper = new MapOverlays(getContext());
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root of this view is later cast to RelativeLayout to host the record layer, so the
		// base layout must keep that root type.
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		DebugLog.logError(this.getClass(), "OnCreateView TrackingMapFragment");
		this.progressBar = (ProgressBar) mapView.findViewById(R.id.progressBarMap);

		// Record Buttons
		RelativeLayout recordButtonLayer = (RelativeLayout) inflater.inflate(R.layout.mapfragment_container_trackrecording_button_layer, container, false);
		// The add-image and add-waypoint buttons come from the base map layout, not the record
		// layer, and start disabled until onLocationUpdate sees the first recorded location.
		this.addImageButton = (ImageView) mapView.findViewById(R.id.btnAddImage);
		this.addImageButton.setVisibility(View.VISIBLE);
		this.addImageButton.setEnabled(false);
		this.addImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TrackingMapFragment.this.trackingActivity != null) {
					TrackingMapFragment.this.trackingActivity.addImage();
				}
			}
		});
		this.addWaypointButton = (ImageView) mapView.findViewById(R.id.btnAddWaypoint);
		this.addWaypointButton.setVisibility(View.VISIBLE);
		this.addWaypointButton.setEnabled(false);
		this.addWaypointButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TrackingMapFragment.this.trackingActivity != null) {
					TrackingMapFragment.this.trackingActivity.addWaypoint();
				}
			}
		});
		// The four record buttons live in the separately inflated layer, which is inflated without
		// attaching so it can be added to the map root below.
		this.startButton = (MapButton) recordButtonLayer.findViewById(R.id.btnTrackRecordStart);
		this.startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TrackingMapFragment.this.trackingActivity != null) {
					TrackingMapFragment.this.trackingActivity.startRecording();
				}
			}
		});
		this.pauseButton = (MapButton) recordButtonLayer.findViewById(R.id.btnTrackRecordPause);
		this.pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TrackingMapFragment.this.trackingActivity != null) {
					TrackingMapFragment.this.trackingActivity.pauseRecording();
				}
			}
		});
		this.resumeButton = (MapButton) recordButtonLayer.findViewById(R.id.btnTrackRecordResume);
		this.resumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resuming is the only action gated on checkGpsEnabled; the other buttons call the
				// activity directly.
				if (checkGpsEnabled()) {
					if (TrackingMapFragment.this.trackingActivity != null) {
						TrackingMapFragment.this.trackingActivity.resumeRecording();
					}
				}
			}
		});
		this.stopButton = (MapButton) recordButtonLayer.findViewById(R.id.btnTrackRecordStop);
		this.stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TrackingMapFragment.this.trackingActivity != null) {
					TrackingMapFragment.this.trackingActivity.onStopClicked();
				}
			}
		});

		// Draws the activity's current track right away; onTrackData does nothing until the map is
		// ready, so on a fresh view this call may have no effect and the track arrives later.
		if (trackingActivity != null) {
			onTrackData(trackingActivity.getTrack());
		}

		((RelativeLayout) mapView).addView(recordButtonLayer);

		return mapView;
	}

    @Override
    protected void onMapUpdated() {
        super.onMapUpdated();
        // Runs on every map update, but the tag check inside lets only the first run change the
        // logo.
        currentDateTime();
        // Buttons are synced with the recorder only while no markers are on the map, which is
        // before a route load has drawn anything.
        if (!mapHelper.hasMarkers()) {
            setRecordingState(trackingActivity.getRecorderStatus());
        }
    }


    @Override
	public void onDestroyView() {
		if (routeLoadTask != null) {
			// cancel(false) does not interrupt the background work, but the waypoint loop checks
			// isCancelled and stops publishing further markers.
			routeLoadTask.cancel(false);
		}
		// Removes everything drawn by the load task and by live updates, so a recreated view
		// starts empty.
		mapHelper.clear();
        DebugLog.logError(this.getClass(), "onDestroyView() removed markers");
		super.onDestroyView();
	}

    @Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Fails fast with a clearer message when the host is not a TrackingActivity.
			trackingActivity = (TrackingActivity) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement ITrackingActivity");
		}
	}

    @Override
	public void onDetach() {
		trackingActivity = null;
		super.onDetach();
	}

	@Override
	public void onTrackData(GPXTrack newTrackData) {
		if (getMapHolder().isMapReady()) {
			// A new load starts only with non-null data and when no earlier task is running or
			// that task was cancelled; data that arrives while a load runs is dropped, not queued.
			if (newTrackData != null && (routeLoadTask == null || routeLoadTask.getStatus() != AsyncTask.Status.RUNNING || routeLoadTask.isCancelled())) {
				// Clears old markers and polylines before the new task adds its own, so reloads
				// don't stack drawings.
				mapHelper.clear();
                DebugLog.logError(this.getClass(), "onNewTrackData()");
				routeLoadTask = new RouteLoadTask();
				routeLoadTask.startLoading(newTrackData);
			}
		}
	}

    public void setRecordingState(RecorderStatus currentStatus) {
        // The add buttons become enabled only when the activity is attached, its map tab is active
        // and the views exist.
        boolean isMapTabActive = (trackingActivity != null && trackingActivity.isMapTabActive()) && startButton !=null;
        switch (currentStatus) {
            case STOPPED:
                this.startButton.setVisibility(View.VISIBLE);
                this.pauseButton.setVisibility(View.GONE);
                this.resumeButton.setVisibility(View.GONE);
                this.stopButton.setVisibility(View.GONE);
                this.addImageButton.setVisibility(View.GONE);
                this.addWaypointButton.setVisibility(View.GONE);
                break;
            case STARTED:
                this.startButton.setVisibility(View.GONE);
                this.pauseButton.setVisibility(View.VISIBLE);
                this.resumeButton.setVisibility(View.GONE);
                this.stopButton.setVisibility(View.VISIBLE);
                this.addImageButton.setVisibility(View.VISIBLE);
                this.addWaypointButton.setVisibility(View.VISIBLE);
                this.addImageButton.setEnabled(isMapTabActive);
                this.addWaypointButton.setEnabled(isMapTabActive);
                break;
            // In PAUSED the add-image and add-waypoint buttons keep their current visibility; only
            // their enabled state follows the map tab.
            case PAUSED:
                this.startButton.setVisibility(View.GONE);
                this.pauseButton.setVisibility(View.GONE);
                this.resumeButton.setVisibility(View.VISIBLE);
                this.stopButton.setVisibility(View.VISIBLE);

                this.addImageButton.setEnabled(isMapTabActive);
                this.addWaypointButton.setEnabled(isMapTabActive);
                break;
            // Any other status leaves every button untouched.
            default:
                break;
        }
    }

	public void onLocationUpdate(GPXTrack observableItem, Vector<Location> observableItemState, Location newLocation) {
		// A state vector of exactly one location marks the first fix of the recording, which
		// enables adding images and waypoints; later calls leave these buttons as they are.
		if (observableItemState.size() == 1) {
			this.addImageButton.setEnabled(true);
			this.addWaypointButton.setEnabled(true);
		}

        // When this returns null, the overlay refresh below is skipped as well.
        Polyline polyline = this.mapHelper.extendPolyline(newLocation);
        // refresh the track overlay only every 500 length units
        if (polyline != null && (observableItem != null && observableItem.getLength() - lastTrackLength >= 500)) {
            // Example: a lastTrackLength of 1200 and a length of 1650 differ by 450, so nothing
            // happens; at 1700 the difference is 500, the overlay is rebuilt from the polyline's
            // points and colour under the track id, and 1700 becomes the new baseline.
            lastTrackLength = observableItem.getLength();
            MapItemsController mapItemsController = getOfflineStore();
            mapItemsController.addOverlay(new ArrowTrackOverlay(observableItem.getId(), polyline.getColor(), polyline.getPoints()), true);
            mapItemsController.refresh(false);
        }
    }


	// lifts the logo above the record button layer once
	private void currentDateTime() {
        // Posting defers the work until the view has been laid out, so the button layer's height
        // is measured rather than zero.
        getLogoView().post(new Runnable() {
            @Override
            public void run() {
                if (getLogoView().getTag() == null) {
					// Example: a layer 120 pixels high and an existing bottom margin of 16 give a
					// margin of 136; the tag set below keeps the margin from growing on every map
					// update.
					int buttonLayerHeight = ((View) startButton.getParent()).getHeight();
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLogoView().getLayoutParams();
					layoutParams.setMargins(0, 0, 0, buttonLayerHeight + layoutParams.bottomMargin);
					getLogoView().setLayoutParams(layoutParams);
                    getLogoView().setTag(true);
                }
            }
        });
    }

    /**
     * Each instance runs one load: startLoading stores the track and starts the task, the
     * background step publishes options, and the UI callbacks draw them and toggle the progress
     * bar.
     */
    private class RouteLoadTask extends AsyncTaskBase<Void, Object, Object> {

		private GPXTrack track;

		public void startLoading(GPXTrack track) {
			this.track = track;
			// Resets the live-update baseline, so overlay rebuilds in onLocationUpdate are
			// measured from the loaded length.
			lastTrackLength = this.track.getLength();
			startTask();
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Void... params) {
			return buildRoute(params);
		}

		protected Object buildRoute(Void... params) {
			mapHelper.setLastLocation(getLastLocation());
			String geometry = this.track.getGeometry();
			// Without a recorded geometry, no start marker, track polyline or waypoint markers are
			// published; only the template branch below may draw something.
			if (geometry != null) {
				MarkerOptions options = mapHelper.startMarkerOptions(track);
				publishProgress(PROGRESS_MARKER, options, null);
				PolylineOptions trackOptions = mapHelper.createTrackOptions(geometry, track.getPolylineColor());
				// The track id travels as the third value and becomes the id of the arrow overlay.
				publishProgress(PROGRESS_TRACK_POLYLINE, trackOptions, this.track.getId());

				ArrayList<GPXWaypoint> pois = this.track.getGpxItems();
				if(pois!=null) {
					// The loop also stops on cancellation, so a destroyed view receives no further
					// markers.
					for(int i=0; i<pois.size() && !isCancelled(); i++){
						GPXWaypoint poi = pois.get(i);
						options = mapHelper.waypointMarkerOptions(poi);
						publishProgress(PROGRESS_MARKER, options, null);
					}
				}
			}

			if (track.getGeometryTemplate() != null) {
				PolylineOptions options = mapHelper.createDefaultTrackOptions(track.getGeometryTemplate(), track.getGeometry() == null);
				// With no recorded geometry, the template is published as the main track, which
				// also moves the camera to its bounds; otherwise it is drawn as a template line
				// without moving the camera.
				if (track.getGeometry() == null) {
					publishProgress(PROGRESS_TRACK_POLYLINE, options, "geometryTemplate");
				} else {
					publishProgress(PROGRESS_TRACK_TEMPLATE_POLYLINE, options, "geometryTemplate");
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Values arrive as code, options and extra: the extra is the overlay id for polylines,
			// and for markers it is the object passed to addMarker, which is null in every call
			// here.
			switch ((Integer) values[0]) {
				case PROGRESS_TRACK_TEMPLATE_POLYLINE:
					PolylineOptions options = (PolylineOptions) values[1];
                    // Each polyline is drawn twice, as an arrow overlay in the offline store and
                    // as a map polyline registered in mapHelper.
                    getOfflineStore().addOverlay(new ArrowTrackOverlay((String) values[2], options.getColor(), options.getPoints()), true);
                    getOfflineStore().refresh(false);

					mapHelper.addPolyline(getMapHolder().addPolyline(options));
					break;
				case PROGRESS_TRACK_POLYLINE:
					options = (PolylineOptions) values[1];
                    getOfflineStore().addOverlay(new ArrowTrackOverlay((String) values[2], options.getColor(), options.getPoints()), true);
                    getOfflineStore().refresh(false);
					mapHelper.addPolyline(getMapHolder().addPolyline(options));
					// The camera moves only when mapHelper has bounds, and the call also passes
					// whether the track is saved offline.
					if (mapHelper.hasBounds()) {
						getMapHolder().moveCameraToBounds(mapHelper.getBounds(), track.isSavedOffline());
					}
					break;
				case PROGRESS_MARKER:
					mapHelper.addMarker(getMapHolder().addMarker((MarkerOptions) values[1]), (TourOrPoi) values[2]);
					break;
				default:
					break;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			progressBar.setVisibility(View.GONE);
			// After all progress is handled, the map centres on the first marker held by
			// mapHelper, if there is one.
			LatLng markerPosition = mapHelper.getFirstMarkerPosition();
			if (markerPosition != null) {
				getMapHolder().centerOn(markerPosition);
			}
		}
	}

}
