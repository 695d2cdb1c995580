/*
 * Carries an object set between components as a Parcelable: an array of object ids, or a category
 * string with a filter string. It is built here only from a parcel, which reads the id array,
 * category and filter in the same order writeToParcel writes them. A null array or an empty
 * category makes hasObjectIds or hasCategory false.
 */
package de.mirorix.images;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A set of objects to collect: either given by their ids, or by a category (comma separated
 * category ids) together with further category ids it is combined with.
 */
public class ObjectSetDefinition implements Parcelable {

    private String[] objectIds;

    private String category;

    private String filter;

    protected ObjectSetDefinition(Parcel in) {
        objectIds = in.createStringArray();
        category = in.readString();
        filter = in.readString();
    }

    public boolean hasObjectIds() {
        // A null array and a zero-length array both count as no ids.
        return objectIds != null && objectIds.length > 0;
    }

    public String[] getObjectIds() {
        return objectIds;
    }

    public boolean hasCategory() {
        return !TextUtils.isEmpty(category);
    }

    public String getCategory() {
        return category;
    }

    public String getFilter() {
        return filter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(objectIds);
        out.writeString(category);
        out.writeString(filter);
    }

    public static final Parcelable.Creator<ObjectSetDefinition> CREATOR = new Parcelable.Creator<ObjectSetDefinition>() {
        @Override
        public ObjectSetDefinition createFromParcel(Parcel in) {
            return new ObjectSetDefinition(in);
        }

        @Override
        public ObjectSetDefinition[] newArray(int size) {
            return new ObjectSetDefinition[size];
        }
    };
}
