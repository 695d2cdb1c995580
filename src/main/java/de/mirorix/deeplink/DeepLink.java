package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

/**
 * One kind of app link: it says whether it handles a URL and builds the intent that opens it.
 * By default a link handles every URL that starts with its base url.
 */
public abstract class DeepLink {

    protected final String url;

    protected DeepLink(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A null link never matches. Otherwise this is a plain prefix test, so subclasses override it
     * to narrow what they accept.
     */
    public boolean matches(String deepLink) {
        return deepLink != null && deepLink.startsWith(url);
    }

    /**
     * Gives the same answer as matches unless a subclass overrides one of them.
     */
    public boolean isHandled(String deepLink) {
        return matches(deepLink);
    }

    /**
     * @param headerText title for the opened screen, may be null
     * @param uri the full link
     * @return the intent, or null when the link cannot be opened
     */
    public abstract Intent createIntent(Context context, String headerText, String uri);
}
