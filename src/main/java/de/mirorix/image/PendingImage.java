package de.mirorix.image;

/**
 * An image a generated HTML page still has to get: its source and the id of the img element it
 * goes into.
 */
public class PendingImage {
    private final ImageUrlBuilder.ImageType type;
    private final String source;
    private final String htmlId;

    /**
     * A category icon by its icon name.
     */
    public PendingImage(String iconName, String htmlId) {
        // A category icon is identified by its name alone, so the type is fixed here.
        this(ImageUrlBuilder.ImageType.CATEGORY_ICON, iconName, htmlId);
    }

    public PendingImage(ImageUrlBuilder.ImageType type, String source, String htmlId) {
        this.type = type;
        this.source = source;
        this.htmlId = htmlId;
    }

    public String getHtmlId() {
        return htmlId;
    }

    /**
     * Where the image is loaded from; null without source.
     */
    public String getUrl() {
        // Builds the address on every call. With a null source, no builder is created.
        return source != null ? new ImageUrlBuilder(type, source).getUrl() : null;
    }
}
