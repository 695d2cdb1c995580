package de.mirorix.activities;

import android.support.v4.app.Fragment;

import de.mirorix.api.ElementLoaderTask;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.PermissionRequester;
import de.mirorix.images.DetailListParams;
import de.mirorix.location.LocationTracker;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.ui.TabbedActivity;

/**
 * Tab screen of an object list: it owns the object container that the list and map tabs listen
 * to, and loads the objects into it with an {@link ElementLoaderTask} built from the list
 * parameters.
 */
public abstract class BaseTabActivity extends TabbedActivity
{
    /**
     * The one container for the whole screen: getObjectContainer, getBasket, getElements and
     * getSelectedElements all return it, so a change made through any of them shows in every tab.
     */
    private final DetailListObjectContainer objectContainer = new DetailListObjectContainer();
    private DetailListParams listParams;
    private ElementLoaderTask.ElementLoaderListener loadListener;
    /**
     * The task of the last load, kept after it starts so that onRefresh can use it; it stays null
     * until a load has started.
     */
    private ElementLoaderTask loader;

    // ---------------------------------------------------------------------------------------------
    // loading

    /** Sets what is loaded and who hears about the loading; nothing is loaded yet. */
    protected void initLoader(DetailListParams params, ElementLoaderTask.ElementLoaderListener listener)
    {
        this.listParams = params;
        this.loadListener = listener;
    }

    public DetailListParams getListParams()
    {
        return listParams;
    }

    /** Loads the objects anew; the container is cleared first. */
    protected void loadElements()
    {
        // This is null while initLoader has not set the parameters, and then nothing is loaded.
        ElementLoaderTask task = newLoader();
        if (task != null)
        {
            task.startLoading(true, true);
        }
    }

    /** Loads the objects again on top of those shown. */
    protected void reloadElements()
    {
        // Like loadElements, a call before initLoader does nothing.
        ElementLoaderTask task = newLoader();
        if (task != null)
        {
            task.reload();
        }
    }

    private ElementLoaderTask newLoader()
    {
        if (listParams == null)
        {
            // With no parameters, no task is made and the last loader stays as it was.
            return null;
        }
        // a task runs once, so every load gets a new one
        loader = new ElementLoaderTask(this, loadListener, objectContainer, listParams);
        return loader;
    }

    /** The list parameters changed (e.g. the period filter): the objects are loaded anew. */
    protected void invalidateElements()
    {
        loadElements();
    }

    /** Empties the list, e.g. when loading failed. */
    protected void resetList()
    {
        objectContainer.clearElements();
    }

    /** Where the user is, for filters by distance. */
    protected LocationTracker getLocationProvider()
    {
        return LocationTracker.getInstance();
    }

    /** Updates the categories of the list from the server (pull to refresh). */
    public void updateCategories(OfflineDataManager.CategoryUpdateListener listener)
    {
        onRefresh(listener);
    }

    /** Refreshes the list content; the listener hears when the refresh has ended. */
    public void onRefresh(OfflineDataManager.CategoryUpdateListener listener)
    {
        // With no loader yet, a fresh load starts and the listener hears at once that the refresh
        // has ended. This holds even when loadElements does nothing because no parameters are set.
        if (loader != null)
        {
            // the task of the last load has set up its update receiver, which the update needs
            loader.updateCategories(true, listener);
        }
        else
        {
            loadElements();
            // The cast picks the String[] overload, so the listener gets no category ids.
            listener.onCategoriesDeleted((String[]) null);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // content

    public DetailListObjectContainer getObjectContainer()
    {
        return objectContainer;
    }

    public DetailListObjectContainer getBasket()
    {
        return objectContainer;
    }

    public DetailListObjectContainer getElements()
    {
        return objectContainer;
    }

    /** The objects selected for this list (those it shows); objects removed here leave the list. */
    public DetailListObjectContainer getSelectedElements()
    {
        return objectContainer;
    }

    // ---------------------------------------------------------------------------------------------
    // tabs

    public void addTab(de.mirorix.ui.TabInfo info)
    {
        addTabs(info);
    }

    public void setTabsVisible(boolean visible)
    {
        setTabLayoutVisible(visible);
    }

    public Fragment findFragmentByTabKey(String key)
    {
        return findFragment(key);
    }

    @Override
    public <T extends Fragment> T findFragment(Class<T> fragmentClass)
    {
        // Tabs are searched in getTabIds order, and the first fragment that is an instance of the
        // class (or of a subclass) wins. The result is null when no tab matches.
        for (String id : getTabIds())
        {
            Fragment fragment = findFragment(id);
            if (fragmentClass.isInstance(fragment))
            {
                return fragmentClass.cast(fragment);
            }
        }
        return null;
    }

    public Fragment getCurrentFragment()
    {
        return getSelectedFragment();
    }

    public Fragment getTourListFragment()
    {
        // Same as getCurrentFragment: this is the selected tab's fragment, of whatever type.
        return getSelectedFragment();
    }

    // ---------------------------------------------------------------------------------------------
    // title, progress, dialogs, permissions

    public void setCollectorName(String name)
    {
        setToolbarTitle(name);
    }

    /** Shows that the list is working on the objects (saving, deleting, ...). */
    public void setBusy(boolean busy)
    {
        setProgressVisible(busy);
    }

    protected void showProgressDialog(int messageResId)
    {
        showDialogAsync(messageResId, false);
    }

    protected void dismissProgressDialog()
    {
        dismissDialogAsync();
    }

    public void showProgress(boolean visible)
    {
        setProgressVisible(visible);
    }

    public void setLoadingVisible(boolean visible)
    {
        setProgressVisible(visible);
    }

    public boolean isActivityResumed()
    {
        return isResumed2();
    }

    protected void showYesNoDialog(int which, int title, int text, int yes, int no, boolean cancelable)
    {
        showCustomDialog(which, title, text, yes, no, cancelable);
    }

    public void requestPermissions(PermissionRequester.PermissionGroup group, PermissionRequester.OnChecksReady onChecksReady)
    {
        checkPermissions(group, onChecksReady);
    }
}
