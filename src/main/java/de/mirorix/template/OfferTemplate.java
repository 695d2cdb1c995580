/*
 * Builds the detail page of an offer from "offerTemplate.html". fillTemplate first fills the
 * header: title, preview image, distance, icons, an optional phone quickfact and the short text.
 * It then adds the offer-specific blocks read from the poi's Offer, and finally the inherited
 * comment, action, author and related-object sections. Each block is parsed only when its data is
 * present, and an absent Offer leaves out all offer-specific blocks except the description.
 */
package de.mirorix.template;

import android.content.Context;

import com.outdooractive.framework.util.StringUtils;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.LinkActions;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Offer;

import template.engine.html.HtmlTemplate;

import java.util.Locale;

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
            detailsTemplate.assign("previewImage", imageUrl(poi.getImageId()));
        }

        detailsTemplate.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
        detailsTemplate.assign("distance", getFormatters().getTourFormatter().distanceText(poi));

        fillCategoryIcon(poi, detailsTemplate);
        fillFavicon(poi, detailsTemplate);

        // The title block is parsed after all of its variables are assigned, the same order
        // EventTemplate uses.
        detailsTemplate.parse("title");

        boolean showQuickfacts = false;
        // ~~~ Phone ~~~
        String phoneNumber = poi.getPhone();
        // The phone is the only quickfact here. The quickfacts container therefore appears exactly
        // when a phone number exists.
        if (phoneNumber != null) {
            detailsTemplate.assign("phone", phoneNumber);
            detailsTemplate.assign("phoneLink", poi.getPhoneHref());
            detailsTemplate.parse("quickfacts.phone");
            showQuickfacts = true;
        }

        // ~~~ quickfacts ~~~
        if (showQuickfacts) {
            detailsTemplate.parse("quickfacts");
        }

        if (poi.getShortText() != null) {
            detailsTemplate.assign("shorttext", poi.getShortText());
            detailsTemplate.parse("shorttext");
        }
    }

    private void addOfferDetails(DetailedTourOrPoi poi, HtmlTemplate detailsTemplate) {
        // The Beschreibung label is assigned whether or not a long text exists. The description
        // block itself is parsed only for non-empty text.
        detailsTemplate.assign("Beschreibung", getString(R.string.Beschreibung));
        String longText = poi.getLongText();
        if (StringUtils.isNotEmpty(longText)) {
            detailsTemplate.assign("descriptionText", longText);
            detailsTemplate.parse("description");
        }

        Offer offer = poi.getOffer();
        if (offer != null) {
            if (offer.hasPriceText()) {
                detailsTemplate.assign("Preis", getString(R.string.Preis));
                detailsTemplate.assign("ab", getString(R.string.ab));
                detailsTemplate.assign("priceText", offer.getPriceText());
                detailsTemplate.parse("price");
            }

            if (offer.hasDuration()) {
                detailsTemplate.assign("Dauer", getString(R.string.Dauer));
                detailsTemplate.assign("durationText", offer.getDurationText());
                detailsTemplate.parse("duration");
            }

            if (offer.hasOfferer()) {
                detailsTemplate.assign("Anbieter", getString(R.string.Anbieter));
                detailsTemplate.assign("offererName", offer.getOffererName());
                detailsTemplate.assign("offererLink", LinkActions.offererUrl(offer));
                detailsTemplate.parse("offerer");
            }

            if (offer.showBookingLink()) {
                // The label is upper-cased with the device's default locale.
                detailsTemplate.assign("Buchen", getString(R.string.Buchen).toUpperCase(Locale.getDefault()));
                detailsTemplate.assign("openbookingLink", "openbookingurl://".concat(offer.getBookingUrl()));
                detailsTemplate.parse("booking");
            }

            if (offer.hasTerms()) {
                detailsTemplate.assign("Bedingungen", getString(R.string.Bedingungen));
                detailsTemplate.assign("termsText", offer.getTerms());
                detailsTemplate.parse("terms");
            }

            if (offer.hasServices()) {
                detailsTemplate.assign("Dienstleistungen", getString(R.string.Dienstleistungen));
                detailsTemplate.assign("servicesText", offer.getServices());
                detailsTemplate.parse("services");
            }
        }
    }
}
