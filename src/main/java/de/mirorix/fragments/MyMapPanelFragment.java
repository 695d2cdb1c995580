/*
 * Shows the user's comment and condition baskets in a spinner-driven list inside a map screen and
 * lets the user toggle entries onto the map. A BasketLoader fills idsByBasket, which maps each
 * basket to its array of POI ids and holds null until that basket's content arrives, and poisById,
 * which keeps one object per id. showBasket and the spinner's selection counts both resolve a
 * basket through these two maps. Clicking an entry flips its selection, redraws, and hands the
 * change to a background queue task that mirrors it into the map's offline store and the MYMAP
 * basket. onCreate starts both tasks; onDestroy cancels the loader and flushes the queue through
 * shutdown.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.outdooractive.framework.util.DisplayUtils;
import com.outdooractive.framework.views.ContentView;
import com.outdooractive.framework.views.SlidingDrawer;
import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.actions.DebugLog;
import de.mirorix.adapter.BaseFavoriteAdapter;
import de.mirorix.adapter.PoiAdapter;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.BasketHelper;
import de.mirorix.api.BasketItem;
import de.mirorix.api.BasketLoader;
import de.mirorix.api.BasketManager;
import de.mirorix.application.AppSettings;
import de.mirorix.application.AppConfig2;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Hier werden die in "Meine Karte" ausgewählten Tourenmarkierungen angezeigt.
 */
public class MyMapPanelFragment extends RecyclerFragment<DetailedTourOrPoi> implements AdapterView.OnItemSelectedListener, BasketLoader.Listener {

    /**
     * Parent map fragment; it supplies the drawer view and the offline store that selection
     * changes are written to.
     */
    private BaseMapFragment containerFragment;
    private Spinner spinner;
    private TextView header;
    private SlidingDrawer drawer;
    private BasketLoader poiLoader;
    private BasketSpinnerAdapter basketAdapter;
    private SelectionHandlerTask selectionHandler;
    /**
     * The first object loaded for an id is kept, so a POI that appears in several baskets is one
     * shared instance whose selection flag is seen from every basket.
     */
    private Map<String, DetailedTourOrPoi> poisById;
    /**
     * A null value means the basket is known but its content has not arrived yet; the map's key
     * order is the order the spinner is filled in.
     */
    private Map<BasketItem, String[]> idsByBasket;

