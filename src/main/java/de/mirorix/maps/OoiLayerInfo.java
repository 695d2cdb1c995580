/*
 * Carries a tour's or point's id, category id and category name to a map screen, including through
 * a Parcel. The category name doubles as a comma-separated list of layer types, which
 * getLayerTypes parses on demand.
 */
package de.mirorix.maps;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.objects.DetailedTourOrPoi;

import java.util.List;

/**
 * What a map needs to know about the object it was opened for: its id and the activity whose
 * layers belong to it.
 */
public class OoiLayerInfo implements Parcelable {
    private final String id;
    private final String categoryId;
    private final String categoryName;

    public OoiLayerInfo(DetailedTourOrPoi ooi) {
        this.id = ooi.getId();
        this.categoryId = ooi.getCategoryid();
        this.categoryName = ooi.getCategoryName();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * alone would swap the values of the fields.
     */
    private OoiLayerInfo(Parcel in) {
        id = in.readString();
        categoryId = in.readString();
        categoryName = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    /**
     * Parses the category name again on every call; nothing is cached.
     */
    public List<MapLayerType> getLayerTypes() {
        return MapLayerType.fromCommaSeparated(categoryName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(categoryId);
        out.writeString(categoryName);
    }

    /**
     * Android uses this to rebuild an instance from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<OoiLayerInfo> CREATOR = new Parcelable.Creator<OoiLayerInfo>() {
        @Override
        public OoiLayerInfo createFromParcel(Parcel in) {
            return new OoiLayerInfo(in);
        }

        @Override
        public OoiLayerInfo[] newArray(int size) {
            return new OoiLayerInfo[size];
        }
    };
}
