/*
 * Edits the basic data of a RoutingRequest: its title, the publish switch and the chosen activity.
 * It also shows summary labels for waypoints and the map. onResume calls bindTour to push the tour
 * into the views, and onPause and onSaveInstanceState call collectTour to copy the title back, so
 * the RoutingRequest held in the tour field is the shared state. Clicks are forwarded to the host,
 * which must implement TourPlanningListener.
 */
package de.mirorix.routing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.outdooractive.framework.views.ListButton;
import com.outdooractive.framework.views.ContentView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.fragments.BaseFragment;
import de.mirorix.images.RoutingRequest;
import de.mirorix.tourplanner.Activity2;
import de.mirorix.tourplanner.ActivityTree;
import de.mirorix.views.DialogFactory;

public class TourMainFragment extends BaseFragment {

	private TourPlanningListener listener;

	private RoutingRequest tour;

	private EditText titleEdit;

	private Switch publishSwitch;

	private ActivityTree activityCatalog;

	private ListButton activityButton;

	private TextView waypointsView;

	private TextView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A saved state takes priority, and the fragment arguments are read only on first
		// creation. If the saved bundle lacks "tour", tour stays null and the arguments are not
		// consulted.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}

		if (savedInstanceState != null) {
			tour = savedInstanceState.getParcelable("tour");
		}

		ContentView cv = ContentView.inflate(R.layout.fragment_tourplanning_main, inflater, container);

		titleEdit = cv.findEditText(R.id.fragment_tourplanning_main_title_edit);

		publishSwitch = (Switch) cv.findView(R.id.fragment_tourplanning_publish_switch);
		// The switch is shown only when both community and tour creation are enabled.
		publishSwitch.setVisibility(AppConfig2.hasCommunity() && AppConfig2.canCreateTours() ? View.VISIBLE : View.GONE);
		
		activityButton = (ListButton) cv.findView(R.id.fragment_tourplanning_main_activity);

		if (tour != null) {
			activityCatalog = tour.getActivityTree();

			// With one activity or fewer there is nothing to choose, so the button and its
			// separator are hidden.
			if (activityCatalog.getActivityCount() <= 1) {
				cv.findView(R.id.fragment_tourplanning_main_activity_separator).setVisibility(View.GONE);
				activityButton.setVisibility(View.GONE);

			} else {
				activityButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onActivityConfigured(activityCatalog);
						}
					}
				});
			}
		}

		ListButton wayOptionsButton = (ListButton) cv.findView(R.id.fragment_tourplanning_main_open_wayoptions);

		wayOptionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onLayerChanged();
				}
			}
		});

		waypointsView = (TextView) cv.findView(R.id.fragment_tourplanning_main_open_waypoints);

		waypointsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.openWaypoints();
				}
			}
		});

		mapView = (TextView) cv.findView(R.id.fragment_tourplanning_main_open_map);

		mapView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.openMap();
				}
			}
		});

		return cv.getView();
	}

	@Override
	public void onPause() {
		// The typed title is copied into the tour before the fragment pauses.
		collectTour();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		bindTour(tour);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host Context must implement TourPlanningListener, otherwise attaching fails with
			// a ClassCastException.
			listener = (TourPlanningListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement ITourPlanningActionListener");
		}
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Collecting first means the saved parcel carries the latest typed title.
		RoutingRequest tour = collectTour();

		if (tour != null) {
			outState.putParcelable("tour", tour);
		}
	}

	/**
	 * Copies only the title back from the views and returns the same RoutingRequest instance it
	 * mutated. If the view or the tour is missing, nothing is copied.
	 */
	public RoutingRequest collectTour() {
		if (tour != null && titleEdit != null) {
			tour.setTitle(titleEdit.getText().toString());
		}

		return tour;
	}

	/**
	 * Does nothing until onCreateView has run and a tour is given. The publish listener is removed
	 * around setChecked so a programmatic update does not trigger onPublishToggled.
	 */
	public void bindTour(RoutingRequest tourRequest) {
		if (titleEdit != null && tourRequest != null) {
			tour = tourRequest;

			titleEdit.setText(tour.getTitle());

			clearPublishListener();

			publishSwitch.setChecked(tour.isPublished());

			bindPublishListener();

			final String activityId = tour.getActivityId();
			// Takes activityCatalog from the tour when no tour was present at creation.
			if (activityCatalog == null) {
				activityCatalog = tour.getActivityTree();
			}
			// findByIdOrDefault may return null, and in that case the button keeps its previous
			// text and icon.
			Activity2 activity = activityCatalog.findByIdOrDefault(activityId);

			if (activity != null) {
				activityButton.setText(activity.getName());
				activityButton.setIcon(DialogFactory.getInstance(), activity.getIcon());
			}

			// For example, a count of 3 gets a formatted waypoint label, while 0 falls back to the
			// plain "Wegpunkte" string.
			if (tour.getWaypointCount() > 0) {
				waypointsView.setText(getFormatter().getRouteFormatter().formatWaypointCount(tour.getWaypointCount()));

			} else {
				waypointsView.setText(R.string.Wegpunkte);
			}

			Route route = tour.getRoute();

			if (route.hasGeometry()) {
				Route2 route2 = new Route2(route);

				mapView.setText(getFormatter().getRouteFormatter().formatMapButtonLabel(route2));

			} else {
				mapView.setText(R.string.Karte);
			}
		}
	}

	/**
	 * Writes the flag into both the switch and the request with the listener removed. It is a
	 * no-op when there is no tour.
	 */
	public void setPublish(boolean publish) {
		RoutingRequest request = collectTour();

		if (request != null) {
			clearPublishListener();

			publishSwitch.setChecked(publish);
			request.setPublished(publish);

			bindPublishListener();
		}
	}

	private void bindPublishListener() {
		publishSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onPublishToggled(isChecked);
			}
		});
	}

	private void clearPublishListener() {
		publishSwitch.setOnCheckedChangeListener(null);
	}

	private void onPublishToggled(boolean isChecked) {
		// Unchecking clears the flag directly. Checking does not write the flag here and instead
		// hands the collected tour to onTourUpdated.
		if (!isChecked) {
			setPublish(false);
		} else {
			listener.onTourUpdated(collectTour());
		}
	}
}
