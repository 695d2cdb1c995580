// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.text;

import android.content.Context;

/**
 * A string resource filled with arguments; see {@link StringFormatter} for the placeholders.
 */
public class StringTemplate extends StringFormatter {

    protected StringTemplate(String pattern) {
        super(pattern);
    }

    public static StringTemplate from(Context context, int resId) {
        return new StringTemplate(context.getString(resId));
    }

    @Override
    public StringTemplate with(Object argument) {
        super.with(argument);
        return this;
    }

    @Override
    public StringTemplate put(Object argument) {
        super.put(argument);
        return this;
    }
}
