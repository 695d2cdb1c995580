/*
 * Holds an editable copy of a community member's profile. A profile is built from a CommunityUser
 * read from the server, and the copy constructor makes the working copy that remembers that first
 * profile in original. getAccountSettingsChange and getNotificationSettingsChange compare the copy
 * with original to decide which groups of settings changed, while differsFrom compares any two
 * profiles field by field. The profile travels between screens as a Parcelable, with original
 * written into the same parcel.
 */
package de.mirorix.community;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.images.ImageInfo;

import java.util.ArrayList;

/**
 * Editable copy of a community user's profile. A copy made with the copy constructor remembers
 * the profile it was made from, so it can tell which groups of settings were changed.
 */
public class UserProfile implements Parcelable {

    /**
     * Whether one group of settings (account or notification) differs from the original.
     */
    public static class SettingsChange {
        private final boolean changed;

        /**
         * Package-private, so only this package decides whether a group changed.
         */
        SettingsChange(boolean changed) {
            this.changed = changed;
        }

        public boolean isChanged() {
            return changed;
        }
    }

    /**
     * These string fields start out empty and the constructors keep them non-null, because
     * differsFrom, the settings checks and hasSocialProfiles call equals or isEmpty on them.
     */
    private String id = "";
    private String forename = "";
    private String lastname = "";
    private String aboutMe = "";
    private String city = "";
    private String zipCode = "";
    private String homeRegionId = "";
    private String birthday = "";
    private String gender = "";
    private boolean subscribed;
    private String website = "";
    private String google = "";
    private String facebook = "";
    private String twitter = "";
    private String instagram = "";
    private String youtube = "";
    private String xing = "";
    private String linkedIn = "";
    private ArrayList<String> activities = new ArrayList<>();
    private ArrayList<Integer> qualifications = new ArrayList<>();
    private ArrayList<Integer> qualificationGroups = new ArrayList<>();
    private ImageInfo profileImage = new ImageInfo();
    private ImageInfo backgroundImage = new ImageInfo();
    private String source = "";
    private String sourceFavicon = "";
    /**
     * The counts and purchases come from the server; they are copied but not compared in
     * differsFrom.
     */
    private int tourCount;
    private int conditionCount;
    private int commentCount;
    private boolean purchases;
    /**
     * The profile this one was copied from; null for a profile read from the server.
     */
    private UserProfile original;

    public UserProfile(CommunityUser user) {
        // nonNull keeps every string field non-null even when the server left a value out.
        id = CommunityUser.nonNull(user.id);
        forename = CommunityUser.nonNull(user.firstName);
        lastname = CommunityUser.nonNull(user.lastName);
        aboutMe = CommunityUser.nonNull(user.aboutMe);
        city = CommunityUser.nonNull(user.city);
        zipCode = CommunityUser.nonNull(user.zipCode);
        homeRegionId = CommunityUser.nonNull(user.homeRegionId);
        birthday = CommunityUser.nonNull(user.birthday);
        gender = CommunityUser.nonNull(user.gender);
        subscribed = user.subscribed;
        website = CommunityUser.nonNull(user.website);
        google = CommunityUser.nonNull(user.google);
        facebook = CommunityUser.nonNull(user.facebook);
        twitter = CommunityUser.nonNull(user.twitter);
        instagram = CommunityUser.nonNull(user.instagram);
        youtube = CommunityUser.nonNull(user.youtube);
        xing = CommunityUser.nonNull(user.xing);
        linkedIn = CommunityUser.nonNull(user.linkedIn);
        activities = CommunityUser.listOf(user.activities);
        qualifications = CommunityUser.listOf(user.qualifications);
        qualificationGroups = CommunityUser.listOf(user.qualificationGroups);
        // A missing image id gives an empty ImageInfo instead of null.
        profileImage = user.profileImageId != null ? new ImageInfo(user.profileImageId) : new ImageInfo();
        backgroundImage = user.backgroundImageId != null ? new ImageInfo(user.backgroundImageId) : new ImageInfo();
        source = CommunityUser.nonNull(user.source);
        sourceFavicon = CommunityUser.nonNull(user.sourceFavicon);
        tourCount = user.tourCount;
        conditionCount = user.conditionCount;
        commentCount = user.commentCount;
        purchases = user.purchases;
    }

    /**
     * Deep copy; a null profile gives an empty one. The copy remembers other as its original.
     */
    public UserProfile(UserProfile other) {
        if (other != null) {
            copyFrom(other);
            // The copy points to the first profile of the chain: server profile A, copy B of A and
            // copy C of B all have A as original, so changes are measured against the server
            // state.
            original = other.original != null ? other.original : other;
        }
    }

