package de.mirorix.images;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.mirorix.application.AppSettings;
import de.mirorix.application.MyApplication;
import de.mirorix.routing.Route;
import de.mirorix.routing.RoutingMode;
import de.mirorix.tourplanner.Activity2;
import de.mirorix.tourplanner.ActivityData;
import de.mirorix.tourplanner.ActivityTree;
import de.mirorix.tourplanner.LocalStore;

import com.outdooractive.model.RouteWaypoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tour the user plans: its activity (which gives the routing network and speed range), title,
 * publishing state and description, the way points and the route calculated through them.
 * Changes made since the request was created are tracked, and so is whether the route has to be
 * calculated again.
 */
public class RoutingRequest implements Parcelable {

    private final String activityId;

    private final RoutingMode routingMode;

    private final WayOptions wayOptions;

    private String title;

    private boolean published;

    private TourDescription publishInfo;

    private boolean changed;

    // the way points and, once calculated, the line through them
    private Route route = new Route();

    private ActivityTree activityTree;

    /**
     * A new tour for the activity of the data, or the user's default activity.
     */
    public RoutingRequest(ActivityData activityData, AppSettings settings) {
        String id = activityData.getActivityId();
        // An activity id in the data wins; only without one is the user's default used.
        Activity2 activity = getActivityTree().findByIdOrDefault(id != null ? id : settings.getDefaultActivityId());
        activityId = activity.getId();
        // Falls back to hiking when the activity gives no routing mode.
        routingMode = activity.getRoutingMode() != null ? activity.getRoutingMode() : RoutingMode.Hiking;
        wayOptions = new WayOptions(activity.getSpeedDefinition());
    }

    protected RoutingRequest(Parcel in) {
        activityId = in.readString();
        routingMode = RoutingMode.valueOf(in.readString());
        wayOptions = in.readParcelable(WayOptions.class.getClassLoader());
        title = in.readString();
        published = in.readByte() != 0;
        publishInfo = in.readParcelable(TourDescription.class.getClassLoader());
        changed = in.readByte() != 0;
        // The route travels as JSON text. Text that does not parse gives an empty route instead of
        // failing.
        try {
            route = Route.fromJson(new JSONObject(in.readString()));
        } catch (JSONException e) {
            route = new Route();
        }
    }

    /**
     * The activities the user can choose from.
     */
    public ActivityTree getActivityTree() {
        // Loaded from the local store on first use and kept. It is not parcelled, so a restored
        // request loads it again.
        if (activityTree == null) {
            activityTree = new LocalStore(MyApplication.getAppContext()).getActivityTree();
        }
        return activityTree;
    }

    public String getActivityId() {
        return activityId;
    }

    /**
     * The key the activity menu selects the tour's activity by.
     */
    public String getKey() {
        return activityId;
    }

    public RoutingMode getRoutingMode() {
        return routingMode;
    }

    public WayOptions getWayOptions() {
        return wayOptions;
    }

    public boolean hasTitle() {
        // Null, empty and whitespace-only titles all count as missing.
        return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(title.trim());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Setting the same title again does not mark the tour as changed.
        if (!TextUtils.equals(this.title, title)) {
            this.title = title;
            changed = true;
        }
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        if (this.published != published) {
            this.published = published;
            changed = true;
        }
    }

    public boolean hasPublishInfo() {
        return publishInfo != null;
    }

    /**
     * The description needed to publish the tour.
     */
    public TourDescription getPublishInfo() {
        return publishInfo;
    }

    public void setPublishInfo(TourDescription publishInfo) {
        this.publishInfo = publishInfo;
        // Marks the tour as changed even when the same description is set again.
        changed = true;
    }

    public int getWaypointCount() {
        return route.size();
    }

    /**
     * Sets the way point at the index of the list (replacing the one there) or, at an index past
     * the end, appends it; the route has to be calculated again.
     */
    public void setWaypoint(int index, RouteWaypoint waypoint) {
        if (index >= 0 && index < route.size()) {
            // Inside the list, the old point is removed first so the new one takes its index.
            route.removeWaypoint(index);
        }
        route.insertWaypoint(index, waypoint);
        changed = true;
    }

    /**
     * Takes the speed, way preference and round tour flag of the options; the route has to be
     * calculated again.
     */
    public void setWayOptions(WayOptions options) {
        // Copies the values into the existing options rather than replacing them. wayOptions is
        // final and is shared with bundles created from this request.
        wayOptions.setSpeed(options.getSpeed());
        wayOptions.setOptionType(options.getWayPreference());
        wayOptions.setFlagOption(options.isRoundTour());
        // Dropping the geometry makes needsRouting true again when there are two or more way
        // points.
        route.setGeometry(null, 0);
        changed = true;
    }

    /**
     * The way points and the route calculated through them; without geometry until calculated.
     */
    public Route getRoute() {
        return route;
    }

    /**
     * True if anything was changed since the tour was created or restored.
     */
    public boolean hasChanges() {
        return changed;
    }

    /**
     * True if there are way points to connect but no calculated route yet.
     */
    public boolean needsRouting() {
        // A single way point has nothing to connect, so it never needs routing.
        return getWaypointCount() >= 2 && !route.hasGeometry();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match the parcel constructor.
        out.writeString(activityId);
        out.writeString(routingMode.name());
        out.writeParcelable(wayOptions, flags);
        out.writeString(title);
        out.writeByte((byte) (published ? 1 : 0));
        out.writeParcelable(publishInfo, flags);
        out.writeByte((byte) (changed ? 1 : 0));
        try {
            out.writeString(route.toJson().toString());
        } catch (JSONException e) {
            // An empty object is written if the route cannot be serialized, so the reader always
            // finds a string.
            out.writeString("{}");
        }
    }

    public static final Parcelable.Creator<RoutingRequest> CREATOR = new Parcelable.Creator<RoutingRequest>() {
        @Override
        public RoutingRequest createFromParcel(Parcel in) {
            return new RoutingRequest(in);
        }

        @Override
        public RoutingRequest[] newArray(int size) {
            return new RoutingRequest[size];
        }
    };
}
