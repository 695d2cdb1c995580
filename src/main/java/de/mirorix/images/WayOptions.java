package de.mirorix.images;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.objects.SpeedDefinition;
import de.mirorix.routing.WayPreference;

/**
 * How a route is planned: the travel speed (within the activity's speed range), the preferred
 * kind of ways and whether the tour returns to its start.
 */
public class WayOptions implements Parcelable {

    private final SpeedDefinition speedDefinition;

    private float speed;

    private WayPreference wayPreference = WayPreference.WayNetwork;

    private boolean roundTour;

    public WayOptions(SpeedDefinition speedDefinition) {
        this.speedDefinition = speedDefinition;
        this.speed = speedDefinition.getDefaultSpeed();
    }

    /**
     * Reads in exactly the order writeToParcel writes: minimum, maximum and default speed, then
     * speed, preference name and round-tour byte. The reads are positional, so both sides must
     * change together.
     */
    protected WayOptions(Parcel in) {
        speedDefinition = new SpeedDefinition(in.readFloat(), in.readFloat(), in.readFloat());
        speed = in.readFloat();
        // valueOf throws IllegalArgumentException for a name that is not a constant of
        // WayPreference.
        wayPreference = WayPreference.valueOf(in.readString());
        roundTour = in.readByte() != 0;
    }

    /**
     * Back to the activity's default speed, the way network and no round tour.
     */
    public void reset() {
        speed = speedDefinition.getDefaultSpeed();
        wayPreference = WayPreference.WayNetwork;
        roundTour = false;
    }

    public SpeedDefinition getSpeedDefinition() {
        return speedDefinition;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * The speed is kept within the activity's range.
     */
    public void setSpeed(float speed) {
        // Clamps to [minimum, maximum]. With a range of 5 to 25, a value of 40 becomes 25 and a
        // value of 2 becomes 5.
        this.speed = Math.max(speedDefinition.getMinimumSpeed(), Math.min(speedDefinition.getMaximumSpeed(), speed));
    }

    public WayPreference getWayPreference() {
        return wayPreference;
    }

    public void setOptionType(WayPreference wayPreference) {
        // Null falls back to the way network, so wayPreference is never null and name() in
        // writeToParcel cannot fail on it.
        this.wayPreference = wayPreference != null ? wayPreference : WayPreference.WayNetwork;
    }

    public boolean isRoundTour() {
        return roundTour;
    }

    /**
     * @param roundTour True if the tour is to end at its start.
     */
    public void setFlagOption(boolean roundTour) {
        this.roundTour = roundTour;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(speedDefinition.getMinimumSpeed());
        out.writeFloat(speedDefinition.getMaximumSpeed());
        out.writeFloat(speedDefinition.getDefaultSpeed());
        out.writeFloat(speed);
        out.writeString(wayPreference.name());
        out.writeByte((byte) (roundTour ? 1 : 0));
    }

    public static final Parcelable.Creator<WayOptions> CREATOR = new Parcelable.Creator<WayOptions>() {
        @Override
        public WayOptions createFromParcel(Parcel in) {
            return new WayOptions(in);
        }

        @Override
        public WayOptions[] newArray(int size) {
            return new WayOptions[size];
        }
    };
}
