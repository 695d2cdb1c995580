package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * The POIs along a tour, by id.
 */
@OAModel
public class Pois {

    private ArrayList<String> poiIds;

    public ArrayList<String> getPoiIds() {
        // Never null. A missing list gives a new empty one, and adding to it stores nothing.
        return poiIds != null ? poiIds : new ArrayList<String>();
    }
}
