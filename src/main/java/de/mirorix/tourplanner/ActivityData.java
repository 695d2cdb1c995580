/*
 * Carries one activity's planner data between Android components as a Parcelable: the id, a
 * Settings wrapper around the map category, and the difficulty and property trees. The public
 * constructor builds it from loaded values. The private constructor, reached through CREATOR,
 * rebuilds it from a Parcel in the same field order that writeToParcel uses.
 */
package de.mirorix.tourplanner;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.objects.Category;
import de.mirorix.objects.Property;

/**
 * What the tour planner needs of one activity: its category and the trees of difficulties and
 * properties a tour of it can be described with.
 */
public class ActivityData implements Parcelable {
    private final String activityId;
    private final Settings settings;
    private final Property difficultyTree;
    private final Property propertyTree;

    /**
     * Map settings of the activity: the category whose objects the map shows.
     */
    public static class Settings {
        private final Category category;

        public Settings(Category category) {
            this.category = category;
        }

        public Category getCategory() {
            return category;
        }
    }

    public ActivityData(String activityId, Category category, Property difficultyTree, Property propertyTree) {
        this.activityId = activityId;
        // Settings is created here rather than passed in, so every instance has one even when the
        // category is null.
        this.settings = new Settings(category);
        this.difficultyTree = difficultyTree;
        this.propertyTree = propertyTree;
    }

    private ActivityData(Parcel in) {
        // Reads must follow the write order in writeToParcel exactly (id, category, difficulty
        // tree, property tree); a swap would hand a tree to the wrong field or fail the cast.
        activityId = in.readString();
        settings = new Settings((Category) in.readParcelable(Category.class.getClassLoader()));
        difficultyTree = in.readParcelable(Property.class.getClassLoader());
        propertyTree = in.readParcelable(Property.class.getClassLoader());
    }

    public String getActivityId() {
        return activityId;
    }

    public Settings getSettings() {
        return settings;
    }

    public Property getDifficultyTree() {
        return difficultyTree;
    }

    public Property getPropertyTree() {
        return propertyTree;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(activityId);
        // Only the category goes into the parcel; the Settings wrapper is rebuilt around it when
        // the parcel is read.
        out.writeParcelable(settings.getCategory(), flags);
        out.writeParcelable(difficultyTree, flags);
        out.writeParcelable(propertyTree, flags);
    }

    public static final Parcelable.Creator<ActivityData> CREATOR = new Parcelable.Creator<ActivityData>() {
        @Override
        public ActivityData createFromParcel(Parcel in) {
            return new ActivityData(in);
        }

        @Override
        public ActivityData[] newArray(int size) {
            return new ActivityData[size];
        }
    };
}
