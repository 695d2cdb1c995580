/*
 * Decides whether a tour can be navigated and carries the user from a tap to the guidance screen.
 * startNavigation first requests location permission, then checks GPS, and either opens
 * RouteGuidanceActivity directly or, for tours not yet saved offline while the app is online, asks
 * SaveOfflineService about running downloads. loadAndNavigate fetches a stored tour by id on a
 * background task and feeds it into the same startNavigation path. The offline check binds to the
 * service only long enough to read the running download ids, then shows a dialog whose negative
 * button starts guidance anyway. All methods are static and keep no state between calls.
 */
package de.mirorix.routeguidance;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.widget.Toast;

import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.PermissionRequester;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.framework.ProgressAsyncTask;
import de.mirorix.location.LocationTracker;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.routing.TourPlanningListener;
import de.mirorix.saveoffline.SaveOfflineLauncher;
import de.mirorix.saveoffline.SaveOfflineService;
import de.mirorix.views.DialogFactory;

import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.dialogs.DialogUtils.ListCallback;
import com.outdooractive.framework.dialogs.DialogUtils.ResultType;

import java.util.Set;

public class RouteGuidanceLauncher {

    /** True wenn die Routennavigation vorhanden ist und die Route grundsätzlich zugänglich ist. */
    public static boolean canNavigate(Context context, DetailedTourOrPoi tour) {
        // Needs four things: the navigation feature flag, a tour rather than a POI, a geometry,
        // and a context that is not a TourPlanningListener. A planning screen therefore never
        // offers navigation, even for a complete tour.
        return AppConfig2.isNavigationIncluded() && tour.isTour() && tour.hasGeometry() && !(context instanceof TourPlanningListener);
    }

