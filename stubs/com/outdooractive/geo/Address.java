// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.geo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A WGS84 position with the postal address found for it (if any) and the title under which it
 * is shown.
 */
public class Address implements Parcelable {

    /** Where a position came from. */
    public enum Source {
        UNKNOWN,
        /** The device location. */
        GPS,
        /** A geocoder result. */
        GEOCODER,
        /** Picked by hand on a map. */
        MANUAL
    }

    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private String title;
    private String label;
    private String name;
    private String street;
    private String houseNumber;
    private String postalCode;
    private String town;
    private String region;
    private String country;
    private String countryCode;
    private String regionId;
    private Source source = Source.UNKNOWN;

    public Address() {
    }

    public Address(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static Address of(double latitude, double longitude) {
        return new Address(latitude, longitude);
    }

    /** Copies position and address fields of another address. */
    public Address(Address other) {
        latitude = other.latitude;
        longitude = other.longitude;
        title = other.title;
        label = other.label;
        name = other.name;
        street = other.street;
        houseNumber = other.houseNumber;
        postalCode = other.postalCode;
        town = other.town;
        region = other.region;
        country = other.country;
        countryCode = other.countryCode;
        regionId = other.regionId;
        source = other.source;
    }

    /** Takes over the address fields (not the position) of a result of Android's geocoder. */
    public void setFrom(android.location.Address address) {
        name = address.getFeatureName();
        street = address.getThoroughfare();
        houseNumber = address.getSubThoroughfare();
        postalCode = address.getPostalCode();
        town = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
        region = address.getAdminArea();
        country = address.getCountryName();
        countryCode = address.getCountryCode();
        if (street == null && houseNumber == null && address.getMaxAddressLineIndex() >= 0 && town == null) {
            street = address.getAddressLine(0);
        }
        source = Source.GEOCODER;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** True if the position is a real coordinate (not missing, not 0/0). */
    public boolean isValid() {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                && Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0
                && !(latitude == 0.0 && longitude == 0.0);
    }

    /** True if any postal address field is known. */
    public boolean hasAddress() {
        return notEmpty(street) || notEmpty(postalCode) || notEmpty(town);
    }

    /** True if the position is valid and its address is known. */
    public boolean isComplete() {
        return isValid() && hasAddress();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The label shown for the position, e.g. "current position"; the title if none is set. */
    public String getLabel() {
        return label != null ? label : title;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** The name of the place; the title if none is known. */
    public String getName() {
        return notEmpty(name) ? name : title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /** The id of the app's region the geocoder placed the address in, or null. */
    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source != null ? source : Source.UNKNOWN;
    }

    /** The address on one line, e.g. "Hauptstr. 5, 82487 Oberammergau"; null if none is known. */
    public String getAddressLine() {
        StringBuilder line = new StringBuilder();
        if (notEmpty(street)) {
            line.append(street);
            if (notEmpty(houseNumber)) {
                line.append(' ').append(houseNumber);
            }
        }
        String place = join(postalCode, town);
        if (place.length() > 0) {
            if (line.length() > 0) {
                line.append(", ");
            }
            line.append(place);
        }
        return line.length() > 0 ? line.toString() : null;
    }

    private static String join(String first, String second) {
        if (notEmpty(first) && notEmpty(second)) {
            return first + " " + second;
        }
        return notEmpty(first) ? first : notEmpty(second) ? second : "";
    }

    static boolean notEmpty(String text) {
        return text != null && text.trim().length() > 0;
    }

    @Override
    public String toString() {
        String line = getAddressLine();
        if (line != null) {
            return line;
        }
        return getLabel() != null ? getLabel() : latitude + ", " + longitude;
    }

    protected Address(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        title = in.readString();
        label = in.readString();
        name = in.readString();
        street = in.readString();
        houseNumber = in.readString();
        postalCode = in.readString();
        town = in.readString();
        region = in.readString();
        country = in.readString();
        countryCode = in.readString();
        regionId = in.readString();
        source = Source.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(title);
        out.writeString(label);
        out.writeString(name);
        out.writeString(street);
        out.writeString(houseNumber);
        out.writeString(postalCode);
        out.writeString(town);
        out.writeString(region);
        out.writeString(country);
        out.writeString(countryCode);
        out.writeString(regionId);
        out.writeInt(source.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
