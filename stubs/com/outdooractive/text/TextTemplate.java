// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.text;

import android.content.Context;

/**
 * A string resource filled with arguments; see {@link StringFormatter} for the placeholders.
 */
public class TextTemplate extends StringFormatter {

    protected TextTemplate(String pattern) {
        super(pattern);
    }

    public static TextTemplate from(Context context, int resId) {
        return new TextTemplate(context.getString(resId));
    }

    @Override
    public TextTemplate with(Object argument) {
        super.with(argument);
        return this;
    }

    @Override
    public TextTemplate put(Object argument) {
        super.put(argument);
        return this;
    }
}
