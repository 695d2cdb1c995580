package de.mirorix.saveoffline;

import de.mirorix.objects.Ooi;

/**
 * A screen whose content can be saved offline: a detail screen offers the objects it shows
 * ({@link #getOoisToDownload()}), a list the objects selected in it ({@link #getSelectedOois()});
 * each form defaults to the other, so a screen implements the one it has.
 */
public interface OfflineListener {

    /**
     * These two defaults call each other, so an implementation that overrides neither recurses
     * until the stack overflows.
     */
    default Ooi[] getOoisToDownload() {
        return getSelectedOois();
    }

    default Ooi[] getSelectedOois() {
        return getOoisToDownload();
    }

    default boolean isDownloadEnabled() {
        return true;
    }

    /** True if several objects can be chosen to be saved. */
    default boolean allowsMultiSelect() {
        return false;
    }

    /**
     * What the save offline action stores; null if saving is not possible now.
     */
    default Ooi[] getOois() {
        // This returns null when download is disabled, otherwise whatever getOoisToDownload gives.
        return isDownloadEnabled() ? getOoisToDownload() : null;
    }

    /**
     * True if related objects are saved too and the map with the layers the user selected.
     */
    default boolean isConsiderUserMap() {
        return false;
    }
}
