package de.mirorix.application;

import android.content.Context;
import android.content.SharedPreferences;

import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The stored progress of one geo game: whether it runs, the station the player heads for, the
 * stations reached and completed, the solution once the last question is answered, and whether
 * the prize mail was sent. A game with a solution is finished; starting it again begins a new
 * round.
 */
public class GameSession {

    /**
     * One preferences file holds all games. Every key is prefixed with the game id, e.g.
     * "g1.station".
     */
    private static final String PREFS = "geogame_sessions";

    private final SharedPreferences prefs;
    private final String gameId;

    public GameSession(Context context, String gameId) {
        // The application context keeps the session from holding on to an activity.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.gameId = gameId;
    }

    public String getGameId() {
        return gameId;
    }

    private String key(String name) {
        return gameId + "." + name;
    }

    /**
     * Ids are stored as one comma-separated string, so an id must not contain a comma. A missing
     * or empty value gives an empty set, and the order of insertion is kept.
     */
    private Set<String> getIds(String name) {
        String value = prefs.getString(key(name), "");
        Set<String> ids = new LinkedHashSet<>();
        for (String id : value.split(",")) {
            if (id.length() > 0) {
                ids.add(id);
            }
        }
        return ids;
    }

    private void addId(String name, String id) {
        if (id == null) {
            return;
        }
        Set<String> ids = getIds(name);
        // Prefs are written only when the id is new. For example, adding "a" to "a,b" writes
        // nothing, and adding "c" stores "a,b,c".
        if (ids.add(id)) {
            StringBuilder builder = new StringBuilder();
            for (String entry : ids) {
                builder.append(builder.length() > 0 ? "," : "").append(entry);
            }
            prefs.edit().putString(key(name), builder.toString()).apply();
        }
    }

    /**
     * Starts the game; a finished game starts over.
     */
    public void start() {
        // The reset has to come first, because it removes the started key that the next line sets.
        if (isFinished()) {
            reset();
        }
        prefs.edit().putBoolean(key("started"), true).apply();
    }

    /**
     * Pauses the game; its progress stays.
     */
    public void stop() {
        prefs.edit().putBoolean(key("started"), false).apply();
    }

    /**
     * This must list every key of the game. A key left out here survives into the new round.
     */
    private void reset() {
        prefs.edit().remove(key("started")).remove(key("station")).remove(key("reached"))
                .remove(key("completed")).remove(key("solution")).remove(key("email")).apply();
    }

    public boolean isStarted() {
        // A finished game never counts as started, whatever the flag says.
        return prefs.getBoolean(key("started"), false) && !isFinished();
    }

    public boolean isRunning() {
        return isStarted();
    }

    public boolean isFinished() {
        // Finished means only that the key exists. setSolution stores "" for null, so a null
        // solution also finishes the game.
        return prefs.contains(key("solution"));
    }

    public boolean isSolved() {
        return isFinished();
    }

    public String getSolution() {
        return prefs.getString(key("solution"), null);
    }

    /**
     * Stores the full solution, which finishes the game.
     */
    public void setSolution(String solution) {
        prefs.edit().putString(key("solution"), solution != null ? solution : "").putBoolean(key("started"), false).apply();
    }

    public String getCurrentStationId() {
        return prefs.getString(key("station"), null);
    }

    public void setCurrentStationId(String stationId) {
        prefs.edit().putString(key("station"), stationId).apply();
    }

    /**
     * The station the player heads for, as an object to open.
     */
    public Ooi getCurrentStation() {
        String stationId = getCurrentStationId();
        // Every station opens as a POI.
        return stationId != null ? new Ooi(stationId, OoiType.POI) : null;
    }

    public void markStationReached() {
        // Without a current station nothing is recorded, because addId ignores null.
        addId("reached", getCurrentStationId());
    }

    public boolean isStationReached(String stationId) {
        return stationId != null && getIds("reached").contains(stationId);
    }

    /**
     * The player stands at the current station and has not answered it yet.
     */
    public boolean isStationReached() {
        String stationId = getCurrentStationId();
        return isStationReached(stationId) && !isStationCompleted(stationId);
    }

    public boolean isStationCompleted(String stationId) {
        return stationId != null && getIds("completed").contains(stationId);
    }

    /**
     * The question of the current station is answered: its hints are used up and the game may go
     * on to the next station.
     */
    public void clearHintAvailability() {
        addId("completed", getCurrentStationId());
    }

    /**
     * The station's question is answered, or the whole game is.
     */
    public boolean isGameSolved(String stationId) {
        return isFinished() || isStationCompleted(stationId);
    }

    public boolean isOnWayToStation() {
        String stationId = getCurrentStationId();
        return stationId != null && !isStationReached(stationId);
    }

    public boolean isAtStation() {
        return isStationReached();
    }

    public boolean isEmailSent() {
        return prefs.getBoolean(key("email"), false);
    }

    public void markEmailSent() {
        prefs.edit().putBoolean(key("email"), true).apply();
    }

    /**
     * No prize mail is offered: the mail step counts as done.
     */
    public void skipEmailAction() {
        markEmailSent();
    }

    /**
     * The stations unlocked so far: those completed and the current one.
     */
    public ArrayList<String> getPoiIds() {
        // Completed stations come first, in completion order, and the current station comes last.
        // A current station that is already completed is not listed twice.
        Set<String> ids = new LinkedHashSet<>(getIds("completed"));
        String current = getCurrentStationId();
        if (current != null) {
            ids.add(current);
        }
        return new ArrayList<>(ids);
    }
}
