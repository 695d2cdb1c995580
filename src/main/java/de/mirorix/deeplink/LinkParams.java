package de.mirorix.deeplink;

import android.net.Uri;

/**
 * Reads the parameters of app links, e.g. "shortcut://tour/12?sources=a,b&regions=7".
 */
public final class LinkParams {

    private LinkParams() {
    }

    /**
     * The part after "?", or null when there is none.
     */
    public static String getQuery(String url) {
        if (url == null) {
            return null;
        }
        // Only the first "?" splits the link; any later "?" stays in the query.
        int index = url.indexOf('?');
        return index >= 0 ? url.substring(index + 1) : null;
    }

    /**
     * The parameter text of a link: its query, or else everything after the first path segment.
     */
    public static String getValue(String url) {
        String query = getQuery(url);
        if (query != null || url == null) {
            return query;
        }
        int scheme = url.indexOf("://");
        int slash = url.indexOf('/', scheme >= 0 ? scheme + 3 : 0);
        return slash >= 0 && slash + 1 < url.length() ? url.substring(slash + 1) : null;
    }

    public static String getParameter(String url, String name) {
        String query = getQuery(url);
        if (query == null) {
            return null;
        }
        // The first pair with that exact, undecoded key wins. A key without "=" gives "", e.g.
        // "?a&b=1" gives "" for "a".
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            if (key.equals(name)) {
                return eq >= 0 ? Uri.decode(pair.substring(eq + 1)) : "";
            }
        }
        return null;
    }

    /**
     * The "sources" parameter split at commas, or null.
     */
    public static String[] getSourceIds(String url) {
        return getList(url, "sources");
    }

    /**
     * The "regions" parameter split at commas, or null.
     */
    public static String[] getRegionIds(String url) {
        return getList(url, "regions");
    }

    private static String[] getList(String url, String name) {
        String value = getParameter(url, name);
        // An empty parameter gives null, not an array holding one empty string.
        return value == null || value.length() == 0 ? null : value.split(",");
    }
}
