// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A condition on list elements (tours, points of interest).
 *
 * @param <T> the element type
 */
public interface ElementFilter<T> {

    /** True if the element passes the filter. */
    boolean matches(T element);

    /** The elements that pass, in their order; the given collection is left unchanged. */
    default List<T> apply(Collection<? extends T> elements) {
        List<T> result = new ArrayList<>();
        if (elements != null) {
            for (T element : elements) {
                if (matches(element)) {
                    result.add(element);
                }
            }
        }
        return result;
    }
}
