/*
 * Exposes baskets of content ids, kept by BasketStore, through an Android content provider. A
 * static UriMatcher turns each URI into one of five codes, and query, getType, insert, delete and
 * update dispatch on that code to private helpers. Queries load baskets from the store and build
 * MatrixCursor rows column by column from the projection. Content-id edits first apply any
 * supplied ContentValues to the basket, then change its contents in the store, then write it
 * again. URIs outside a method's codes raise a RuntimeException, and every helper that touches
 * data relies on onCreate having created the store.
 */
package de.mirorix.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Pair;

import de.mirorix.comparator.LocaleStringComparator;
import de.mirorix.objects.BasketType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class BasketContentProvider extends ContentProvider {
    private BasketStore store;

    /**
     * Codes: 1 is the basket list, 2 is one basket, 3 adds a content id, 4 removes one, 5 clears
     * all contents; each "*" matches exactly one path segment.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider", "basket", 1);
        uriMatcher.addURI("de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider", "basket/*", 2);
        uriMatcher.addURI("de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider", "basket/*/add/*", 3);
        uriMatcher.addURI("de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider", "basket/*/remove/*", 4);
        uriMatcher.addURI("de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider", "basket/*/remove", 5);
    }

    @Override
    public boolean onCreate() {
        this.store = new BasketStore(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return queryBaskets(projection, selection, selectionArgs, sortOrder);
            case 2:
                // The basket id is the second path segment, so basket/abc queries basket "abc".
                return queryBasketById(projection, parseBasketPath(uri).first);
        }

        throw createUnsupportedUriException(uri);
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider.basket";
            case 2:
            case 3:
            case 4:
            case 5:
                return "vnd.android.cursor.item/vnd.de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider.basket";
        }

        throw createUnsupportedUriException(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case 1:
                String id = addBasket(values);
                return Uri.parse("content://de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider/basket/" + id);
        }

        throw createUnsupportedUriException(uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return deleteBaskets(selection);
            case 2:
                return deleteBasket(parseBasketPath(uri).first);
        }

        throw createUnsupportedUriException(uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The path is parsed before matching; for codes the switch does not handle, the parsed
        // pair goes unused and the exception below is thrown.
        Pair<String, String> basketArgs = parseBasketPath(uri);

        switch (uriMatcher.match(uri)) {
            case 2:
                return updateBasket(basketArgs.first, values) ? 1 : 0;
            case 3:
                return addContentId(basketArgs.first, basketArgs.second, values) ? 1 : 0;
            case 4:
                return removeContentId(basketArgs.first, basketArgs.second, values) ? 1 : 0;
            case 5:
                return clearContents(basketArgs.first, values) ? 1 : 0;
        }

        throw createUnsupportedUriException(uri);
    }

    private RuntimeException createUnsupportedUriException(Uri uri) {
        return new RuntimeException("URI not supported by basket content provider. " + (uri == null ? "URI is null" : uri.toString()));
    }

    private Cursor queryBaskets(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection decides which baskets appear: null gives the default baskets plus custom ones,
        // "custom_types" gives only custom ones, "synchronized" gives the default web baskets plus
        // custom ones, and any other string gives an empty cursor. For "types = ?" with args {"x",
        // the CUSTOM id}, defaultTypes becomes [x] and includesWeb turns true.
        boolean includesWeb = selection == null || selection.equals("custom_types") || selection.equals("synchronized");
        List<String> defaultTypes = new ArrayList<>();
        if (selection == null) {
            for (BasketType type : BasketType.defaultBaskets()) {
                defaultTypes.add(type.getId());
            }
        }
        else if (selection.equals("synchronized")) {
            for (BasketType type : BasketType.defaultWebBaskets()) {
                defaultTypes.add(type.getId());
            }
        }
        else if (selection.equals("types = ?") && selectionArgs != null) {
            for (String type : selectionArgs) {
                if (BasketType.CUSTOM.getId().equals(type))
                    includesWeb = true;
                else
                    defaultTypes.add(type);
            }
        }

        // A null projection requests all columns. Content ids are loaded only when that column is
        // requested.
        if (projection == null)
            projection = new String[] { "title", "local_id", "web_id", "content_ids", "new_content_ids", "removed_content_ids", "sync_state" };
        // This flag is handed to every loadBasket call below, so the store is asked for content
        // ids only when the cursor will show them.
        boolean withContentIds = Arrays.asList(projection).contains("content_ids");

        List<Basket> baskets = new ArrayList<>();
        // Default baskets fill the cursor first and custom baskets follow; ids the store cannot
        // load are skipped.
        for (String id : defaultTypes) {
            Basket basket = store.loadBasket(id, withContentIds);
            if (basket != null)
                baskets.add(basket);
        }

        if (includesWeb)
            baskets.addAll(listBaskets(sortOrder, withContentIds));

        MatrixCursor result = new MatrixCursor(projection);

        for (Basket item : baskets) {
            if (item != null)
                result.addRow(buildRow(projection, item));
        }

        return result;
    }

    private List<Basket> listBaskets(String sortOrder, boolean withContentIds) {
        List<Basket> baskets = new ArrayList<>();

        for (String id : store.getCustomBasketIds()) {
            Basket basket = store.loadBasket(id, withContentIds);
            if (basket != null)
                baskets.add(basket);
        }

        // Only the exact value "alphabetic" sorts, by title with LocaleStringComparator; any other
        // sortOrder, including null, keeps the order of getCustomBasketIds. A new comparator is
        // created for each comparison.
        if ("alphabetic".equals(sortOrder)) {
            Collections.sort(baskets, new Comparator<Basket>() {
                @Override
                public int compare(Basket lhs, Basket rhs) {
                    LocaleStringComparator comparator = new LocaleStringComparator();
                    return comparator.compare(lhs.getTitle(), rhs.getTitle());
                }
            });
        }

        return baskets;
    }

    /**
     * The projection is used as given here, with no default for null. Because the store returns
     * ids as a set, at most one id can equal the requested one, so the cursor has zero or one row;
     * an unknown id yields an empty cursor.
     */
    private Cursor queryBasketById(String[] projection, String id) {
        MatrixCursor result = new MatrixCursor(projection);
        for (String it : store.getBasketIds()) {
            if (it.equals(id)) {
                Basket basket = store.getBasket(it);
                if (basket != null)
                    result.addRow(buildRow(projection, basket));
            }
        }
        return result;
    }

    /**
     * Only title, web_id, content_ids and sync_state are copied from the values; the id returned
     * by insertBasket becomes the last segment of the URI that insert returns.
     */
    private String addBasket(ContentValues values) {
        Basket basket = new Basket();
        if (values.containsKey("title"))
            basket.setTitle(values.getAsString("title"));
        if (values.containsKey("web_id"))
            basket.setWebId(values.getAsString("web_id"));
        if (values.containsKey("content_ids"))
            basket.setContentIds(values.getAsString("content_ids"));
        if (values.containsKey("sync_state"))
            basket.setSyncState(values.getAsString("sync_state"));

        return store.insertBasket(basket);
    }

    /**
     * The result of updateBasket is ignored, so the return value depends only on whether the store
     * added the id; after a successful add the basket is read again and written back.
     */
    private boolean addContentId(String basketId, String contentId, ContentValues values) {
        updateBasket(basketId, values);
        boolean added = store.addContent(basketId, contentId);
        if (added)
            saveBasket(basketId);
        return added;
    }

    /**
     * Mirrors addContentId: values are applied first, and the basket is written again only when
     * the store reports that the id was removed.
     */
    private boolean removeContentId(String basketId, String contentId, ContentValues values) {
        updateBasket(basketId, values);
        boolean removed = store.removeContent(basketId, contentId);
        if (removed)
            saveBasket(basketId);
        return removed;
    }

    /**
     * Values are applied first; the basket is written again only when the store reports that its
     * contents were cleared.
     */
    private boolean clearContents(String basketId, ContentValues values) {
        updateBasket(basketId, values);
        boolean cleared = store.clearContent(basketId);
        if (cleared)
            saveBasket(basketId);
        return cleared;
    }

    private boolean updateBasket(String basketId, ContentValues values) {
        Basket basket = store.getBasket(basketId);
        if (basket != null) {
            if (values.containsKey("title"))
                basket.setTitle(values.getAsString("title"));

            if (values.containsKey("web_id"))
                basket.setWebId(values.getAsString("web_id"));

            // content_ids replaces the whole list, since the old ids are cleared before the new
            // string is set.
            if (values.containsKey("content_ids")) {
                basket.clearContentIds();
                basket.setContentIds(values.getAsString("content_ids"));
            }

            if (values.containsKey("new_content_ids"))
                basket.setNewContentIds(values.getAsString("new_content_ids"));

            if (values.containsKey("removed_content_ids"))
                basket.setRemovedContentIds(values.getAsString("removed_content_ids"));

            if (values.containsKey("sync_state"))
                basket.setSyncState(values.getAsString("sync_state"));

            // The basket is written whenever it exists, even if values held none of the known
            // keys; false means only that the id was not found.
            store.writeBasket(basket);
            return true;
        }
        return false;
    }

    /**
     * Reads the basket back from the store so the write picks up the content change just made.
     */
    private boolean saveBasket(String basketId) {
        Basket basket = store.getBasket(basketId);
        if (basket != null) {
            store.writeBasket(basket);
            return true;
        }
        return false;
    }

    /**
     * The returned count is the number of basket ids read before anything changes, whatever the
     * selection; for any selection other than "synchronized" nothing is changed. With three
     * baskets, one of them deleted below, the result is still 3.
     */
    private int deleteBaskets(String selection) {
        Set<String> basketIds = store.getBasketIds();
        if ("synchronized".equals(selection)) {
            // resets the sync state of web baskets; custom baskets without a web id are deleted
            for (String basketId : basketIds) {
                BasketType basketType = BasketType.getById(basketId);
                Basket basket = store.getBasket(basketId);
                if (basket != null) {
                    // OWNTOURS, MYROUTES, MYTRACKS and RECENT baskets are left untouched.
                    if (!(basketType.equals(BasketType.OWNTOURS) || basketType.equals(BasketType.MYROUTES) || basketType.equals(BasketType.MYTRACKS) || basketType.equals(BasketType.RECENT))) {

                        basket.clearContentIds();
                        basket.setSyncState("synchronized");

                        boolean isCustom = basketType.equals(BasketType.CUSTOM);

                        // Custom baskets without a web id are deleted; custom baskets with one
                        // lose it and end in state "new", while every other type ends in state
                        // "modified", so the "synchronized" state set above never reaches the
                        // store.
                        if (isCustom && !basket.hasWebId())
                            store.deleteBasket(basketId);
                        else {
                            if (isCustom) {
                                basket.setWebId("");
                                basket.setSyncState("new");
                            }
                            else {
                                basket.setSyncState("modified");
                            }
                            store.writeBasket(basket);
                        }
                    }
                }
            }
        }

        return basketIds.size();
    }

    private int deleteBasket(String basketId) {
        return store.deleteBasket(basketId) ? 1 : 0;
    }

    /**
     * Cells follow the projection order; a column name not listed below leaves its cell null.
     */
    private Object[] buildRow(String[] projection, Basket basket) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            String column = projection[i];
            if (column.equals("title"))
                row[i] = basket.getTitle();

            else if (column.equals("local_id"))
                row[i] = basket.getLocalId();

            else if (column.equals("web_id"))
                row[i] = basket.getWebId();

            else if (column.equals("content_ids")) {
                row[i] = basket.getContentIds();
            }

            else if (column.equals("new_content_ids")) {
                row[i] = basket.getNewContentIds();
            }

            else if (column.equals("removed_content_ids")) {
                row[i] = basket.getRemovedContentIds();
            }

            else if (column.equals("sync_state"))
                row[i] = basket.getSyncState();
        }

        return row;
    }

    // path layout: basket/<basketId>[/add|remove[/<contentId>]]
    private static Pair<String, String> parseBasketPath(Uri uri) {
        // Missing segments become empty strings: basket/b1/remove/c9 gives ("b1", "c9"),
        // basket/b1/remove gives ("b1", ""), and basket gives ("", "").
        List<String> segments = uri.getPathSegments();
        String basketId = segments.size() > 1 ? segments.get(1) : "";
        String contentId = segments.size() > 3 ? segments.get(3) : "";

        return new Pair<>(basketId, contentId);
    }
}
