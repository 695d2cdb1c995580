/*
 * Names the provider authorities, content URIs and column names for synchronised baskets and
 * tours. The column names match the tables SyncDatabase creates, and each PROJECTION lists a
 * table's columns in that table's order.
 */
package de.mirorix.sync;

/**
 * Authorities, content URIs and columns of the app's synchronised content providers.
 */
public final class SyncContract {

    public static final String BASKET_AUTHORITY = "de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider";
    public static final String TOURS_AUTHORITY = "de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider";
    public static final String COMMENTS_AUTHORITY = "de.mirorix.alpregio.AmmergauerAlpen.mycommentscontentprovider";
    public static final String CONDITIONS_AUTHORITY = "de.mirorix.alpregio.AmmergauerAlpen.myconditionscontentprovider";
    public static final String PURCHASES_AUTHORITY = "de.mirorix.alpregio.AmmergauerAlpen.mypurchasescontentprovider";

    /**
     * Each URI joins the content scheme, an authority and a path. Only the basket and tour
     * authorities get a URI here.
     */
    public static final String BASKET_URI = "content://" + BASKET_AUTHORITY + "/basket";
    public static final String TOUR_URI = "content://" + TOURS_AUTHORITY + "/tour";

    /**
     * Columns shared by every synchronised item.
     */
    public static class ItemColumns {
        public static final String LOCAL_ID = "local_id";
        public static final String WEB_ID = "web_id";
        public static final String TITLE = "title";
        /**
         * One of "new", "modified", "deleted", "synchronized", "immutable".
         */
        public static final String SYNC_STATE = "sync_state";
    }

    /**
     * Extends ItemColumns so the shared column constants can be used unqualified in PROJECTION.
     * ItemColumns is therefore left non-final.
     */
    public static final class BasketColumns extends ItemColumns {
        public static final String CONTENT_IDS = "content_ids";
        public static final String NEW_CONTENT_IDS = "new_content_ids";
        public static final String REMOVED_CONTENT_IDS = "removed_content_ids";

        /**
         * Its order matches the baskets table, so cursor indexes line up with this array.
         */
        public static final String[] PROJECTION = {
                LOCAL_ID, WEB_ID, TITLE, SYNC_STATE, CONTENT_IDS, NEW_CONTENT_IDS, REMOVED_CONTENT_IDS
        };
    }

    public static final class TourColumns extends ItemColumns {
        public static final String[] PROJECTION = { LOCAL_ID, WEB_ID, TITLE, SYNC_STATE };
    }

    /**
     * The private constructor means the class is never instantiated; it only holds constants.
     */
    private SyncContract() {
    }
}
