package de.mirorix.objects;


import de.mirorix.framework.OAModel;

/**
 * Registration and ticket data of an event.
 */
@OAModel
public class Registration {

    /**
     * Boxed, so a missing value (null) can be told apart from an explicit false.
     */
    private Boolean required;

    private boolean preSale;

    private String registrationInfo;

    private String registrationUrl;

    private String ticketUrl;

    /**
     * True if the event says whether a registration is required or not.
     */
    public boolean hasRegistrationRequiredInfo() {
        return required != null;
    }

    public boolean required() {
        // Unknown counts as not required.
        return required != null && required;
    }

    public boolean isPreSaleAvailable() {
        return preSale;
    }

    public String getRegistrationInfo() {
        return registrationInfo;
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public String getTicketUrl() {
        return ticketUrl;
    }
}
