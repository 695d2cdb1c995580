package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * The category tree of one tree type as the web API sends it: the top categories in "category".
 */
@OAModel
public class CatTree {

    private ArrayList<Category> category;

    public ArrayList<Category> getCategory() {
        // A missing list gives a new empty one; adding to it doesn't change the tree.
        return category != null ? category : new ArrayList<Category>();
    }

    /**
     * Id of the first category whose name or tag matches (ignoring case), or null.
     */
    public String getCategoryIdByNameOrTag(String nameOrTag) {
        // Top categories are searched in order, each with its subtree depth first, so the first
        // match wins. Null entries are skipped.
        for (Category top : getCategory()) {
            Category found = top != null ? top.findByNameOrTag(nameOrTag) : null;
            if (found != null) {
                return found.getId();
            }
        }
        return null;
    }
}
