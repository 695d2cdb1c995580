/*
 * Holds one feed entry as fixed values: the constructor sets all five fields once, unchecked, so
 * any of them may be null, and the getters return them unchanged.
 */
package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.Date;

/**
 * An entry of a news feed (RSS).
 */
@OAModel
public class FeedItem {

    private final String title;

    private final String link;

    private final Date date;

    private final String description;

    private final String imageUrl;

    public FeedItem(String title, String link, Date date, String description, String imageUrl) {
        this.title = title;
        this.link = link;
        // The Date is stored as passed, not copied, so later changes the caller makes to it show
        // here.
        this.date = date;
        this.description = description;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
