package de.mirorix.framework;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects object ids without duplicates, in the order added, and joins them into the
 * comma-separated id list that API requests take.
 */
public class IdCollector {

    private final Set<String> ids = new LinkedHashSet<>();

    public void add(String id) {
        // Null and empty ids are skipped. A duplicate keeps the place of its first addition:
        // adding "a", "b", "a" gives "a,b".
        if (id != null && id.length() > 0) {
            ids.add(id);
        }
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    public int size() {
        return ids.size();
    }

    /**
     * The ids as "a,b,c".
     */
    public String getIds() {
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(id);
        }
        // With no ids the result is the empty string.
        return builder.toString();
    }
}
