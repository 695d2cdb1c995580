/*
 * A node of the category tree that is filled from the API and can be passed between screens as a
 * Parcel together with its whole subtree. findByNameOrTag searches depth-first: this node first,
 * then each child's subtree in list order. It returns the first match.
 */
package de.mirorix.objects;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * A category of the web API's category tree; "category" holds the subcategories.
 */
@OAModel
public class Category implements Parcelable {

    private String id;

    private String name;

    private String tag;

    private String iconName;

    private ArrayList<Category> category;

    public Category() {
    }

    /**
     * Reads the fields in writeToParcel's order. Subcategories are rebuilt through the same
     * CREATOR, so nesting is restored to any depth, and a leaf's null list comes back as null.
     */
    protected Category(Parcel in) {
        id = in.readString();
        name = in.readString();
        tag = in.readString();
        iconName = in.readString();
        category = in.createTypedArrayList(CREATOR);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public String getIconName() {
        return iconName;
    }

    /**
     * @return The subcategories, null for a leaf.
     */
    public ArrayList<Category> getCategory() {
        return category;
    }

    /**
     * This category or one below it whose name or tag matches (ignoring case), or null.
     */
    public Category findByNameOrTag(String nameOrTag) {
        // The query is the receiver of equalsIgnoreCase below, so it must not be null. A null name
        // or tag on this node simply does not match.
        if (nameOrTag == null) {
            return null;
        }
        if (nameOrTag.equalsIgnoreCase(name) || nameOrTag.equalsIgnoreCase(tag)) {
            return this;
        }
        if (category != null) {
            for (Category sub : category) {
                // Null entries in the list are skipped; the recursion goes as deep as the tree.
                Category found = sub != null ? sub.findByNameOrTag(nameOrTag) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(tag);
        out.writeString(iconName);
        // Each subcategory writes itself through its own writeToParcel, so the whole subtree is
        // written in the order the constructor reads it back.
        out.writeTypedList(category);
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
