package de.mirorix.api;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Splits object ids into comma separated lists short enough for one request each.
 */
final class IdBatcher {

    /**
     * Example: 120 ids give three lists of 50, 50 and 20 ids.
     */
    static final int BATCH_SIZE = 50;

    private IdBatcher() {
    }

    /** Null when there are no ids to ask for (the ids could not be loaded). */
    static String[] batch(Collection<String> ids) {
        // Only a null collection gives null; an empty one gives an empty array.
        if (ids == null) {
            return null;
        }
        List<String> batches = new ArrayList<>();
        List<String> current = new ArrayList<>();
        // Ids keep the iteration order of the collection.
        for (String id : ids) {
            current.add(id);
            if (current.size() == BATCH_SIZE) {
                batches.add(TextUtils.join(",", current));
                current.clear();
            }
        }
        if (!current.isEmpty()) {
            batches.add(TextUtils.join(",", current));
        }
        return batches.toArray(new String[0]);
    }
}
