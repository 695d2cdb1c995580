package de.mirorix.template;

import android.content.Context;

import com.outdooractive.framework.util.StringUtils;

import de.mirorix.actions.DateUtils2;
import de.mirorix.actions.TextUtils2;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.LinkActions;
import de.mirorix.objects.Address;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.NextDate;
import de.mirorix.objects.Source;

import template.engine.html.HtmlTemplate;

import java.util.ArrayList;

/**
 * Detail page for event POIs, rendered through eventTemplate.html. Each section puts its values
 * first and then enables its block, so an empty section is never shown.
 */
public class EventTemplate extends PoiDetailTemplate {

    public EventTemplate(Context context) {
        super(context);
    }

    @Override
    protected String getTemplateName() {
        return "eventTemplate.html";
    }

    @Override
    protected void fillTemplate(HtmlTemplate detailsTemplate, DetailedTourOrPoi poi) {
        // The order of these calls sets the order in which the sections are filled.
        addEventDetails(poi, detailsTemplate);
        addAllDates(poi, detailsTemplate);
        fillComments(poi,detailsTemplate);
        fillActions(poi, detailsTemplate);
        addBookingInfo(poi, detailsTemplate);
        fillArrival(poi, detailsTemplate);
        fillWeather(poi, detailsTemplate);
        fillAuthor(poi, detailsTemplate);
        addSubEvents(poi, detailsTemplate);
        fillRelatedObjects(poi, detailsTemplate);
    }

