package de.mirorix.share;

import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.tools.CollectorTexts;

/**
 * Text and link of the content collector's "share your result" offer, shareable like a tour.
 */
public class ShareData extends DetailedTourOrPoi {
    private final String url;

    public ShareData(CollectorTexts.Facebook facebook) {
        // Fixed id, which ShareContent passes on as the tracking id.
        setId("collector-share");
        setTitle(facebook.getText());
        this.url = facebook.getUrl();
    }

    /**
     * The link shared with the text; null if none is configured.
     */
    public String getUrl() {
        return url;
    }

    @Override
    public boolean isPublicContent() {
        return true;
    }
}
