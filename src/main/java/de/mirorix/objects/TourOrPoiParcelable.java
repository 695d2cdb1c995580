/*
 * Copies the fields of a tour or POI that the augmented reality view needs into final fields at
 * construction, so later changes to the source object are not seen. writeToParcel and the Parcel
 * constructor, reached through CREATOR, write and read these fields for passing the object in an
 * intent.
 */
package de.mirorix.objects;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.framework.OAModel;

/**
 * The parts of a tour or POI that the augmented reality view shows (name, icon, position), in a
 * form that can be passed to it in an intent.
 */
@OAModel
public class TourOrPoiParcelable implements Parcelable {

    private final String id;

    private final String title;

    private final String iconName;

    private final double latitude;

    private final double longitude;

    private final double altitude;

    public TourOrPoiParcelable(TourOrPoi tourOrPoi) {
        id = tourOrPoi.getId();
        title = tourOrPoi.getTitle();
        iconName = tourOrPoi.getIconName();
        latitude = tourOrPoi.getLatitude();
        longitude = tourOrPoi.getLongitude();
        altitude = tourOrPoi.getAltitude();
    }

    /**
     * Reads in exactly the order writeToParcel writes: three strings, then latitude, longitude and
     * altitude; changing one side without the other mixes up the values.
     */
    protected TourOrPoiParcelable(Parcel in) {
        id = in.readString();
        title = in.readString();
        iconName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIconName() {
        return iconName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /**
     * 0 because the parcel holds only strings and doubles, no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(title);
        out.writeString(iconName);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(altitude);
    }

    /**
     * Android looks up this static field by name to rebuild the object from a parcel; newArray
     * creates an array of nulls of the requested length.
     */
    public static final Parcelable.Creator<TourOrPoiParcelable> CREATOR = new Parcelable.Creator<TourOrPoiParcelable>() {
        @Override
        public TourOrPoiParcelable createFromParcel(Parcel in) {
            return new TourOrPoiParcelable(in);
        }

        @Override
        public TourOrPoiParcelable[] newArray(int size) {
            return new TourOrPoiParcelable[size];
        }
    };
}
