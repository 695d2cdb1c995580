/*
 * Describes an activity tours can be planned for and carries it between Android components as a
 * Parcelable. The public constructors fill in defaults and end in one private constructor: no
 * routing mode and WayNetwork unless given, and either a string resource id or a literal title.
 * writeToParcel and the Parcel constructor must keep the same field order, and getTitle prefers
 * the literal title over the resource.
 */
package de.mirorix.tourplanner;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.application.MyApplication;
import de.mirorix.objects.SpeedDefinition;
import de.mirorix.routing.RoutingMode;
import de.mirorix.routing.WayPreference;

/**
 * An activity tours can be planned for: its category id, title, tag (also its icon name), speed
 * range, routing network and preferred way.
 */
public class Activity2 implements Parcelable {
    private final String id;
    private final int titleRes;
    /**
     * Null when the title comes from titleRes; the server-title constructor sets it along with
     * titleRes 0.
     */
    private final String title;
    private final String tag;
    private final SpeedDefinition speedDefinition;
    private final RoutingMode routingMode;
    private final WayPreference wayPreference;

    public Activity2(String id, int titleRes, String tag, SpeedDefinition speedDefinition) {
        this(id, titleRes, tag, speedDefinition, null);
    }

    public Activity2(String id, int titleRes, String tag, SpeedDefinition speedDefinition, RoutingMode routingMode) {
        this(id, titleRes, tag, speedDefinition, routingMode, WayPreference.WayNetwork);
    }

    public Activity2(String id, int titleRes, String tag, SpeedDefinition speedDefinition, RoutingMode routingMode,
                     WayPreference wayPreference) {
        this(id, titleRes, null, tag, speedDefinition, routingMode, wayPreference);
    }

    /**
     * An activity whose title comes from the server rather than from the app's texts.
     */
    public Activity2(String id, String title, String tag, SpeedDefinition speedDefinition, RoutingMode routingMode) {
        // titleRes 0 is only read if the given title is null.
        this(id, 0, title, tag, speedDefinition, routingMode, WayPreference.WayNetwork);
    }

    private Activity2(String id, int titleRes, String title, String tag, SpeedDefinition speedDefinition,
                      RoutingMode routingMode, WayPreference wayPreference) {
        this.id = id;
        this.titleRes = titleRes;
        this.title = title;
        this.tag = tag;
        this.speedDefinition = speedDefinition;
        this.routingMode = routingMode;
        this.wayPreference = wayPreference;
    }

    private Activity2(Parcel in) {
        id = in.readString();
        titleRes = in.readInt();
        title = in.readString();
        tag = in.readString();
        // Pairs with writeValue, so SpeedDefinition must be a type Parcel can write as a value.
        speedDefinition = (SpeedDefinition) in.readValue(SpeedDefinition.class.getClassLoader());
        String mode = in.readString();
        // A null routing mode travels as a null string. valueOf throws on a name that RoutingMode
        // does not contain.
        routingMode = mode != null ? RoutingMode.valueOf(mode) : null;
        // A null preference was written as WayNetwork's value, so it is read back from that value.
        wayPreference = WayPreference.fromValue(in.readInt());
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        // A server title wins; otherwise the string resource is looked up on each call.
        return title != null ? title : MyApplication.getStringById(titleRes);
    }

    public String getName() {
        // Returns the same value as getTitle.
        return getTitle();
    }

    public String getTag() {
        return tag;
    }

    /**
     * Icon name of the activity; tracks store it to find their activity again.
     */
    public String getIcon() {
        // Returns the same value as getTag.
        return tag;
    }

    /**
     * Identifier of the activity's category icon on the icon server.
     */
    public String getIconId() {
        // Returns the same value as getId.
        return id;
    }

    public SpeedDefinition getSpeedDefinition() {
        return speedDefinition;
    }

    /**
     * Null for activities on foot, which use the hiking network.
     */
    public RoutingMode getRoutingMode() {
        return routingMode;
    }

    public WayPreference getWayPreference() {
        return wayPreference;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the Parcel constructor exactly, so a new field goes at the same
        // position in both.
        out.writeString(id);
        out.writeInt(titleRes);
        out.writeString(title);
        out.writeString(tag);
        out.writeValue(speedDefinition);
        out.writeString(routingMode != null ? routingMode.name() : null);
        out.writeInt(wayPreference != null ? wayPreference.getValue() : WayPreference.WayNetwork.getValue());
    }

    /**
     * Required by Parcelable to rebuild instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<Activity2> CREATOR = new Parcelable.Creator<Activity2>() {
        @Override
        public Activity2 createFromParcel(Parcel in) {
            return new Activity2(in);
        }

        @Override
        public Activity2[] newArray(int size) {
            return new Activity2[size];
        }
    };
}
