package de.mirorix.sync;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A basket (list of tours and POIs) as the basket provider stores it. Content ids are kept as a
 * set and exchanged as comma separated text; new and removed ids are what changed since the last
 * sync.
 */
public class Basket extends SyncItem {

    /**
     * Insertion order is kept in the joined text, and duplicates are dropped.
     */
    private final Set<String> contentIds = new LinkedHashSet<>();
    private final Set<String> newContentIds = new LinkedHashSet<>();
    private final Set<String> removedContentIds = new LinkedHashSet<>();

    public String getContentIds() {
        return TextUtils.join(",", contentIds);
    }

    public Set<String> getContentIdSet() {
        return contentIds;
    }

    /**
     * Adds the comma separated ids to the current ones.
     */
    public void setContentIds(String ids) {
        // Does not clear the set first. Callers that want to replace the ids call clearContentIds
        // before this.
        addAll(contentIds, ids);
    }

    public void clearContentIds() {
        contentIds.clear();
    }

    public String getNewContentIds() {
        return TextUtils.join(",", newContentIds);
    }

    public void setNewContentIds(String ids) {
        newContentIds.clear();
        addAll(newContentIds, ids);
    }

    public String getRemovedContentIds() {
        return TextUtils.join(",", removedContentIds);
    }

    public void setRemovedContentIds(String ids) {
        removedContentIds.clear();
        addAll(removedContentIds, ids);
    }

    /**
     * @return false when the id was already in the basket
     */
    public boolean addContentId(String id) {
        boolean added = contentIds.add(id);
        // an id removed since the last sync and added again is no change
        if (added && !removedContentIds.remove(id)) {
            // Example: removing "a" and then adding it again leaves "a" in neither change set.
            newContentIds.add(id);
        }
        return added;
    }

    /**
     * @return false when the id was not in the basket
     */
    public boolean removeContentId(String id) {
        boolean removed = contentIds.remove(id);
        // an id added since the last sync and removed again is no change
        if (removed && !newContentIds.remove(id)) {
            removedContentIds.add(id);
        }
        return removed;
    }

    /**
     * @return false when the basket was empty already
     */
    public boolean clearContents() {
        if (contentIds.isEmpty()) {
            return false;
        }
        // Iterates over a copy, because removeContentId changes contentIds during the loop.
        for (String id : new LinkedHashSet<>(contentIds)) {
            removeContentId(id);
        }
        return true;
    }

    private static void addAll(Set<String> target, String ids) {
        if (ids != null) {
            for (String id : ids.split(",")) {
                // Ids are trimmed and blank parts skipped, so " a,,b " gives a and b.
                if (id.trim().length() > 0) {
                    target.add(id.trim());
                }
            }
        }
    }
}
