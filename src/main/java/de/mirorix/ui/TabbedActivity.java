package de.mirorix.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.actions.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Provides basic functionality for toolbar tabs, each showing a fragment.
 */
public abstract class TabbedActivity extends ToolbarActivity
    implements TabLayout.OnTabSelectedListener
{

    /**
     * The tab layout of this activity.
     */
    private TabLayout tabLayout;

    /**
     * Set by {@link #setTabLayoutVisible(boolean)}; while set, showing or
     * hiding the action bar leaves the tab layout's visibility alone.
     */
    private boolean tabLayoutHidden;

    /**
     * Locks the visibility state of the tab bar. Set, when calling
     * {@link #lockTabLayout()}.
     */
    private boolean locked;

    /**
     * The list of tabs associated with this view.
     */
    private List<TabInfo> tabs;

    /**
     * If set, the tab mode follows the number of tabs.
     */
    private boolean autoTabMode;

    /**
     * List of observers that will be notified on tab changes.
     */
    private List<TabChangeListener> observers;

    /**
     * Holds the position of the history selection.
     */
    private int historySelection;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        tabs = new ArrayList<>();
        observers = new ArrayList<>();

        if (savedInstanceState != null)
        {
            // State is restored before the listener is attached below, so rebuilding tabs does not
            // run fragment transactions.
            tabLayout.setTabMode(savedInstanceState.getInt("tab_mode", TabLayout.MODE_FIXED));

            tabLayoutHidden = savedInstanceState.getBoolean("tab_layout_hidden", false);
            autoTabMode = savedInstanceState.getBoolean("auto_tab_mode", true);

            historySelection = savedInstanceState.getInt("history_selection", TabLayout.Tab.INVALID_POSITION);

            int selectedPosition = savedInstanceState.getInt("current_selection", 0);

            int count = savedInstanceState.getInt("tab_count", 0);
            for (int i = 0; i < count; ++i)
            {
                // Keys are "tab_0", "tab_1" and so on, matching onSaveInstanceState; tabs that
                // fail to restore are skipped.
                TabInfo tab = TabInfo.restore(this, savedInstanceState, String.format(Locale.GERMAN, "tab_%d", i));
                if (tab != null)
                {
                    tabs.add(tab);
                    tabLayout.addTab(tabLayout.newTab().setText(tab.getLabel())
                            .setTag(tab.getId()));
                }
            }

            selectTabAt(selectedPosition);
        }
        else
        {
            tabLayoutHidden = false;
            autoTabMode = true;
            historySelection = TabLayout.Tab.INVALID_POSITION;
        }

        tabLayout.setOnTabSelectedListener(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        outState.putBoolean("tab_layout_hidden", tabLayoutHidden);
        outState.putBoolean("auto_tab_mode", autoTabMode);
        outState.putInt("current_selection", tabLayout.getSelectedTabPosition());
        outState.putInt("history_selection", historySelection);

        outState.putInt("tab_count", tabs.size());
        outState.putInt("tab_mode", tabLayout.getTabMode());
        for (int i = 0; i < tabs.size(); ++i)
        {
            tabs.get(i).save(outState, String.format(Locale.GERMAN, "tab_%d", i));
        }

        super.onSaveInstanceState(outState);
    }

    public void onActivitySelected(final TabChangeListener activity)
    {
        if (!this.observers.contains(activity))
        {
            this.observers.add(activity);
        }
    }

    @Override
    public void showActionBar()
    {
        super.showActionBar();
        if (!tabLayoutHidden && !locked)
        {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideActionBar()
    {
        super.hideActionBar();
        if (!tabLayoutHidden)
        {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Locks the visibility of the tab bar and hides it.
     */
    public void lockTabLayout()
    {
        locked = true;
        setTabLayoutVisible(false);
    }

    public void setTabLayoutVisible(final boolean visible)
    {
        // The flag is true when hiding was requested or the layout is locked.
        tabLayoutHidden = locked || !visible;
        // The view shows only while the flag is clear, so a locked layout always stays gone.
        tabLayout.setVisibility(tabLayoutHidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds multiple tabs to the end of the tab list. The first tab in the tab
     * list gets selected.
     *
     * @param infos the tab information objects to add
     * @see #addTabsSelecting(String, TabInfo...)
     */
    public void addTabs(final TabInfo... infos)
    {
        addTabsSelecting(null, infos);
    }

    /**
     * Adds multiple tabs to the end of the tab list. If nextId is not
     * contained in infos, the first tab in the tab list is automatically
     * selected.
     *
     * @param nextId    the tab id of the tab to initially select
     * @param infos     the tab information objects to add
     * @see #insertTabs(int, String, TabInfo...)
     */
    public void addTabsSelecting(final String nextId, final TabInfo... infos)
    {
        insertTabs(tabs.size(), nextId, infos);
    }

    /**
     * Adds multiple tabs starting with an index to the list.
     * If nextId is not
     * contained in infos, the first tab in the tab list is automatically
     * selected.
     *
     * @param index the position to add the new tabs to.
     * @param nextId    the tab id of the tab to initially select
     * @param infos     the tab information objects to add
     */
    public void insertTabs(final int index, final String nextId, final TabInfo... infos)
    {
        if (infos != null && infos.length > 0)
        {
            // The listener is removed so adding tabs does not trigger per-tab fragment
            // transactions.
            tabLayout.setOnTabSelectedListener(null);

            Set<String> insertedTabs = new HashSet<>();
            FragmentTransaction trans =
                getSupportFragmentManager().beginTransaction();

            // insert tabs at the requested position
            int targetPosition = index;
            // An index beyond the end appends, but a negative index is not clamped.
            if (index > tabs.size()) {
                targetPosition = tabs.size();
            }
            for (TabInfo info : infos)
            {
                // A fragment restored by the fragment manager under the tab id is reused instead
                // of added twice.
                Fragment fragment = findFragment(info.getId());
                if (fragment == null)
                {
                    fragment =
                        Fragment.instantiate(this, info.getFragmentClass()
                            .getName(), info.getArguments());
                    trans.add(R.id.realtabcontent, fragment, info.getId());
                }

                info.setFragment(fragment);
                tabs.add(targetPosition, info);

                tabLayout.addTab(tabLayout.newTab().setText(info.getLabel())
                        .setTag(info.getId()), targetPosition);
                insertedTabs.add(info.getId());
                targetPosition += 1;
            }

            String selectedTabId = null;
            if ((nextId != null) && (insertedTabs.contains(nextId)))
            {
                selectedTabId = nextId;
            }
            else
            {
                // Without a valid nextId the first tab of the whole list is chosen, not the first
                // inserted tab.
                selectedTabId = tabs.get(0).getId();
            }

            // When every fragment already existed, no tab is selected here and no fragment is
            // detached.
            if (!trans.isEmpty())
            {
                trans.commit();

                // select the requested tab and detach the fragments of all
                // other tabs
                trans = getSupportFragmentManager().beginTransaction();
                for (int i = 0; i < tabs.size(); ++i)
                {
                    TabInfo tab = tabs.get(i);
                    if (tab.getId().equals(selectedTabId))
                    {
                        // The listener is still removed, so selecting here does not attach the
                        // fragment; only the detach of the others applies.
                        tabLayout.getTabAt(i).select();
                    }
                    else
                    {
                        trans.detach(tab.getFragment());
                    }
                }
                trans.commit();

                // Runs both commits now so the fragment state matches the tab list before
                // returning.
                getSupportFragmentManager().executePendingTransactions();
            }

            tabLayout.setOnTabSelectedListener(this);

            if (autoTabMode)
            {
                tabLayout.setTabMode(tabs.size() > 3 ? TabLayout.MODE_SCROLLABLE
                    : TabLayout.MODE_FIXED);
            }
        }
    }

    /**
     * Removes multiple already indexed tabs.
     *
     * @param ids list of indexed tab ids (previously added to the list)
     */
    public void removeTabs(final String... ids)
    {
        if (ids != null && ids.length > 0)
        {
            tabLayout.setOnTabSelectedListener(null);

            int selection = tabLayout.getSelectedTabPosition();
            String tabId = null;
            // A missing selection leaves tabId null, which leads to selecting the first remaining
            // tab.
            if (selection >= 0 && selection < tabLayout.getTabCount())
            {
                tabId =
                    (String) tabLayout.getTabAt(tabLayout.getSelectedTabPosition())
                        .getTag();
            }
            Set<String> idSet = new HashSet<>(Arrays.asList(ids));
            List<TabInfo> removedTabs = new ArrayList<>();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < tabs.size(); ++i)
            {
                TabInfo tab = tabs.get(i);
                if (idSet.contains(tab.getId()))
                {
                    // earlier removals have shifted the tab layout positions
                    tabLayout.removeTabAt(i - removedTabs.size());
                    removedTabs.add(tab);

                    if (tab.getFragment() != null) {
                        trans.remove(tab.getFragment());
                        tab.setFragment(null);
                    }
                }
            }
            if (!trans.isEmpty()) {
                trans.commit();
            }

            // Removal from the list is deferred so the loop index stays aligned with the original
            // positions.
            tabs.removeAll(removedTabs);

            tabLayout.setOnTabSelectedListener(this);

            // The previous tab is reselected by id because its position may have moved.
            if (tabId != null && !idSet.contains(tabId))
            {
                selectTab(tabId);
            }
            else if (tabs.size() > 0)
            {
                // Go to first tab, as the selected tab has been removed now.
                selectTabAt(0);
            }

            if (autoTabMode)
            {
                tabLayout.setTabMode(tabs.size() > 3 ? TabLayout.MODE_SCROLLABLE
                    : TabLayout.MODE_FIXED);
            }
        }
    }

    public boolean hasTab(final String id)
    {
        for (TabInfo tab : tabs)
        {
            if (tab.getId().equals(id))
            {
                return true;
            }
        }

        return false;
    }

    public int getSelectedPosition()
    {
        return tabLayout.getSelectedTabPosition();
    }

    /**
     * Selects a tab by it's id. Does nothing if no tab with this id exists.
     *
     * @param needId the tab id to select.
     */
    public void selectTab(final String needId)
    {
        // An unknown id yields an index equal to the tab count, which selectTabAt ignores.
        int index = indexOfTab(needId);
        selectTabAt(index);
    }

    /**
     * Selects a tab by it's index. Does nothing if the index is invalid.
     *
     * @param index the position of the tab to select.
     */
    public void switchToTab(final String id)
    {
        selectTab(id);
    }

    public void selectTabAt(int index)
    {
        if (index >= 0 && index < tabLayout.getTabCount())
        {
            tabLayout.getTabAt(index).select();
        }
    }

    public void restoreHistorySelection()
    {
        if (historySelection != TabLayout.Tab.INVALID_POSITION)
        {
            selectTabAt(historySelection);
        }
    }

    public int indexOfTab(final String needId)
    {
        int index = 0;
        for (TabInfo tab : tabs)
        {
            if (tab.getId().equals(needId))
            {
                // Finding the id already selects that tab, so this lookup has a selection side
                // effect.
                selectTabAt(index);
                break;
            }
            index += 1;
        }
        return index;
    }

    public Set<String> getTabIds()
    {
        Set<String> idSet = new LinkedHashSet<>();
        for (TabInfo tab : tabs)
        {
            idSet.add(tab.getId());
        }
        return idSet;
    }

    /**
     * Returns the {@link Fragment} associated with the currently selected tab
     *
     * @return the fragment or null, if it didn't exist
     */
    public Fragment getSelectedFragment()
    {
        // Throws when no tab is selected, since the position is then -1.
        return findFragment(tabs.get(tabLayout.getSelectedTabPosition()).getId());
    }

    /**
     * Searches for a fragment by using a tabs id.
     *
     * @param needId the fragment id to search
     * @return the fragment or null, if it didn't exist
     */
    public Fragment findFragment(final String needId)
    {
        return getSupportFragmentManager().findFragmentByTag(needId);
    }

    @Override
    protected int onTitleCancelled()
    {
        return R.layout.activity_toolbar_tabs;
    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
            .beginTransaction();
        // The listener is only attached while tabs and tabLayout positions agree, so positions
        // index the list directly.
        TabInfo info = tabs.get(tab.getPosition());
        if (info.getFragment() == null)
        {
            Fragment fragment =
                Fragment.instantiate(this, info.getFragmentClass()
                    .getName(), info.getArguments());
            fragmentTransaction.add(R.id.realtabcontent, fragment, info.getId());
            info.setFragment(fragment);
        }
        else
        {
            fragmentTransaction.attach(info.getFragment());
        }
        fragmentTransaction.commit();

        for (TabChangeListener listener : observers)
        {
            listener.onTabChanged(info.getId());
        }

        DebugLog.logError(getClass(), "CurrentSelection=" + tabLayout.getSelectedTabPosition() + " , HistorySelection=" + historySelection);
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
            .beginTransaction();
        TabInfo info = tabs.get(tab.getPosition());
        if (info.getFragment() != null)
        {
            fragmentTransaction.detach(info.getFragment());
        }
        fragmentTransaction.commit();

        // The last unselected position is stored so restoreHistorySelection can go back to it.
        historySelection = tab.getPosition();
    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab)
    {

    }

    /*
     * An event indicating that a parent activity has selected a tab in its view
     */
    public interface TabChangeListener
    {
        public void onTabChanged(String id);
    }

}
