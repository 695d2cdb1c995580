// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.util;

/**
 * Null-safe string checks.
 */
public final class Strings {

    private Strings() {
    }

    public static boolean isNotEmpty(CharSequence text) {
        return StringUtils.isNotEmpty(text);
    }
}