    /**
     * fill
     *  - Title, Distance
     *  - Categoryname, Icon
     *  - Date
     *  - Price
     *  - Registration
     *  - Pre Sale
     *  - Shorttext
     *  - Homepage
     *  - Longtext
     *  - Event Start/Ende
     *
     * @param poi the poi
     * @param detailsTemplate the template
     */
    private void addEventDetails(DetailedTourOrPoi poi, HtmlTemplate detailsTemplate) {
        // ~~~ title ~~~
        // set the title and altitude
        fillTitleWithAltitude(poi, detailsTemplate);

        // The last entry of the next-dates list is taken as the final occurrence; when its end
        // time has already passed, the whole event is flagged as elapsed. This assumes the list is
        // ordered by time.
        if(poi.hasNextDates() && DateUtils2.parseToMillis(poi.getNextDates().get(poi.getNextDates().size() - 1).getTimeTo()) < System.currentTimeMillis()) {
            detailsTemplate.a("elapsedWarning", getString(R.string.Diese_Veranstaltung_liegt_in_der_Vergangenheit));
            detailsTemplate.a("title.elapsedWarning");
        }

        // title for offline saved tours
        fillOfflineTitle(poi, detailsTemplate);

        // A default preview image is filled first and is then replaced when the POI has its own
        // image id.
        fillPreviewImage(detailsTemplate);
        if (poi.getImageId() != null) {
            detailsTemplate.a("previewImage", imageUrl(poi.getImageId()));
        }

        fillCategoryName(poi, detailsTemplate);

        if (!poi.isPublished()) {
            detailsTemplate.a("unpublished", getString(R.string.Unveroeffentlicht));
            detailsTemplate.a("title.unpublished");
        }

        detailsTemplate.a("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
        detailsTemplate.a("distance", getFormatters().getTourFormatter().distanceText(poi));

        fillCategoryIcon(poi, detailsTemplate);
        fillFavicon(poi, detailsTemplate);

        // The title block is turned on only after all of its values are in place.
        detailsTemplate.a("title");

        // ~~~ quickfacts ~~~
        boolean showQuickfacts = false;

        if (poi.hasNextDates()) {
            detailsTemplate.a("Termin", getString(R.string.Termin));
            detailsTemplate.a("nextDate", getFormatters().getTourFormatter().nextDateText(poi));
            detailsTemplate.a("quickfacts.nextDate");
            showQuickfacts = true;
        }

        if (poi.hasPriceText()) {
            detailsTemplate.a("Preise", getString(R.string.Preise));
            detailsTemplate.a("ab", getString(R.string.ab));
            detailsTemplate.a("priceText", poi.getPriceText());
            detailsTemplate.a("quickfacts.priceText");
            showQuickfacts = true;
        }

        if (poi.hasRegistrationRequiredInfo()) {
            detailsTemplate.a("registrationRequired", getString(poi.registrationRequired() ? R.string.Voranmeldung_erforderlich : R.string.Keine_Voranmeldung_erforderlich));
            detailsTemplate.a("quickfacts.registrationRequired");
            showQuickfacts = true;
        }

        if (poi.isPreSaleAvailable()) {
            detailsTemplate.a("Vorverkauf", getString(R.string.Vorverkauf));
            detailsTemplate.a("preSaleAvailable", getString(R.string.verfuegbar));
            detailsTemplate.a("quickfacts.preSaleAvailable");
            showQuickfacts = true;
        }

        if(showQuickfacts) {
            detailsTemplate.a("quickfacts");
        }

        if (poi.getShortText() != null) {
            detailsTemplate.a("shorttext", poi.getShortText());
            detailsTemplate.a("shorttext");
        }

        // ~~~ description ~~~
        boolean hasProperties = fillProperties(poi, detailsTemplate);

        String longText = poi.getLongText();

        // The description card appears when any one of long text, homepage or properties exists.
        // Its heading uses the Beschreibung string under the Veranstaltung key.
        if (StringUtils.isNotEmpty(longText) || poi.hasHomepage() || hasProperties) {

            if (StringUtils.isNotEmpty(longText)) {
                detailsTemplate.a("descriptionText", longText);
                detailsTemplate.a("description");
            }

            if (poi.hasHomepage()) {
                detailsTemplate.a("homepage", poi.getHomepage());
                detailsTemplate.a("homepage");
            }

            detailsTemplate.a("Veranstaltung", getString(R.string.Beschreibung));
            detailsTemplate.a("event_start");
            detailsTemplate.a("event_end");
        }
    }

    /**
     * Fill the dates sections
     *  - add all next dates, if available
     *
     * @param poi the poi
     * @param detailsTemplate the template
     */
    private void addAllDates(DetailedTourOrPoi poi, HtmlTemplate detailsTemplate) {
        // A single date is already shown as the quickfacts next date, so the full list appears
        // only for two or more dates. The dates are joined with "<br>".
        if (poi.hasNextDates() && poi.getNextDates().size() > 1) {
            ArrayList<String> dates = new ArrayList<>();
            for (NextDate nextDate : poi.getNextDates()) {
                dates.add(getFormatters().getTourFormatter().dateRangeText(nextDate));
            }
            detailsTemplate.a("Alle_Termine", getString(R.string.Alle_Termine));
            detailsTemplate.a("allDates", TextUtils2.join(dates, "<br>", ""));
            detailsTemplate.a("allDates");
        }
    }

    /**
     * Display booking info in registration, price, location sections
     * Display organizer info
     * Show only availible info and hide empty cards
     *
     * @param poi the poi
     * @param detailsTemplate the template
     */
    private void addBookingInfo(DetailedTourOrPoi poi, HtmlTemplate detailsTemplate) {

        // ~~~ registration ~~~
        if (poi.hasRegistrationRequiredInfo() || poi.isPreSaleAvailable() || poi.hasRegistrationInfo() || poi.hasRegistrationLink()) {
            detailsTemplate.a("Anmeldung_und_Vorverkauf", getString(R.string.Anmeldung_und_Vorverkauf));

            if (poi.hasRegistrationRequiredInfo()) {
                // This key is also set in the quickfacts block above. The value written here is
                // the same one, so rewriting it does no harm.
                detailsTemplate.a("registrationRequired", getString(poi.registrationRequired() ? R.string.Voranmeldung_erforderlich : R.string.Keine_Voranmeldung_erforderlich));
                detailsTemplate.a("register.registrationRequired");
            }
            if (poi.isPreSaleAvailable()) {
                // The quickfacts version of this key used the short "verfuegbar" text. This
                // overwrites it with the longer ticket text, so the last value written is the one
                // the template receives.
                detailsTemplate.a("preSaleAvailable", getString(R.string.Tickets_im_Vorverkauf_erhaeltlich));
                detailsTemplate.a("register.preSaleAvailable");
            }
            if (poi.hasRegistrationInfo()) {
                detailsTemplate.a("registrationInfo", poi.getRegistrationInfo());
                detailsTemplate.a("register.registrationInfo");
            }
            if (poi.hasRegistrationLink()) {
                detailsTemplate.a("registerLink", bookingButtonHtml(getString(R.string.oaevent_registration), LinkActions.openLinkUrl(poi.getRegistrationLink())));
                detailsTemplate.a("register.registerLink");
            }
            detailsTemplate.a("register");
        }

        // ~~~ price ~~~
        if (poi.hasPriceText() || poi.hasPriceInfo() || poi.hasTicketLink()) {
            detailsTemplate.a("Preise", getString(R.string.Preise));
            if (poi.hasPriceText()) {
                detailsTemplate.a("ab", getString(R.string.ab));
                detailsTemplate.a("priceText", poi.getPriceText());
                detailsTemplate.a("price.priceText");
            }
            if (poi.hasPriceInfo()) {
                detailsTemplate.a("priceInfo", poi.getPriceInfo());
                detailsTemplate.a("price.priceInfo");
            }
            if (poi.hasTicketLink()) {
                detailsTemplate.a("ticketLink", bookingButtonHtml(getString(R.string.Ticket_kaufen), LinkActions.openLinkUrl(poi.getTicketLink())));
                detailsTemplate.a("price.ticketLink");
            }
            detailsTemplate.a("price");
        }

        // ~~~ location ~~~
        Address address = poi.getLocationAddress();
        // The location card needs a location name, or an address that has a street or a town. A
        // zip code or house number alone does not count.
        if (StringUtils.isNotEmpty(poi.getLocation()) || (address != null && (address.getStreet() != null || address.getTown() != null))) {

            detailsTemplate.a("Ort_Treffpunkt", getString(R.string.Ort_Treffpunkt));

            if (StringUtils.isNotEmpty(poi.getLocation())) {
                detailsTemplate.a("location", poi.getLocation());
                detailsTemplate.a("location.name");
            }

            if (address != null && (address.getStreet() != null || address.getTown() != null)) {

                ArrayList<String> lines = new ArrayList<>();

                // Address lines come out as "street number" and then "zip town". A missing part
                // drops only its own line, never the other one.
                String street = address.getStreet();
                if (street != null) {
                    if (address.getHouseNumber() != null) {
                        street += " " + address.getHouseNumber();
                    }

                    lines.add(street);
                }

                String town = address.getTown();
                if (town != null) {
                    if (address.getZipCode() != null) {
                        town = address.getZipCode() + " " + town;
                    }

                    lines.add(town);
                }

                detailsTemplate.a("address", TextUtils2.join(lines, "<br>", ""));
                detailsTemplate.a("location.address");
            }
            detailsTemplate.a("location");
        }

        // ~~~ organizer ~~~
        Source organizer = poi.getOrganizer();
        if (organizer != null) {
            // With an id the organizer becomes a link to its POI page, falling back to a generic
            // label when there is no name. Without an id it is plain text, or "unbekannt" when it
            // has no name either.
            if (StringUtils.isNotEmpty(organizer.getId())) {
                String title = StringUtils.isNotEmpty(organizer.getName()) ? organizer.getName() : getString(R.string.Details_anzeigen);
                detailsTemplate.a("organizer", anchorHtml(title, LinkActions.poiUrl(organizer.getId(), organizer.getName())));
            } else {
                detailsTemplate.a("organizer", StringUtils.isNotEmpty(organizer.getName()) ? organizer.getName() : getString(R.string.unbekannt));
            }
            detailsTemplate.a("Veranstalter", getString(R.string.Veranstalter));
            detailsTemplate.a("organizer");
        }
    }

    /**
     * Fills the sub events into the template
     *
     * @param poi the poi
     * @param detailsTemplate the template
     */
    private void addSubEvents(DetailedTourOrPoi poi, HtmlTemplate detailsTemplate) {

        // A null or empty sub-event list hides the section.
        if(poi.getSubEvents() != null && poi.getSubEvents().size() > 0) {
            detailsTemplate.a("subEvents", subEventsHtml(poi.getSubEvents()));
            detailsTemplate.a("Zugehoerige_Veranstaltungen", getString(R.string.zugehoerige_Veranstaltungen));
            detailsTemplate.a("subEventsCount", Integer.toString(poi.getSubEvents().size()));
            detailsTemplate.a("subEvents");
        }
    }

}
