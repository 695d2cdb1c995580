/*
 * Booking data read through pairs of methods. Each presence check uses TextUtils.isEmpty, so null
 * and "" both count as absent, while the matching getter returns the raw value.
 */
package de.mirorix.objects;

import android.text.TextUtils;

import de.mirorix.framework.OAModel;

/**
 * Booking data of an offer (a bookable package) and its offerer.
 */
@OAModel
public class Offer {

    private int offererId;

    private String offererName;

    private String priceText;

    private String durationText;

    private String terms;

    private String services;

    private String bookingUrl;

    /**
     * Has no presence check; an id missing from the data reads as 0.
     */
    public int getOffererId() {
        return offererId;
    }

    public boolean hasOfferer() {
        return !TextUtils.isEmpty(offererName);
    }

    public String getOffererName() {
        return offererName;
    }

    public boolean hasPriceText() {
        return !TextUtils.isEmpty(priceText);
    }

    public String getPriceText() {
        return priceText;
    }

    public boolean hasDuration() {
        return !TextUtils.isEmpty(durationText);
    }

    public String getDurationText() {
        return durationText;
    }

    public boolean hasTerms() {
        return !TextUtils.isEmpty(terms);
    }

    public String getTerms() {
        return terms;
    }

    public boolean hasServices() {
        return !TextUtils.isEmpty(services);
    }

    public String getServices() {
        return services;
    }

    /**
     * Tests only that bookingUrl is non-empty; the address itself is not validated.
     */
    public boolean showBookingLink() {
        return !TextUtils.isEmpty(bookingUrl);
    }

    public String getBookingUrl() {
        return bookingUrl;
    }
}
