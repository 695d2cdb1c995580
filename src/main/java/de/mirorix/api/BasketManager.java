/*
 * Keeps the user's baskets and what is in them. The basket list and all membership changes go
 * through BasketProvider, while getContentIds reads one basket's ids directly from the sync
 * content provider as a comma separated column. Adding a detailed object first saves it in
 * ApiTrackSync and then hands its id to the provider. deleteItem clears an id from every basket
 * before it drops the stored object. The single-object methods wrap the object in a one-element
 * list and end in addAll or removeAll.
 */
package de.mirorix.api;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.mirorix.objects.BasketType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.sync.SyncContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's baskets: their list (through BasketProvider) and their content. Objects put into a
 * basket are kept in the object store (ApiTrackSync) so the basket can be shown offline.
 */
public class BasketManager {

    private final Context context;
    private final BasketProvider provider;

    public BasketManager(Context context) {
        // Falls back to the given context when getApplicationContext returns null; the provider
        // gets the same context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.provider = new BasketProvider(this.context);
    }

    public List<BasketItem> getBaskets() {
        return provider.getAllBaskets();
    }

    public List<BasketItem> getBasketsByType(List<BasketType> types) {
        return provider.getBasketsByType(types);
    }

    /**
     * Whether the user made baskets of their own.
     */
    public boolean hasBaskets() {
        // Only getCustomBaskets is asked, so objects in the built-in baskets do not make this
        // true.
        return !provider.getCustomBaskets().isEmpty();
    }

    public BasketItem findByName(String title) {
        // The first basket whose title matches exactly wins, and the match is case-sensitive; null
        // means no title matched.
        for (BasketItem item : getBaskets()) {
            if (item.getTitle().equals(title)) {
                return item;
            }
        }
        return null;
    }

    /**
     * @return the new basket, or null for an empty title
     */
    public BasketItem create(String title) {
        return provider.createBasket(title);
    }

    public boolean rename(String basketId, String title) {
        return provider.renameBasket(basketId, title);
    }

    public boolean delete(String basketId) {
        return provider.deleteBasket(basketId);
    }

    public String getDefaultBasketId() {
        return BasketType.MEMOS.getId();
    }

