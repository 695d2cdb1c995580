/*
 * Shows a selectable list of map content categories in a sliding drawer of the parent
 * BaseMapFragment, and loads each checked category's tours and points onto the map. Category ids
 * from the arguments go to a CategoryLoader, whose onCategoryLoaded calls grow the list one item
 * at a time. Checking or unchecking an item notifies every registered CategoryListener. The
 * built-in listener either starts an ElementLoaderTask kept in taskHolders with its
 * DetailListObjectContainer, or cancels that task and clears its objects. When a load finishes, an
 * ObjectsListener on the container hands the objects, optionally clipped to the search bounds, to
 * the parent's offline store.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.outdooractive.framework.util.DisplayUtils;
import com.outdooractive.framework.views.ContentView;
import com.outdooractive.framework.views.SlidingDrawer;

import de.mirorix.actions.CategoryLoader;
import de.mirorix.actions.DebugLog;
import de.mirorix.adapter.BaseFavoriteAdapter;
import de.mirorix.adapter.MapContentAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.ElementLoaderTask;
import de.mirorix.application.AppConfig2;
import de.mirorix.images.DetailListParams;
import de.mirorix.objects.Category;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.MapContentItem;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MapContentPanelFragment extends RecyclerFragment<MapContentItem> implements ElementLoaderTask.ElementLoaderListener,
    CategoryLoader.Listener {

  /**
   * Attached to a category's container once its load finishes; only the two tour callbacks change
   * anything, and they do it through the parent's offline store.
   */
  private class ObjectsListener implements TourListView {
    @Override
    public void showCategories(List<Category> categories, TreeType treetype) {}

    @Override
    public void setTours(Collection<TourOrPoi> tours) {}

    @Override
    public void currentDateTime() {}

    @Override
    public void updateTours(Collection<TourOrPoi> tours, Collection<TourOrPoi> favoriteTours) {
      // Takes the given favoriteTours out of the store, then redraws.
      parentFragment.getOfflineStore().removeObjects(favoriteTours);
      notifyMapOfObjects();
    }

    @Override
    public void showTours(Collection<TourOrPoi> tours, Collection<TourOrPoi> favoriteTours) {
      // With a search area set, only tours whose position lies inside searchBounds are added, and
      // nothing is redrawn when none match; without one, every tour is added.
      if (searchBounds != null) {
        List<TourOrPoi> checkedTours = new ArrayList<TourOrPoi>();

        for (TourOrPoi tour : tours) {
          if (searchBounds.contains(tour.asLatLng())) {
            checkedTours.add(tour);
          }
        }

        if (checkedTours.size() > 0) {
          parentFragment.getOfflineStore().addObjects(checkedTours);
          notifyMapOfObjects();
        }
      }
      else {
        parentFragment.getOfflineStore().addObjects(tours);
        notifyMapOfObjects();
      }
    }

    @Override
    public void selectTour(Collection<TourOrPoi> positions, TourOrPoi selectedPosition) {}

    @Override
    public void refresh() {}

    private void notifyMapOfObjects() {
      // Skips the redraw while the parent is being removed or its activity is missing or
      // finishing; the store update always runs on the UI thread, whichever thread calls this.
      if (!parentFragment.isRemoving() && parentFragment.getActivity() != null && !parentFragment.getActivity().isFinishing()) {
        parentFragment.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            parentFragment.getOfflineStore().update(true);
          }
        });
      }
    }
  }

  /**
   * Pairs a category's loader task with the container it fills, so unchecking can cancel one and
   * empty the other.
   */
  private class TaskHolder {
    ElementLoaderTask            task;
    DetailListObjectContainer container;

    public TaskHolder(ElementLoaderTask task, DetailListObjectContainer container) {
      this.task = task;
      this.container = container;
    }
  }

  public interface CategoryListener {
    void onCategoryRemoved(CategoryItem category, TreeType treeType);

    void onCategoryAdded(CategoryItem category, TreeType treeType);
  }

  /**
   * Adds nothing when the config gives no category ids for this season setting; otherwise it
   * replaces any panel already in the container of the parent's child fragment manager.
   */
  public static void show(BaseMapFragment parent, boolean hasWinterContent) {
    String[] categoryIds = AppConfig2.getCategoryIds(hasWinterContent);
    if (categoryIds != null && categoryIds.length > 0) {
      MapContentPanelFragment panelFragment = new MapContentPanelFragment();
      Bundle args = new Bundle();
      args.putStringArray("category_ids", categoryIds);
      args.putBoolean("has_winter_content", hasWinterContent);
      panelFragment.setArguments(args);

      FragmentManager fragmentManager = parent.getChildFragmentManager();
      fragmentManager.beginTransaction().replace(R.id.map_content_panel_fragment_container, panelFragment).commit();
    }
  }

  public static void showIn(BaseMapFragment parent, boolean hasLayerSelection) {
    // hasLayerSelection is passed on as the winter-content flag.
    show(parent, hasLayerSelection);
  }

  /** Whether the panel was made for the map's layer selection (the winter content). */
  public boolean hasLayerSelection() {
    return getArguments() != null && getArguments().getBoolean("has_winter_content", false);
  }

  private BaseMapFragment         parentFragment;

  private ProgressBar             progressBar;
  private SlidingDrawer           panelDrawer;
  private TextView                headerView;
  private List<CategoryListener>  listeners;

  private boolean                 hasWinterContent;
  
  /**
   * Every category loaded so far as list items, in arrival order; the whole list is set again
   * after each load.
   */
  private List<MapContentItem>    selectedObjects;
  /**
   * One holder per checked category, keyed by its CategoryItem; unchecking removes the entry, and
   * onDestroy clears them all.
   */
  private Map<CategoryItem, TaskHolder> taskHolders;
  /**
   * Null means no area filter, so every loaded tour is shown.
   */
  private LatLngBounds searchBounds;
  private CategoryLoader categoryLoader;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The panel works only as a child of a BaseMapFragment; a parent of any other type throws
    // ClassCastException here.
    parentFragment = (BaseMapFragment) getParentFragment();

    listeners = new ArrayList<CategoryListener>();
    selectedObjects = new ArrayList<MapContentItem>();
    taskHolders = new HashMap<CategoryItem, TaskHolder>();
    addListener(new CategoryListener() {

      @Override
      public void onCategoryRemoved(CategoryItem category, TreeType treeType) {

        // Removing the holder first keeps hasRunningTasks and onLoadResult from seeing this
        // category's task again.
        TaskHolder taskHolder = taskHolders.remove(category);
        if (taskHolder != null) {
          // Cancels without interrupting, then empties the container of what it has loaded so far.
          taskHolder.task.cancel(false);
          DebugLog.logError(getClass(), "Calling removeall of the objectContainer");
          // Manually remove these points
          taskHolder.container.removeAll(new HashSet<TourOrPoi>(taskHolder.container.getElements()));
        }

        // The activity's indeterminate progress goes off only once no other category is still
        // loading.
        if (!hasRunningTasks()) {
          getActivity().setProgressBarIndeterminateVisibility(false);
        }
      }

      @Override
      public void onCategoryAdded(CategoryItem category, TreeType treeType) {
        // Dispatch the loader task

        DetailListParams params = new DetailListParams();
        params.setIds(category.getIdOrChildIds());
        params.setTreeType(treeType);
        params.setListType(DetailListParams.ListType.CATEGORY);
        params.setRecursive(true);

        DetailListObjectContainer container = new DetailListObjectContainer();

        ElementLoaderTask task = new ElementLoaderTask(getActivity(), MapContentPanelFragment.this, container, params);
        // Stored before loading starts, so the task's callbacks find the holder when they look it
        // up by task.
        taskHolders.put(category, new TaskHolder(task, container));

        task.startLoading(true, true);
      }
    });

    // Without arguments no categories load and hasWinterContent stays false.
    if (getArguments() != null) {
      
      categoryLoader = new CategoryLoader(getActivity(), this);
      categoryLoader.loadCategories(getArguments().getStringArray("category_ids"));
      hasWinterContent = getArguments().getBoolean("has_winter_content");
      
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    DebugLog.logError(getClass(), "onCreateView");
    View view = super.onCreateView(inflater, container, savedInstanceState);
    ContentView contentView = new ContentView(view);

    headerView = (TextView) contentView.findView(R.id.map_content_panel_textview_header);
    progressBar = (ProgressBar) contentView.findView(R.id.map_content_panel_progress);

    return contentView.getRootView();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The drawer belongs to the parent's layout, so the parent's view must already exist when this
    // runs.
    panelDrawer = (SlidingDrawer) parentFragment.getView().findViewById(R.id.map_content_panel_drawer);
    panelDrawer.setVisibility(View.VISIBLE);

    DrawerStateListener listener = new DrawerStateListener(parentFragment, R.id.my_map_panel_drawer);
    panelDrawer.setOnDrawerOpenListener(listener);
    panelDrawer.setOnDrawerCloseListener(listener);
  }

  @Override
  public void onResume() {
    super.onResume();

    DebugLog.logError(getClass(), "onResume");
    // Applied on every resume as well as on configuration changes, so the layout matches the
    // current orientation.
    updateLayoutForOrientation(getResources().getConfiguration());
  }

  /**
   * Landscape shows the header, hides the handle's first child and clears the content margins.
   * Portrait does the opposite and sets 65 dp top and bottom margins, converted to pixels. The
   * casts expect a LinearLayout handle and a RelativeLayout content.
   */
  private void updateLayoutForOrientation(Configuration newConfig) {
    int margins = 0;
    int orientation = newConfig.orientation;
    LinearLayout drawerHandle = (LinearLayout) panelDrawer.getHandle();
    RelativeLayout drawerContent = (RelativeLayout) panelDrawer.getContent();

    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      headerView.setVisibility(View.VISIBLE);
      drawerHandle.getChildAt(0).setVisibility(View.GONE);
      ((RelativeLayout.LayoutParams) drawerContent.getChildAt(0).getLayoutParams()).setMargins(0, 0, 0, margins);
    }
    else {
      headerView.setVisibility(View.GONE);
      drawerHandle.getChildAt(0).setVisibility(View.VISIBLE);
      margins = DisplayUtils.dpToPx(getContext(), 65.0F);
      ((RelativeLayout.LayoutParams) drawerContent.getChildAt(0).getLayoutParams()).setMargins(0, margins, 0, margins);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    updateLayoutForOrientation(newConfig);
    DebugLog.logError(getClass(), "OnConfigChanged");
  }

  public boolean hasFooter() {
    return hasWinterContent;
  }

  /**
   * Cancels every load and clears its objects but keeps the holders; hasRunningTasks ignores them
   * afterwards because they are cancelled.
   */
  public void cancelAllTasks() {
    for (TaskHolder taskHolder : taskHolders.values()) {
      if (taskHolder != null) {
        taskHolder.task.cancel(false);
        taskHolder.container.removeAll(new HashSet<TourOrPoi>(taskHolder.container.getElements()));
      }
    }

    getActivity().setProgressBarIndeterminateVisibility(false);
  }

  public void hideDrawer() {
    if (panelDrawer != null) {
      panelDrawer.setVisibility(View.GONE);
    }
  }

  public void addListener(CategoryListener listener) {
    // Duplicates, by equals, are added only once, so a listener is never called twice for one
    // toggle.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }
  
  /**
   * Null clears the filter and lets the store fit to its content. Otherwise the string holds
   * space-separated "lng,lat" pairs, and each sampled point, widened by 50 km each way, goes into
   * the bounds.
   */
  public void setSearchArea(String regionSwString) {
    if(regionSwString == null) {
      searchBounds = null;
      parentFragment.getOfflineStore().setFitToContent(true);
    }
    else {
      final String[] split = regionSwString.split(" ");
      // 50 km as an angle on the earth's surface (radius 6371 km)
      final double d = 50d / 6371d;
      // The angle in degrees, about 0.45, is the latitude margin.
      final double latRadians = Math.toDegrees(d);
      
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      
      // Samples every k-th point with k = max(n / 10, 1): 25 points give k = 2 and indexes 0, 2,
      // ..., 24, which is 13 points; 9 points give k = 1, so all are used.
      int precisionDivisor = Math.max((split.length / 10), 1);
      
      for(int i = 0; i < split.length; i+=precisionDivisor) {
        String s = split[i];
        
        String[] split2 = s.split(",");
        
        // Longitude comes first in each pair.
        double lng = Double.parseDouble(split2[0]);
        double lat = Double.parseDouble(split2[1]);
        
        // The same 50 km spans more longitude away from the equator, by 1 / cos(lat): at 60
        // degrees cos is 0.5, so the margin doubles to about 0.90 degrees.
        double lngRadians = Math.toDegrees(d / Math.cos(Math.toRadians(lat)));
        double minLng = lng - lngRadians;
        double maxLng = lng + lngRadians; 
        
        // Including the south-west and north-east corners is enough for the bounds to cover the
        // whole widened box.
        builder.include(new LatLng(lat - latRadians, minLng));
        builder.include(new LatLng(lat + latRadians, maxLng));
      }
      searchBounds = builder.build();
      parentFragment.getOfflineStore().setFitToContent(false);
    }
  }

  @Override
  public void onItemSelected(MapContentItem item, boolean checked) {
    super.onItemSelected(item, checked);

    // Every listener hears each toggle: checked items are added and unchecked ones removed.
    for (CategoryListener listener : listeners) {
      if (listener != null) {
        if (checked) {
          listener.onCategoryAdded(item.getCategoryItem(), item.getTreeType());
        }
        else {
          listener.onCategoryRemoved(item.getCategoryItem(), item.getTreeType());
        }
      }
    }
  }

  @Override
  protected BaseFavoriteAdapter<MapContentItem> createAdapter(Context context) {
    MapContentAdapter adapter = new MapContentAdapter(context);
    adapter.setSelectable(true);
    return adapter;
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.map_content_panel_fragment;
  }

  @Override
  protected int getDividerColor() {
    return R.color.oa_dark_gray;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops the category lookup if it is still RUNNING.
    if(categoryLoader != null && categoryLoader.getStatus() == AsyncTask.Status.RUNNING) {
      categoryLoader.cancel(false);
    }
    
    // Cancels each load without clearing its container, then drops all holders.
    if(taskHolders != null && taskHolders.size() > 0) {
      for(Map.Entry<CategoryItem, TaskHolder> holder : taskHolders.entrySet()) {
        holder.getValue().task.cancel(false);
      }
      taskHolders.clear();
    }
  }

  @Override
  public void onCategoriesLoaded(CategoryItem[] categories) {
    
  }

  @Override
  public void onCategoryLoaded(TreeType treeType, CategoryItem category) {
    // Each loaded category appends one item and the whole list is set again; the spinner hides
    // after the first one arrives.
    selectedObjects.add(new MapContentItem(category, treeType));
    DebugLog.logVerbose(getClass(), "added "+category.getName());
    setItems(selectedObjects);
    if(progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }
  }

  @Override
  public void onLoadStarted(ElementLoaderTask task) {
    DebugLog.logError(getClass(), "onTaskPreExecute Callback");
    getActivity().setProgressBarIndeterminateVisibility(true);
  }

  @Override
  public void onTaskUpdated(ElementLoaderTask task, boolean isCurrent, String hRef) {
    DebugLog.logError(getClass(), "onTaskUpdated Callback" + isCurrent + " " + hRef);
  }

  /**
   * For a task that was not cancelled, finds its holder by identity and attaches an
   * ObjectsListener to that container, then asks the container to refresh its listeners. The task
   * is cancelled afterwards, so hasRunningTasks stops counting it. The progress check runs in both
   * cases.
   */
  @Override
  public void onLoadResult(ElementLoaderTask task, int[] ids) {
    DebugLog.logError(getClass(), "onTaskPostExecute Callback "+taskHolders.size());

    if (!task.isCancelled()) {
      for (Map.Entry<CategoryItem, TaskHolder> taskEntry : taskHolders.entrySet()) {
        if (taskEntry.getValue().task == task) {
        
          taskEntry.getValue().container.addListener(new ObjectsListener());
          taskEntry.getValue().container.refreshListeners();
          
        }
      }
      task.cancel(false);
    }

    if (!hasRunningTasks()) {
      getActivity().setProgressBarIndeterminateVisibility(false);
    }
  }

  /**
   * True if any held task is neither cancelled nor out of RUNNING; pending or finished tasks do
   * not keep the progress indicator on.
   */
  private boolean hasRunningTasks() {
    for (Map.Entry<CategoryItem, TaskHolder> taskEntry : taskHolders.entrySet()) {
      if (!taskEntry.getValue().task.isCancelled()
          && taskEntry.getValue().task.getStatus() == AsyncTask.Status.RUNNING) {
        DebugLog.logError(getClass(), "Task for " + taskEntry.getKey().getName() + " has status running");
        return true;
      }
    }

    return false;
  }
}
