/*
 * A title and address pair, exposed through getters only; either may be null.
 */
package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * A titled web link.
 */
@OAModel
public class Link {

    private String title;

    private String uri;

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }
}
