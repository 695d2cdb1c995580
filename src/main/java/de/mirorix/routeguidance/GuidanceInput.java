package de.mirorix.routeguidance;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.maps.RouteInfo;
import de.mirorix.objects.DetailedTourOrPoi;

/**
 * What a route guidance follows: the route line ("lng,lat[,alt]" points separated by spaces), its
 * name, length in meters and duration in seconds.
 */
public class GuidanceInput implements Parcelable {
    private final String id;
    private final String name;
    private final String geometry;
    private final double length;
    private final double duration;

    public GuidanceInput(String id, String name, String geometry, double length, double duration) {
        this.id = id;
        this.name = name;
        this.geometry = geometry;
        this.length = length;
        this.duration = duration;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; the two have to change together.
     */
    private GuidanceInput(Parcel in) {
        id = in.readString();
        name = in.readString();
        geometry = in.readString();
        length = in.readDouble();
        duration = in.readDouble();
    }

    /**
     * An A-to-B route; it has no name of its own.
     */
    public static GuidanceInput create(RouteInfo route) {
        // Id and name stay null, so getTitle returns null for such routes.
        return new GuidanceInput(null, null, route.getGeometry(), route.getDistance(), route.getDuration());
    }

    /**
     * A tour; its time is given in minutes.
     */
    public static GuidanceInput fromTour(DetailedTourOrPoi tour) {
        // Minutes to seconds: 90 minutes become 5400.0.
        return new GuidanceInput(tour.getId(), tour.getTitle(), tour.getGeometry(), tour.getLength(), tour.getTime() * 60.0);
    }

    /**
     * The input put into intent extras as "guidanceinput"; null if missing.
     */
    public static GuidanceInput fromBundle(Bundle bundle) {
        // A value of another Parcelable type under this key throws ClassCastException.
        return bundle != null ? (GuidanceInput) bundle.getParcelable("guidanceinput") : null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Title for notifications; null for routes without a name.
     */
    public String getTitle() {
        return name;
    }

    public String getGeometry() {
        return geometry;
    }

    public double getLength() {
        return length;
    }

    public double getDuration() {
        return duration;
    }

    /**
     * The data that restarts this guidance, for intents.
     */
    public GuidanceInput getGuidanceData() {
        // This same object, not a copy.
        return this;
    }

    /**
     * True if there is a line with at least two points to follow.
     */
    public boolean isComplete() {
        // Only counts whitespace-separated tokens; their content is not checked. A blank geometry
        // splits into one empty token, so it is incomplete.
        return geometry != null && geometry.trim().split("\\s+").length >= 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order defines the parcel layout that the private constructor reads back.
        out.writeString(id);
        out.writeString(name);
        out.writeString(geometry);
        out.writeDouble(length);
        out.writeDouble(duration);
    }

    public static final Parcelable.Creator<GuidanceInput> CREATOR = new Parcelable.Creator<GuidanceInput>() {
        @Override
        public GuidanceInput createFromParcel(Parcel in) {
            return new GuidanceInput(in);
        }

        @Override
        public GuidanceInput[] newArray(int size) {
            return new GuidanceInput[size];
        }
    };
}
