package de.mirorix.activities;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.api.RegionTreeManager;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.location.LocationTracker;
import de.mirorix.fragments.RegionListFragment;
import de.mirorix.fragments.RegionListener;
import de.mirorix.fragments.RegionSearchFragment;
import de.mirorix.fragments.RegionSpinnerFragment;
import de.mirorix.objects.Region;
import de.mirorix.objects.TreeType;
import de.mirorix.ui.TabInfo;
import de.mirorix.ui.TabbedActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lets the user choose a region: from the region list, by searching a place, or (for the home
 * region, extra "chooseHomeRegion") with spinners preselecting "selectedRegionId". The tabs get
 * the regions once the region tree is loaded.
 * <p>
 * Every choice arrives in {@link #handleRegionResult} with "regionId" and "regionName" (and
 * "regionBoundingBox"). A caller that asked for a result gets it back; a category link (extras
 * "categoryIds", "categoryName", "treeType") opens the object list of that category in the
 * chosen region. The region ids "useAllRegions" and "useUserLocationAsRegion" stand for all
 * regions and the user's position.
 */
public class RegionChooserActivity extends TabbedActivity
{
    /**
     * Both lists stay null until RegionLoadTask has finished.
     */
    private List<Region> regions;
    private List<Region> filteredRegions;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(ActivityHelper.getHeaderText(this, R.string.Region_waehlen));

