/*
 * Holds one titled list of activities and passes it between components as a Parcelable. The title
 * is either a string resource or a server text, and getTitle chooses between them.
 */
package de.mirorix.tourplanner;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Activities shown under one heading of the activity menu (on foot, by bike, on skis).
 */
public class ActivityGroup implements Parcelable {
    private final int titleRes;
    private final String title;
    /**
     * Final and filled in place: addActivity appends here, and the parcel constructor reads into
     * this same list.
     */
    private final List<Activity2> activities = new ArrayList<>();

    public ActivityGroup(int titleRes) {
        this.titleRes = titleRes;
        this.title = null;
    }

    /**
     * A group whose title comes from the server.
     */
    public ActivityGroup(String title) {
        // 0 marks that no resource is used; getTitle never looks it up while title is set.
        this.titleRes = 0;
        this.title = title;
    }

    private ActivityGroup(Parcel in) {
        titleRes = in.readInt();
        // The order must match writeToParcel: resource id, title, then the activities.
        title = in.readString();
        in.readTypedList(activities, Activity2.CREATOR);
    }

    public String getTitle() {
        return title != null ? title : MyApplication.getStringById(titleRes);
    }

    public List<Activity2> getActivities() {
        return activities;
    }

    public void addActivity(Activity2 activity) {
        activities.add(activity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(titleRes);
        out.writeString(title);
        out.writeTypedList(activities);
    }

    public static final Parcelable.Creator<ActivityGroup> CREATOR = new Parcelable.Creator<ActivityGroup>() {
        @Override
        public ActivityGroup createFromParcel(Parcel in) {
            return new ActivityGroup(in);
        }

        @Override
        public ActivityGroup[] newArray(int size) {
            return new ActivityGroup[size];
        }
    };
}