    /**
     * Adds a fresh panel into the container's panel slot only when the user is logged in and My
     * Map is enabled; otherwise the container is left unchanged.
     */
    public static void showIn(BaseMapFragment container) {
        if (AppSettings.getInstance().isLoggedIn() && AppConfig2.isMyMapShown()) {
            MyMapPanelFragment myMapPanelFragment = new MyMapPanelFragment();
            container.getChildFragmentManager().beginTransaction().replace(R.id.my_map_panel_fragment_container, myMapPanelFragment)
                    .commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting parent to be a BaseMapFragment; any other parent throws
        // ClassCastException here.
        this.containerFragment = (BaseMapFragment) getParentFragment();

        // Insertion order is kept so the spinner lists baskets in the order the loader reported
        // them.
        this.idsByBasket = new LinkedHashMap();
        this.poisById = new HashMap();

        this.poiLoader = new BasketLoader(this.getActivity(), this);
        this.poiLoader.setDetailed(true);
        // Only the MYCOMMENTS and MYCONDITIONS basket types are requested, and the loader delivers
        // them to the Listener callbacks below.
        this.poiLoader.setBasketTypes(new BasketType[]{BasketType.MYCOMMENTS, BasketType.MYCONDITIONS});
        this.poiLoader.start(new Void[0]);

        this.selectionHandler = new SelectionHandlerTask(this.getActivity());
        // Runs the queue loop on the thread pool (start), where it blocks in wait() until work
        // arrives or shutdown notifies it without holding up the serial executor.
        this.selectionHandler.start(new Void[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        ContentView contentView = new ContentView(rootView);

        this.header = (TextView) contentView.find(R.id.my_map_panel_textview_header);
        this.basketAdapter = new BasketSpinnerAdapter(this.getContext());
        this.spinner = (Spinner) contentView.find(R.id.my_map_panel_spinner);
        this.spinner.setVisibility(View.INVISIBLE);
        this.spinner.setOnItemSelectedListener(this);
        this.spinner.setAdapter(this.basketAdapter);
        this.spinner.setVisibility(View.VISIBLE);

        return contentView.getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The drawer is looked up in the parent fragment's view, not this one, so the parent's
        // view must already exist when this runs.
        this.drawer = (SlidingDrawer) this.containerFragment.getView().findViewById(R.id.my_map_panel_drawer);
        this.drawer.setVisibility(View.VISIBLE);
        PanelDrawerListener handlerDrawerListener = new PanelDrawerListener(this.containerFragment, R.id.map_content_panel_drawer);
        this.drawer.setOnDrawerOpenListener(handlerDrawerListener);
        this.drawer.setOnDrawerCloseListener(handlerDrawerListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.applyOrientation(this.getResources().getConfiguration());
    }

    /**
     * Landscape shows the header, hides the handle's first child and removes the content margins.
     * Portrait hides the header, shows the handle child and insets the content's first child by
     * 65dp at top and bottom. It is called from both onResume and onConfigurationChanged, so the
     * initial layout and later rotations agree.
     */
    private void applyOrientation(Configuration configuration) {
        LinearLayout handle = (LinearLayout) this.drawer.getHandle();
        RelativeLayout content = (RelativeLayout) this.drawer.getContent();

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.header.setVisibility(View.VISIBLE);
            handle.getChildAt(0).setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) content.getChildAt(0).getLayoutParams()).setMargins(0, 0, 0, 0);
        } else {
            this.header.setVisibility(View.GONE);
            handle.getChildAt(0).setVisibility(View.VISIBLE);
            int margin = DisplayUtils.dpToPx(this.getContext(), 65.0f);
            ((RelativeLayout.LayoutParams) content.getChildAt(0).getLayoutParams()).setMargins(0, margin, 0, margin);
        }
    }

    /**
     * Maps the basket's ids through poisById and skips ids with no loaded object. An unknown
     * basket or a null array gives an empty set, and duplicate ids collapse into one entry.
     */
    private Set<DetailedTourOrPoi> poisForBasket(BasketItem item) {
        Set<DetailedTourOrPoi> result = new HashSet();
        String[] ids = idsByBasket.get(item);

        if (ids != null) {
            for (String id : ids) {
                DetailedTourOrPoi detailedTourOrPoi = poisById.get(id);

                if (detailedTourOrPoi != null) {
                    result.add(detailedTourOrPoi);
                }
            }
        }

        return result;
    }

    /**
     * A null id array means the content is still loading, so progress shows over an empty list. A
     * loaded but empty basket shows an empty list with no progress.
     */
    private void showBasket(BasketItem item) {
        if (this.idsByBasket.get(item) != null) {
            this.setProgressVisible(false);
            this.setItems(this.poisForBasket(item));
        } else {
            this.setProgressVisible(true);
            this.setItems(new ArrayList());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.applyOrientation(newConfig);
    }

    /**
     * The flag is flipped on the shared object first, so the list and the spinner's selection
     * counts redraw with the new state. The slow basket update is then queued for the background
     * task instead of running on the UI thread.
     */
    @Override
    public void onItemClicked(DetailedTourOrPoi poiOrTour) {
        super.onItemClicked(poiOrTour);
        poiOrTour.setSelected(!poiOrTour.isSelected());
        this.notifyDataChanged();
        this.basketAdapter.notifyDataSetChanged();

        SelectionHandlerTask handler = this.selectionHandler;
        handler.enqueue(poiOrTour, poiOrTour.isSelected());
    }

    @Override
    public void onDestroy() {
        // cancel(false) does not interrupt a loader that is still running; it only marks it
        // cancelled.
        if (this.poiLoader.getStatus() != AsyncTask.Status.FINISHED) {
            this.poiLoader.cancel(false);
        }

        // Runs before super.onDestroy so that queued, unprocessed selection changes are still sent
        // to the basket.
        this.selectionHandler.shutdown();
        super.onDestroy();
    }

    /**
     * Registers each basket with null content; a basket that is already known is reset to null.
     * The adapter and spinner are refilled only when the view has already been created.
     */
    @Override
    public void onBasketsLoaded(BasketItem[] allBaskets) {
        for (BasketItem basket : allBaskets) {
            this.idsByBasket.put(basket, null);
        }

        if (this.basketAdapter != null) {
            this.basketAdapter.clear();
            this.basketAdapter.addAll(this.idsByBasket.keySet());

            if (this.spinner != null) {
                this.spinner.setAdapter(this.basketAdapter);
                this.spinner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * For a registered basket this records the ids in load order, flags each POI for additional
     * map data and stores each new id once. New POIs that are already selected go to the offline
     * store in one batch. For example, if A is selected and already known from another basket and
     * B is new, ids becomes [A, B], only B is stored and nothing is pushed. A basket that is not
     * registered is dropped from both the map and the adapter.
     */
    @Override
    public void onBasketContentLoaded(BasketItem basket, DetailedTourOrPoi[] pois) {
        if (this.idsByBasket.containsKey(basket)) {
            Set pending = new HashSet();
            String[] ids = new String[pois.length];

            int index;
            DetailedTourOrPoi poi;
            for (index = 0; index < ids.length; ++index) {
                poi = pois[index];
                poi.setProvideAdditionalMapData(true);
                String id = poi.getId();
                ids[index] = id;

                // Locks poisById because the same map is also read on the UI thread.
                synchronized (this.poisById) {
                    if (!this.poisById.containsKey(id)) {
                        this.poisById.put(id, poi);

                        if (poi.isSelected()) {
                            pending.add(poi);
                        }
                    }
                }
            }

            if (!pending.isEmpty()) {
                this.containerFragment.getOfflineStore().addAll(pending);
                this.containerFragment.getOfflineStore().refresh(true);
            }

            // The ids are stored only after poisById is filled, so showBasket never sees ids
            // without their objects.
            this.idsByBasket.put(basket, ids);

            if (this.basketAdapter != null) {
                this.basketAdapter.notifyDataSetChanged();
            }

            if (this.spinner != null) {
                BasketItem currentBasket = (BasketItem) this.spinner.getSelectedItem();

                // The list is redrawn only when the loaded basket is the one currently chosen in
                // the spinner.
                if (currentBasket.equals(basket)) {
                    this.showBasket(basket);
                }
            }
        } else {
            this.idsByBasket.remove(basket);

            if (this.basketAdapter != null) {
                this.basketAdapter.remove(basket);
                this.basketAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * When loading ends with no basket registered, the spinner is hidden because there is nothing
     * to choose.
     */
    @Override
    public void onLoadingFinished() {
        this.setProgressVisible(false);

        if (this.idsByBasket.isEmpty()) {
            this.spinner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is an index into basketAdapter, whose order follows idsByBasket's key
        // order.
        BasketItem selectedBasket = this.basketAdapter.getItem(position);
        DebugLog.logDebug(this.getClass(), "basket spinner: selected item at " + position);
        this.showBasket(selectedBasket);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected BaseFavoriteAdapter<DetailedTourOrPoi> createAdapter(Context context) {
        return new PoiAdapter(context);
    }

    @Override
    protected int layoutResId() {
        return R.layout.my_map_panel_fragment;
    }

    @Override
    protected int getDividerColor() {
        return R.color.oa_dark_gray;
    }

    /**
     * Arbeitet die Auswahländerungen nacheinander ab und überträgt sie in den "Meine Karte"-Merkzettel.
     */
    private class SelectionHandlerTask extends AsyncTaskBase {

        /**
         * Used for single add and remove calls in the loop and for the batch calls in shutdown.
         */
        private BasketManager basketApi;
        /**
         * Guarded by its own monitor, which also serves for wait and notify between enqueue,
         * shutdown and the loop. Because enqueue drops earlier changes, it holds at most one
         * change per entry.
         */
        private Queue<Pair<DetailedTourOrPoi, Boolean>> pendingQueue;

        @Override
        public Object doInBackground(Object[] params) {
            return processQueue((Void[]) params);
        }

        private SelectionHandlerTask(Context context) {
            this.basketApi = BasketHelper.getBasketManager(context);
            this.pendingQueue = new LinkedList();
        }

        /**
         * Loops until cancelled. It polls under the lock and, if the queue is empty, waits on it
         * and then checks again from the top. A polled item is handled outside the lock, so
         * enqueue is not blocked during the network call. It first publishes code 3 so the offline
         * store updates on the UI thread, then adds the entry to or removes it from the MYMAP
         * basket.
         */
        public Void processQueue(Void... params) {
            while (!this.isCancelled()) {
                Pair task;

                synchronized (this.pendingQueue) {
                    task = this.pendingQueue.poll();

                    if (task == null) {
                        DebugLog.logDebug(this.getClass(), "MyMapSelectionHandlerTask: nothing to do...taking a sleep");

                        try {
                            // If shutdown has already cancelled and notified, waiting now would
                            // sleep with no one left to wake the loop, so the wait is skipped.
                            if (!this.isCancelled()) {
                                this.pendingQueue.wait();
                            }
                        } catch (InterruptedException e) {
                            // An interrupt only prints the stack trace; the loop then checks
                            // isCancelled again.
                            e.printStackTrace();
                        }

                        DebugLog.logDebug(this.getClass(), "MyMapSelectionHandlerTask: woke up...there's work to do");
                        continue;
                    }
                }

                DetailedTourOrPoi poiOrTour = (DetailedTourOrPoi) task.first;
                DebugLog.logDebug(this.getClass(), "MyMapSelectionHandlerTask: working on " + poiOrTour.getTitle() + "(" + poiOrTour.getId() + ")");

                if ((Boolean) task.second) {
                    if (!this.isCancelled()) {
                        this.publishProgress(3, poiOrTour, true);
                    }

                    this.basketApi.add(poiOrTour, BasketType.MYMAP);
                    DebugLog.logDebug(this.getClass(), "MyMapSelectionHandlerTask: added " + poiOrTour.getTitle() + "(" + poiOrTour.getId() + ") to mymap basket");
                } else {
                    if (!this.isCancelled()) {
                        this.publishProgress(3, task.first, false);
                    }

                    this.basketApi.remove((TourOrPoi) task.first, BasketType.MYMAP);
                    DebugLog.logDebug(this.getClass(), "MyMapSelectionHandlerTask: removed " + poiOrTour.getTitle() + "(" + poiOrTour.getId() + ") from mymap basket");
                }
            }

            return null;
        }

        /**
         * Code 2 shows a connection error toast and redraws the list and spinner. Code 3 carries
         * the entry and its new state, adds it to or removes it from the parent's offline store,
         * and refreshes that store. Any other code is ignored.
         */
        @Override
        protected void onProgressUpdate(Object... updates) {
            switch ((Integer) updates[0]) {
                case 2:
                    Toast.makeText(MyMapPanelFragment.this.getActivity(), R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_, Toast.LENGTH_LONG).show();
                    MyMapPanelFragment.this.basketAdapter.notifyDataSetChanged();
                    MyMapPanelFragment.this.notifyDataChanged();
                    break;
                case 3:
                    DetailedTourOrPoi poiOrTour = (DetailedTourOrPoi) updates[1];

                    if ((Boolean) updates[2]) {
                        MyMapPanelFragment.this.containerFragment.getOfflineStore().add(poiOrTour);
                    } else {
                        MyMapPanelFragment.this.containerFragment.getOfflineStore().remove(poiOrTour);
                    }

                    MyMapPanelFragment.this.containerFragment.getOfflineStore().refresh(true);
            }

        }

        /**
         * Under the queue lock, splits the remaining changes into adds and removes and sends them
         * as two MYMAP batch calls on the caller's thread. Entries flushed this way skip the
         * offline-store update that the loop performs. It then cancels, clears the queue and
         * notifies, so a waiting loop wakes, sees the cancellation and returns.
         */
        public void shutdown() {
            synchronized (this.pendingQueue) {
                DebugLog.logDebug(this.getClass(), "MyMapSelectionHandlerTask: Shutdown-> queue has size " + this.pendingQueue.size());
                List pendingAdds = new ArrayList();
                List pendingRemoves = new ArrayList();
                Iterator iterator = this.pendingQueue.iterator();

                while (iterator.hasNext()) {
                    Pair p = (Pair) iterator.next();

                    if ((Boolean) p.second) {
                        pendingAdds.add(p.first);
                    } else {
                        pendingRemoves.add(p.first);
                    }
                }

                DebugLog.logDebug(this.getClass(), "MyMapSelectionHandlerTask: Shutdown-> adding " + pendingAdds.size());
                DebugLog.logDebug(this.getClass(), "MyMapSelectionHandlerTask: Shutdown-> removing " + pendingRemoves.size());
                this.basketApi.addAll(pendingAdds, BasketType.MYMAP.getId());
                this.basketApi.removeAll(pendingRemoves, BasketType.MYMAP.getId());
                this.cancel(false);
                this.pendingQueue.clear();
                this.pendingQueue.notify();
            }
        }

        /**
         * Removes any queued change for an equal entry so that only the latest state survives. For
         * example, select and then deselect before processing leaves only (entry, false). It then
         * appends the new change and wakes the waiting loop.
         */
        public void enqueue(DetailedTourOrPoi poiOrTour, boolean select) {
            synchronized (this.pendingQueue) {
                Iterator i = this.pendingQueue.iterator();

                while (i.hasNext()) {
                    Pair p = (Pair) i.next();

                    if (p.first.equals(poiOrTour)) {
                        i.remove();
                    }
                }

                this.pendingQueue.add(new Pair<>(poiOrTour, select));
                this.pendingQueue.notify();
            }
        }
    }

    private class BasketSpinnerAdapter extends ArrayAdapter<BasketItem> implements SpinnerAdapter {

        private BasketSpinnerAdapter(Context context) {
            // Uses the same item layout for the closed spinner and its dropdown, starting from an
            // empty list that onBasketsLoaded fills.
            super(context, R.layout.my_map_panel_spinner_item, new ArrayList());
            this.setDropDownViewResource(R.layout.my_map_panel_spinner_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return this.withSelectionCount(position, super.getView(position, convertView, parent));
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return this.withSelectionCount(position, super.getDropDownView(position, convertView, parent));
        }

        /**
         * Counts the selected entries among the basket's loaded POIs. With two selected the label
         * reads "Name (2)"; with none it is just the name. It casts the row view to a TextView, so
         * the item layout's root must be a TextView.
         */
        private TextView withSelectionCount(int position, View view) {
            BasketItem basketItem = this.getItem(position);
            int selectionCount = 0;
            Iterator poiOrTour = MyMapPanelFragment.this.poisForBasket(basketItem).iterator();

            while (poiOrTour.hasNext()) {
                DetailedTourOrPoi detailedTourOrPoi = (DetailedTourOrPoi) poiOrTour.next();

                if (detailedTourOrPoi.isSelected()) {
                    ++selectionCount;
                }
            }

            TextView textView = (TextView) view;
            textView.setText(selectionCount > 0 ? basketItem.getName() + " (" + selectionCount + ")" : basketItem.getName());
            return textView;
        }
    }
}
