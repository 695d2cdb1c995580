package de.mirorix.tools;

/**
 * Follows the running geo game. The service's events (tour to open, station reached, game
 * stopped) default to the screen's reactions (open the game details, show the next station, end).
 */
public interface GameStateListener {
    void onGameLoaded();

    void onOpenGameDetails();

    void onNextStation();

    void onGameEnded();

    /**
     * By default opening a tour does the same as opening the game details; override to tell them
     * apart.
     */
    default void onOpenTour() {
        onOpenGameDetails();
    }

    default void onStationReached() {
        onNextStation();
    }

    default void onGameStopped() {
        onGameEnded();
    }
}
