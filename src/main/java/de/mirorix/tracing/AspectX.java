package de.mirorix.tracing;

/**
 * The usage events the app reports. Events that belong to a menu link carry its URI.
 */
public enum AspectX {
    APP_INSTALLED,
    APP_STARTED,
    APP_UPDATED,
    DETAIL,
    LIST_SCROLLED,
    MAP_OFFLINE,
    QRCODE_TOUR,
    QRCODE_POI,
    QRCODE_MAP,
    QRCODE_EXTERNAL,
    QRCODE_FAILED,
    SHARED_MAIL,
    SHARED_FACEBOOK,
    TRACK_RECORDED_COMMUNITY,
    TRACK_RECORDER_ANONYMOUS,
    /**
     * Only this constant has a URI, so it is the only event tryParseUri can return.
     */
    COMMUNITY_OPENED("menu://community");

    private final String uri;

    AspectX() {
        this(null);
    }

    AspectX(String uri) {
        this.uri = uri;
    }

    /**
     * The event of a menu link, or null when the link is not tracked.
     */
    public static AspectX tryParseUri(String url) {
        if (url != null) {
            for (AspectX aspect : values()) {
                // The match is exact and case-sensitive.
                if (aspect.uri != null && url.equals(aspect.uri)) {
                    return aspect;
                }
            }
        }
        return null;
    }

    /**
     * The event name sent to the server, e.g. "app_started".
     */
    public String getEventName() {
        // Locale.ENGLISH keeps the lower-casing independent of the device locale, for example
        // Turkish dotless i.
        return name().toLowerCase(java.util.Locale.ENGLISH);
    }
}
