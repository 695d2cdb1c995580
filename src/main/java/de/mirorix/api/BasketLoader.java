/*
 * Runs one background pass that fetches the baskets of the chosen kinds and then each basket's
 * objects. Results reach the listener on the main thread through progress updates: first the whole
 * basket list, then one update per basket in list order, and finally onLoadingFinished. The
 * settings must be made before start, since the background thread reads them. Cancelling stops
 * after the current basket and silences the listener.
 */
package de.mirorix.api;

import android.content.Context;
import android.os.AsyncTask;

import de.mirorix.objects.BasketType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Loads the baskets of the given kinds and then the objects of each basket in the background,
 * reporting the list first and each basket's content when it is there.
 */
public class BasketLoader extends AsyncTask<Void, Object, Void> {

    public interface Listener {
        void onBasketsLoaded(BasketItem[] allBaskets);

        void onBasketContentLoaded(BasketItem basket, DetailedTourOrPoi[] pois);

        /** Called once every basket's content has been reported; not after a cancel. */
        void onLoadingFinished();
    }

    private final BasketManager manager;
    private Listener listener;
    private boolean detailed;
    private BasketType[] basketTypes = new BasketType[0];

    public BasketLoader(Context context, Listener listener) {
        this.manager = BasketHelper.getBasketManager(context);
        this.listener = listener;
    }

    /**
     * @param detailed true: objects missing on the device are loaded from the web; false: only
     *                 stored objects are reported
     */
    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    public void setBasketTypes(BasketType[] basketTypes) {
        this.basketTypes = basketTypes;
    }

    /**
     * AsyncTask allows one execute per instance, so each loader runs only once.
     */
    public void start(Void... params) {
        execute(params);
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<BasketItem> baskets = manager.getBasketsByType(Arrays.asList(basketTypes));
        // The cast keeps the array as a single progress value; without it the array would be
        // spread into the varargs and onProgressUpdate would see one value per basket.
        publishProgress((Object) baskets.toArray(new BasketItem[0]));
        for (BasketItem basket : baskets) {
            // Checked once per basket, so a cancel takes effect between baskets, not within one.
            if (isCancelled()) {
                break;
            }
            List<DetailedTourOrPoi> content = new ArrayList<>();
            if (detailed) {
                for (TourOrPoi element : manager.getBasketElements(basket.getId())) {
                    // Elements that are not detailed objects are left out.
                    if (element instanceof DetailedTourOrPoi) {
                        content.add((DetailedTourOrPoi) element);
                    }
                }
            } else {
                // Only ids whose object is stored on the device are reported; missing ones are
                // dropped, so the content can be shorter than the basket.
                Set<String> ids = manager.getContentIds(basket.getId());
                for (String id : ids) {
                    DetailedTourOrPoi stored = manager.find(id);
                    if (stored != null) {
                        content.add(stored);
                    }
                }
            }
            publishProgress(basket, content.toArray(new DetailedTourOrPoi[0]));
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        if (listener == null || isCancelled()) {
            return;
        }
        // One value is the basket list from the first update; two values are a basket and its
        // objects.
        if (values.length == 1) {
            listener.onBasketsLoaded((BasketItem[]) values[0]);
        } else {
            listener.onBasketContentLoaded((BasketItem) values[0], (DetailedTourOrPoi[]) values[1]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.onLoadingFinished();
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener keeps updates still queued from reaching it; AsyncTask does not
        // call onPostExecute after a cancel, so onLoadingFinished is not reported.
        listener = null;
    }
}
