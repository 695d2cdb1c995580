/*
 * Names the list filters, each with a label resource and, for type-based filters, an OoiType.
 * matches decides whether an item belongs to a filter. Type filters compare the item's type, and
 * POIS is the complement of eight of them. COLLECTED, NEARBY and REMAINING split items by
 * collected state and distance, so every item that is not UNKNOWN falls into exactly one of the
 * three.
 */
package de.mirorix.adapter;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.location.DistanceCalculator;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;

import java.util.Set;

public enum ListFilter {

    MY_PLANNED_TOURS(R.string.Geplante_Touren),
    MY_TRACKS(R.string.Aufgezeichnete_Touren),
    MY_TOURS(R.string.Meine_Touren, OoiType.TOUR),
    TOURS(R.string.Touren, OoiType.TOUR),
    GEOGAMES(R.string.Quiztouren, OoiType.GEOGAME),
    POIS(R.string.Interessante_Punkte, OoiType.POI),
    HUTS(R.string.Huetten, OoiType.HUT),
    LODGINGS(R.string.Unterkuenfte, OoiType.LODGING),
    OFFERS(R.string.Angebote, OoiType.OFFER),
    SKIRESORTS(R.string.Skigebiete, OoiType.SKIRESORT),
    EVENTS(R.string.Veranstaltungen, OoiType.EVENT),
    CONDITIONS(R.string.Aktuelle_Bedingungen, OoiType.CONDITION),
    COLLECTED(R.string.Bisher_gesammelt),
    NEARBY(R.string.In_der_Naehe),
    REMAINING(R.string.Noch_uebrig);

    private int labelResId;
    /**
     * Null for filters created with the one-argument constructor; matches does not read it for
     * those filters.
     */
    private OoiType ooiType;

    ListFilter(int labelResId) {
        this.labelResId = labelResId;
    }

    ListFilter(int labelResId, OoiType ooiType) {
        this(labelResId);
        this.ooiType = ooiType;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public boolean matches(Set<String> plannedTour, TourOrPoi tourOrPoi) {
        boolean ret = false;
        // Items of UNKNOWN type match no filter, not even POIS.
        if (!tourOrPoi.is(OoiType.UNKNOWN)) {
            switch (this) {
                case MY_TOURS:
                case TOURS:
                case GEOGAMES:
                case HUTS:
                case LODGINGS:
                case OFFERS:
                case SKIRESORTS:
                case EVENTS:
                case CONDITIONS:
                    ret = tourOrPoi.is(ooiType);
                    break;
                case MY_PLANNED_TOURS:
                    // plannedTour is read only in these two cases, so it must be non-null here,
                    // while every internal recursive call passes null.
                    ret = plannedTour.contains(tourOrPoi.getId()) || tourOrPoi.getType() == OoiType.PLANNED;
                    break;
                case MY_TRACKS:
                    ret = plannedTour.contains(tourOrPoi.getId()) || tourOrPoi.getType() == OoiType.TRACK;
                    break;
                case POIS:
                    // An item is a POI when none of the eight type filters claim it. For example,
                    // a HUT item matches HUTS and is excluded, while a POI-typed item matches none
                    // and is included.
                    ret = !(TOURS.matches(null, tourOrPoi) ||
                            GEOGAMES.matches(null, tourOrPoi) ||
                            HUTS.matches(null, tourOrPoi) ||
                            LODGINGS.matches(null, tourOrPoi) ||
                            OFFERS.matches(null, tourOrPoi) ||
                            SKIRESORTS.matches(null, tourOrPoi) ||
                            EVENTS.matches(null, tourOrPoi) ||
                            CONDITIONS.matches(null, tourOrPoi));
                    break;
                case COLLECTED:
                    ret = tourOrPoi.isCollected();
                    break;
                case NEARBY:
                    // Uncollected items within the threshold count as nearby. For example, an
                    // uncollected item 1500 away is NEARBY, one 2500 away is REMAINING, and a
                    // collected one is only COLLECTED.
                    ret = !COLLECTED.matches(null, tourOrPoi) && DistanceCalculator.distanceTo(tourOrPoi) < 2000f;
                    break;
                case REMAINING:
                    ret = !(COLLECTED.matches(null, tourOrPoi) || NEARBY.matches(null, tourOrPoi));
                    break;
            }
        }
        return ret;
    }
}
