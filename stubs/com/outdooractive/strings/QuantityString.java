// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.strings;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A plurals resource chosen by a quantity and filled with arguments.
 */
public class QuantityString {

    private final Context context;
    private final int resId;
    private final int quantity;
    private final List<Object> arguments = new ArrayList<>();

    private QuantityString(Context context, int resId, int quantity) {
        this.context = context;
        this.resId = resId;
        this.quantity = quantity;
    }

    public static QuantityString of(Context context, int pluralsResId, int quantity) {
        return new QuantityString(context, pluralsResId, quantity);
    }

    /** Adds the next format argument. */
    public QuantityString argument(Object argument) {
        arguments.add(argument);
        return this;
    }

    public String build() {
        return context.getResources().getQuantityString(resId, quantity, arguments.toArray());
    }
}
