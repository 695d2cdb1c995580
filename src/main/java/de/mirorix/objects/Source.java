package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * Source of content (publisher, organiser) with its web address and logo.
 */
@OAModel
public class Source {

    /**
     * Nothing here fills defaults, so any of these fields may be null.
     */
    private String id;

    private String name;

    private String url;

    private Images.Image logo;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Images.Image getLogo() {
        return logo;
    }
}