        // Tabs are added only on first creation; after recreation the restored tabs are used.
        if (savedInstanceState == null)
        {
            boolean chooseHomeRegion = getIntent().getBooleanExtra("chooseHomeRegion", false);
            Bundle listArgs = new Bundle();
            listArgs.putBoolean("chooseHomeRegion", chooseHomeRegion);
            List<TabInfo> tabs = new ArrayList<>();
            // Tab order: the home region spinner (home region only), then the list, then search
            // (not for the home region).
            if (chooseHomeRegion)
            {
                Bundle spinnerArgs = new Bundle();
                spinnerArgs.putString("selectedRegionId", getIntent().getStringExtra("selectedRegionId"));
                tabs.add(new TabInfo(getString(R.string.Heimatregion), "spinner", RegionSpinnerFragment.class, spinnerArgs));
            }
            tabs.add(new TabInfo(getString(R.string.Liste), "list", RegionListFragment.class, listArgs));
            if (!chooseHomeRegion)
            {
                tabs.add(new TabInfo(getString(R.string.Suche), "search", RegionSearchFragment.class));
            }
            addTabs(tabs.toArray(new TabInfo[tabs.size()]));
        }
        // The load runs on every creation, recreation included, so restored tabs get their regions
        // again.
        new RegionLoadTask(this).execute();
    }

    /** The whole region tree (its top regions); null until loaded. */
    public List<Region> getRegions()
    {
        return regions;
    }

    /**
     * The regions of the list: the distinct regions of the tree's third level by name, with the
     * number of objects of the chosen categories (without categories, of all objects).
     */
    public List<Region> onLayerChanged()
    {
        return filteredRegions;
    }

    public boolean hasCategoryIds()
    {
        String ids = getIntent().getStringExtra("categoryIds");
        // An empty string counts as no categories, the same as a missing extra.
        return ids != null && !ids.isEmpty();
    }

    /** Ends the choice: see the class description. */
    public void handleRegionResult(Intent result)
    {
        // getCallingActivity is non-null only when this screen was started for a result, and then
        // the choice goes back unchanged.
        if (getCallingActivity() != null)
        {
            setResult(RESULT_OK, result);
            finish();
            return;
        }

        Intent intent = new Intent(this, DetailListTabActivity.class);
        intent.putExtra("ACTIVITY_MODE", 10);
        intent.putExtra("categoryIds", getIntent().getStringExtra("categoryIds"));
        intent.putExtra("categoryName", getIntent().getStringExtra("categoryName"));
        intent.putExtra("treeType", getIntent().getStringExtra("treeType"));
        ActivityHelper.putHeaderText(intent, getIntent().getStringExtra("categoryName"));
        String regionId = result.getStringExtra("regionId");
        // Without a last known position, the list opens with no region extra at all.
        if ("useUserLocationAsRegion".equals(regionId))
        {
            Location location = LocationTracker.getInstance().getLastLocation();
            if (location != null)
            {
                intent.putExtra("useUserLocationAsRegion", location);
            }
        }
        else if (regionId != null && !"useAllRegions".equals(regionId))
        {
            intent.putExtra("regions", new String[] {regionId});
            intent.putExtra("regionBoundingBox", result.getStringExtra("regionBoundingBox"));
        }
        startActivity(intent);
        // The chooser ends, so Back from the list skips it.
        finish();
    }
    private void onRegionsLoaded(List<Region> all, List<Region> filtered)
    {
        regions = all;
        filteredRegions = filtered;
        for (String id : getTabIds())
        {
            Fragment fragment = findFragment(id);
            // Only fragments that are attached at this moment get the regions here.
            if (fragment instanceof RegionListener && fragment.isAdded())
            {
                ((RegionListener) fragment).setRegions(filtered, all);
            }
        }
    }

    /**
     * Loads the region tree; with categories the regions get the number of objects of these
     * categories, counted in each category's stored object list (fetched first, as the category
     * update does, when the app holds none yet). The list gets the distinct third-level regions.
     */
    private static class RegionLoadTask extends AsyncTask<Void, Void, List<Region>>
    {
        private final RegionChooserActivity activity;
        private final OfflineDataManager storage;
        private final RegionTreeManager treeManager;
        private final String[] categoryIds;
        private final TreeType treeType;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes writes from the
         * background step visible to onPostExecute.
         */
        private List<Region> filtered;

        RegionLoadTask(RegionChooserActivity activity)
        {
            this.activity = activity;
            this.storage = OfflineDataManager.getInstance(activity);
            this.treeManager = storage.getUpdater();
            // Ids are split on commas and trimmed at each use, so "a, b" gives "a" and "b".
            this.categoryIds = activity.hasCategoryIds() ? activity.getIntent().getStringExtra("categoryIds").split(",") : null;
            String treeTypeName = activity.getIntent().getStringExtra("treeType");
            // valueOf throws IllegalArgumentException for an unknown name.
            this.treeType = treeTypeName != null ? TreeType.valueOf(treeTypeName) : null;
        }

        @Override
        protected List<Region> doInBackground(Void... params)
        {
            // This runs off the main thread, so loading the tree may block.
            List<Region> tree = treeManager.getRegionTree();
            filtered = new ArrayList<>();
            if (categoryIds == null)
            {
                // Without categories, counts are left as they are and the list gets every distinct
                // region.
                treeManager.deduplicateRegions(tree, filtered);
                return tree;
            }
            Map<String, Integer> counts = new java.util.HashMap<>();
            for (String categoryId : categoryIds)
            {
                Map<String, Integer> categoryCounts = treeManager.countRegionKeys(categoryId.trim(), null);
                // Null counts make the category be fetched first. That needs a tree type, and the
                // count is then taken again; counts still null add nothing.
                if (categoryCounts == null && treeType != null)
                {
                    storage.updateCategory2(categoryId.trim(), treeType, false, null, "", null);
                    categoryCounts = treeManager.countRegionKeys(categoryId.trim(), null);
                }
                if (categoryCounts != null)
                {
                    for (Map.Entry<String, Integer> entry : categoryCounts.entrySet())
                    {
                        Integer sum = counts.get(entry.getKey());
                        // Counts add up across categories: a region key with 3 in one category and
                        // 2 in another gives 5.
                        counts.put(entry.getKey(), (sum != null ? sum : 0) + entry.getValue());
                    }
                }
            }
            for (Region region : tree)
            {
                // Counts are set before deduplication, on every region down the tree. A region no
                // category counted gets 0.
                applyCounts(region, counts);
            }
            List<Region> distinct = new ArrayList<>();
            treeManager.deduplicateRegions(tree, distinct);
            for (Region region : distinct)
            {
                // Only regions with content are listed.
                if (region.hasContent())
                {
                    filtered.add(region);
                }
            }
            return tree;
        }

        private static void applyCounts(Region region, Map<String, Integer> counts)
        {
            Integer count = counts.get(region.getId());
            region.setContentCount(count != null ? count : 0);
            if (region.getRegion() != null)
            {
                for (Region sub : region.getRegion())
                {
                    // Null sub-regions are skipped; the recursion goes as deep as the tree.
                    if (sub != null)
                    {
                        applyCounts(sub, counts);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(List<Region> tree)
        {
            // If the screen ended during the load, the result is dropped.
            if (!activity.isFinishing())
            {
                activity.onRegionsLoaded(tree, filtered);
            }
        }
    }
}
