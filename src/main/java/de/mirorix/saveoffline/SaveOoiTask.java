/*
 * Saves one or more Oois offline in a Service, one after another. For each item it builds a status
 * line, creates an OoiDownloader, checks storage, loads details and related objects, downloads
 * images, media and map, then adds the details to the MEMOS basket and broadcasts the id. A failed
 * step cleans up the current downloader, cancels the task and returns a message resource id. The
 * first saved item sets the result intent, which opens the details screen for a single item or the
 * offline entries list for several.
 */
package de.mirorix.saveoffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import de.mirorix.actions.DebugLog;
import de.mirorix.actions.NetworkUtils;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.OfflineEntriesActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.BasketHelper;
import de.mirorix.api.BasketManager;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SaveOoiTask extends SaveOfflineTask {
	private List<Ooi> ooiList;
	private Intent resultIntent;
	private OoiDownloader currentSaver;
	private boolean fullSave;

	@Override
	protected Object doInBackground(Object[] params) {
		return saveOois((Ooi[]) params);
	}

	protected SaveOoiTask(final Service service, final List<SaveOfflineService.SaveOfflineListener> listeners,
			boolean fullSave) {
		super(service, service.getString(R.string.Download_der_Inhalte), listeners);
		this.fullSave = fullSave;
	}

	protected Integer saveOois(Ooi... oois) {
		// An empty or missing selection fails at once with a message.
		if (oois == null || oois.length == 0) {
			cancel(false);
			return R.string.Sie_haben_keine_Auswahl_getroffen_;
		}

		if (!NetworkUtils.isNetworkAvailable()) {
			DebugLog.logInfo(getClass(), "No network available");
			cancel(false);
			return R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
		}

		final File sdCard = StorageUtils.getWritableDirectory(getService());
		if (!isCancelled() && (sdCard == null || !sdCard.canWrite())) {
			cancel(false);
			return R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_;
		}

		// ooiList is assigned only after the network and storage checks, so getSavedIds depends on
		// them having passed.
		this.ooiList = new ArrayList<Ooi>(Arrays.asList(oois));
		// The label names the common type of all items, or a generic object when the types differ.
		final String oooType = getTypeLabel(ooiList);

		for (int i = 0; i < ooiList.size() && !isCancelled(); i++) {
			String statusMsg = oooType + " ";
			if (ooiList.size() == 1) {
				statusMsg += this.getService().getString(R.string.wird_offline_gespeichert);
			} else {
				// The position is 1-based, e.g. the second of three items shows 2 of 3.
				statusMsg += String.format(Locale.getDefault(), this.getService().getString(R.string.X_von_X_wird_offline_gespeichert), (i + 1),
						ooiList.size());
			}

			updateProgress(statusMsg, //
					getService().getString(R.string.Inhalt_wird_heruntergeladen___), //
					0, Float.NaN);

			final Ooi ooi = ooiList.get(i);
			if (currentSaver != null) {
				// The previous downloader is cancelled before replacing it, so cancelCurrent
				// always targets the live one.
				currentSaver.cancel();
			}
			currentSaver = new OoiDownloader(getService(), ooi, fullSave);
			currentSaver.prepare();
			if (!isCancelled() && !currentSaver.hasStorage()) {
				cancel(false);
				return R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_;
			}

			final DetailedTourOrPoi details;
			if (!isCancelled()) {
				details = currentSaver.getDetails();
				if (!isCancelled() && details == null) {
					currentSaver.cleanup();
					cancel(false);
					return R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
				}
			} else {
				// When cancelled before fetching, details stay null, and the later steps only run
				// on paths that check isCancelled.
				details = null;
			}

			if (!isCancelled()) {
				final Set<DetailedTourOrPoi> relatedObjects = currentSaver
						.getRelatedObjects();
				if (!isCancelled() && relatedObjects == null) {
					currentSaver.cleanup();
					cancel(false);
					return R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung;
				}
			}

			final int imageCount = currentSaver.getImageCount();
			if (!isCancelled() && imageCount > 0) {
				updateProgress(statusMsg, //
						getService().getString(R.string.Bilder_werden_heruntergeladen___), //
						imageCount * 102400L, 0);
				currentSaver.downloadImages(this);
			}

			final int mediaCount = currentSaver.getMediaCount();
			if (!isCancelled() && mediaCount > 0) {
				updateProgress(statusMsg, //
						getService().getString(R.string.Multimedia_Inhalte_werden_heruntergeladen___), //
						mediaCount * 5242880L, 0);
				currentSaver.downloadMedia(this);
			}

			updateProgress(statusMsg, //
					getService().getString(R.string.Karte_wird_heruntergeladen___), //
					currentSaver.getMapSize(), 0);

			// The space check runs after images and media are fetched but before the Ooi download
			// itself.
			if (!isCancelled() && !currentSaver.hasEnoughSpace()) {
				currentSaver.cleanup();
				cancel(false);
				return R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_;
			}

			if (isCancelled()) {
				currentSaver.cleanup();
			} else {
				currentSaver.downloadOoi(this);
			}

			if (!isCancelled()) {
				final BasketManager collectionsManager = BasketHelper
						.getBasketManager(getService());
				// Geogames are not added to the basket, and an entry already present is not added
				// again.
				if (!ooi.is(OoiType.GEOGAME)
						&& !collectionsManager.contains(details)) {
					collectionsManager.add(details, BasketType.MEMOS);
				}
				// Announce that it was saved offline
				if (details != null) {
					this.broadcastSaved(details.getId());
				}
				// Only the first saved item sets the intent; later items leave it unchanged.
				if (resultIntent == null) {
					if (ooiList.size() == 1) {
						openDetailsIntent(details);
					} else {
						openOfflineEntries();
					}
				}
			}
		}

		if (isCancelled()) {
			// null makes the base class report nothing, as after a user cancel.
			return null;
		}

		return R.string.Download_erfolgreich_;
	}

	private String getTypeLabel(List<Ooi> ooiList) {
		OoiType currentType = null;
		for (int i = 0; i < ooiList.size(); i++) {
			// Once two types differ the result stays null, e.g. TOUR, TOUR gives TOUR while TOUR,
			// POI, POI gives null.
			currentType = (i == 0) ? ooiList.get(i).getType()
					: ((currentType == null || currentType.equals(ooiList.get(i).getType())) ? currentType : null);
		}

		if (currentType == null) {
			return getService().getString(R.string.Objekt);
		}

		// Planned routes, tracks and geogames share the tour label.
		if (currentType == OoiType.TOUR || currentType == OoiType.PLANNED
				|| currentType == OoiType.TRACK || currentType == OoiType.GEOGAME) {
			return getService().getString(R.string.Tour);
		}

		if (currentType == OoiType.POI) {
			return getService().getString(R.string.POI);
		}

		if (currentType == OoiType.HUT) {
			return getService().getString(R.string.Huette);
		}

		if (currentType == OoiType.LODGING) {
			return getService().getString(R.string.Unterkunft);
		}

		if (currentType == OoiType.CONDITION) {
			return getService().getString(R.string.Aktuelle_Bedingung);
		}

		if (currentType == OoiType.SKIRESORT) {
			return getService().getString(R.string.Skigebiet);
		}

		if (currentType == OoiType.OFFER) {
			return getService().getString(R.string.Angebot);
		}

		// Fallback
		return getService().getString(R.string.Objekt);
	}

	private void openDetailsIntent(final DetailedTourOrPoi details) {
		resultIntent = new Intent(getService(), DetailsTabActivity.class);
		resultIntent.putExtra("ooi", details);
		ActivityHelper.putHeaderText(resultIntent, details.getTitle());
	}

	private void openOfflineEntries() {
		resultIntent = new Intent(getService(), OfflineEntriesActivity.class);
		resultIntent.putExtra("type", "ooi");
	}

	@Override
	protected Intent createResultIntent(Context context) {
		return resultIntent;
	}

	@Override
	protected void cancelCurrent() {
		if (currentSaver != null) {
			currentSaver.cancel();
		}
	}

	@Override
	public Set<String> getSavedIds() {
		// Holds the ids of all requested items, including any not yet saved when the run stopped.
		final Set<String> s = new HashSet<String>();
		for (final Ooi ooi : ooiList) {
			s.add(ooi.getId());
		}
		return s;
	}
}
