// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.text;

import com.outdooractive.framework.util.StringUtils;

/**
 * Null-safe string checks.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** True if the text has a character that is not whitespace. */
    public static boolean hasText(CharSequence text) {
        return StringUtils.hasText(text);
    }
}
