package de.mirorix.objects;

import android.text.TextUtils;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a category tree as the app keeps it. The root of a tree has the id "0", which stands
 * for all categories of the tree; "category" holds the child nodes.
 */
@OAModel
public class CategoryItem {

    /**
     * The root id stands for every category of the tree, so isRoot and getIdOrChildIds depend on
     * this exact string.
     */
    public static final String ROOT_ID = "0";

    private String id;

    private String name;

    private String tag;

    private String iconName;

    private ArrayList<CategoryItem> category;

    /**
     * All nodes without children below (or among) the given categories, in tree order.
     */
    public static List<CategoryItem> getLeaves(List<CategoryItem> categories) {
        List<CategoryItem> leaves = new ArrayList<>();
        if (categories != null) {
            for (CategoryItem item : categories) {
                if (item == null) {
                    continue;
                }
                if (item.hasChildren()) {
                    // Only nodes without children are collected, depth first, so a leaf appears at
                    // its place in tree order and its parent does not.
                    leaves.addAll(getLeaves(item.getChildren()));
                } else {
                    leaves.add(item);
                }
            }
        }
        return leaves;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean hasIconName() {
        return !TextUtils.isEmpty(iconName);
    }

    public String getIconName() {
        return iconName;
    }

    public boolean isRoot() {
        return ROOT_ID.equals(id);
    }

    public boolean hasChildren() {
        return category != null && category.size() > 0;
    }

    private List<CategoryItem> getChildren() {
        // Without children this returns a new empty list, so callers can iterate without a null
        // check; anything added to that list is lost.
        return category != null ? category : new ArrayList<CategoryItem>();
    }

    /**
     * Ids of the children; with recursive set, of all nodes below this one.
     */
    public List<String> getChildrenIds(boolean recursive) {
        List<String> ids = new ArrayList<>();
        for (CategoryItem child : getChildren()) {
            ids.add(child.getId());
            if (recursive) {
                ids.addAll(child.getChildrenIds(true));
            }
        }
        return ids;
    }

    /**
     * The root stands for its children, so it gives their ids joined by commas; any other node
     * gives its own id.
     */
    public String getIdOrChildIds() {
        // Only direct children are joined. Children "12" and "15" give "12,15", and a root without
        // children gives "".
        return isRoot() ? TextUtils.join(",", getChildrenIds(false)) : id;
    }

    /**
     * This node or the node below it with the given id, or null.
     */
    public CategoryItem findById(String categoryId) {
        if (categoryId == null) {
            return null;
        }
        // A node whose id is null never matches, because the null argument returns early.
        if (categoryId.equals(id)) {
            return this;
        }
        for (CategoryItem child : getChildren()) {
            CategoryItem found = child.findById(categoryId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * This node or the node below it whose name or tag matches (ignoring case), or null.
     */
    public CategoryItem findByNameOrTag(String nameOrTag) {
        if (nameOrTag == null) {
            return null;
        }
        // A null name or tag never matches, since equalsIgnoreCase(null) is false. The first match
        // in depth-first order wins.
        if (nameOrTag.equalsIgnoreCase(name) || nameOrTag.equalsIgnoreCase(tag)) {
            return this;
        }
        for (CategoryItem child : getChildren()) {
            CategoryItem found = child.findByNameOrTag(nameOrTag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The node that has a direct child with the given id, searched in this subtree, or null.
     */
    public CategoryItem findParentCategoryByChildId(String childId) {
        // All direct children are checked before any subtree, so a match one level down wins over
        // a deeper one. A null id never matches.
        for (CategoryItem child : getChildren()) {
            if (child.getId() != null && child.getId().equals(childId)) {
                return this;
            }
        }
        for (CategoryItem child : getChildren()) {
            CategoryItem found = child.findParentCategoryByChildId(childId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the id, so two nodes with null ids are equal. hashCode gives 0 for
        // them to stay consistent.
        return o instanceof CategoryItem && TextUtils.equals(id, ((CategoryItem) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
