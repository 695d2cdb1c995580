package de.mirorix.maps;

import com.google.android.gms.maps.model.Marker;

/**
 * The actions a marker's info window offers when it is tapped.
 */
public interface MapInfoWindow {

    InfoWindowOption[] getInfoWindowOptions(Marker marker);

    /**
     * One action of an info window: a title for the choice list and what it does.
     */
    class InfoWindowOption {
        private final String title;
        private final Runnable action;

        public InfoWindowOption(String title, Runnable action) {
            this.title = title;
            this.action = action;
        }

        public String getTitle() {
            return title;
        }

        public void run() {
            // An option without an action does nothing when chosen.
            if (action != null) {
                action.run();
            }
        }

        @Override
        public String toString() {
            // Returns the title, so a choice list built from the options shows their titles.
            return title;
        }
    }
}