    private void copyFrom(UserProfile o) {
        id = o.id;
        forename = o.forename;
        lastname = o.lastname;
        aboutMe = o.aboutMe;
        city = o.city;
        zipCode = o.zipCode;
        homeRegionId = o.homeRegionId;
        birthday = o.birthday;
        gender = o.gender;
        subscribed = o.subscribed;
        website = o.website;
        google = o.google;
        facebook = o.facebook;
        twitter = o.twitter;
        instagram = o.instagram;
        youtube = o.youtube;
        xing = o.xing;
        linkedIn = o.linkedIn;
        // Lists and images are copied, so editing this profile does not change the one it came
        // from; strings are shared because they cannot change.
        activities = new ArrayList<>(o.activities);
        qualifications = new ArrayList<>(o.qualifications);
        qualificationGroups = new ArrayList<>(o.qualificationGroups);
        profileImage = new ImageInfo(o.profileImage);
        backgroundImage = new ImageInfo(o.backgroundImage);
        source = o.source;
        sourceFavicon = o.sourceFavicon;
        tourCount = o.tourCount;
        conditionCount = o.conditionCount;
        commentCount = o.commentCount;
        purchases = o.purchases;
    }

    protected UserProfile(Parcel in) {
        id = in.readString();
        forename = in.readString();
        lastname = in.readString();
        aboutMe = in.readString();
        city = in.readString();
        zipCode = in.readString();
        homeRegionId = in.readString();
        birthday = in.readString();
        gender = in.readString();
        subscribed = in.readInt() != 0;
        website = in.readString();
        google = in.readString();
        facebook = in.readString();
        twitter = in.readString();
        instagram = in.readString();
        youtube = in.readString();
        xing = in.readString();
        linkedIn = in.readString();
        // Fills the list made by the field initializer.
        in.readStringList(activities);
        in.readList(qualifications, Integer.class.getClassLoader());
        in.readList(qualificationGroups, Integer.class.getClassLoader());
        profileImage = in.readParcelable(ImageInfo.class.getClassLoader());
        backgroundImage = in.readParcelable(ImageInfo.class.getClassLoader());
        source = in.readString();
        sourceFavicon = in.readString();
        tourCount = in.readInt();
        conditionCount = in.readInt();
        commentCount = in.readInt();
        purchases = in.readInt() != 0;
        // A flag written by writeToParcel says whether an original follows; if so it is read from
        // the same parcel by this constructor, recursively.
        original = in.readInt() != 0 ? new UserProfile(in) : null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(forename);
        out.writeString(lastname);
        out.writeString(aboutMe);
        out.writeString(city);
        out.writeString(zipCode);
        out.writeString(homeRegionId);
        out.writeString(birthday);
        out.writeString(gender);
        out.writeInt(subscribed ? 1 : 0);
        out.writeString(website);
        out.writeString(google);
        out.writeString(facebook);
        out.writeString(twitter);
        out.writeString(instagram);
        out.writeString(youtube);
        out.writeString(xing);
        out.writeString(linkedIn);
        // Must stay in the order the parcel constructor reads.
        out.writeStringList(activities);
        out.writeList(qualifications);
        out.writeList(qualificationGroups);
        out.writeParcelable(profileImage, flags);
        out.writeParcelable(backgroundImage, flags);
        out.writeString(source);
        out.writeString(sourceFavicon);
        out.writeInt(tourCount);
        out.writeInt(conditionCount);
        out.writeInt(commentCount);
        out.writeInt(purchases ? 1 : 0);
        // The flag comes first so the reader knows whether a nested profile follows.
        out.writeInt(original != null ? 1 : 0);
        if (original != null) {
            original.writeToParcel(out, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    /**
     * Account settings: address, home region, birthday and gender.
     */
    public SettingsChange getAccountSettingsChange() {
        UserProfile o = original;
        // Only city, zip code, home region, birthday and gender count here. Example: city changed
        // from "Bern" to "Basel" gives true; without an original the result is false.
        return new SettingsChange(o != null && !(city.equals(o.city) && zipCode.equals(o.zipCode)
                && homeRegionId.equals(o.homeRegionId) && birthday.equals(o.birthday) && gender.equals(o.gender)));
    }

    /**
     * Notification settings: the newsletter subscription.
     */
    public SettingsChange getNotificationSettingsChange() {
        // Only the subscription counts; without an original the result is false.
        return new SettingsChange(original != null && subscribed != original.subscribed);
    }

    public boolean differsFrom(UserProfile other) {
        // A null profile counts as different. The id, source, favicon, counts and purchases are
        // not compared; each image counts as changed when ImageInfo.differsFrom says so or when
        // its removed mark differs.
        return other == null || !forename.equals(other.forename) || !lastname.equals(other.lastname)
                || !aboutMe.equals(other.aboutMe) || !city.equals(other.city) || !zipCode.equals(other.zipCode)
                || !homeRegionId.equals(other.homeRegionId) || !birthday.equals(other.birthday)
                || !gender.equals(other.gender) || subscribed != other.subscribed || !website.equals(other.website)
                || !google.equals(other.google) || !facebook.equals(other.facebook) || !twitter.equals(other.twitter)
                || !instagram.equals(other.instagram) || !youtube.equals(other.youtube) || !xing.equals(other.xing)
                || !linkedIn.equals(other.linkedIn) || !activities.equals(other.activities)
                || !qualifications.equals(other.qualifications)
                || !qualificationGroups.equals(other.qualificationGroups)
                || profileImage.differsFrom(other.profileImage) || profileImage.isRemoved() != other.profileImage.isRemoved()
                || backgroundImage.differsFrom(other.backgroundImage)
                || backgroundImage.isRemoved() != other.backgroundImage.isRemoved();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        // The trim drops the space when one part is empty.
        return (forename + " " + lastname).trim();
    }

    public String getDisplayName() {
        return getName();
    }

    public String getForename() {
        return forename;
    }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public String getCity() {
        return city;
    }

    /**
     * Same value as getCity.
     */
    public String getTown() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getHomeRegionId() {
        return homeRegionId;
    }

    public void setHomeRegionId(String homeRegionId) {
        // Null becomes empty here, which keeps the equals calls in getAccountSettingsChange
        // working.
        this.homeRegionId = homeRegionId != null ? homeRegionId : "";
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday != null ? birthday : "";
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender != null ? gender : "";
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getGoogle() {
        return google;
    }

    /**
     * Returns the stored value as is; this and the other Url getters build nothing.
     */
    public String getGoogleUrl() {
        return google;
    }

    public void setGoogle(String google) {
        this.google = google;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getFacebookUrl() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getTwitterUrl() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getInstagramUrl() {
        return instagram;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getYoutubeUrl() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getXing() {
        return xing;
    }

    public String getXingUrl() {
        return xing;
    }

    public void setXing(String xing) {
        this.xing = xing;
    }

    public String getLinkedIn() {
        return linkedIn;
    }

    public String getLinkedInUrl() {
        return linkedIn;
    }

    public void setLinkedIn(String linkedIn) {
        this.linkedIn = linkedIn;
    }

    public boolean hasSocialProfiles() {
        // True when at least one of the seven networks is filled in; the website does not count.
        return !(google.isEmpty() && facebook.isEmpty() && twitter.isEmpty() && instagram.isEmpty()
                && youtube.isEmpty() && xing.isEmpty() && linkedIn.isEmpty());
    }

    public ArrayList<String> getActivities() {
        // The live list, not a copy; changes made to it show up in this profile and in
        // differsFrom.
        return activities;
    }

    public void setActivities(ArrayList<String> activities) {
        // Keeps the caller's list itself, so later changes by the caller show here; null becomes
        // an empty list.
        this.activities = activities != null ? activities : new ArrayList<String>();
    }

    public ArrayList<Integer> getQualifications() {
        return qualifications;
    }

    public void setQualifications(ArrayList<Integer> qualifications) {
        this.qualifications = qualifications != null ? qualifications : new ArrayList<Integer>();
    }

    public ArrayList<Integer> getQualificationGroups() {
        return qualificationGroups;
    }

    public void setQualificationGroups(ArrayList<Integer> qualificationGroups) {
        this.qualificationGroups = qualificationGroups != null ? qualificationGroups : new ArrayList<Integer>();
    }

    public ImageInfo getProfileImage() {
        return profileImage;
    }

    public boolean hasProfileImage() {
        // Present when the image has content and is not marked removed, so a removed image shows
        // as none before the change is saved.
        return profileImage.hasContent() && !profileImage.isRemoved();
    }

    public ImageInfo getBackgroundImage() {
        return backgroundImage;
    }

    public boolean hasHeaderImage() {
        // Unlike the profile image, this needs a server id, because getHeaderImage builds the
        // address from that id.
        return backgroundImage.hasId() && !backgroundImage.isRemoved();
    }

    /**
     * Address of the background image; null when there is none on the server.
     */
    public String getHeaderImage() {
        // The address comes from ImageUrlBuilder using the image id.
        return hasHeaderImage() ? new ImageUrlBuilder(backgroundImage.getId()).getUrl() : null;
    }

    public String getSource() {
        return source;
    }

    public boolean hasSourceFavicon() {
        // The favicon is taken as present as soon as its address is not empty.
        return !sourceFavicon.isEmpty();
    }

    public String getSourceFaviconUrl() {
        return sourceFavicon;
    }

    public int getTourCount() {
        return tourCount;
    }

    public int getConditionCount() {
        return conditionCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public boolean hasPurchases() {
        return purchases;
    }
}
