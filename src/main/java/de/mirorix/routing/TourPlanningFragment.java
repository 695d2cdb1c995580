/*
 * Runs the background work of tour planning: loading activity details from LocalStore, routing,
 * and saving. Each job goes through its own TaskManager. setRetainInstance keeps the fragment, and
 * with it these managers, across host recreation. onAttach reconnects callbacks to the new host
 * and onDetach disconnects them. Results and progress reach the host through TourPlanningListener.
 */
package de.mirorix.routing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.DialogAsyncTask;
import de.mirorix.framework.TaskCallback;
import de.mirorix.framework.TaskManager;
import de.mirorix.images.RoutingRequest;
import de.mirorix.routing.TourPlanningListener.TourAction;
import de.mirorix.tourplanner.ActivityData;
import de.mirorix.tourplanner.LocalStore;

public class TourPlanningFragment extends Fragment {

	private TaskManager<String, ActivityData> detailsTasks;

	private TaskManager<RoutingRequest, RoutingRequest> saveTasks;

	private TaskManager<RoutingRequest, RoutingRequest> calcTasks;

	TourPlanningListener listener;
	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the lazily created TaskManagers alive across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			listener = (TourPlanningListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement ITourPlanningActionListener");
		}

		try {
			activity = (Activity) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " has to extend from Activity");
		}

		// connect ui components to task callbacks
		getDetailsTasks().attach(createDetailsCallback());

		// A save that is still running after reattachment reports with TourAction.NONE rather than
		// the action given to saveTour.
		getCalcTasks().attach(createSaveCallback(TourAction.NONE));
	}

	@Override
	public void onDetach() {
		listener = null;

		// Disconnect receivers from all tasks
		getDetailsTasks().detach();
		getCalcTasks().detach();

		super.onDetach();
	}

	public void loadTourDetails(String storeId) {
		getDetailsTasks().setTask(new DialogAsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				return loadDetails((String[])params);
			}

			protected ActivityData loadDetails(String... params) {
				// The context is fetched when the task runs, and params[0] is the store id passed
				// to execute below.
				return new LocalStore(TourPlanningFragment.this.getContext()).load(params[0]);
			}
		});

		getDetailsTasks().execute(createDetailsCallback(), new String[]{storeId});
	}

	public void publishTour(RoutingRequest tour) {
		// There are three outcomes: no title disables publishing and selects the publish action,
		// complete publish info enables publishing, and anything else disables publishing and
		// marks the action disabled.
		if (!tour.hasTitle()) {
			if (listener != null) {
				listener.setPublishEnabled(false);
				listener.onActionSelected(TourAction.PUBLISH_TOUR);
			}

		} else if (tour.hasPublishInfo() && tour.getPublishInfo().isComplete()) {
			if (listener != null) {
				listener.setPublishEnabled(true);
			}

		} else {
			if (listener != null) {
				listener.setPublishEnabled(false);
				listener.onActionDisabled(TourAction.PUBLISH_TOUR);
			}
		}
	}

	/**
	 * The checks run in order and the first match wins. For example, a tour with a title and
	 * changes, not published and not needing routing, reaches the final branch and is saved with
	 * nextAction.
	 */
	public void saveTour(RoutingRequest tour, TourAction nextAction) {
		if (tour == null) {
			if (listener != null) {
				listener.showMessage(R.string.Beim_Laden_der_Daten_trat_ein_Fehler_auf_);
			}

		} else if (!tour.hasTitle()) {
			if (listener != null) {
				listener.onActionSelected(TourAction.SAVE_TOUR);
			}

		} else if (!tour.hasChanges()) {
			if (listener != null) {
				listener.onActionHidden(TourAction.SAVE_TOUR);
			}

		} else if (tour.isPublished() && (!tour.hasTitle() || !tour.hasPublishInfo() || !tour.getPublishInfo().isComplete())) {
			if (listener != null) {
				listener.showMessage(R.string.Veroeffentlichen_ist_nach_Eingabe_von_Titel_moeglich_);
			}

		} else if (tour.needsRouting()) {

			getSaveTasks().setTask(new BasketStore());
			getSaveTasks().execute(createCalcCallback(), new RoutingRequest[]{tour});

		} else {

			getCalcTasks().setTask(new SaveTourTask(activity));
			getCalcTasks().execute(createSaveCallback(nextAction), new RoutingRequest[]{tour});
		}
	}

	private TaskManager<String, ActivityData> getDetailsTasks() {
		if (detailsTasks == null) {
			detailsTasks = new TaskManager<>();
		}

		return detailsTasks;
	}

	private TaskManager<RoutingRequest, RoutingRequest> getSaveTasks() {
		if (saveTasks == null) {
			saveTasks = new TaskManager<>();
		}

		return saveTasks;
	}

	private TaskManager<RoutingRequest, RoutingRequest> getCalcTasks() {
		if (calcTasks == null) {
			calcTasks = new TaskManager<>();
		}

		return calcTasks;
	}

	private TaskCallback<ActivityData> createDetailsCallback() {
		return new ActivityDetailsCallback(this, R.string._Wird_geladen_____, R.string.Keine_Einstellungen_zur_Aktivitaet_);
	}

	private TaskCallback<RoutingRequest> createCalcCallback() {
		return new RouteCalculationCallback(this, R.string._Ihre_Route_wir_berechnet___, R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_);
	}

	private TaskCallback<RoutingRequest> createSaveCallback(final TourAction nextAction) {
		// An error resource of 0 means TourCallback shows no error toast.
		return new TourCallback<RoutingRequest>(R.string._Wird_gespeichert____, 0) {

			@Override
			public void onResult(RoutingRequest result) {
				if (listener != null) {
					listener.showToast(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_);
					listener.onTourSaveRequested(result, nextAction);
				}
			}
		};
	}

	/**
	 * This inner class reads the fragment's current listener on each call, and the null checks
	 * cover callbacks that arrive while no host is attached.
	 */
	abstract class TourCallback<T> implements TaskCallback<T> {
		private int progressRes;
		private int errorRes;

		public TourCallback(int progressRes, int errorRes) {
			this.progressRes = progressRes;
			this.errorRes = errorRes;
		}

		@Override
		public void onError() {
			if (listener != null && errorRes > 0) {
				listener.showToast(errorRes);
			}
		}

		@Override
		public void onStart() {
			if (listener != null) {
				listener.showProgress(progressRes);
			}
		}

		@Override
		public void onFinish() {
			if (listener != null) {
				listener.onLoadingFinished();
			}
		}
	}
}
