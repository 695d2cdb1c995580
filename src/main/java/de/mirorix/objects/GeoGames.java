package de.mirorix.objects;

import android.text.TextUtils;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * All quiz tours of the project, as the web API sends them ("games"), with the time they were
 * loaded.
 */
@OAModel
public class GeoGames {

    /**
     * One day, i.e. 86,400,000 ms.
     */
    private static final long MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(1);

    private ArrayList<GeoGame> games;

    private long lastModified;

    public boolean isEmpty() {
        return games == null || games.isEmpty();
    }

    /**
     * Loaded less than a day ago.
     */
    public boolean isUpToDate() {
        // While lastModified is 0 (never set), this is false, since the current time is far more
        // than a day past 0. E.g. games loaded at T stay up to date until just before T +
        // 86,400,000.
        return System.currentTimeMillis() - lastModified < MAX_AGE_MILLIS;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public GeoGame getById(String id) {
        if (games != null && id != null) {
            for (GeoGame game : games) {
                if (id.equals(game.getId())) {
                    return game;
                }
            }
        }
        return null;
    }

    /**
     * Ids of the games' tours, as a new modifiable set.
     */
    public Set<String> getTourIds() {
        Set<String> ids = new HashSet<>();
        if (games != null) {
            for (GeoGame game : games) {
                // Games without a tour are skipped. The set drops duplicates when several games
                // share one tour.
                if (game.getRelatedTourId() != null) {
                    ids.add(game.getRelatedTourId());
                }
            }
        }
        return ids;
    }

    /**
     * Ids of the games joined by commas.
     */
    public String getGameIds() {
        // The ids keep the order of the games. No games gives an empty string.
        List<String> ids = new ArrayList<>();
        if (games != null) {
            for (GeoGame game : games) {
                ids.add(game.getId());
            }
        }
        return TextUtils.join(",", ids);
    }
}
