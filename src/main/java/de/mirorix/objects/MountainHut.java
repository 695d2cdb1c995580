/*
 * Carries a mountain hut's details as fields returned unchanged. hasBeds and hasOpenMonths
 * summarise fields, and only the two tour lists have setters, so they can be replaced after
 * construction.
 */
package de.mirorix.objects;

import de.mirorix.framework.OAModel;

import java.util.ArrayList;

/**
 * Data of a mountain hut: landlord, beds, winter room, keys, open months ("O" marks an open
 * month, January first) and the tours leading to it.
 */
@OAModel
public class MountainHut {

    private String landlordName;

    private boolean officialAvMountainHut;

    private int yearBuilt;

    private String classificationLabel;

    /**
     * Bed counts per kind; a count the data leaves out reads as 0, because int fields default to
     * 0.
     */
    private int bedCountRooms;

    private int bedCountTwinRooms;

    private int bedCountCommunalBunks;

    private int bedCountWinterroom;

    private boolean seminarSuitable;

    private String seminarDesc;

    private boolean winterRoom;

    private boolean winterRoomNeedsKey;

    private boolean winterRoomHeated;

    private String winterRoomDesc;

    private boolean hutNeedsKey;

    private String keyDesc;

    /**
     * Returned as stored; nothing here checks its length or that its entries are "O".
     */
    private ArrayList<String> openMonths;

    private ArrayList<Property> properties;

    private ArrayList<TourOrPoi> transitTours;

    private ArrayList<TourOrPoi> accessTours;

    public String getLandlordName() {
        return landlordName;
    }

    public boolean isOfficialAvMountainHut() {
        return officialAvMountainHut;
    }

    public int getYearBuilt() {
        return yearBuilt;
    }

    public String getClassificationLabel() {
        return classificationLabel;
    }

    public boolean hasBeds() {
        // True when any of the four counts is positive. For example, 0 rooms, 0 twin, 12 bunks and
        // 0 winter gives true; negative counts count as none.
        return bedCountRooms > 0 || bedCountTwinRooms > 0 || bedCountCommunalBunks > 0 || bedCountWinterroom > 0;
    }

    public int getBedCountRooms() {
        return bedCountRooms;
    }

    public int getBedCountTwinRooms() {
        return bedCountTwinRooms;
    }

    public int getBedCountCommunalBunks() {
        return bedCountCommunalBunks;
    }

    public int getBedCountWinterroom() {
        return bedCountWinterroom;
    }

    public boolean isSeminarSuitable() {
        return seminarSuitable;
    }

    public String getSeminarDesc() {
        return seminarDesc;
    }

    public boolean hasWinterRoom() {
        return winterRoom;
    }

    /**
     * Returned on its own even when winterRoom is false, so read it together with hasWinterRoom.
     */
    public boolean winterRoomNeedsKey() {
        return winterRoomNeedsKey;
    }

    public boolean isWinterRoomHeated() {
        return winterRoomHeated;
    }

    public String getWinterRoomDesc() {
        return winterRoomDesc;
    }

    public boolean hutNeedsKey() {
        return hutNeedsKey;
    }

    public String getKeyDesc() {
        return keyDesc;
    }

    public boolean hasOpenMonths() {
        // False for both a missing and an empty list, while getOpenMonths returns null in the
        // first case.
        return openMonths != null && openMonths.size() > 0;
    }

    public ArrayList<String> getOpenMonths() {
        return openMonths;
    }

    public ArrayList<Property> getProperties() {
        return properties;
    }

    /**
     * Tours passing the hut.
     */
    public ArrayList<TourOrPoi> getTransitTours() {
        return transitTours;
    }

    public void setTransitTours(ArrayList<TourOrPoi> transitTours) {
        // Stores the reference as given, without copying, so later changes the caller makes to the
        // list show here.
        this.transitTours = transitTours;
    }

    /**
     * Tours leading to the hut.
     */
    public ArrayList<TourOrPoi> getAccessTours() {
        return accessTours;
    }

    public void setAccessTours(ArrayList<TourOrPoi> accessTours) {
        this.accessTours = accessTours;
    }
}
