package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * Postal address of an object, as the web API sends it.
 */
@OAModel
public class Address {

    /**
     * Filled from the API response; this class has no setters, and any field may be missing.
     */
    private String street;

    private String houseNumber;

    private String zipCode;

    private String town;

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getTown() {
        return town;
    }
}
