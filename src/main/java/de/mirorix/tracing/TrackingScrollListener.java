package de.mirorix.tracing;

import android.widget.AbsListView;
import android.widget.Adapter;

import de.mirorix.objects.TourOrPoi;

import java.util.HashSet;
import java.util.Set;

/**
 * Reports the objects a user scrolled to in a list: when the list comes to rest, each visible
 * object not reported before is tracked once.
 */
public class TrackingScrollListener implements AbsListView.OnScrollListener {

    private final Adapter adapter;
    /**
     * Ids reported during this listener's life. A new listener reports them again, and the set
     * grows with every distinct id.
     */
    private final Set<String> reported = new HashSet<>();

    public TrackingScrollListener(Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE || adapter == null) {
            return;
        }
        int first = view.getFirstVisiblePosition();
        // Both ends are clamped into the adapter's range, so getItem is never called out of
        // bounds.
        int last = Math.min(view.getLastVisiblePosition(), adapter.getCount() - 1);
        for (int position = Math.max(first, 0); position <= last; position++) {
            Object item = adapter.getItem(position);
            if (item instanceof TourOrPoi) {
                String id = ((TourOrPoi) item).getId();
                // add returns false for an id already seen, so each id is reported once.
                if (id != null && reported.add(id)) {
                    Tracker.getInstance().track(AspectX.LIST_SCROLLED, id);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Reports are made only when scrolling has stopped.
    }
}
