/*
 * Lists the geo games in a single, distance-sorted tab. Each resume and each refresh fetches the
 * game list in the background under its own load policy, then loads the game ids through a Basket.
 * On success, the shared element list is replaced with the loaded tours and the detail fragment
 * reloads. A null fetch result is reported only to the newest request, and on resume such a
 * failure closes the activity.
 */
package de.mirorix.tools;

import android.os.Bundle;

import com.outdooractive.concurrent.tasks.Tasks;
import com.outdooractive.concurrent.tasks.WorkerTask;

import de.mirorix.activities.BaseTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.LoadPolicy;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.AppConfig2;
import de.mirorix.images.DetailListParams;
import de.mirorix.fragments.DetailListFragment;
import de.mirorix.fragments.TourListView;
import de.mirorix.objects.GeoGames;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.ui.TabInfo;

import java.util.Set;

public class GeoGamingActivity extends BaseTabActivity {

    /**
     * The newest Basket. loadGames replaces it on every call, which lets an older fetch callback
     * see that its request is stale.
     */
    private Basket gameListLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setScreenTitle(AppConfig2.getGeogameTitle());

        // Only on first creation. The one tab sorts by distance, and the tab bar is hidden.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("IDetailListFragment-tabType", TourListView.SortOrder.DISTANCE.name());

            setTabLayoutVisible(false);
            addTabs(new TabInfo(getString(R.string.Entfernung), TourListView.SortOrder.DISTANCE.name(), DetailListFragment.class, args));
        }
    }

    @Override
    public void onRefresh(final OfflineDataManager.CategoryUpdateListener listener) {
        // Forced refresh. Both outcomes report to the refresh listener with a null category:
        // failure through onCategoryDeleted, success through onCategoriesDeleted before the tours
        // are shown.
        loadGames(new Basket.LoadListener() {
            @Override
            public void onFailed() {
                listener.onCategoryDeleted((String) null);
            }

            @Override
            public void onLoaded(Set<TourOrPoi> tours) {
                listener.onCategoriesDeleted((String[]) null);
                showTours(tours);
            }
        }, LoadPolicy.FORCE_REFRESH);
    }

    @Override
    protected void onResume() {
        super.onResume();

        showProgress(true);

        // The current fragment is registered for element changes before loading, so it sees the
        // tours added in showTours.
        getElements().addListener(getDetailFragment());

        loadGames(new Basket.LoadListener() {
            @Override
            public void onFailed() {
                showProgress(false);
                // If loading fails on resume, the screen closes.
                finish();
            }

            @Override
            public void onLoaded(Set<TourOrPoi> tours) {
                showTours(tours);
                showProgress(false);
            }
        }, LoadPolicy.REFRESH_OUTDATED);
    }

    private void loadGames(final Basket.LoadListener listener, final LoadPolicy policy) {
        gameListLoader = new Basket(this);
        // Captured so the callback can compare its own Basket with the field that later calls
        // replace.
        final Basket loader = gameListLoader;
        gameListLoader.setListener(listener);

        final GeoGamingActivity activity = this;
        Tasks.execute(new Tasks.Worker() {
            @Override
            public Object doWork(WorkerTask workerTask) {
                return fetchGames(workerTask);
            }

            public GeoGames fetchGames(WorkerTask<Void, Void, GeoGames> workerTask) {
                // Runs on a worker thread; the policy chooses between cached data and a fresh
                // download.
                return OfflineDataManager.getInstance(activity).getGeoGames(policy);
            }
        }, new Tasks.Callback<GeoGames>() {
            @Override
            public void onResult(GeoGames result) {
                // A null result means no games could be fetched. The Basket then never loads, so
                // the listener of the newest request is told that loading failed.
                if (result != null) {
                    DetailListParams params = new DetailListParams();
                    params.setType(DetailListParams.ListType.OBJECT_ID_LIST).setIds(result.getGameIds());
                    // Loads through the newest Basket, whose listener then receives onLoaded or
                    // onFailed.
                    gameListLoader.load(params);
                } else if (loader == gameListLoader) {
                    listener.onFailed();
                }
            }
        });
    }

    private void showTours(Set<TourOrPoi> tours) {
        supportInvalidateOptionsMenu();
        DetailListFragment detailFragment = getDetailFragment();
        if (detailFragment != null && detailFragment.getArguments() != null) {
            // These argument flags make the fragment's reload reset the list position and allow
            // element refreshes.
            detailFragment.getArguments().putBoolean("IDetailListFragment-resetListPosition", true);
            detailFragment.getArguments().putBoolean("allow_refresh_elements", true);
            detailFragment.reload();
        }
        // Cleared first, so games missing from the new result disappear.
        getElements().clearElements();
        getElements().addPublishedOrOwn(tours);
    }

    private DetailListFragment getDetailFragment() {
        return (DetailListFragment) getCurrentFragment();
    }
}
