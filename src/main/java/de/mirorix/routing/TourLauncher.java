/*
 * Builds a tour Intent on a LoadTourTask and starts it with startActivityForResult. A new tour
 * passes no parameters, while editing passes the tour id as the only parameter. Each launcher
 * attaches its ResultListener before calling execute, and a failed load shows a toast through the
 * application context.
 */
package de.mirorix.routing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.MyApplication;
import de.mirorix.deeplink.TourIntentBuilder;
import de.mirorix.framework.DialogAsyncTask;
import de.mirorix.framework.ResultListener;
import de.mirorix.objects.DetailedTourOrPoi;

import com.outdooractive.concurrent.tasks.Toaster;
import com.outdooractive.framework.navigation.DetailNavigator;
import com.outdooractive.framework.util.StringUtils;

/**
 * helps to load a tour and start the resulting Intent
 * 
 */
public class TourLauncher {

	public static void loadTourForResult(final Activity activity) {
		LoadTourTask loader = new LoadTourTask(activity);

		loader.attach(activity, new ResultListener<Intent>() {

			@Override
			public void onResult(Intent result) {
				// Request code 435 lets the caller's onActivityResult tell this launch apart from
				// the edit launch, which uses 433.
				activity.startActivityForResult(result, 435);
			}

			@Override
			public void onError() {
				if (activity != null) {
					Toaster.show(MyApplication.getAppContext(), R.string.Beim_Laden_der_Daten_trat_ein_Fehler_auf_);
				}
			}
		});

		// An empty parameter array sends buildIntent down its no-id branch.
		loader.execute(new String[0]);
	}

	/**
	 * Needs all four conditions: planner enabled, the user's own tour, a non-empty activity id,
	 * and a parent that is not itself a TourPlanningListener. The checks short-circuit, so
	 * detailedTourPoi is only dereferenced when the planner is enabled.
	 */
	public static boolean canEditTour(Activity parentActivity, DetailedTourOrPoi detailedTourPoi) {
		return AppConfig2.isTourPlannerEnabled() &&
				detailedTourPoi.isOwnTour() &&
				StringUtils.isNotEmpty(detailedTourPoi.getActivityId()) &&
				!(parentActivity instanceof TourPlanningListener);
	}

	public static void openEditTour(final Activity activity, DetailedTourOrPoi detailedTourPoi) {
		LoadTourTask loader = new LoadTourTask(activity);

		loader.attach(activity, new ResultListener<Intent>() {

			@Override
			public void onResult(Intent result) {
				// The editor is started before DetailNavigator.close and finish run, so the launch
				// comes from a still-running activity.
				activity.startActivityForResult(result, 433);

				DetailNavigator.close(activity);

				// finish the current activity
				activity.finish();
			}

			@Override
			public void onError() {
				if (activity != null) {
					Toaster.show(MyApplication.getAppContext(), R.string.Beim_Laden_der_Daten_trat_ein_Fehler_auf_);
				}
			}
		});

		loader.execute(new String[]{detailedTourPoi.getId()});
	}

	private static class LoadTourTask extends DialogAsyncTask {
		private Context context;

		public LoadTourTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The cast works only because each caller passes a String[] as the whole argument
			// array.
			return buildIntent((String[])params);
		}

		protected Intent buildIntent(String... params) {
			TourIntentBuilder builder = new TourIntentBuilder();
			return
					(params != null && params.length > 0) ?
							builder.createIntent(context, params[0]) :
							builder.createIntent(context);
		}
	}
}
