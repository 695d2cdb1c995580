/*
 * Starts the track recording screens, turns a finished recording into a stored track and picks an
 * activity type for it. startTracking, startTrackingOrDetails and startTrackingWithGeometry each
 * launch TrackingTabActivity with different extras; the last one first loads the tour's encoded
 * geometry in a DialogAsyncTask. saveTrack sends a recorded GPXTrack one of two ways: straight to
 * the MYTRACKS basket plus ApiTrackSync, or through finishTrack. finishTrack fills in workflow
 * state, images, elevation, activity, GeoJSON and an HTML description from buildTrackDescription,
 * then adds the track to the basket. openMenuTree loads the default activity menu in a background
 * task and opens GroupedMenuActivity for a single selection.
 */
package de.mirorix.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import de.mirorix.activities.BaseActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.GroupedMenuActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.ApiTrackSync;
import de.mirorix.api.BasketHelper;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.MyApplication;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.format.AppServices;
import de.mirorix.format.TimeFormatter;
import de.mirorix.framework.DialogAsyncTask;
import de.mirorix.framework.ResultListener;
import de.mirorix.framework.TaskCallback;
import de.mirorix.image.ElevationHelper;
import de.mirorix.maps.OoiLayerInfo;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.Images;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.sync.GeoJsonBuilder;
import de.mirorix.tourplanner.Activity2;
import de.mirorix.tourplanner.ActivityTree;
import de.mirorix.tourplanner.LocalStore;

import com.outdooractive.config.TileCacheConfig;
import com.outdooractive.concurrent.tasks.Toaster;
import com.outdooractive.framework.menu.MenuTreeNode;
import com.outdooractive.framework.util.StringUtils;

public class TrackingHelper {

	/**
	 * Opens the tracking screen with no extras, using request code 435 so its result can be told
	 * apart from the launch in startTrackingOrDetails, which uses 433.
	 */
	public static void startTracking(Activity activity) {
		Intent iTrack = new Intent(activity, TrackingTabActivity.class);
		activity.startActivityForResult(iTrack, 435);
	}

	/**
	 * Opens the details view if the ooi has an icon name, else starts the tracking activity with the given ooi.
	 */
	public static void startTrackingOrDetails(final Activity activity, TourOrPoi ooi) {
		if (StringUtils.hasText(ooi.getIconName())) {
			DetailsTabActivity.open(activity, ooi);
		} else {
			// Without an icon name, the whole ooi goes under the "ooi" extra with its title as
			// header text, and the tracking screen starts for result with request code 433.
			Intent iTrack = new Intent(activity, TrackingTabActivity.class);
			ActivityHelper.putHeaderText(iTrack, ooi.getTitle());
			iTrack.putExtra("ooi", ooi);
			activity.startActivityForResult(iTrack, 433);
		}
	}

	/**
	 * A tour is trackable only if both coordinates are non-zero, it is a tour and AppConfig2
	 * enables the track recorder. A coordinate of exactly zero fails the check: latitude 47.6 with
	 * longitude 0 returns false.
	 */
	public static boolean isTrackable(DetailedTourOrPoi ooi) {
		return ooi.getLatitude() != 0 && ooi.getLongitude() != 0 && ooi.isTour() && AppConfig2.hasTrackRecorder();
	}

	/**
	 * Loads the tour's encoded geometry in a DialogAsyncTask, then starts the tracking screen with
	 * it as a template. Unlike the other launchers this uses startActivity, so no result comes
	 * back to the caller.
	 */
	public static void startTrackingWithGeometry(final Activity activity, final DetailedTourOrPoi ooi) {
		/**
		 * Load geometry AsyncTask.
		 */
		final DialogAsyncTask<DetailedTourOrPoi, String> loadEncodedGeometryTask = new DialogAsyncTask<DetailedTourOrPoi, String>() {
			@Override
			protected String doInBackground(DetailedTourOrPoi... tourOrPois) {
				// Only the first argument is read; execute(ooi) passes exactly one.
				return tourOrPois[0].getEncodedGeometry();
			}
		};

		loadEncodedGeometryTask.attach(activity, new ResultListener<String>() {
			@Override
			public void onError() {
				// On failure nothing is launched; the user only sees a toast.
				Toaster.show(activity, R.string.Beim_Laden_der_Daten_trat_ein_Fehler_auf_);
			}

			@Override
			public void onResult(String encodedGeometry) {
				Intent iTrack = new Intent(activity, TrackingTabActivity.class);
				// The geometry string goes under "geometryTemplate", next to an OoiLayerInfo built
				// from the same ooi, so the tracking screen receives both.
				iTrack.putExtra("geometryTemplate", encodedGeometry);
				iTrack.putExtra("ooi_layer_info", new OoiLayerInfo(ooi));
				activity.startActivity(iTrack);
			}
		}).execute(ooi);
	}