    /** Fordert bei Bedarf die Standortberechtigung an, und startet dann die Routennavigation. */
    public static void startNavigation(final BaseActivity activity, final DetailedTourOrPoi tour) {
        // Everything below runs inside the permission callback, so nothing is launched until the
        // location permission request has finished, and GPS is still checked afterwards.
        activity.requestPermission(PermissionRequester.PermissionGroup.LOCATION, new PermissionRequester.OnPermissionsComplete() {
            @Override
            public void onPermissionsComplete() {
                if (LocationTracker.getInstance().isGpsEnabled()) {
                    // Tours already stored offline, or any tour while the app is set to
                    // offline-only, skip the download prompt and start guidance at once; every
                    // other tour goes through the offline check first.
                    if (tour.isSavedOffline() || AppSettings.getInstance().isOfflineOnly())
                        launchGuidance(activity, tour);
                    else
                        checkOfflineDownload(activity, tour);
                } else {
                    Resources r = activity.getResources();
                    // Joins the two resource strings with one space into a single long toast;
                    // navigation is not started in this branch.
                    String msg = r.getString(R.string.GPS_ist_deaktiviert_) + " " + r.getString(R.string.Bitte_GPS_aktivieren__um_die_Navigation_starten_zu_koennen);
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /** Lädt ein Objekt anhand seiner ID und startet dann die Navigation. */
    public static void loadAndNavigate(final BaseActivity activity, final String id) {
        // A null id does nothing at all: no task runs and no toast appears.
        if (id != null) {
            new ProgressAsyncTask(activity) {

                @Override
                protected Object doInBackground(Object[] params) {
                    // The id travels as a one-element String array, the same array passed to start
                    // below.
                    return loadTour((String[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onTourLoaded((DetailedTourOrPoi) result);
                }

                protected DetailedTourOrPoi loadTour(String... params) {
                    OfflineDataManager m = OfflineDataManager.getInstance(activity);
                    // Reads only from the stored tours of OfflineDataManager; an id that is not
                    // stored yields null, which ends in the error toast.
                    DetailedTourOrPoi tour = m.getSavedTour(params[0]);
                    // The saved flag is recomputed from the offline entry ids, so startNavigation
                    // can decide whether to skip the download prompt.
                    if (tour != null)
                        tour.setSavedOffline(m.getOfflineEntryIds().contains(tour.getId()));
                    return tour;
                }

                protected void onTourLoaded(DetailedTourOrPoi tour) {
                    // Hands the result to the parent's onPostExecute first, then chooses between
                    // navigation and the error toast.
                    super.onPostExecute(tour);
                    if (tour != null) {
                        startNavigation(activity, tour);
                    } else {
                        Toast.makeText(activity, R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_, Toast.LENGTH_LONG).show();
                    }
                }
            }.start(new String[]{id});
        }
    }

    private static void launchGuidance(Activity activity, DetailedTourOrPoi tour) {
        Intent i = new Intent(activity, RouteGuidanceActivity.class);
        // The tour is converted to a GuidanceInput under the key guidanceinput, the same key the
        // service uses when it reopens this activity.
        i.putExtra("guidanceinput", GuidanceInput.fromTour(tour));
        ActivityHelper.putHeaderText(i, tour.getTitle());
        activity.startActivity(i);
    }

    /**
     * Binds to SaveOfflineService only to read the ids of downloads in progress. The decision and
     * the dialog both happen in onServiceConnected, so nothing is shown until the bind completes.
     */
    private static void checkOfflineDownload(final BaseActivity activity, final DetailedTourOrPoi tour) {
        Intent i = new Intent(activity, SaveOfflineService.class);
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SaveOfflineService.ServiceBinder myService = (SaveOfflineService.ServiceBinder) service;
                Set<String> runningIds = myService.getService().getRunningIds();
                // Unbinds right after reading the ids and before any dialog, so the connection is
                // not held while the user decides.
                activity.unbindService(this);
                // This branch covers a download of this tour that is still running. OK only closes
                // the hint; the negative "start anyway" button launches guidance.
                if (runningIds != null && runningIds.contains(tour.getId())) {
                    ListDialogBuilder b = ListDialogBuilder.create().setTitle(R.string.Hinweis).setMessage(R.string.Der_Download_der_Tour_ist_noch_nicht_abgeschlossen__Es_wird_empfohlen_zu_warten_).setPositiveButton(R.string.ok).setNegativeButton(R.string.Trotzdem_starten);
                    activity.showDialogWithCallback(b, DialogFactory.createListener(new ListCallback() {
                        @Override
                        public boolean onResult(int requestCode, ResultType resultType, Intent intent) {
                            if (resultType == ResultType.NEGATIVE)
                                launchGuidance(activity, tour);
                            return true;
                        }
                    }));
                } else {
                    // This branch covers no running download for this tour, including a null id
                    // set. Positive opens the save-offline flow instead of navigating; negative
                    // ("later") launches guidance directly.
                    ListDialogBuilder b = ListDialogBuilder.create().setTitle(R.string.Hinweis).setMessage(R.string.Save_Offline_Hint).setPositiveButton(R.string.Offline_speichern).setNegativeButton(R.string.Spaeter);
                    activity.showDialogWithCallback(b, DialogFactory.createListener(new ListCallback() {
                        @Override
                        public boolean onResult(int requestCode, ResultType resultType, Intent intent) {
                            switch (resultType) {
                                case POSITIVE:
                                    showOfflineSaveDialog(activity);
                                    break;
                                case NEGATIVE:
                                    launchGuidance(activity, tour);
                                    break;
                            }
                            return true;
                        }
                    }));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // BIND_AUTO_CREATE creates the service if it is not running, so the query also works when
        // no download has started it.
        activity.bindService(i, connection, Context.BIND_AUTO_CREATE);
    }

    private static void showOfflineSaveDialog(BaseActivity activity) {
        // Only opens the save-offline flow with false as its flag; guidance is not started from
        // here.
        SaveOfflineLauncher.saveOffline(activity, false);
    }
}
