package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * The web links of an object: links to tourism cards and other external pages.
 */
@OAModel
public class Links {

    private ArrayList<Link> tourismCardLinks;

    private ArrayList<Link> externalLinks;

    /**
     * The has-methods treat null and empty alike, but the getters may still return null.
     */
    public boolean hasTourismCardLinks() {
        return tourismCardLinks != null && tourismCardLinks.size() > 0;
    }

    public ArrayList<Link> getTourismCardLinks() {
        return tourismCardLinks;
    }

    public boolean hasExternalLinks() {
        return externalLinks != null && externalLinks.size() > 0;
    }

    public ArrayList<Link> getExternalLinks() {
        return externalLinks;
    }
}
