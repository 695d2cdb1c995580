/*
 * Turns a RoutingRequest into a parcelable pair of routing mode and way options through create, so
 * it can be passed to the routing screen. The mode crosses the parcel as its enum name and is
 * rebuilt with valueOf. The options cross as a nested Parcelable loaded with the WayOptions class
 * loader. Both are written and read in that order.
 */
package de.mirorix.images;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.routing.RoutingMode;

/**
 * What the A-to-B router needs of a routing request (network and way options), in a form that
 * is passed to the routing screen in its arguments.
 */
public class RoutingBundleFactory implements Parcelable {

    private final RoutingMode mode;

    private final WayOptions options;

    private RoutingBundleFactory(RoutingMode mode, WayOptions options) {
        this.mode = mode;
        this.options = options;
    }

    protected RoutingBundleFactory(Parcel in) {
        mode = RoutingMode.valueOf(in.readString());
        options = in.readParcelable(WayOptions.class.getClassLoader());
    }

    /**
     * Keeps the request's own WayOptions object rather than a copy, so later setWayOptions calls
     * on the request show here until the bundle is parcelled.
     */
    public static RoutingBundleFactory create(RoutingRequest request) {
        return new RoutingBundleFactory(request.getRoutingMode(), request.getWayOptions());
    }

    public RoutingMode getMode() {
        return mode;
    }

    public WayOptions getOptions() {
        return options;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mode.name());
        out.writeParcelable(options, flags);
    }

    public static final Parcelable.Creator<RoutingBundleFactory> CREATOR = new Parcelable.Creator<RoutingBundleFactory>() {
        @Override
        public RoutingBundleFactory createFromParcel(Parcel in) {
            return new RoutingBundleFactory(in);
        }

        @Override
        public RoutingBundleFactory[] newArray(int size) {
            return new RoutingBundleFactory[size];
        }
    };
}
