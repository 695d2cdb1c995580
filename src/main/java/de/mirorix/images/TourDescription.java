/*
 * Gathers what a planned tour needs before it can be published: three ratings, twelve month flags,
 * several free texts, a public transport flag, difficulty ids and property tags. It crosses
 * screens as a Parcelable. The parcel constructor reads every field in exactly the order
 * writeToParcel writes them, so a field added to one must be added at the same place in the other.
 * Difficulties and properties are stored only as ids and tags. The menu and property methods
 * resolve them against the trees of the ActivityData passed in, which this class does not keep.
 */
package de.mirorix.images;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.outdooractive.framework.menu.MenuTreeNode;

import de.mirorix.objects.Property;
import de.mirorix.tourplanner.ActivityData;
import de.mirorix.tourplanner.PropertyMenuBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts, ratings (0 = not rated), best months, difficulties (ids in the activity's
 * difficulty tree) and properties (tags in its property tree) of a tour the user plans, which
 * are needed to publish it.
 */
public class TourDescription implements Parcelable {

    /**
     * The rating setters store any int without a range check.
     */
    private int experienceRating;

    private int landscapeRating;

    private int fitnessRating;

    // months 0 (January) to 11 (December)
    private boolean[] months = new boolean[12];

    private String shortDescription;

    private String longDescription;

    private String wayDescription;

    private String startingPoint;

    private String destination;

    private String approach;

    private String parking;

    private String publicTransport;

    private boolean publicTransportFriendly;

    /**
     * These ids are handed to the difficulty menu as its checked entries.
     */
    private ArrayList<Integer> difficultyIds = new ArrayList<>();

    private ArrayList<String> propertyTags = new ArrayList<>();

    public TourDescription() {
    }

    protected TourDescription(Parcel in) {
        experienceRating = in.readInt();
        landscapeRating = in.readInt();
        fitnessRating = in.readInt();
        // createBooleanArray takes the length from the parcel, so months gets back the twelve
        // entries that writeBooleanArray wrote.
        months = in.createBooleanArray();
        shortDescription = in.readString();
        longDescription = in.readString();
        wayDescription = in.readString();
        startingPoint = in.readString();
        destination = in.readString();
        approach = in.readString();
        parking = in.readString();
        publicTransport = in.readString();
        publicTransportFriendly = in.readByte() != 0;
        // readList and readStringList append to the lists the field initialisers created, which
        // are still empty at this point.
        in.readList(difficultyIds, Integer.class.getClassLoader());
        in.readStringList(propertyTags);
    }

    /**
     * Publishing needs the short and long description, start and destination.
     */
    public boolean isComplete() {
        // Way description, approach, parking and public transport may stay empty, and ratings and
        // months are not checked.
        return !TextUtils.isEmpty(shortDescription) && !TextUtils.isEmpty(longDescription)
                && !TextUtils.isEmpty(startingPoint) && !TextUtils.isEmpty(destination);
    }

    public int getExperienceRating() {
        return experienceRating;
    }

    public void setExperienceRating(int experienceRating) {
        this.experienceRating = experienceRating;
    }

    public int getLandscapeRating() {
        return landscapeRating;
    }

    public void setLandscapeRating(int landscapeRating) {
        this.landscapeRating = landscapeRating;
    }

    public int getFitnessRating() {
        return fitnessRating;
    }

    public void setFitnessRating(int fitnessRating) {
        this.fitnessRating = fitnessRating;
    }

    /**
     * @return Twelve flags, index 0 for January.
     */
    public boolean[] getMonths() {
        // The array itself is returned, so writing into it changes this description.
        return months;
    }

    /**
     * @param selectedMonths Indices (0 for January) of the months the tour is good for.
     */
    public void setMonths(ArrayList<Integer> selectedMonths) {
        // A fresh array clears the months from an earlier call. Example: [0, 5, 12, null] sets
        // January and June; 12 is out of range and null is skipped.
        months = new boolean[12];
        for (Integer month : selectedMonths) {
            if (month != null && month >= 0 && month < 12) {
                months[month] = true;
            }
        }
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getWayDescription() {
        return wayDescription;
    }

    public void setWayDescription(String wayDescription) {
        this.wayDescription = wayDescription;
    }

    public String getStartingPoint() {
        return startingPoint;
    }

    public void setStartingPoint(String startingPoint) {
        this.startingPoint = startingPoint;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getApproach() {
        return approach;
    }

    public void setApproach(String approach) {
        this.approach = approach;
    }

    public String getParking() {
        return parking;
    }

    public void setParking(String parking) {
        this.parking = parking;
    }

    public String getPublicTransport() {
        return publicTransport;
    }

    public void setPublicTransport(String publicTransport) {
        this.publicTransport = publicTransport;
    }

    public boolean isPublicTransportFriendly() {
        return publicTransportFriendly;
    }

    public void setPublicTransportFriendly(boolean publicTransportFriendly) {
        this.publicTransportFriendly = publicTransportFriendly;
    }

    /**
     * The difficulty menu of the activity with the tour's difficulties checked.
     */
    public MenuTreeNode getDifficulties(Context context, ActivityData data) {
        // The stored ids are passed as the checked entries, and the tree comes from the given
        // activity.
        return PropertyMenuBuilder.buildDifficultyMenu(context, data.getDifficultyTree(), difficultyIds);
    }

    /**
     * The tour's properties as found in the activity's property tree.
     */
    public List<Property> getProperties(ActivityData data) {
        Property tree = data.getPropertyTree();
        // Without a property tree the result is an empty list rather than null.
        return tree != null ? PropertyMenuBuilder.findPropertiesByTags(tree, propertyTags) : new ArrayList<Property>();
    }

    /**
     * True if the activity offers properties to choose from.
     */
    public boolean hasProperties(Context context, ActivityData data) {
        Property tree = data.getPropertyTree();
        // False when there is no property tree, and also when the menu built from the tree has no
        // children.
        return tree != null && PropertyMenuBuilder.buildTagMenu(context, tree, propertyTags).hasChildren();
    }

    /**
     * The activity whose property tree the tour's properties are chosen from.
     */
    public ActivityData getPropertyTree(Context context, ActivityData data) {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the reads in the parcel constructor.
        out.writeInt(experienceRating);
        out.writeInt(landscapeRating);
        out.writeInt(fitnessRating);
        out.writeBooleanArray(months);
        out.writeString(shortDescription);
        out.writeString(longDescription);
        out.writeString(wayDescription);
        out.writeString(startingPoint);
        out.writeString(destination);
        out.writeString(approach);
        out.writeString(parking);
        out.writeString(publicTransport);
        out.writeByte((byte) (publicTransportFriendly ? 1 : 0));
        out.writeList(difficultyIds);
        out.writeStringList(propertyTags);
    }

    public static final Parcelable.Creator<TourDescription> CREATOR = new Parcelable.Creator<TourDescription>() {
        @Override
        public TourDescription createFromParcel(Parcel in) {
            return new TourDescription(in);
        }

        @Override
        public TourDescription[] newArray(int size) {
            return new TourDescription[size];
        }
    };
}
