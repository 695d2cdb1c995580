package de.mirorix.api;

/**
 * When stored data is fetched anew from the web.
 */
public enum LoadPolicy {
    /** Only the stored data is used. */
    FROM_CACHE,
    /** The data is fetched whatever is stored. */
    FORCE_REFRESH,
    /** The data is fetched when the stored copy is missing, out of date or empty. */
    REFRESH_OUTDATED;

    /**
     * @param outdated whether the stored copy is missing, out of date or empty
     */
    public boolean shouldLoad(boolean outdated) {
        // FROM_CACHE falls through to default and never loads, even when nothing is stored.
        switch (this) {
            case FORCE_REFRESH:
                return true;
            case REFRESH_OUTDATED:
                return outdated;
            default:
                return false;
        }
    }
}
