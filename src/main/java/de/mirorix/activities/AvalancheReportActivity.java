/*
 * Shows avalanche conditions as three tabs: a region list sorted alphabetically, a map, and a
 * region list sorted by distance. The report is loaded on a background task and its regions are
 * pushed into whichever list fragments are found by their tab tags. A refresh from a list reloads
 * with forceRefresh set, and a task that is still running is cancelled before the new one starts,
 * so only the latest load updates the lists.
 */
package de.mirorix.activities;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.MyApplication;
import de.mirorix.fragments.AvalancheRegionListFragment;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.MapFragment;
import de.mirorix.fragments.TourListView;
import de.mirorix.maps.MapLayerType;
import de.mirorix.objects.AvalancheReport;
import de.mirorix.ui.TabInfo;
import de.mirorix.ui.TabbedActivity;

import java.util.ArrayList;

public class AvalancheReportActivity extends TabbedActivity implements AvalancheRegionListFragment.AvalancheListListener, BaseMapFragment.MapFragmentListener {

    /**
     * Holds the most recent load, so a new load can cancel one still in progress.
     */
    private AsyncTaskBase<Void, Void, AvalancheReport> loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitleRes(R.string.Lawinenlage);
        setupTabs();
        loadReport(false);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_toolbar_tabs;
    }

    private void setupTabs() {
        Bundle listArgs1 = new Bundle();
        listArgs1.putString("IDetailListFragment-tabType", TourListView.SortOrder.ALPHABET.name());
        // The tab tags "list_alphabet" and "list_distance" must match the tags the load task uses
        // to find the list fragments.
        TabInfo listTab1 = new TabInfo(this.getString(R.string.Alphabet), "list_alphabet", AvalancheRegionListFragment.class, listArgs1);
        Bundle listArgs2 = new Bundle();
        listArgs2.putString("IDetailListFragment-tabType", TourListView.SortOrder.DISTANCE.name());
        TabInfo listTab2 = new TabInfo(this.getString(R.string.Entfernung), "list_distance", AvalancheRegionListFragment.class, listArgs2);
        Bundle mapArgs = new Bundle();
        mapArgs.putBoolean("hide_content_panel", true);
        mapArgs.putBoolean("hide_my_map_panel", true);
        // Map layers are passed by enum name.
        mapArgs.putStringArray("map_layer_names", new String[]{
                MapLayerType.OUTDOORACTIVE_WINTER.name(),
                MapLayerType.MIRORIX_OSM_WINTER.name(),
                MapLayerType.DUMMY_AVALANCHE_REPORT_LAYER.name()
        });
        // The camera starts at a fixed position, with the zoom taken from the avalanche layer's
        // default zoom range.
        mapArgs.putParcelable("map_camera_position", CameraPosition.builder()
                .target(new LatLng(47.175731, 12.784180))
                .zoom(MapLayerType.DUMMY_AVALANCHE_REPORT_LAYER.getZoomRange().getDefault()).build());
        TabInfo mapTab = new TabInfo(this.getString(R.string.Karte), "map", MapFragment.class, mapArgs);
        // The map sits between the two list tabs.
        addTabs(new TabInfo[]{listTab1, mapTab, listTab2});
    }

    @Override
    public void requestRefresh() {
        loadReport(true);
    }

    @Override
    public void onFullscreenChanged(boolean isFullscreen) {
        if (isFullscreen) {
            this.hideActionBar();
        } else {
            this.showActionBar();
        }
    }

    @Override
    public void onCompassChanged(boolean isCompassOpen) {
    }

    @Override
    public void onLayerChanged() {
    }

    private void loadReport(final boolean forceRefresh) {
        // A task that is not yet FINISHED is cancelled with false, which does not interrupt a
        // background call already running.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(false);
            loadTask = null;
        }
        loadTask =new AsyncTaskBase<Void, Void, AvalancheReport>() {

            @Override
            protected void onPreExecute() {
                // Refresh is disabled on both lists while loading. A list whose tab fragment does
                // not exist yet is skipped by the null checks.
                setProgressVisible(true);
                AvalancheRegionListFragment listFragment = (AvalancheRegionListFragment) getSupportFragmentManager().findFragmentByTag("list_alphabet");
                if (listFragment != null) {
                    listFragment.setRefreshEnabled(false);
                }
                listFragment = (AvalancheRegionListFragment) getSupportFragmentManager().findFragmentByTag("list_distance");
                if (listFragment != null) {
                    listFragment.setRefreshEnabled(false);
                }
            }

            @Override
            protected AvalancheReport doInBackground(Void... params) {
                // The application context is used because the work runs on a background thread.
                return OfflineDataManager.getInstance(MyApplication.getAppContext()).getAvalancheReport(forceRefresh);
            }

            @Override
            protected void onPostExecute(AvalancheReport report) {
                setProgressVisible(false);
                // Success needs a non-null report that reports itself valid. On failure both lists
                // get an empty list and an error message is shown.
                boolean loadSuccess = report != null && report.isValid();
                AvalancheRegionListFragment listFragment = (AvalancheRegionListFragment) getSupportFragmentManager().findFragmentByTag("list_alphabet");
                if (listFragment != null) {
                    listFragment.setRefreshEnabled(true);
                    listFragment.setRegions(loadSuccess ? report.getRegions() : new ArrayList());
                }
                listFragment = (AvalancheRegionListFragment) getSupportFragmentManager().findFragmentByTag("list_distance");
                if (listFragment != null) {
                    listFragment.setRefreshEnabled(true);
                    listFragment.setRegions(loadSuccess ? report.getRegions() : new ArrayList());
                }
                if (!loadSuccess) {
                    showMessage(R.string.Beim_Laden_der_Daten_trat_ein_Fehler_auf_);
                }
            }
        };
        // The task takes no parameters, so it starts with an empty varargs array.
        loadTask.start(new Void[0]);
    }
}
