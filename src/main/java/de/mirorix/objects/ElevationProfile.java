package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * The elevation profile image of a tour; the id names the image.
 */
@OAModel
public class ElevationProfile {

    private String id;

    /**
     * The id alone names the image; nothing else is stored.
     */
    public ElevationProfile(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
