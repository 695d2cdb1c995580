package de.mirorix.ar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;
import com.outdooractive.framework.navigation.DetailNavigator;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.Connectivity;
import de.mirorix.location.LocationTracker;
import de.mirorix.objects.TourOrPoiParcelable;
import de.mirorix.actions.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera view with an overlay of items; in peak-finder mode a map fragment replaces it while the
 * device points down.
 */
public class AugmentedReality extends SensorActivity implements DialogInterface.OnDismissListener,
		FragmentManager.OnBackStackChangedListener, View.OnTouchListener {

	public static boolean showDebugOverlay = false;
	public static boolean forceLocationUpdates = false;

	public static enum ArMode {
		PEAK_FINDER,
		TOURORPOIS
	}

	/** fragment shown as background, receives the touch events */
	private VisibilityFragment cameraFragment;
	/** fragment showing the peak map overlay */
	private MountainMapFragment peakFragment;
	/** progress dialog used while waiting for gps and while loading the items */
	private ProgressDialog progressDialog;

	/** data source which provides a list of overlay items for a given location */
	private AbstractPeakSource dataSource;
	/** flag which is true while the map overlay is visible */
	private boolean overlayShown = false;
	/** flag which is true while the peakfinder overlay is used, either by showing or by hiding */
	private boolean peakFinderActive = false;
	/** timestamp since the pitch is at or below the overlay threshold */
	private long pitchUpSince = -1;
	/** timestamp since the pitch is above the overlay threshold */
	private long pitchDownSince = -1;

	/** true if the view is dragged at the moment */
	private boolean dragging = false;
	/** touch position when dragging started */
	private PointF dragOrigin = new PointF();

	/** asynctask for loading the overlay items in the background without blocking the UI thread */
	private AsyncTaskBase<Void, Void, Void> loadTask = null;

	/** value describing the mode in which the ar overlay should be started */
	private ArMode mode = ArMode.PEAK_FINDER;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showMessage2(R.layout.augmented_reality_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// determine mode
		mode = getIntent().hasExtra("armode") ? ArMode.valueOf(getIntent().getStringExtra("armode")) : ArMode.PEAK_FINDER;

		// create overlay fragment
		if (mode == ArMode.PEAK_FINDER) {
			peakFragment = MountainMapFragment.newInstance(mode);
			// Starts true, so the tilt logic in onSensorChanged stays idle until the GPS progress
			// dialog is dismissed and onDismiss clears it.
			peakFinderActive = true;
		}

		// add camera fragment
		cameraFragment = new VisibilityFragment();
		cameraFragment.setTouchListener(this);
		getSupportFragmentManager().beginTransaction().add(R.id.augmented_reality_fragmentcontainer, cameraFragment).commit();

		// set menu / texts
		setToolbarTitle("");
		hideActionBar();

		// listen to backstack to update menu items
		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// do not block data loading if we're called a second time
		if (dataSource == null) {
			if (Connectivity.hasNetworkConnection(this)) {

				// check if gps is enabled
				if (LocationTracker.getInstance().isGpsEnabled()) {
					progressDialog = ProgressDialog.show(this, "", getString(R.string._GPS_wird_abgefragt___), true, true,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									finish();
								} // onCancel()
							});
					progressDialog.setOnDismissListener(this);
				}
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.logError(getClass(), "Activity destroyed");
		ArRegistry.clear();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		super.onSensorChanged(event);

		// Both sensors drive the view matrix, so the touch view is redrawn on either.
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD || event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// redraw the touch view of the camera fragment
			if (cameraFragment != null && cameraFragment.getTouchView() != null) {
				cameraFragment.getTouchView().postInvalidate();
			}

			// While the peak finder was opened by a tap or is still waiting, tilt must not push or
			// pop the map again.
			if (peakFragment == null || peakFinderActive)
				return;

			// if the orientation is pointing down and the overlay is hidden, attach the fragment
			if (!overlayShown && Geometry.getPitch() <= -70) {
				pitchDownSince = -1;
				if (pitchUpSince == -1)
					pitchUpSince = System.currentTimeMillis();
				else if (pitchUpSince + 500 < System.currentTimeMillis()) {
					peakFragment.setSelectedTitle((String) null);
					getSupportFragmentManager().beginTransaction().replace(R.id.augmented_reality_fragmentcontainer, peakFragment)
							.addToBackStack(null).commit();
					overlayShown = true;
					showActionBar();
				}
			}
			// if the orientation is pointing up and the overlay is currently displayed, remove the fragment
			else if (overlayShown && Geometry.getPitch() > -70) {
				pitchUpSince = -1;
				if (pitchDownSince == -1)
					pitchDownSince = System.currentTimeMillis();
				else if (pitchDownSince + 500 < System.currentTimeMillis()) {
					DebugLog.logError(getClass(), "replacing mapfragment");
					getSupportFragmentManager().popBackStack();
					overlayShown = false;
					hideActionBar();
				}
			} else {
				pitchUpSince = -1;
				pitchDownSince = -1;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed;
		if (event.getPointerCount() == 1) {
			// handle drag + drop to rotate and select
			if (!dragging && event.getAction() == MotionEvent.ACTION_DOWN) {
				// check if the touch point is associated with an object
				for (ArOverlayItem item : ArRegistry.getItems()) {
					// A tap on an item selects it instead of starting a drag, and the event is
					// reported as not consumed.
					if (item.contains(event.getX(), event.getY())) {
						onItemSelected(item);
						return false;
					}
				}
				dragging = true;
				dragOrigin.x = event.getRawX();
				dragOrigin.y = event.getRawY();
				return dragging || super.onTouchEvent(event);
			} else if (dragging && event.getAction() == MotionEvent.ACTION_MOVE) {
				if (cameraFragment != null && cameraFragment.getTouchView() != null) {
					// Rotates by the raw screen delta since the last event, then moves the origin
					// so the next move adds only new motion.
					cameraFragment.getTouchView().rotateBy(event.getRawX() - dragOrigin.x, event.getRawY() - dragOrigin.y);
					dragOrigin.x = event.getRawX();
					dragOrigin.y = event.getRawY();
				}
			} else if (dragging && event.getAction() == MotionEvent.ACTION_UP) {
				if (cameraFragment != null && cameraFragment.getTouchView() != null) {
					cameraFragment.getTouchView().rotateBy(event.getRawX() - dragOrigin.x, event.getRawY() - dragOrigin.y);
				}
				dragging = false;
			}
		}
		consumed = dragging || super.onTouchEvent(event);
		return consumed;
	}

	@Override
	protected void handleLocation(Location location) {
		super.handleLocation(location);

		// only add gps items if the current location is sufficient
		if (location.hasAltitude()) {
			if (cameraFragment != null) {
				cameraFragment.setAltitudeText(location.getAltitude());
			}

			if (dataSource == null) {
				// The source is chosen once on the first usable fix and kept for later fixes.
				switch (mode) {
					case TOURORPOIS:
						final ArrayList<TourOrPoiParcelable> parcelables = getIntent().getParcelableArrayListExtra("ar_tourorpois");
						dataSource = new TourOrPoiDataSource(this, parcelables);
						break;
					case PEAK_FINDER:
						dataSource = new PeakListLoader(this);
						break;
				}
			}
			// Also guards reads from the load thread, which uses dataSource outside this block.
			synchronized (dataSource) {
				boolean isvalid;
				isvalid = dataSource.updateLocation(location);
				// updateLocation returning false means no reload is needed for this fix.
				if (!isvalid) {
					return;
				}
				// do not start a new load while the previous one is still running
				if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
					return;

				loadTask = new AsyncTaskBase<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						// The old items are kept so they can be removed from ArRegistry after
						// getItems has built the new list.
						List<ArOverlayItem> previousPeaks = null;
						if (dataSource.getItemCount() > 0) {
							previousPeaks = dataSource.getItems();
							dataSource.clearItems();
						}

						final List<ArOverlayItem> peakList = dataSource.getItems();

						if (previousPeaks != null) {
							ArRegistry.removeItems(previousPeaks);
						}
						ArRegistry.addItems(peakList);
						if (peakFragment != null) {
							peakFragment.showPeaks(peakList);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// hide progress
						if (progressDialog != null && progressDialog.isShowing()) {
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					protected void onPreExecute() {
						// start progress
						if (dataSource.getItemCount() == 0 && (progressDialog == null || !progressDialog.isShowing())) {
							progressDialog = ProgressDialog.show(
									AugmentedReality.this,
									"",
									getString(mode == ArMode.PEAK_FINDER ? R.string._Gipfel_werden_geladen_____
											: R.string._Wird_geladen_____), true, true, new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface arg0) {
											finish();
										} // onCancel()
									});
							progressDialog.setOnDismissListener(AugmentedReality.this);
						}
					} // onPreExecute()

				};
				loadTask.start();

			} // synchronized(data source)
		}// has altitude

	}

	/**
	 * Handles selection of an item drawn in an overlay. If an item was selected in tourorpoi mode, its details are opened.
	 * If the item was selected in peakfinder mode, the map overlay is shown.
	 * 
	 * @param item
	 *            the item that was selected
	 */
	protected void onItemSelected(ArOverlayItem item) {
		// react differently depending on ar mode
		switch (mode) {
			case TOURORPOIS:
				if (item instanceof TourOrPoiItem) {
					final TourOrPoiItem tourOrPoiItem = (TourOrPoiItem) item;
					final String tourOrPoiId = tourOrPoiItem.getTourOrPoiId();
					Intent intent = new Intent();
					intent.putExtra("objectId", tourOrPoiId);
					DetailNavigator.openDetails(this, intent);
					finish();
				}
				break;
			case PEAK_FINDER:
				// set the peak title and show the map overlay on touch event
				peakFinderActive = true;
				overlayShown = true;
				peakFragment.setSelectedTitle(item.getTitle());
				getSupportFragmentManager().beginTransaction().replace(R.id.augmented_reality_fragmentcontainer, peakFragment)
						.addToBackStack(null).commit();
				showActionBar();
				break;
		} // switch
	} // onItemSelected()

	@Override
	public void onBackStackChanged() {
		// change menu items depending on backstack state and history
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			setToolbarTitle("");
			hideActionBar();
			peakFinderActive = false;
			overlayShown = false;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// reset the peak finder flag once the progress dialog is closed
		peakFinderActive = false;
	}

	@Override
	public void onBackPressed() {
		// Only a map opened by the peak finder is popped; otherwise Back leaves the activity.
		if (peakFinderActive && getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}
}
