package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A region of the region tree: countries hold provinces, provinces hold regions ("region").
 * The bounding box is "minLon,minLat,maxLon,maxLat"; contentCount is the number of objects of
 * the project in the region.
 */
@OAModel
public class Region {

    private String id;

    private String name;

    private String bbox;

    private String categoryTitle;

    private boolean protectedArea;

    private int contentCount;

    private ArrayList<Region> region;

    /**
     * Not serialized. Together with the child lists it would make the tree circular.
     */
    transient private Region parentRegion;

    // hasContent is computed once for the current tree and reset when the tree changes
    transient private boolean checkedContent;

    transient private boolean contentAvailable;

    public Region() {
    }

    /**
     * Copies the fields but shares the subregion list and parent. The content check is not copied,
     * so the copy works it out again.
     */
    public Region(Region other) {
        id = other.id;
        name = other.name;
        bbox = other.bbox;
        categoryTitle = other.categoryTitle;
        protectedArea = other.protectedArea;
        contentCount = other.contentCount;
        region = other.region;
        parentRegion = other.parentRegion;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBbox() {
        return bbox;
    }

    public boolean isProtectedArea() {
        return protectedArea;
    }

    public boolean hasCategoryTitle() {
        return categoryTitle != null && !categoryTitle.isEmpty();
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    /**
     * @return The subregions, null if there are none.
     */
    public ArrayList<Region> getRegion() {
        return region;
    }

    public Region getParentRegion() {
        return parentRegion;
    }

    public void setParentRegion(Region parentRegion) {
        this.parentRegion = parentRegion;
    }

    /**
     * This region if it is the one with the given id or holds it somewhere below, else null. An
     * entry that stands for its region as a whole ({@link ParentRegion}, "all in ...") holds only
     * that region's own id, so a choice made below it goes on to the sub-region that holds it.
     */
    public Region getParentRegion(String regionId) {
        if (regionId == null) {
            return null;
        }
        if (regionId.equals(id)) {
            return this;
        }
        if (region != null && !(this instanceof ParentRegion)) {
            for (Region sub : region) {
                // Null entries are skipped. The match returns this region, not the sub-region, so
                // each level gives its own entry on the path.
                if (sub != null && sub.getParentRegion(regionId) != null) {
                    return this;
                }
            }
        }
        return null;
    }

    public int getContentCount() {
        return contentCount;
    }

    /** Sets the number of objects in this region; hasContent is worked out again. */
    public void setContentCount(int contentCount) {
        this.contentCount = contentCount;
        // Only this region's cache is reset. Parents that cached their answer keep it until
        // setCheckedContent(false) is called on them.
        this.checkedContent = false;
    }

    /**
     * True if the region or one of its subregions has objects.
     */
    public boolean hasContent() {
        // Computed once and cached; subregions cache their own answers along the way.
        if (!checkedContent) {
            boolean available = getContentCount() > 0;
            // Subregions are asked only when the region has no count of its own, and the first one
            // with content ends the search.
            if (!available && region != null) {
                for (Region sub : region) {
                    if (sub != null && sub.hasContent()) {
                        available = true;
                        break;
                    }
                }
            }
            contentAvailable = available;
            checkedContent = true;
        }
        return contentAvailable;
    }

    public void setCheckedContent(boolean checkedContent) {
        this.checkedContent = checkedContent;
    }

    /**
     * "Name (count)", or the name alone without a count.
     */
    public String getNameWithContentCount() {
        // A count of 0 or less shows the name alone, e.g. "Alps (12)" but "Alps" for 0.
        return getContentCount() > 0 ? getName() + " (" + getContentCount() + ")" : getName();
    }

    /**
     * Removes the subregions (at every level) whose numeric id is in the blacklist.
     */
    public void filterBlacklist(List<Integer> blacklist) {
        if (region == null || blacklist == null || blacklist.isEmpty()) {
            return;
        }
        for (Iterator<Region> it = region.iterator(); it.hasNext(); ) {
            Region sub = it.next();
            // Null entries are removed too. A removed region takes its whole subtree with it; kept
            // ones are filtered in turn.
            if (sub == null || isBlacklisted(sub.getId(), blacklist)) {
                it.remove();
            } else {
                sub.filterBlacklist(blacklist);
            }
        }
        // The tree changed, so the cached content answer is worked out again.
        checkedContent = false;
    }

    /**
     * True if the point lies in the bounding box; false without a readable box.
     */
    public boolean isInBbox(double lat, double lon) {
        if (bbox == null) {
            return false;
        }
        // Example: "10.5,47.2,13.1,48.6" gives minLon 10.5, minLat 47.2, maxLon 13.1 and maxLat
        // 48.6. Any other number of parts, or a part that is not a number, gives false.
        String[] values = bbox.split(",");
        if (values.length != 4) {
            return false;
        }
        try {
            double minLon = Double.parseDouble(values[0].trim());
            double minLat = Double.parseDouble(values[1].trim());
            double maxLon = Double.parseDouble(values[2].trim());
            double maxLat = Double.parseDouble(values[3].trim());
            // The bounds are inclusive, so a point on the edge is inside.
            return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isBlacklisted(String regionId, List<Integer> blacklist) {
        try {
            // Ids that are not whole numbers are never blacklisted.
            return regionId != null && blacklist.contains(Integer.parseInt(regionId));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
