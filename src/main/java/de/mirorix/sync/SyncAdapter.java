package de.mirorix.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import de.mirorix.actions.DebugLog;
import de.mirorix.api.ApiError;
import de.mirorix.api.ApiTrackSync;
import de.mirorix.api.JsonResponse;
import de.mirorix.application.AppSettings;
import de.mirorix.community.ApiClient;
import de.mirorix.community.CommunityPreferences;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the syncs that SyncManager requests: for the basket and my-tours providers it sends the
 * rows changed on the device (sync state new, modified or deleted) to the signed-in user's data
 * on the web and takes the user's baskets and tours from the web into the provider, as the
 * request's "sync_mode" says (LOCAL_TO_WEB, WEB_TO_LOCAL or ALL).
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context) {
        // With autoInitialize true, Android marks the account as syncable without a separate
        // initialization sync.
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        CommunityPreferences preferences = new CommunityPreferences(getContext());
        // only the account of the user signed in now has data to exchange
        if (!AppSettings.getInstance().isSyncEnabled() || !account.equals(preferences.getAccount())) {
            DebugLog.logDebug(getClass(), "no sync of " + authority + ": " + account.name + " is not signed in");
            return;
        }
        SyncManager.SyncMode mode = syncMode(extras);
        // ALL leaves both flags true.
        boolean upload = mode != SyncManager.SyncMode.WEB_TO_LOCAL;
        boolean download = mode != SyncManager.SyncMode.LOCAL_TO_WEB;
        // The last sync range starts when the sync was requested, if the request says when;
        // otherwise it starts now.
        long start = extras.getLong("sync_start_timestamp", System.currentTimeMillis());
        ApiClient client = new ApiClient(getContext());
        // Upload runs before download. Local changes reach the web first, and download then finds
        // those rows synchronized and takes the web state.
        try {
            if (SyncContract.BASKET_AUTHORITY.equals(authority)) {
                BasketSyncHelper helper = new BasketSyncHelper(getContext());
                if (upload) {
                    uploadBaskets(helper, provider, client, syncResult);
                }
                if (download) {
                    downloadBaskets(helper, provider, client, syncResult);
                }
            } else if (SyncContract.TOURS_AUTHORITY.equals(authority)) {
                TourSyncHelper helper = new TourSyncHelper(getContext());
                if (upload) {
                    uploadTours(helper, provider, client, syncResult);
                }
                if (download) {
                    downloadTours(helper, provider, client, preferences.getUserId(), syncResult);
                }
            } else {
                // Any other authority returns without touching the pending flag or the last sync
                // range.
                return;
            }
        } catch (RemoteException e) {
            // A provider failure skips the remaining steps for this authority and counts as an
            // error.
            syncResult.databaseError = true;
        }
        // The pending flag stays set while any error was counted. The range is recorded only after
        // a sync without errors.
        AppSettings.getInstance().setSyncPending(authority, syncResult.hasError());
        if (!syncResult.hasError()) {
            preferences.setLastSyncRange(authority, start, System.currentTimeMillis());
        }
    }

    /**
     * The mode SyncManager asked for; a sync that Android starts for an upload (a change notified
     * with syncToNetwork) only uploads, any other one does both.
     */
    private static SyncManager.SyncMode syncMode(Bundle extras) {
        String mode = extras.getString("sync_mode");
        if (mode != null) {
            // A name that is not a SyncMode makes valueOf throw IllegalArgumentException.
            return SyncManager.SyncMode.valueOf(mode);
        }
        return extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)
                ? SyncManager.SyncMode.LOCAL_TO_WEB : SyncManager.SyncMode.ALL;
    }

    // ---------------------------------------------------------------- baskets

    /**
     * New baskets are created on the web with their content, changed ones send what was added and
     * removed since the last sync, deleted ones are removed there and then here.
     */
    private void uploadBaskets(BasketSyncHelper helper, ContentProviderClient provider, ApiClient client,
                               SyncResult result) throws RemoteException {
        for (SyncItem item : readItems(helper, provider, "synchronized")) {
            Basket basket = (Basket) item;
            String state = basket.getSyncState();
            if ("deleted".equals(state)) {
                // A basket that never reached the web has no web id and is only removed locally. A
                // null error counts as success.
                ApiError error = basket.hasWebId() ? client.deleteBasket(basket.getWebId()) : null;
                if (failed(error, result)) {
                    continue;
                }
                // The local row goes only after the web delete succeeded. On failure it stays
                // "deleted" and is retried by the next sync.
                provider.delete(itemUri(helper, basket), null, null);
                result.stats.numDeletes++;
            } else if ("new".equals(state) || "modified".equals(state)) {
                JsonResponse response = client.saveBasket(basket);
                if (failed(response.getError(), result)) {
                    continue;
                }
                if (basket.hasWebId()) {
                    // the answer holds the basket as the web has it after the change
                    basket.clearContentIds();
                    basket.setContentIds(join(response.getJson().optJSONArray("contentIds")));
                } else {
                    // A new basket takes the id the web assigned; its contents stay as they were
                    // sent.
                    basket.setWebId(response.getJson().optString("id"));
                }
                // Pending additions and removals are cleared only after the web accepted them.
                basket.setNewContentIds("");
                basket.setRemovedContentIds("");
                basket.setSyncState("synchronized");
                provider.update(itemUri(helper, basket), basketValues(helper, basket), null, null);
                result.stats.numUpdates++;
            }
        }
    }

    /**
     * The user's web baskets replace the synchronized rows with their web id (a built-in basket is
     * found by its type), unknown ones are added, and rows whose basket is gone from the web are
     * removed. Rows with changes not yet uploaded keep them.
     */
    private void downloadBaskets(BasketSyncHelper helper, ContentProviderClient provider, ApiClient client,
                                 SyncResult result) throws RemoteException {
        JsonResponse response = client.loadBaskets();
        if (failed(response.getError(), result)) {
            return;
        }
        List<SyncItem> rows = readItems(helper, provider, "synchronized");
        // Built-in rows may still lack a web id. Their local id is the basket type id, so the type
        // can find them by local id.
        Map<String, Basket> byWebId = new HashMap<>();
        Map<String, Basket> byLocalId = new HashMap<>();
        for (SyncItem item : rows) {
            if (item.hasWebId()) {
                byWebId.put(item.getWebId(), (Basket) item);
            }
            byLocalId.put(item.getLocalId(), (Basket) item);
        }
        Set<String> webIds = new HashSet<>();
        JSONArray baskets = response.getJson().optJSONArray("baskets");
        for (int i = 0; baskets != null && i < baskets.length(); i++) {
            JSONObject web = baskets.optJSONObject(i);
            String webId = web.optString("id");
            String type = web.optString("type");
            webIds.add(webId);
            Basket basket = byWebId.get(webId);
            // A web basket of a built-in type attaches to the local row of that type only if that
            // row has no web id yet. Custom baskets match by web id only.
            if (basket == null && !BasketType.isCustom(type) && byLocalId.containsKey(type)
                    && !byLocalId.get(type).hasWebId()) {
                basket = byLocalId.get(type);
            }
            if (basket == null) {
                basket = new Basket();
                basket.setWebId(webId);
                basket.setTitle(web.optString("title"));
                basket.setContentIds(join(web.optJSONArray("contentIds")));
                basket.setSyncState("synchronized");
                provider.insert(Uri.parse(helper.getContentUri()), basketValues(helper, basket));
                result.stats.numInserts++;
            } else if ("synchronized".equals(basket.getSyncState())) {
                basket.setWebId(webId);
                basket.setTitle(web.optString("title"));
                basket.clearContentIds();
                basket.setContentIds(join(web.optJSONArray("contentIds")));
                provider.update(itemUri(helper, basket), basketValues(helper, basket), null, null);
                result.stats.numUpdates++;
            } else if (!basket.hasWebId()) {
                // its changes since the last sync are sent to this web basket by the next upload
                basket.setWebId(webId);
                provider.update(itemUri(helper, basket), basketValues(helper, basket), null, null);
                result.stats.numUpdates++;
            }
        }
        // rows is the state from before this download, so baskets inserted above are not checked
        // here. A "deleted" row whose web basket is already gone is removed without a web request.
        // "new" and "modified" rows are kept.
        for (SyncItem item : rows) {
            String state = item.getSyncState();
            if (item.hasWebId() && !webIds.contains(item.getWebId())
                    && ("synchronized".equals(state) || "deleted".equals(state))) {
                provider.delete(itemUri(helper, item), null, null);
                result.stats.numDeletes++;
            }
        }
    }

    /**
     * The helper writes a basket's content only; a sync also settles what changed since the last
     * one.
     */
    private static ContentValues basketValues(BasketSyncHelper helper, Basket basket) {
        // toValues writes only the item columns. The change sets are added so a sync writes them
        // together with the row.
        ContentValues values = helper.toValues(basket);
        values.put(SyncContract.BasketColumns.NEW_CONTENT_IDS, basket.getNewContentIds());
        values.put(SyncContract.BasketColumns.REMOVED_CONTENT_IDS, basket.getRemovedContentIds());
        return values;
    }

    // ---------------------------------------------------------------- tours

    /**
     * New and changed tours are sent as the GeoJSON the device keeps of them (a recorded track);
     * deleted ones are removed on the web and then here.
     */
    private void uploadTours(TourSyncHelper helper, ContentProviderClient provider, ApiClient client,
                             SyncResult result) throws RemoteException {
        // Reads every row, whatever its state.
        for (SyncItem tour : readItems(helper, provider, null)) {
            String state = tour.getSyncState();
            if ("deleted".equals(state)) {
                ApiError error = tour.hasWebId() ? client.deleteTour(tour.getWebId()) : null;
                if (failed(error, result)) {
                    continue;
                }
                provider.delete(itemUri(helper, tour), null, null);
                result.stats.numDeletes++;
            } else if ("new".equals(state) || "modified".equals(state)) {
                TourOrPoi stored = ApiTrackSync.get(tour.getLocalId());
                String geoJson = stored instanceof DetailedTourOrPoi ? ((DetailedTourOrPoi) stored).getGeoJson() : null;
                // A tour without stored GeoJSON is counted as skipped. It keeps its state and is
                // tried again by the next sync.
                if (geoJson == null) {
                    result.stats.numSkippedEntries++;
                    continue;
                }
                // The web id is null for a tour that was never uploaded; the id in the answer is
                // kept then.
                JsonResponse response = client.saveTour(tour.getWebId(), geoJson);
                if (failed(response.getError(), result)) {
                    continue;
                }
                if (!tour.hasWebId()) {
                    tour.setWebId(response.getJson().optString("id"));
                }
                // The state changes only after the web accepted the tour.
                tour.setSyncState("synchronized");
                provider.update(itemUri(helper, tour), helper.toValues(tour), null, null);
                result.stats.numUpdates++;
            }
        }
    }

    /**
     * The user's tours on the web get a row each; rows whose tour is gone from the web are removed.
     */
    private void downloadTours(TourSyncHelper helper, ContentProviderClient provider, ApiClient client, String userId,
                               SyncResult result) throws RemoteException {
        JsonResponse response = client.loadTourIds(userId);
        if (failed(response.getError(), result)) {
            return;
        }
        Set<String> webIds = new HashSet<>();
        JSONArray ids = response.getJson().optJSONArray("ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            webIds.add(ids.optString(i));
        }
        Set<String> known = new HashSet<>();
        for (SyncItem tour : readItems(helper, provider, null)) {
            String state = tour.getSyncState();
            if (tour.hasWebId() && !webIds.contains(tour.getWebId())
                    && ("synchronized".equals(state) || "deleted".equals(state))) {
                provider.delete(itemUri(helper, tour), null, null);
                result.stats.numDeletes++;
            }
            // known also holds rows deleted just above, and rows without a web id. A web id that
            // already has a row is never inserted a second time.
            known.add(tour.getWebId());
        }
        for (String webId : webIds) {
            if (!known.contains(webId)) {
                TourItem tour = helper.createTour();
                // A downloaded tour uses its web id as its local id.
                tour.setLocalId(webId);
                tour.setWebId(webId);
                tour.setSyncState("synchronized");
                provider.insert(Uri.parse(helper.getContentUri()), helper.toValues(tour));
                result.stats.numInserts++;
            }
        }
    }

    // ---------------------------------------------------------------- rows

    private static List<SyncItem> readItems(BaseSyncHelper helper, ContentProviderClient provider, String selection)
            throws RemoteException {
        List<SyncItem> items = new ArrayList<>();
        // The selection goes to the provider as it is, with no arguments.
        Cursor cursor = provider.query(Uri.parse(helper.getContentUri()), helper.getProjection(), selection, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                items.add(helper.fromCursor(cursor));
            }
            cursor.close();
        }
        return items;
    }

    private static Uri itemUri(BaseSyncHelper helper, SyncItem item) {
        // Rows are addressed by their local id.
        return Uri.withAppendedPath(Uri.parse(helper.getContentUri()), item.getLocalId());
    }

    private static String join(JSONArray ids) {
        List<String> list = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            // A missing or null array gives "".
            list.add(ids.optString(i));
        }
        return TextUtils.join(",", list);
    }

    /**
     * Counts a failed request; the row stays as it is and goes with the next sync.
     */
    private boolean failed(ApiError error, SyncResult result) {
        // A null error means success; this includes requests that were not needed, such as
        // deleting a basket that has no web id.
        if (error != null) {
            DebugLog.logError(getClass(), "sync request failed: " + error);
            result.stats.numIoExceptions++;
        }
        return error != null;
    }
}
