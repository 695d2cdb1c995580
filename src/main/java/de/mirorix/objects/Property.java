package de.mirorix.objects;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * A property of an object (a tag with its display text), or a node of the web API's property
 * tree (qualifications, difficulties, ...) whose children are in "properties".
 */
@OAModel
public class Property implements Parcelable {

    private int id;

    private String tag;

    private String text;

    private ArrayList<Property> properties;

    public Property(String tag, String text) {
        this.tag = tag;
        this.text = text;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Change both together, or every
     * property read back is garbled.
     */
    protected Property(Parcel in) {
        id = in.readInt();
        tag = in.readString();
        text = in.readString();
        // Children are read with the same CREATOR, so the whole subtree comes back. A null list
        // was written as -1 and comes back as null.
        properties = in.createTypedArrayList(CREATOR);
    }

    public int getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public String getText() {
        return text;
    }

    public ArrayList<Property> getProperties() {
        // Never null, so the recursive searches simply stop at a leaf.
        return properties != null ? properties : new ArrayList<Property>();
    }

    /**
     * This node or the node below it with the given id, or null.
     */
    public Property findById(int propertyId) {
        // Depth-first, the node before its children, so the first match wins if ids repeat. Nodes
        // made with the tag and text constructor keep id 0.
        if (id == propertyId) {
            return this;
        }
        for (Property child : getProperties()) {
            Property found = child.findById(propertyId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * This node or the node below it with the given tag, or null.
     */
    public Property findByTag(String propertyTag) {
        // A null tag never matches, not even a node whose own tag is null.
        if (propertyTag == null) {
            return null;
        }
        if (propertyTag.equals(tag)) {
            return this;
        }
        for (Property child : getProperties()) {
            Property found = child.findByTag(propertyTag);
            if (found != null) {
                return found;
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
        out.writeInt(id);
        out.writeString(tag);
        out.writeString(text);
        out.writeTypedList(properties);
    }

    public static final Parcelable.Creator<Property> CREATOR = new Parcelable.Creator<Property>() {
        @Override
        public Property createFromParcel(Parcel in) {
            return new Property(in);
        }

        @Override
        public Property[] newArray(int size) {
            return new Property[size];
        }
    };
}
