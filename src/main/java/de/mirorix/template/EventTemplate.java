/*
 * Builds the detail page of an event by filling the HTML template "eventTemplate.html" from one
 * DetailedTourOrPoi. fillTemplate runs the sections in a fixed order, and every section writes
 * into the same HtmlTemplate. The sections are the title and quickfacts, the full date list, the
 * inherited comment and action parts, the booking cards, the inherited arrival, weather and author
 * parts, the sub-events and the related objects. Each section assigns its variables and then
 * parses its named block only when the poi has data for it, so a section with no data is left out
 * of the page.
 */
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

        // hasNextDates() is checked first, and && stops the test there, so the list is only
        // indexed when that check passes. The warning depends only on the timeTo of the last entry
        // in the list. If that entry ended yesterday evening, its millis are below
        // currentTimeMillis() and the warning block is added.
        if(poi.hasNextDates() && DateUtils2.parseToMillis(poi.getNextDates().get(poi.getNextDates().size() - 1).getTimeTo()) < System.currentTimeMillis()) {
            detailsTemplate.assign("elapsedWarning", getString(R.string.Diese_Veranstaltung_liegt_in_der_Vergangenheit));
            detailsTemplate.parse("title.elapsedWarning");
        }

        // title for offline saved tours
        fillOfflineTitle(poi, detailsTemplate);

        fillPreviewImage(detailsTemplate);
        // This runs after fillPreviewImage. When imageId is null, nothing is assigned to
        // previewImage here.
        if (poi.getImageId() != null) {
            detailsTemplate.assign("previewImage", imageUrl(poi.getImageId()));
        }

        fillCategoryName(poi, detailsTemplate);

        if (!poi.isPublished()) {
            detailsTemplate.assign("unpublished", getString(R.string.Unveroeffentlicht));
            detailsTemplate.parse("title.unpublished");
        }

        detailsTemplate.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
        detailsTemplate.assign("distance", getFormatters().getTourFormatter().distanceText(poi));

        fillCategoryIcon(poi, detailsTemplate);
        fillFavicon(poi, detailsTemplate);

        // The title block is parsed only after all of its variables and title.* sub-blocks are in
        // place.
        detailsTemplate.parse("title");

        // ~~~ quickfacts ~~~
        boolean showQuickfacts = false;

        if (poi.hasNextDates()) {
            detailsTemplate.assign("Termin", getString(R.string.Termin));
            detailsTemplate.assign("nextDate", getFormatters().getTourFormatter().nextDateText(poi));
            detailsTemplate.parse("quickfacts.nextDate");
            showQuickfacts = true;
        }

        if (poi.hasPriceText()) {
            detailsTemplate.assign("Preise", getString(R.string.Preise));
            detailsTemplate.assign("ab", getString(R.string.ab));
            detailsTemplate.assign("priceText", poi.getPriceText());
            detailsTemplate.parse("quickfacts.priceText");
            showQuickfacts = true;
        }

        if (poi.hasRegistrationRequiredInfo()) {
            detailsTemplate.assign("registrationRequired", getString(poi.registrationRequired() ? R.string.Voranmeldung_erforderlich : R.string.Keine_Voranmeldung_erforderlich));
            detailsTemplate.parse("quickfacts.registrationRequired");
            showQuickfacts = true;
        }

        if (poi.isPreSaleAvailable()) {
            detailsTemplate.assign("Vorverkauf", getString(R.string.Vorverkauf));
            detailsTemplate.assign("preSaleAvailable", getString(R.string.verfuegbar));
            detailsTemplate.parse("quickfacts.preSaleAvailable");
            showQuickfacts = true;
        }

        if(showQuickfacts) {
            detailsTemplate.parse("quickfacts");
        }

        if (poi.getShortText() != null) {
            detailsTemplate.assign("shorttext", poi.getShortText());
            detailsTemplate.parse("shorttext");
        }

        // ~~~ description ~~~
        boolean hasProperties = fillProperties(poi, detailsTemplate);

        String longText = poi.getLongText();

        // The area opens if any one of the long text, the homepage or the properties is present.
        // Inside it, each part is parsed only for itself, but event_start and event_end are always
        // parsed together.
        if (StringUtils.isNotEmpty(longText) || poi.hasHomepage() || hasProperties) {

            if (StringUtils.isNotEmpty(longText)) {
                detailsTemplate.assign("descriptionText", longText);
                detailsTemplate.parse("description");
            }

            if (poi.hasHomepage()) {
                detailsTemplate.assign("homepage", poi.getHomepage());
                detailsTemplate.parse("homepage");
            }

            detailsTemplate.assign("Veranstaltung", getString(R.string.Beschreibung));
            detailsTemplate.parse("event_start");
            detailsTemplate.parse("event_end");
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
        // The full list is shown only for two or more dates. A single date appears only as the
        // nextDate quickfact. For example, three dates give three dateRangeText entries joined
        // with "<br>" into one string.
        if (poi.hasNextDates() && poi.getNextDates().size() > 1) {
            ArrayList<String> dates = new ArrayList<>();
            for (NextDate nextDate : poi.getNextDates()) {
                dates.add(getFormatters().getTourFormatter().dateRangeText(nextDate));
            }
            detailsTemplate.assign("Alle_Termine", getString(R.string.Alle_Termine));
            detailsTemplate.assign("allDates", TextUtils2.join(dates, "<br>", ""));
            detailsTemplate.parse("allDates");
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
            detailsTemplate.assign("Anmeldung_und_Vorverkauf", getString(R.string.Anmeldung_und_Vorverkauf));

            if (poi.hasRegistrationRequiredInfo()) {
                detailsTemplate.assign("registrationRequired", getString(poi.registrationRequired() ? R.string.Voranmeldung_erforderlich : R.string.Keine_Voranmeldung_erforderlich));
                detailsTemplate.parse("register.registrationRequired");
            }
            if (poi.isPreSaleAvailable()) {
                detailsTemplate.assign("preSaleAvailable", getString(R.string.Tickets_im_Vorverkauf_erhaeltlich));
                detailsTemplate.parse("register.preSaleAvailable");
            }
            if (poi.hasRegistrationInfo()) {
                detailsTemplate.assign("registrationInfo", poi.getRegistrationInfo());
                detailsTemplate.parse("register.registrationInfo");
            }
            if (poi.hasRegistrationLink()) {
                detailsTemplate.assign("registerLink", bookingButtonHtml(getString(R.string.oaevent_registration), LinkActions.openLinkUrl(poi.getRegistrationLink())));
                detailsTemplate.parse("register.registerLink");
            }
            detailsTemplate.parse("register");
        }

        // ~~~ price ~~~
        if (poi.hasPriceText() || poi.hasPriceInfo() || poi.hasTicketLink()) {
            detailsTemplate.assign("Preise", getString(R.string.Preise));
            if (poi.hasPriceText()) {
                detailsTemplate.assign("ab", getString(R.string.ab));
                detailsTemplate.assign("priceText", poi.getPriceText());
                detailsTemplate.parse("price.priceText");
            }
            if (poi.hasPriceInfo()) {
                detailsTemplate.assign("priceInfo", poi.getPriceInfo());
                detailsTemplate.parse("price.priceInfo");
            }
            if (poi.hasTicketLink()) {
                detailsTemplate.assign("ticketLink", bookingButtonHtml(getString(R.string.Ticket_kaufen), LinkActions.openLinkUrl(poi.getTicketLink())));
                detailsTemplate.parse("price.ticketLink");
            }
            detailsTemplate.parse("price");
        }

        // ~~~ location ~~~
        Address address = poi.getLocationAddress();
        // This is the same condition as the two inner checks combined. A location name alone, or a
        // street or town alone, is enough to open the card.
        if (StringUtils.isNotEmpty(poi.getLocation()) || (address != null && (address.getStreet() != null || address.getTown() != null))) {

            detailsTemplate.assign("Ort_Treffpunkt", getString(R.string.Ort_Treffpunkt));

            if (StringUtils.isNotEmpty(poi.getLocation())) {
                detailsTemplate.assign("location", poi.getLocation());
                detailsTemplate.parse("location.name");
            }

            if (address != null && (address.getStreet() != null || address.getTown() != null)) {

                ArrayList<String> lines = new ArrayList<>();

                // Street S with house number N becomes "S N". Zip Z with town T becomes "Z T". A
                // house number without a street, or a zip code without a town, is dropped. The
                // lines are then joined with "<br>".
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

                detailsTemplate.assign("address", TextUtils2.join(lines, "<br>", ""));
                detailsTemplate.parse("location.address");
            }
            detailsTemplate.parse("location");
        }

        // ~~~ organizer ~~~
        Source organizer = poi.getOrganizer();
        if (organizer != null) {
            // An organizer with an id gets a link built by LinkActions.poiUrl, labelled with its
            // name or, if there is no name, the Details_anzeigen string. Without an id, only the
            // name or the unbekannt string is shown.
            if (StringUtils.isNotEmpty(organizer.getId())) {
                String title = StringUtils.isNotEmpty(organizer.getName()) ? organizer.getName() : getString(R.string.Details_anzeigen);
                detailsTemplate.assign("organizer", anchorHtml(title, LinkActions.poiUrl(organizer.getId(), organizer.getName())));
            } else {
                detailsTemplate.assign("organizer", StringUtils.isNotEmpty(organizer.getName()) ? organizer.getName() : getString(R.string.unbekannt));
            }
            detailsTemplate.assign("Veranstalter", getString(R.string.Veranstalter));
            detailsTemplate.parse("organizer");
        }
    }

    /**
     * Fills the sub events into the template
     *
     * @param poi the poi
     * @param detailsTemplate the template
     */
    private void addSubEvents(DetailedTourOrPoi poi, HtmlTemplate detailsTemplate) {

        // Both a null list and an empty list skip the block. Otherwise the list's size is shown as
        // text next to the HTML built by subEventsHtml, for example "4" for four sub-events.
        if(poi.getSubEvents() != null && poi.getSubEvents().size() > 0) {
            detailsTemplate.assign("subEvents", subEventsHtml(poi.getSubEvents()));
            detailsTemplate.assign("Zugehoerige_Veranstaltungen", getString(R.string.zugehoerige_Veranstaltungen));
            detailsTemplate.assign("subEventsCount", Integer.toString(poi.getSubEvents().size()));
            detailsTemplate.parse("subEvents");
        }
    }

}
