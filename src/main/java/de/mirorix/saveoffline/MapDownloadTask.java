/*
 * Saves a map area offline inside a Service. The positional parameters are map id, camera
 * position, source path and the bounds min/max longitude and min/max latitude. doInBackground
 * checks offline mode, valid bounds, storage, free space and the offline quota in turn, then lets
 * MapDownloader run with this task as its progress callback. Each failed check calls cancel(false)
 * and returns a message resource id, so SaveOfflineTask reports it through its cancelled path.
 * Success broadcasts the saved map id and returns the success message.
 */
package de.mirorix.saveoffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.CameraPosition;

import de.mirorix.actions.DebugLog;
import de.mirorix.actions.NetworkUtils;
import de.mirorix.activities.GMapActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.maps.MapLayer;
import de.mirorix.maps.MapLayerType;
import de.mirorix.maps.MapManager;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.Tracker;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapDownloadTask extends SaveOfflineTask {
	private CameraPosition cameraPosition;
	private List<MapLayer> layers;
	private MapDownloader mapSaver;

	@Override
	protected Object doInBackground(Object[] params) {
		return downloadMap(params);
	}

	protected MapDownloadTask(Service service, List<SaveOfflineService.SaveOfflineListener> listeners) {
		super(service, service.getString(R.string.Karte).concat(" ")
				.concat(service.getString(R.string.wird_offline_gespeichert)), listeners);
	}

	protected Integer downloadMap(Object... params) {
		if (AppConfig2.getDefaultPrefs().isOfflineMode()) {
			DebugLog.logInfo(getClass(), "No network available");
			cancel(false);
			// The message tells apart map downloads being disabled while a network is present from
			// a missing connection.
			return (AppSettings.getMapConfig().isMapDownloadDisabled() && NetworkUtils.isNetworkAvailable()) ? R.string.Der_Download_von_Karten_ist_deaktiviert_
					: R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
		}

		final String mapId = (String) params[0];
		cameraPosition = (CameraPosition) params[1];
		final String source = (String) params[2];
		final double minLongitude = (Double) params[3];
		final double maxLongitude = (Double) params[4];
		final double minLatitude = (Double) params[5];
		final double maxLatitude = (Double) params[6];

		// A NaN in any bound makes the area unusable, so the source file is deleted and the run
		// fails.
		if (!isCancelled()
				&& (Double.isNaN(minLongitude) || Double.isNaN(maxLatitude)
						|| Double.isNaN(maxLongitude) || Double.isNaN(minLatitude))) {
			new File(source).delete();
			cancel(false);
			return R.string.Download_fehlgeschlagen_;
		}

		layers = MapManager.getInstance().getActiveLayers();
		mapSaver = new MapDownloader(getService(), mapId, cameraPosition, layers);
		mapSaver.prepare();
		// The !isCancelled() guard keeps an earlier cancel from being replaced by this failure
		// message.
		if (!isCancelled() && !mapSaver.hasStorage()) {
			new File(source).delete();
			cancel(false);
			return R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_;
		}

		mapSaver.setTarget(source);
		mapSaver.setBounds(layers, minLongitude, maxLongitude, minLatitude, maxLatitude);
		if (!isCancelled() && !mapSaver.hasEnoughSpace()) {
			mapSaver.cleanup();
			cancel(false);
			return R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_;
		}

		final OfflineStorage storage = new OfflineStorage(getService());
		final long mapSize = mapSaver.getMapSize();
		// Besides device space, the map size must fit into the app's offline storage limit.
		if (!isCancelled() && !storage.hasEnoughSpace(mapSize)) {
			mapSaver.cleanup();
			cancel(false);
			return R.string.Maximale_Offline_Speichermenge_erreicht_;
		}

		// Sets the total shown in the notification to the map size before any tile is loaded.
		setProgress(mapSize, 0);
		if (!isCancelled()) {
			Tracker.getInstance().track(AspectX.MAP_OFFLINE);
			mapSaver.startDownload(this);
		} else {
			mapSaver.cleanup();
		}

		if (!isCancelled()) {
			broadcastSaved(mapId);
			return R.string.Download_erfolgreich_;
		}

		// null tells the base class that nothing is to be reported, as after a user cancel.
		return null;
	}

	@Override
	protected Intent createResultIntent(Context context) {
		// The result screen reopens the map with the same layers and camera position that were
		// saved.
		final Intent intent = new Intent(context, GMapActivity.class);

		if (layers != null) {
			intent.putExtra("map_layer_names", MapLayerType.toNames(layers));
		}

		if (cameraPosition != null) {
			intent.putExtra("map_camera_position", cameraPosition);
		}

		return intent;
	}

	@Override
	protected void cancelCurrent() {
		if (mapSaver != null) {
			mapSaver.cancel();
		}
	}

	@Override
	public Set<String> getSavedIds() {
		final Set<String> s = new HashSet<String>();
		s.add(mapSaver.getMapId());
		return s;
	}
}
