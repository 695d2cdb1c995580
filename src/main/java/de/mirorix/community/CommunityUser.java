/*
 * Holds a community member as the web API returns it. The fields are package-private so
 * UserProfile copies them directly, and the static helpers turn missing strings and lists into
 * empty ones.
 */
package de.mirorix.community;

import java.util.ArrayList;
import java.util.List;

/**
 * A community member as the web API returns it (read with Gson from the user request of
 * CommunityApi).
 */
public class CommunityUser {

    String id;
    String firstName;
    String lastName;
    String aboutMe;
    String city;
    String zipCode;
    String homeRegionId;
    String birthday;
    String gender;
    boolean subscribed;
    String website;
    String google;
    String facebook;
    String twitter;
    String instagram;
    String youtube;
    String xing;
    String linkedIn;
    List<String> activities;
    List<Integer> qualifications;
    List<Integer> qualificationGroups;
    String profileImageId;
    String backgroundImageId;
    String source;
    String sourceFavicon;
    int tourCount;
    int conditionCount;
    int commentCount;
    boolean purchases;

    public String getId() {
        return id;
    }

    public String getFullName() {
        // Missing parts become empty and trim drops the extra space: first name "Ada" and no last
        // name give "Ada".
        return (nonNull(firstName) + " " + nonNull(lastName)).trim();
    }

    public String getSourceName() {
        return nonNull(source);
    }

    public boolean hasPurchases() {
        return purchases;
    }

    static String nonNull(String value) {
        return value != null ? value : "";
    }

    static <T> ArrayList<T> listOf(List<T> values) {
        // Returns a new list, so changing it leaves this user's list untouched.
        return values != null ? new ArrayList<T>(values) : new ArrayList<T>();
    }
}
