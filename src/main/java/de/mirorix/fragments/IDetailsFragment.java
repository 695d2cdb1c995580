package de.mirorix.fragments;

import de.mirorix.objects.DetailedTourOrPoi;

import java.util.Locale;

/**
 * A tab of a details screen. The hosting activity hands it the detailed object when the tab
 * needs to show it ({@link #updateDetails}) and whenever newer data has been loaded in the
 * background ({@link #onNewDetailedDataAsync}). The tab kind travels in the fragment arguments
 * under "IDetailsFragment-tabtype".
 */
public interface IDetailsFragment
{
    /** Kinds of tabs of the details and track screens; the tab id is the constant's name. */
    enum TabKind
    {
        DETAILS("details"),
        MAP("map"),
        LIFTS("lifts"),
        IMAGES("images"),
        ELEVATIONPROFILE("elevationprofile"),
        OFFLINE("offline"),
        WAYPOINTS("waypoints"),
        TRACK_STATISTIC("track_statistic");

        private final String key;

        TabKind(String key)
        {
            this.key = key;
        }

        public String getKey()
        {
            return key;
        }

        /**
         * The tab kind of the given constant name (any case), or of the given key; null if there
         * is none.
         */
        public static TabKind fromName(String name)
        {
            if (name == null)
            {
                return null;
            }
            for (TabKind kind : values())
            {
                if (kind.name().equalsIgnoreCase(name))
                {
                    return kind;
                }
            }
            return fromKey(name);
        }

        /**
         * The tab kind of the given key as used in the tab order arrays (any case), or of the given
         * constant name; null if there is none.
         */
        public static TabKind fromKey(String key)
        {
            if (key == null)
            {
                return null;
            }
            String trimmed = key.trim().toLowerCase(Locale.US);
            for (TabKind kind : values())
            {
                if (kind.key.equals(trimmed) || kind.name().toLowerCase(Locale.US).equals(trimmed))
                {
                    return kind;
                }
            }
            return null;
        }
    }

    /** Shows the details; the host calls this for the selected tab. */
    default void updateDetails(DetailedTourOrPoi details)
    {
        showPoi(details);
    }

    /** Newer details were loaded in the background; the host calls this for every tab. */
    default void onNewDetailedDataAsync(DetailedTourOrPoi details)
    {
        loadPoi(details);
    }

    default void showPoi(DetailedTourOrPoi poi)
    {
        showDetails(poi);
    }

    default void showDetails(DetailedTourOrPoi poi)
    {
    }

    default void loadPoi(DetailedTourOrPoi poi)
    {
        onDetailLoaded(poi);
    }

    default void onDetailLoaded(DetailedTourOrPoi poi)
    {
        clearPoi(poi);
    }

    /** Drops what the tab shows of an earlier object before the newly loaded one arrives. */
    default void clearPoi(DetailedTourOrPoi poi)
    {
    }
}
