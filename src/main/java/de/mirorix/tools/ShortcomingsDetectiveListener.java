package de.mirorix.tools;

import de.mirorix.images.ShortcomingsImages;

/**
 * Host of the report-a-problem screens.
 */
public interface ShortcomingsDetectiveListener {
    /** Go on to the next step. */
    void onNext();

    /** Send the report: what it is about, the description and the photos. */
    void onSend(String relatedTitle, String description, ShortcomingsImages images);
}
