package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * A quiz tour: a tour whose stations (objects along it) each ask a question. The stations are
 * played in their order.
 */
@OAModel
public class GeoGame extends TourOrPoi {

    private String relatedTourId;

    private ArrayList<Station> stations;

    /**
     * Being transient, this is not serialised with the game. It stays null until setRelatedOoi is
     * called.
     */
    transient private TourOrPoi relatedOoi;

    @Override
    public OoiType getType() {
        return OoiType.GEOGAME;
    }

    public String getRelatedTourId() {
        return relatedTourId;
    }

    /**
     * @return Reference to the tour of the game, null if the game has none.
     */
    public Ooi getRelatedTour() {
        // Builds a new reference on each call, always typed as TOUR.
        return relatedTourId != null ? new Ooi(relatedTourId, OoiType.TOUR) : null;
    }

    public TourOrPoi getRelatedOoi() {
        return relatedOoi;
    }

    public void setRelatedOoi(TourOrPoi relatedOoi) {
        this.relatedOoi = relatedOoi;
    }

    /**
     * Linear search where the first matching station wins. A null id or no stations gives null.
     */
    public Station getStationById(String stationId) {
        if (stations != null && stationId != null) {
            for (Station station : stations) {
                if (stationId.equals(station.getId())) {
                    return station;
                }
            }
        }
        return null;
    }

    /**
     * The station after the given one; null gives the first station, the last gives null.
     */
    public String getNextStationId(String stationId) {
        if (stations == null || stations.isEmpty()) {
            return null;
        }
        if (stationId == null) {
            return stations.get(0).getId();
        }
        // The loop stops before the last station, which has no successor; an unknown id also gives
        // null. E.g. for stations A, B, C: null gives A, A gives B, C gives null.
        for (int i = 0; i < stations.size() - 1; i++) {
            if (stationId.equals(stations.get(i).getId())) {
                return stations.get(i + 1).getId();
            }
        }
        return null;
    }

    public String getQuestion(String stationId) {
        Station station = getStationById(stationId);
        // Null when the station is not found; the question itself may be null as well.
        return station != null ? station.question : null;
    }

    /**
     * The part of the solution that the given station reveals.
     */
    public String getSolution(String stationId) {
        Station station = getStationById(stationId);
        return station != null ? station.solution : null;
    }

    @OAModel
    public static class Station {

        // id of the object the station is at
        private String id;

        private String question;

        private String solution;

        private ArrayList<Choice> choices;

        public String getId() {
            return id;
        }

        public boolean hasChoices() {
            // Null and empty both count as having no choices.
            return choices != null && choices.size() > 0;
        }

        public ArrayList<Choice> getChoices() {
            return choices;
        }
    }

    @OAModel
    public static class Choice {

        private String choice;

        private boolean answer;

        public String getChoice() {
            return choice;
        }

        /**
         * @return True for the correct answer.
         */
        public boolean isAnswer() {
            return answer;
        }
    }
}
