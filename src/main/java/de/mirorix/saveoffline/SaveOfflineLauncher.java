/*
 * Starts saving the listener activity's objects for offline use. `saveOffline` clears any pending
 * "saveOffline" intent flag, then takes exactly one path: a migration prompt, an info dialog when
 * legacy storage is set, a permission request when external storage is selected, or directly the
 * confirmation step. `showSaveConfirmation` reads the objects from the activity as an
 * `OfflineListener` and optionally asks for confirmation. `startSaveService` then launches
 * `SaveOfflineActivity` with the objects and a `DOWNLOAD_CONTENT` mode. The "saveOffline" extra
 * remembers a request whose permission result arrived while the activity was in the background.
 */
package de.mirorix.saveoffline;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;

import de.mirorix.activities.BaseActivity;
import de.mirorix.actions.NetworkUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.PermissionRequester;
import de.mirorix.framework.Connectivity;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerGroup;
import de.mirorix.maps.MapLayerType;
import de.mirorix.maps.MapManager;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Ooi;
import de.mirorix.routing.TourPlanningListener;
import de.mirorix.views.DialogFactory;

/**
 * Class to handle the offline save functionlity
 */
public class SaveOfflineLauncher {

	/**
	 * True only when offline use is enabled, the object has a geolocation, and the activity is not
	 * a `TourPlanningListener`.
	 */
	public static boolean canSaveOffline(final BaseActivity activity, final DetailedTourOrPoi ooi) {

		return AppConfig2.getDefaultPrefs().isOfflineEnabled() && ooi.hasGeolocation() && !(activity instanceof TourPlanningListener);
	}

	public static void saveOffline(final BaseActivity activity, final boolean showConfirmDialog) {

		// clear a pending save request
		if (activity.getIntent() != null) {
			// The flag is reset before anything else, so a previously postponed request is not
			// replayed after this call.
			activity.getIntent().putExtra("saveOffline", false);
		}
		// Migration is checked first. With legacy storage no save is ever started; the branch only
		// chooses which notice to show.
		if (AppSettings.getPrefs().needsMigration()) {
			StorageDirectories.promptMigration(activity);

		} else if (AppConfig2.getDefaultPrefs().isStorageLegacy()) {
			// The "download disabled" notice appears only when downloads are disabled and the
			// device is online; otherwise the generic failure message is shown.
			if (AppSettings.getSecondary().isDownloadDisabled() && NetworkUtils.isOnline()) {
				activity.showInfoDialog(R.string.Hinweis, R.string.Der_Download_von_Karten_ist_deaktiviert_);
			} else {
				activity.showInfoDialog(R.string.Hinweis, R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_);
			}

		} else if (AppSettings.getPrefs().isExternalSelected()) {
			activity.requestPermission(PermissionRequester.PermissionGroup.EXTERNAL_STORAGE, new PermissionRequester.OnPermissionsComplete() {

				@Override
				public void onPermissionsComplete() {

					// Continue at once if the activity is in the foreground,
					// otherwise remember the request in the intent
					if (activity.isInForeground()) {
						showSaveConfirmation(activity, showConfirmDialog);
					} else {
						if (activity.getIntent() != null) {
							activity.getIntent().putExtra("saveOffline", true);
						}
					}
				}
			});

		} else {
			showSaveConfirmation(activity, showConfirmDialog);
		}
	}

	private static void showSaveConfirmation(final BaseActivity activity, final boolean showConfirmDialog) {

		// The cast throws `ClassCastException` if the activity does not implement
		// `OfflineListener`.
		final OfflineListener listener = (OfflineListener) activity;
		final Ooi[] oois = listener.getOois();
		// Objects and the map flag are read before any dialog, so the save uses the values from
		// the moment of the request.
		final boolean useMap = listener.isConsiderUserMap();
		// A null array ends the flow silently, with no dialog and no save.
		if (oois != null) {
			if (showConfirmDialog) {
				ListDialogBuilder builder = ListDialogBuilder.create().setTitle(R.string.Hinweis).setMessage(R.string.Save_Contents_Description)
						.setPositiveButton(R.string.ok).setNegativeButton(R.string.Abbrechen);


				activity.showDialogWithCallback(builder, DialogFactory.create(new DialogUtils.ListCallback() {
					@Override
					public boolean onResult(int requestCode, DialogUtils.ResultType result, Intent data) {
						// Only the positive button starts the save. The callback returns true for
						// every result.
						if (result == DialogUtils.ResultType.POSITIVE) {
							startSaveService(activity, oois, useMap);
						}
						return true;
					}
				}));
			} else {
				startSaveService(activity, oois, useMap);
			}
		}
	}


	/**
	 * Starts the offline save for the given objects; warns if the avalanche
	 * report layer is selected in the user's map selection.
	 */
	private static void startSaveService(final Context context, final Ooi[] oois, final boolean considerUserMap) {

		if (oois != null) {
			if (considerUserMap) {
				MapLayerGroup layerGroup = MapManager.getInstance().getLayerGroup();
				if (layerGroup != null) {
					MapLayer layer = layerGroup.findChild(MapLayerType.DUMMY_AVALANCHE_REPORT_LAYER);
					// The avalanche warning is a toast only; the save still starts.
					if ((layer != null) && layer.isSelected()) {
						Toast.makeText(context, R.string.Hinweis__Die_aktuelle_Lawinenlage_steht_offline_nicht_zur_Verfuegung, Toast.LENGTH_LONG).show();
					}
				}
			}
			// The save is handed to `SaveOfflineActivity` through `startActivity`. The extra keys
			// must match those that activity reads.
			Intent serviceDummy = new Intent(context, SaveOfflineActivity.class);
			serviceDummy.putExtra("download_mode", SaveOfflineService.DownloadMode.DOWNLOAD_CONTENT);
			serviceDummy.putExtra("ooi_array", oois);
			serviceDummy.putExtra("consider_user_map_selection", considerUserMap);
			context.startActivity(serviceDummy);
		}
	}

}