	/**
	 * Saves a recorded track: if it has an icon name, the recording stats are copied and the track is finished,
	 * else it is added to the basket and synced.
	 */
	public static void saveTrack(Context context, GPXTrack track) {
		// The branches differ in what follows. With an icon name the track goes through
		// finishTrack, which adds it to the basket but never calls ApiTrackSync. Without one, the
		// track is added as is and synced at once.
		if (StringUtils.hasText(track.getIconName())) {
			// A fresh TrackRecorder is bound to the track so copyRecordingStats has a recorder to
			// work with. This runs before finishTrack, which reads the recording time and stats.
			TrackRecorder trackRecorder = new TrackRecorder();
			trackRecorder.setTrack(track);
			TrackRecorderService.copyRecordingStats(track, trackRecorder);
			finishTrack(context, track);
		} else {
			BasketHelper.getBasketManager(context).add(track, BasketType.MYTRACKS);
			ApiTrackSync.syncTrack(track);
		}
	}

	/**
	 * Completes a recorded track in place and stores it in the MYTRACKS basket. The step order
	 * matters: the activity must be resolved before GeoJsonBuilder uses it, and the time must be
	 * set before buildTrackDescription reads it.
	 */
	public static void finishTrack(Context context, GPXTrack track) {
		track.setWorkflowState("new");

		// GPX images are converted only when the list is non-null; an empty list still produces an
		// empty Images set.
		if (track.getGpxImages() != null) {
			Images images = new Images();
			for (GPXImage gpxImage : track.getGpxImages()) {
				images.add(new Images.Image(gpxImage));
			}
			track.setImages(images);
		}

		// The profile is computed only when ElevationHelper says it is needed; otherwise
		// setElevationProfile is not called and any existing profile stays.
		if (ElevationHelper.needsElevation(context, track)) {
			track.setElevationProfile(new ElevationProfile(ElevationHelper.calculate(track)));
		}

		ActivityTree activityTree = new LocalStore(context).getActivityTree();
		Activity2 activity;
		// An existing activity id wins; otherwise the icon name is looked up as an activity title.
		// Either way the track's id and icon are then overwritten with the found activity's
		// values, so afterwards the icon name is the activity's icon.
		if (track.getActivityId() != null) {
			activity = activityTree.findByIdOrDefault(track.getActivityId());
		} else {
			activity = activityTree.findByTitleOrDefault(track.getIconName());
		}
		track.setActivityId(activity.getId());
		track.setIconName(activity.getIcon());

		/*
		 * Set some general information.
		 */
		track.setTime(Math.round(track.getRecordingTime() / 60f));
		track.setGeoJson(GeoJsonBuilder.build(context, activity, track));
		track.setLongText(buildTrackDescription(context, track));
		// The basket add comes last so the stored track carries every field set above.
		BasketHelper.getBasketManager(context).add(track, BasketType.MYTRACKS);
	}