    /**
     * The ids in the basket, in their order.
     */
    public Set<String> getContentIds(String basketId) {
        Set<String> ids = new LinkedHashSet<>();
        // Only the first row of the result for BASKET_URI/<basketId> is read.
        Cursor cursor = context.getContentResolver().query(Uri.parse(SyncContract.BASKET_URI + "/" + basketId),
                SyncContract.BasketColumns.PROJECTION, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String content = cursor.getString(cursor.getColumnIndexOrThrow(SyncContract.BasketColumns.CONTENT_IDS));
                if (content != null) {
                    // Empty parts are skipped, so a stored ",a,,b" gives [a, b]. The ordered set
                    // keeps a repeated id once, at its first position.
                    for (String id : content.split(",")) {
                        if (id.length() > 0) {
                            ids.add(id);
                        }
                    }
                }
            }
            cursor.close();
        }
        return ids;
    }

    public boolean isInBasket(TourOrPoi tourOrPoi, String basketId) {
        return getContentIds(basketId).contains(tourOrPoi.getId());
    }

    /**
     * Whether the object is on the memo list already.
     */
    public boolean contains(TourOrPoi tourOrPoi) {
        return isInBasket(tourOrPoi, getDefaultBasketId());
    }

    /**
     * Number of objects in each of the baskets, in the order given.
     */
    public int[] getCounts(BasketType... types) {
        int[] counts = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            // Runs one query per type. For example, getCounts(MEMOS, MYTRACKS) with 3 and 0 ids
            // stored returns [3, 0]; passing no types gives an empty array.
            counts[i] = getContentIds(types[i].getId()).size();
        }
        return counts;
    }

    /**
     * The objects of the basket; those not stored on the device are loaded from the web.
     */
    public Set<TourOrPoi> getBasketElements(String basketId) {
        // Being a HashSet, the result loses the basket order. An empty basket skips the load, and
        // a null load gives an empty set.
        Set<TourOrPoi> result = new HashSet<>();
        Set<String> ids = getContentIds(basketId);
        if (!ids.isEmpty()) {
            Set<DetailedTourOrPoi> loaded = OfflineDataManager.getInstance(context).loadAdditionalObjects2(ids, false);
            if (loaded != null) {
                result.addAll(loaded);
            }
        }
        return result;
    }

    /**
     * The stored object with this id, or null.
     */
    public DetailedTourOrPoi find(String id) {
        TourOrPoi stored = ApiTrackSync.get(id);
        // A stored entry that is not a DetailedTourOrPoi is reported like a missing one.
        return stored instanceof DetailedTourOrPoi ? (DetailedTourOrPoi) stored : null;
    }

    public boolean add(TourOrPoi tourOrPoi, BasketType type) {
        return addAll(Collections.singletonList(tourOrPoi), type.getId());
    }

    public boolean addToBasket(TourOrPoi tourOrPoi, BasketType type) {
        return add(tourOrPoi, type);
    }

    public boolean addToBasket(TourOrPoi tourOrPoi, String basketId) {
        return addAll(Collections.singletonList(tourOrPoi), basketId);
    }

    public boolean removeFromBasket(TourOrPoi tourOrPoi, String basketId) {
        return removeAll(Collections.singletonList(tourOrPoi), basketId);
    }

    public boolean remove(TourOrPoi tourOrPoi, BasketType type) {
        return removeAll(Collections.singletonList(tourOrPoi), type.getId());
    }

    public boolean addItems(List<TourOrPoi> tourOrPois, String basketId) {
        return addAll(tourOrPois, basketId);
    }

    public boolean removeItems(List<TourOrPoi> tourOrPois, String basketId) {
        return removeAll(tourOrPois, basketId);
    }

    public boolean addAll(Collection<? extends TourOrPoi> tourOrPois, String basketId) {
        Set<String> ids = new LinkedHashSet<>();
        for (TourOrPoi tourOrPoi : tourOrPois) {
            // Detailed objects are saved before the provider call, so they stay stored even when
            // adding the ids fails. Other objects add only their id.
            if (tourOrPoi instanceof DetailedTourOrPoi) {
                ApiTrackSync.save((DetailedTourOrPoi) tourOrPoi);
            }
            ids.add(tourOrPoi.getId());
        }
        // An empty input returns false without calling the provider. Duplicates collapse, so the
        // same object passed twice adds one id.
        return !ids.isEmpty() && provider.addItemsToBasket(basketId, ids);
    }

    public boolean removeAll(Collection<? extends TourOrPoi> tourOrPois, String basketId) {
        Set<String> ids = new LinkedHashSet<>();
        for (TourOrPoi tourOrPoi : tourOrPois) {
            ids.add(tourOrPoi.getId());
        }
        // Only membership changes here; the objects stay in ApiTrackSync.
        return !ids.isEmpty() && provider.removeItemsFromBasket(basketId, ids);
    }

    /**
     * Deletes an own track or planned tour: it leaves every basket and the object store.
     */
    public void deleteItem(TourOrPoi tourOrPoi) {
        Set<String> ids = Collections.singleton(tourOrPoi.getId());
        // Copied so that built-in types can be appended without changing the list that getBaskets
        // returned.
        List<BasketItem> baskets = new ArrayList<>(getBaskets());
        for (BasketType type : BasketType.values()) {
            BasketItem item = new BasketItem(type.getId());
            // Each type except CUSTOM is appended unless an equal item is already listed, so the
            // id also leaves built-in baskets the provider list may lack.
            if (!baskets.contains(item) && type != BasketType.CUSTOM) {
                baskets.add(item);
            }
        }
        for (BasketItem basket : baskets) {
            // The provider is asked to remove the id only from baskets that hold it; the stored
            // object is dropped after all of them.
            if (getContentIds(basket.getId()).contains(tourOrPoi.getId())) {
                provider.removeItemsFromBasket(basket.getId(), ids);
            }
        }
        ApiTrackSync.delete(tourOrPoi.getId());
    }
}
