package de.mirorix.template;

import android.content.Context;

import com.outdooractive.framework.util.StringUtils;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.LinkActions;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Offer;

import template.engine.html.HtmlTemplate;

import java.util.Locale;

/**
 * Detail page for offers, rendered through offerTemplate.html. It has no event dates, booking
 * cards or weather.
 */
public class OfferTemplate extends PoiDetailTemplate {

    public OfferTemplate(Context context) {
        super(context);
    }

    @Override
    protected String getTemplateName() {
        return "offerTemplate.html";
    }

    @Override
    protected void fillTemplate(HtmlTemplate detailsTemplate, DetailedTourOrPoi poi) {
        addHeader(poi, detailsTemplate);
        addOfferDetails(poi, detailsTemplate);
        fillComments(poi, detailsTemplate);
        fillActions(poi, detailsTemplate);
        fillAuthor(poi, detailsTemplate);
        fillRelatedObjects(poi, detailsTemplate);
    }

    private void addHeader(DetailedTourOrPoi poi, HtmlTemplate detailsTemplate) {
        fillTitleWithAltitude(poi, detailsTemplate);

        // title for offline saved tours
        fillOfflineTitle(poi, detailsTemplate);

        fillPreviewImage(detailsTemplate);
        if (poi.getImageId() != null) {
            detailsTemplate.a("previewImage", imageUrl(poi.getImageId()));
        }

        detailsTemplate.a("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
        detailsTemplate.a("distance", getFormatters().getTourFormatter().distanceText(poi));

        fillCategoryIcon(poi, detailsTemplate);
        fillFavicon(poi, detailsTemplate);

        detailsTemplate.a("title");

        // Phone is the only quickfact here, so the container shows exactly when a phone number
        // exists.
        boolean showQuickfacts = false;
        // ~~~ Phone ~~~
        String phoneNumber = poi.getPhone();
        if (phoneNumber != null) {
            detailsTemplate.a("phone", phoneNumber);
            detailsTemplate.a("phoneLink", poi.getPhoneHref());
            detailsTemplate.a("quickfacts.phone");
            showQuickfacts = true;
        }

        // ~~~ quickfacts ~~~
        if (showQuickfacts) {
            detailsTemplate.a("quickfacts");
        }

        if (poi.getShortText() != null) {
            detailsTemplate.a("shorttext", poi.getShortText());
            detailsTemplate.a("shorttext");
        }
    }

    private void addOfferDetails(DetailedTourOrPoi poi, HtmlTemplate detailsTemplate) {
        // The heading label is always set, but the description block is enabled only when there is
        // long text.
        detailsTemplate.a("Beschreibung", getString(R.string.Beschreibung));
        String longText = poi.getLongText();
        if (StringUtils.isNotEmpty(longText)) {
            detailsTemplate.a("descriptionText", longText);
            detailsTemplate.a("description");
        }

        Offer offer = poi.getOffer();
        // A missing offer leaves every offer-specific section hidden.
        if (offer != null) {
            if (offer.hasPriceText()) {
                detailsTemplate.a("Preis", getString(R.string.Preis));
                detailsTemplate.a("ab", getString(R.string.ab));
                detailsTemplate.a("priceText", offer.getPriceText());
                detailsTemplate.a("price");
            }

            if (offer.hasDuration()) {
                detailsTemplate.a("Dauer", getString(R.string.Dauer));
                detailsTemplate.a("durationText", offer.getDurationText());
                detailsTemplate.a("duration");
            }

            if (offer.hasOfferer()) {
                detailsTemplate.a("Anbieter", getString(R.string.Anbieter));
                detailsTemplate.a("offererName", offer.getOffererName());
                detailsTemplate.a("offererLink", LinkActions.offererUrl(offer));
                detailsTemplate.a("offerer");
            }

            if (offer.showBookingLink()) {
                // The label is upper-cased using the device locale.
                detailsTemplate.a("Buchen", getString(R.string.Buchen).toUpperCase(Locale.getDefault()));
                // A custom scheme prefix marks this link for the app's own booking handling
                // instead of a plain URL.
                detailsTemplate.a("openbookingLink", "openbookingurl://".concat(offer.getBookingUrl()));
                detailsTemplate.a("booking");
            }

            if (offer.hasTerms()) {
                detailsTemplate.a("Bedingungen", getString(R.string.Bedingungen));
                detailsTemplate.a("termsText", offer.getTerms());
                detailsTemplate.a("terms");
            }

            if (offer.hasServices()) {
                detailsTemplate.a("Dienstleistungen", getString(R.string.Dienstleistungen));
                detailsTemplate.a("servicesText", offer.getServices());
                detailsTemplate.a("services");
            }
        }
    }
}