	/**
	 * Builds an HTML description as a series of paragraphs. Each block after the heading is added
	 * only when its values are present, so a track with no stats yields just the heading
	 * paragraph.
	 */
	private static String buildTrackDescription(Context context, GPXTrack track) {
		AppServices services = AppServices.from(context);

		StringBuilder descriptionBuilder = new StringBuilder();
		descriptionBuilder.append("<p><strong>");
		descriptionBuilder.append(context.getString(R.string.Aufgezeichnete_Tour));
		descriptionBuilder.append("</strong></p> ");

		// start date and time
		if (track.getStartTimeMillis() > 0) {
			descriptionBuilder.append("<p>");
			descriptionBuilder.append(DateUtils.formatDateTime(context, track.getStartTimeMillis(),
			    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
			        | DateUtils.FORMAT_SHOW_DATE));
			descriptionBuilder.append("</p> ");
		}

		// length; total and moving time
		final boolean hasLengthInMeters = track.getLength() > 0;
		final boolean hasDuration = track.getTime() > 0;
		// One paragraph holds distance and durations, with lines separated by <br>. Moving time is
		// nested under total time, so it is dropped whenever the total time is zero.
		if (hasLengthInMeters || hasDuration) {
			descriptionBuilder.append("<p>");
			if (hasLengthInMeters) {
				descriptionBuilder.append(context.getString(R.string.Strecke));
				descriptionBuilder.append(": ");
				descriptionBuilder.append(AppServices.from(context).getDistanceFormatter().format(track.getLength()));
				descriptionBuilder.append("<br>");
			}
			if (hasDuration) {
				descriptionBuilder.append(context.getString(R.string.Zeit_insgesamt));
				descriptionBuilder.append(": ");
				descriptionBuilder.append(services.getTimeFormatter().format2(TimeFormatter.FormatStyle.HH_HOURS_MM_MINUTES,
				    (double) Math.round(track.getTime())));
				if (track.getMovementTime() > 0) {
					descriptionBuilder.append("<br>");
					descriptionBuilder.append(context.getString(R.string.Zeit_in_Bewegung));
					descriptionBuilder.append(": ");
					// Moving time goes through TileCacheConfig.convertTime before rounding, while
					// total time is rounded directly.
					descriptionBuilder.append(services.getTimeFormatter().format2(TimeFormatter.FormatStyle.HH_HOURS_MM_MINUTES,
					    Math.round(TileCacheConfig.getInstance().convertTime(track.getMovementTime()))));
				}
			}
			descriptionBuilder.append("</p> ");
		}

		// total average speed and/or maximum speed
		final boolean hasTotalAverageSpeed = track.getTotalAverageSpeed() > 0;
		final boolean hasMaxSpeed = track.getMaxSpeed() > 0;
		// Moving average speed is nested under total average speed and is not printed when the
		// total is zero; max speed is printed on its own.
		if (hasTotalAverageSpeed || hasMaxSpeed) {
			descriptionBuilder.append("<p>");
			if (hasTotalAverageSpeed) {
				descriptionBuilder.append(context.getString(R.string.Gesamtgeschwindigkeit));
				descriptionBuilder.append(": ");
				descriptionBuilder.append(services.getSpeedFormatter().format(track.getTotalAverageSpeed()));
				if (track.getAverageSpeed() > 0) {
					descriptionBuilder.append("<br>");
					descriptionBuilder.append(context.getString(R.string.Geschwindigkeit_in_Bewegung));
					descriptionBuilder.append(": ");
					descriptionBuilder.append(services.getSpeedFormatter().format(track.getAverageSpeed()));
				}
				descriptionBuilder.append("<br>");
			}
			if (hasMaxSpeed) {
				descriptionBuilder.append(context.getString(R.string.Geschwindigkeit_max_));
				descriptionBuilder.append(": ");
				descriptionBuilder.append(services.getSpeedFormatter().format(track.getMaxSpeed()));
			}
			descriptionBuilder.append("</p> ");
		}

		// elevation gain / loss and min/max values
		final boolean hasAltitudeInformation = track.getAscent() != 0 || track.getDescent() != 0
		    || track.getMinAltitude() != 0 || track.getMaxAltitude() != 0;
		// All four altitude lines are written once any one value is non-zero, so zeros can appear:
		// ascent 0, descent 0, minimum 0 and maximum 1200 still produce four lines.
		if (hasAltitudeInformation) {
			descriptionBuilder.append("<p>");
			descriptionBuilder.append(context.getString(R.string.Aufstieg));
			descriptionBuilder.append(": ");
			descriptionBuilder.append(services.getAltitudeFormatter().format((double) track.getAscent()));
			descriptionBuilder.append("<br>");
			descriptionBuilder.append(context.getString(R.string.Abstieg));
			descriptionBuilder.append(": ");
			descriptionBuilder.append(services.getAltitudeFormatter().format((double) track.getDescent()));
			descriptionBuilder.append("<br>");
			descriptionBuilder.append(context.getString(R.string.Niedrigster_Punkt));
			descriptionBuilder.append(": ");
			descriptionBuilder.append(services.getAltitudeFormatter().format(track.getMinAltitude()));
			descriptionBuilder.append("<br>");
			descriptionBuilder.append(context.getString(R.string.Hoechster_Punkt));
			descriptionBuilder.append(": ");
			descriptionBuilder.append(services.getAltitudeFormatter().format(track.getMaxAltitude()));
			descriptionBuilder.append("</p>");
		}

		return descriptionBuilder.toString();
	}

	/**
	 * Loads the activity tree's default menu in a DialogAsyncTask and opens GroupedMenuActivity on
	 * it. The callback shows a loading dialog on start and dismisses it on finish.
	 */
	public static void openMenuTree(final BaseActivity activity, final Ooi ooi) {

		final DialogAsyncTask<Void, MenuTreeNode> loadMenuTreeTask = new DialogAsyncTask<Void, MenuTreeNode>() {
			@Override
			protected MenuTreeNode doInBackground(Void... params) {
				return new LocalStore(activity).getActivityTree().buildDefaultMenu();
			}
		};
		loadMenuTreeTask.setTaskListener(new TaskCallback<MenuTreeNode>() {
			@Override
			public void onStart() {
				activity.showDialogDefault(R.string._Wird_geladen_____);
			}

			@Override
			public void onFinish() {
				activity.dismissDialogAsync();
			}

			@Override
			public void onError() {
				// No error toast is shown once the activity is no longer active. When it is shown,
				// it uses the application context instead of the activity.
				if (!activity.isActive()) {
					return;
				}
				Toaster.show(MyApplication.getAppContext(), R.string.Beim_Laden_der_Daten_trat_ein_Fehler_auf_);
			}

			@Override
			public void onResult(MenuTreeNode menuTreeRoot) {
				Intent i = new Intent(activity, GroupedMenuActivity.class);
				// The menu opens in single-selection mode with the ooi passed along, started for
				// result with request code 2.
				i.putExtra("single_selection", true);
				i.putExtra("menu_tree", menuTreeRoot);
				i.putExtra("ooi", ooi);
				activity.startActivityForResult(i, 2);
			}
		}).execute();
	}
}
