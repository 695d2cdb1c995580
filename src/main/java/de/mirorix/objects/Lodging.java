/*
 * Read-only accommodation data: the getters return the fields unchanged, except that
 * getClassifications never returns null.
 */
package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Accommodation data: star category (stars times ten, e.g. 35 for 3.5 stars), price, location
 * and the equipment grouped by classification.
 */
@OAModel
public class Lodging {

    private int starCategory;

    private String priceText;

    private String location;

    private ArrayList<Classification> classifications;

    public int getStarCategory() {
        return starCategory;
    }

    public String getPriceText() {
        return priceText;
    }

    public String getLocation() {
        return location;
    }

    public List<Classification> getClassifications() {
        // A missing list gives a new empty list, so callers can loop without a null check; adding
        // to that list stores nothing here.
        return classifications != null ? classifications : new ArrayList<Classification>();
    }

    @OAModel
    public static class Classification {

        private String title;

        private ArrayList<Property> properties;

        public String getTitle() {
            return title;
        }

        public List<Property> getProperties() {
            // Unlike getClassifications, this returns null when the group has no properties list.
            return properties;
        }
    }
}
