/*
 * Fills the named values of an HtmlTemplate for one detailed tour or point of interest and shows
 * the optional blocks that have data, building HTML fragments for comments, conditions, protected
 * areas, avalanche reports, author, links and galleries. Each fill method sets its values first
 * and then calls showBlock, so a block left unshown stays hidden with its values unused.
 * hasChanged keeps state across calls (condition and comment counts, offline flag, last own tour),
 * so it has to see every object that is rendered for its comparison to match the last render.
 * Thumbnails and icons are produced by render methods whose returned ids end up as element ids in
 * the generated markup.
 */
package de.mirorix.template;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import template.engine.html.HtmlTemplate;
import com.outdooractive.calendar.MonthNames;
import de.mirorix.actions.DateUtils2;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.deeplink.LinkActions;
import de.mirorix.fragments.AvalancheWarningFragment;
import de.mirorix.objects.AvalancheReport;
import de.mirorix.objects.Category;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Images;
import de.mirorix.objects.Link;
import de.mirorix.objects.Lodging;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.Property;
import de.mirorix.objects.RegionDescription;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.Source;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.Weather;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

abstract public class PoiDetailTemplate extends PoiHtmlBuilder<DetailedTourOrPoi> {

    /**
     * Counts from the previous hasChanged call; they start at zero, so a first object with no
     * conditions or no comments reports no change for that part.
     */
    private int conditionCount = 0;
    private int commentCount = 0;
    /**
     * Offline flag of the previous object; because it starts false, a first object already saved
     * offline counts as a change.
     */
    private boolean savedOffline = false;
    /**
     * Last own tour seen by hasChanged; null until the first own tour, and left untouched by
     * objects that are not own tours.
     */
    private DetailedTourOrPoi ownTour = null;

    public PoiDetailTemplate(Context ctx) {
        super(ctx);
    }

    /**
     * Compares the object against the stored state and updates that state as it goes, setting the
     * flag instead of returning early so every stored value stays current. Example: the previous
     * call saw 3 comments and this object has 4, so commentCount becomes 4 and the result is true.
     */
    @Override
    protected boolean hasChanged(DetailedTourOrPoi ooi) {
        // Könnte einen Lauf eines kompletten HTML-Updates ersparen, falls keine tauglichen Änderungen vorliegen.
        boolean hasChanged = false;

        if (ooi.hasConditionIds()) {
            if (ooi.getConditionIds().size() != conditionCount) {
                conditionCount = ooi.getConditionIds().size();
                hasChanged = true;
            }
        } else if (conditionCount > 0) {
            conditionCount = 0;
            hasChanged = true;
        }
        if (ooi.hasComments()) {
            if (ooi.getComments().size() != commentCount) {
                commentCount = ooi.getComments().size();
                hasChanged = true;
            }
        } else {
            if (commentCount > 0) {
                commentCount = 0;
                hasChanged = true;
            }
        }
        if (ooi.isOwnTour()) {
            // An own tour counts as changed when it is the first one seen or has edit changes
            // against the stored one; it is stored afterwards so the next call compares against
            // it.
            hasChanged |= ownTour == null || ownTour.hasEditChanges(ooi);
            ownTour = ooi;
        }
        if (savedOffline != ooi.isSavedOffline()) {
            savedOffline = ooi.isSavedOffline();
            hasChanged = true;
        }

        // When a local change was found, the short-circuit skips the parent check for this call,
        // so whatever the parent compares is not evaluated then.
        return hasChanged || super.hasChanged(ooi);
    }

    protected void fillTitle(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        ht.setValue("title", ooi.getTitle());
    }

    /**
     * Sets the plain title, then a decorated variant. Stars come from the lodging star category
     * divided by 10, and only results 1 to 9 are drawn, as that many asterisks in front of a
     * space. Example: category 35 gives 3, so "Alpine Hut" becomes "*** Alpine Hut"; category 5
     * gives 0 and adds nothing.
     */
    protected void fillTitleWithAltitude(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        fillTitle(ooi, ht);
        String withAltitude = ooi.getTitle();
        Lodging l = ooi.getLodging();
        int stars = (l != null) ? l.getStarCategory() / 10 : 0;
        if (stars > 0 && stars < 10) {
            withAltitude = " ".concat(withAltitude);
            for (int i = 0; i < stars; i++) {
                withAltitude = "*".concat(withAltitude);
            }
        }
        // An altitude of exactly 0 is treated as unknown for huts; a ski resort shows a base–top
        // range only when both ends are positive. The title is put in front of raw "<br>" markup
        // without escaping here.
        if (ooi.is(OoiType.HUT) && ooi.getAltitude() != 0d) {
            withAltitude = withAltitude + "<br>(" + getContext().getString(R.string._Hoehe_ue_NN, getUnits().altitude().format(ooi.getAltitude())) + ")";
        } else if (ooi.is(OoiType.SKIRESORT) && ooi.getSkiresort() != null) {
            Skiresort s = ooi.getSkiresort();
            if (s.getAltitudeBase() > 0 && s.getAltitudeTop() > 0) {
                withAltitude = withAltitude + "<br>(" + getContext().getString(R.string._Hoehe_ue_NN, getUnits().altitude().formatRange(s.getAltitudeBase(), s
                        .getAltitudeTop())) + ")";
            }
        }
        ht.setValue("titleWithAltitude", withAltitude);
    }

    protected void fillPreviewImage(HtmlTemplate ht) {
        // Placeholder background and image are shown until a real preview image replaces them.
        ht.setValue("previewImageBackground", getBackgroundColorHex());
        ht.setValue("previewImageSource", getDefaultImageUrl());
    }

    /**
     * The tag parameter names the block to show, so the same offline label and pin colour can
     * appear in different places; nothing is set when the object is not saved offline.
     */
    protected void fillOfflineStatus(DetailedTourOrPoi ooi, HtmlTemplate ht, String tag) {
        if (ooi.isSavedOffline()) {
            ht.setValue("Offline_gespeichert", getString(R.string.Offline_gespeichert));
            int colorAccent = ContextCompat.getColor(getContext(), R.color.colorAccent);
            // Formats the accent colour as #RRGGBB and drops alpha; red 255, green 64, blue 0
            // gives #FF4000.
            ht.setValue("imageOfflinePinColor", String.format("#%02X%02X%02X", Color.red(colorAccent), Color.green(colorAccent), Color.blue(colorAccent)));
            ht.showBlock(tag);
        }
    }

    protected void fillOfflineTitle(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        fillOfflineStatus(ooi, ht, "title.offline");
    }

    protected void fillOpenedState(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        // Shown only when the object has an opened state and the app configuration does not hide
        // it; the icon values are asset file names.
        if (ooi.hasOpenedState() && !AppConfig2.isOpenedStateHidden()) {
            ht.setValue("openedIcon", ooi.isOpened() ? "btn_offen.png" : "btn_geschlossen.png");
            ht.setValue("opened", getString(ooi.isOpened() ? R.string.offen : R.string.geschlossen));
            ht.showBlock("title.opened");
        }
    }

    protected void fillCategoryIcon(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        if (ooi.getIconName() != null) {
            ht.setValue("imageCategoryId", renderCategoryIcon(ooi));
            ht.setValue("imageCategoryColor", getCustomerColorHex());
        }
    }

    protected void fillCategoryName(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        String categoryName = ooi.getCategoryName();
        if (categoryName != null) {
            ht.setValue("categoryName", categoryName);
            ht.showBlock("title.categoryName");
        }
    }

    protected void fillFavicon(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        if (ooi.getFavicon() != null) {
            ht.setValue("imageFaviconId", renderFavicon(ooi));
        }
        // Visibility is set in both cases so the template can hide the favicon element; the image
        // id is only set when a favicon exists.
        ht.setValue("imageFaviconVisibility", visibilityValue(ooi.getFavicon() != null));
    }

    protected void fillSubCategories(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        if (ooi.hasSubCategories()) {
            ht.setValue("Weitere_Kategorien", getString(R.string.Weitere_Kategorien));
            ht.setValue("subCategories", subCategoryIconsHtml(ooi));
            ht.showBlock("subCategories");
        }
    }

    /**
     * Each property becomes a "- text<br />" line and the public-transport line comes last, so two
     * properties plus the flag give three lines. Returns whether the block was shown, so callers
     * can react to an empty section.
     */
    protected boolean fillProperties(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        boolean hasProperties = false;
        if (ooi.hasProperties() || ooi.isPublicTransportFriendly()) {
            ht.setValue("Eigenschaften", getString(R.string.Eigenschaften));
            List<Property> properties = ooi.getProperties();
            String props = "";
            for (int i = 0; i < properties.size(); i++) {
                props = props + "- " + properties.get(i).getText() + "<br />";
            }
            if (ooi.isPublicTransportFriendly()) {
                props = props + "- " + getString(R.string.OEPNV_freundlich) + "<br />";
            }
            ht.setValue("properties", props);
            ht.showBlock("properties");
            hasProperties = true;
        }
        return hasProperties;
    }

    protected String anchorHtml(String text, String url) {
        // Locale.ENGLISH keeps the formatting independent of the device locale; text and url are
        // inserted as given, without escaping.
        return String.format(Locale.ENGLISH, "<a href=\"%s\">%s</a>", url, text);
    }

    protected String linkHtml(Link link) {
        return listItemLinkHtml(link.getTitle(), link.getUri());
    }

    protected String listItemLinkHtml(String text, String url) {
        return String.format(Locale.ENGLISH, "<a href=\"%s\"><li>%s</li></a>", url, text);
    }

    /**
     * This overload renders the link as a booking button, unlike the String overload above, which
     * wraps the text in a list item.
     */
    protected String listItemLinkHtml(Link link) {
        return bookingButtonHtml(link.getTitle(), link.getUri());
    }

    protected String bookingButtonHtml(String text, String url) {
        return String.format(Locale.ENGLISH,
                "<a class=\"bookingButton\" style=\"background-color:%s\" href=\"%s\">%s</a>"
                , getHighlightColor(), url, text);
    }

    protected void fillMediaSpace(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        // Extra room is reserved only when a guide type is enabled in the configuration and the
        // object actually has that media.
        if ((AppConfig2.isIncludeAudioguide() && ooi.getAudio() != null) || (AppConfig2.isIncludeVideoguide() && ooi.getVideo() != null)) {
            ht.showBlock("extraSpaceForMediaPlayer");
        }
    }

    protected void fillComments(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        // Requires both existing comments and comment support; the count shown is the list size,
        // and the rating is drawn from the community rating.
        if (ooi.hasComments() && ooi.supportsComments()) {
            ArrayList<Comment> comments = ooi.getComments();
            ht.setValue("Kommentare", getString(R.string.Kommentare));
            ht.setValue("commentsCount", java.lang.Integer.toString(comments.size()));
            ht.setValue("commentsRating", ratingStarsHtml(ooi.getCommunityRating()));
            ht.setValue("comments", commentsHtml(comments));
            ht.showBlock("comments");
        }
    }

    protected void fillActions(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        if (AppConfig2.hasCommunity() && ooi.supportsComments()) {
            ht.setValue("Bewerten_Kommentieren_Foto", getString(R.string.Bewerten_Kommentieren_Foto));
            ht.setValue("addcommentLink", "addcomment://".concat(ooi.getId()));
            ht.showBlock("addcomment");
        }
        if (AppConfig2.isShareWithFriendsEnabled()) {
            ht.setValue("Mit_Freunden_teilen", getString(R.string.Mit_Freunden_teilen));
            ht.setValue("sharingLink", "showsharingoptions://".concat(ooi.getType().getName()).concat("/").concat(ooi.getId()));
            ht.showBlock("shareWithFriends");
        }
        if (AppConfig2.canCreateCurrentConditions() && ooi.supportsConditions()) {
            ht.setValue("Aktuelle_Bedingung_anlegen", getString(R.string.Aktuelle_Bedingung_anlegen));
            ht.setValue("addconditionLink", "addcondition://".concat(ooi.getId()));
            ht.showBlock("addcondition");
        }
        // Offered only for published tours; the label key receives the report URL string from the
        // configuration.
        if (AppConfig2.hasSignErrorReport() && ooi.is(OoiType.TOUR) && ooi.isPublished()) {
            ht.setValue("Feedback_an_das_Wegemanagement", AppConfig2.getSignErrorReportUrl());
            ht.setValue("sendfeedbackLink", LinkActions.feedbackUrl(ooi));
            ht.showBlock("sendfeedback");
        }
    }

    /**
     * Each arrival sub-block is shown independently when its text exists.
     */
    protected void fillArrival(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        String publicTransit = ooi.getPublicTransit();
        if (publicTransit != null) {
            ht.setValue("Oeffentliche_Verkehrsmittel", getString(R.string.Oeffentliche_Verkehrsmittel));
            ht.setValue("publicTransit", publicTransit);
            ht.showBlock("arrival.publicTransit");
        }
        if (ooi.isPublicTransportFriendly()) {
            ht.setValue("Eigenschaften", getString(R.string.Eigenschaften));
            ht.setValue("arrivalProperties", "- " + getString(R.string.OEPNV_freundlich) + "<br />");
            ht.showBlock("arrival.arrivalProperties");
        }
        String gettingThere = ooi.getGettingThere();
        if (gettingThere != null) {
            ht.setValue("Anfahrt", getString(R.string.Anfahrt));
            ht.setValue("gettingThere", gettingThere);
            ht.showBlock("arrival.gettingThere");
        }
        String parking = ooi.getParking();
        if (parking != null) {
            ht.setValue("Parken", getString(R.string.Parken));
            ht.setValue("parking", parking);
            ht.showBlock("arrival.parking");
        }
        // The outer arrival block repeats the four sub-block checks, so the heading appears only
        // when at least one sub-block is shown.
        if (publicTransit != null || ooi.isPublicTransportFriendly() || gettingThere != null || parking != null) {
            ht.setValue("Anreise", getString(R.string.Anreise));
            ht.showBlock("arrival");
        }
    }

    protected void fillWeather(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        Weather weather = ooi.getWeather();
        // Needs a valid weather object; image and forecast are optional, while temperatures are
        // always set once the block is shown.
        if (weather != null && weather.isValid()) {
            ht.setValue("Wetter", getString(R.string.Wetter));
            ht.setValue("objectId", ooi.getId());
            ht.showBlock("weather.fullscreenLink");
            if (weather.hasImage()) {
                ht.setValue("weatherImageString", weather.getImageString());
                ht.showBlock("weather.image");
            }
            if (weather.hasForecast()) {
                ht.setValue("forecast", weather.getForecast());
                ht.showBlock("weather.forecast");
            }
            ht.setValue("maxTemp", getUnits().temperature().format(weather.getMaxTemperature()));
            ht.setValue("minTemp", getUnits().temperature().format(weather.getMinTemperature()));
            ht.setValue("powered_by_MetGIS", getString(R.string.powered_by_MetGIS));
            ht.showBlock("weather");
        }
    }

    /**
     * Builds one preview per avalanche region: regions with an up-to-date report get name, start
     * date and a rendered danger image, every other region gets a no-current-reports line. The
     * full-screen link receives the region ids only when at least one report counts as available.
     */
    protected void fillAvalanche(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        //TODO: Expirydate mit aktuellem Datum vergleichen
        if (ooi.getAvalancheReport() != null) {
            // Pattern gives weekday, day, full month name and year in the device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd.MMMM yyyy", Locale.getDefault());
            boolean reportsAvailable = false;
            ht.setValue("Lawinenlage", getString(R.string.Lawinenlage));
            StringBuilder imgPreviews = new StringBuilder();
            for (AvalancheReport.AvalancheRegion avalancheRegion : ooi.getAvalancheReport()) {
                if (avalancheRegion.reportUpToDate()) {
                    String avy_date = dateFormat.format(new Date(avalancheRegion.getFromDateMillis()));
                    DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                    float screenWidth = (float) dm.widthPixels;
                    // The danger image is rendered square at screen width divided by 1.8, e.g.
                    // 1080 px gives 600 px, while the img tag fixes its height at 150px.
                    int imageSize = (int) (screenWidth / 1.8f);
                    String str = String.format("<strong>%s<br/>%s</strong><img src=\"data:image/png;base64,%s\"; height=\"150px\"; style=\"display: block; margin-left: auto; margin-right: auto;\">", avalancheRegion.getName(), avy_date, AvalancheWarningFragment.renderDangerImage(getContext(), imageSize, imageSize, avalancheRegion));
                    reportsAvailable = true;
                    imgPreviews.append(str);
                } else {
                    // A region that is neither up to date nor out of date also marks reports as
                    // available; once the flag is true it is not reset.
                    if (!reportsAvailable) {
                        if (!avalancheRegion.reportOutOfDate()) {
                            reportsAvailable = true;
                        }
                    }
                    String str = "<strong>" + avalancheRegion.getName() + "<br/>" + getString(R.string.Keine_aktuellen_Berichte) + "</strong><br/><br/>";
                    imgPreviews.append(str);
                }
            }
            // Without available reports the id list is an empty string, so the full-screen link
            // carries no regions.
            ht.setValue("avalancheRegionIds", reportsAvailable ? ooi.getAvalancheRegions() : "");
            ht.showBlock("avalancheWarning.fullscreenLink");
            String str = imgPreviews.toString();
            ht.setValue("avalanchePreviews", str);
            ht.showBlock("avalancheWarning.image");
            ht.showBlock("avalancheWarning");
        }
    }

    protected void fillProtectedAreas(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        // Shown only when protected areas are enabled in the configuration and the object has
        // some; the count is the list size.
        if (AppConfig2.isProtectedAreasEnabled() && ooi.hasProtectedAreas()) {
            ArrayList<RegionDescription> protectedAreas = ooi.getProtectedAreas();
            ht.setValue("protectedAreas", protectedAreasHtml(protectedAreas));
            ht.setValue("Schutzgebiete", getString(R.string.Schutzgebiete));
            ht.setValue("protectedAreasCount", java.lang.Integer.toString(protectedAreas.size()));
            ht.showBlock("protectedAreas");
        }
    }

    protected void fillAuthor(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        // Without author data the whole author block stays hidden and no values are set.
        if (!ooi.hasAuthorData()) return;
        ht.setValue("Autor", getString(R.string.Autor) + " / " + getString(R.string.Quelle));
        ht.setValue("author", (ooi.getMeta().getAuthor() != null) ? ooi.getMeta().getAuthor() : "");
        if (ooi.getMeta().getAuthorId() != null && !ooi.getMeta().getAuthorId().isEmpty()) {
            // Produces the complete href attribute, so an empty string leaves the author name
            // without a link.
            ht.setValue("authorLink", String.format("href=\"showuser://%s\"", ooi.getMeta().getAuthorId()));
        } else {
            ht.setValue("authorLink", "");
        }
        // The author image block needs both the full author record and a profile image id.
        if ((ooi.getMeta().getAuthorFull() != null) && (ooi.getMeta().getAuthorFull()
                .getProfileImageId() != null)) {
            String authorThumb = renderSquareThumb(ooi.getMeta().getAuthorFull().getProfileImageId());
            ht.setValue("authorImageBackground", getBackgroundColorHex());
            ht.setValue("authorPreviewImageSource", getDefaultAuthorImageUrl());
            ht.setValue("authorImage", authorThumb);
            ht.showBlock("author.authorImage");
        }
        final Source s = ooi.getMeta().getSource();
        if (s != null) {
            String name = s.getName();
            // The source name falls back to the source URL; with neither, the source block is
            // skipped.
            if (name == null) {
                name = s.getUrl();
            }
            if (name != null) {
                ht.setValue("source", name);
                if (s.getUrl() != null) {
                    ht.setValue("sourceLink", s.getUrl());
                    ht.showBlock("author.source.sourceLink");
                }
                if (s.getLogo() != null && s.getLogo().isLogo() && s.getLogo().getId() != null) {
                    // The logo is linked only when the source has a URL; otherwise the attribute
                    // is left empty.
                    ht.setValue("iconSourceLink", s.getUrl() != null ?
                            "href=\"" + s.getUrl() + "\"" : "");
                    ht.setValue("iconSourceId", renderSourceLogo(s.getLogo().getId()));
                    ht.showBlock("author.source.sourceIcon");
                }
                ht.showBlock("author.source");
            }
        }
        ht.showBlock("author");
    }

    protected void fillConditions(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        // Needs conditions enabled in the configuration and valid conditions on the object; the
        // count is the number of valid conditions.
        if (AppConfig2.hasConditions() && ooi.hasValidConditions()) {
            ArrayList<TourOrPoi> conditions = ooi.getValidConditions();
            ht.setValue("conditions", conditionsHtml(conditions));
            ht.setValue("Aktuelle_Bedingungen", getString(R.string.Aktuelle_Bedingungen));
            ht.setValue("conditionsCount", java.lang.Integer.toString(conditions.size()));
            ht.showBlock("conditions");
        }
    }

    protected void fillRelatedObjects(DetailedTourOrPoi ooi, HtmlTemplate ht) {
        // Null and empty lists are both treated as no related objects.
        if (ooi.getRelatedObjects() != null && ooi.getRelatedObjects().size() > 0) {
            ht.setValue("In_der_Naehe", getString(R.string.In_der_Naehe));
            ht.setValue("relatedObjectsCount", "" + ooi.getRelatedObjects().size());
            ht.setValue("relatedOOI", buildListHtml(ooi.getRelatedObjects()));
            ht.showBlock("relatedOOI");
        }
    }

    /**
     * Indices 0 to 11 are passed in calendar order to the keys Jan through Dez.
     */
    protected void fillMonthNames(HtmlTemplate ht) {
        ht.setValue("Jan", MonthNames.shortName(0));
        ht.setValue("Feb", MonthNames.shortName(1));
        ht.setValue("Maer", MonthNames.shortName(2));
        ht.setValue("Apr", MonthNames.shortName(3));
        ht.setValue("Mai", MonthNames.shortName(4));
        ht.setValue("Jun", MonthNames.shortName(5));
        ht.setValue("Jul", MonthNames.shortName(6));
        ht.setValue("Aug", MonthNames.shortName(7));
        ht.setValue("Sep", MonthNames.shortName(8));
        ht.setValue("Okt", MonthNames.shortName(9));
        ht.setValue("Nov", MonthNames.shortName(10));
        ht.setValue("Dez", MonthNames.shortName(11));
    }

    /**
     * Each sub-category becomes an img whose id is the rendered icon result and whose src is
     * empty, coloured with the highlight colour; the trailing clear div ends the icon row in the
     * layout.
     */
    private String subCategoryIconsHtml(TourOrPoi ooi) {
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"subcategoryicons\">");
        for (Category category : ooi.getSubCategories()) {
            String bd64PngThumb = renderSubCategoryIcon(category);
            html.append(String.format("<img id=\"%s\" style=\"background-color: %s;\" src=\"\" />", bd64PngThumb, getHighlightColor()));
        }
        html.append("</div>");
        html.append("<div style=\"clear: both;\"></div>");
        return html.toString();
    }

    /**
     * Appends each condition's markup and calls the render methods for its image, category icon
     * and favicon; their return values are not used here, since the markup builds its element ids
     * from the image and object ids.
     */
    private String conditionsHtml(ArrayList<TourOrPoi> objects) {
        StringBuilder html = new StringBuilder();
        for (TourOrPoi ooi : objects) {
            html.append(conditionHtml(ooi));
            if (ooi.getImageId() != null) {
                renderSquareThumb(ooi.getImageId());
            }
            if (ooi.getIconName() != null) {
                renderCategoryIcon(ooi);
            }
            if (ooi.getFavicon() != null) {
                renderFavicon(ooi);
            }
        }
        return html.toString();
    }

    /**
     * The title turns dark red when a risk description exists. The text prefers the risk
     * description, then the long text, then the weather description.
     */
    private String conditionHtml(TourOrPoi ooi) {
        String title = toHtmlText(ooi.getTitle());
        String titleColor = (ooi.getRiskDescription() != null) ? "#851e1e" : "#404040";
        String condition = (ooi.getRiskDescription() != null ? ooi.getRiskDescription() : ooi.getLongText());
        condition = toHtmlText((condition != null) ? condition : ooi.getWeatherDescription());
        // Distance is measured to the condition object itself; the date is the day of inspection
        // in German date form.
        String distance = getString(R.string.Entfernung__) + " " + getUnits().distance().formatDistanceTo(ooi);
        String date = getString(R.string.Datum) + ": " + DateUtils2.toGermanDate(ooi.getDayOfInspection());
        String faviconVisbility = visibilityValue(ooi.getFavicon() != null);
        String condHtml = "<a class=\"black\" href=\"%s\">" +
                "<div class=\"block\">" +
                "<div style=\"overflow: auto; padding: 5px 0px 0px 0px;\">" +
                "<img style=\"background:%s;\" id=\"image%s\" src=\"%s\" class=\"titelbild\" />" +
                "<div class=\"tourenicons\">" +
                "<img id=\"imageCategory%s\" style=\"background-color:%s;\" src=\"\"/><br />" +
                "<img style=\"visibility: %s;\" id=\"imageFavicon%s\" src=\"\"/><br />" +
                "</div>" +
                "<h4 style=\"margin-top: 0; margin-bottom: 0;\">%s</h4>" +
                "<p style=\"color:%s\">%s</p>" +
                "<div class=\"quickfacts\">%s</div>" +
                "<div class=\"quickfacts\">%s</div>" +
                "</div>" +
                "</div>" +
                "</a>" +
                "<hr />";
        // Thirteen placeholders are filled in order: link, background, image id, default image,
        // object id, highlight colour, favicon visibility, object id again, title, title colour,
        // text, distance and date; reordering the template requires reordering these arguments.
        condHtml = String.format(condHtml, LinkActions.showObjectUrl(ooi),
                getBackgroundColorHex(), ooi.getImageId(), getDefaultImageUrl(),
                ooi.getId(), getHighlightColor(), faviconVisbility, ooi.getId(),
                title, titleColor, condition, distance, date);
        return condHtml;
    }

    /**
     * Every area, including the last, is followed by a rule.
     */
    private String protectedAreasHtml(ArrayList<RegionDescription> regions) {
        StringBuilder html = new StringBuilder();
        for (RegionDescription reg : regions) {
            html.append(protectedAreaHtml(reg));
            html.append("<hr />");
        }
        return html.toString();
    }

    /**
     * Category name in small grey text above the title; the protected-area icon is added only for
     * regions flagged as protected areas, and the restrictions and rules come from
     * ProtectedAreaHtml.
     */
    private String protectedAreaHtml(RegionDescription reg) {
        StringBuilder html = new StringBuilder();
        html.append("<a class=\"black\">");
        html.append("<div class=\"block\">");
        html.append("<div style=\"overflow: auto; padding: 5px 0px 0px 0px;\">");
        html.append("<div style=\"height: 10px; color:#999999;\">" + reg.getCategoryName() + "</div>");
        html.append("<h2>" + reg.getTitle());
        if (reg.isProtectedArea()) {
            String icon = ProtectedAreaHtml.getIconHtml();
            html.append(" " + icon);
        }
        html.append("</h2>");
        html.append(ProtectedAreaHtml.buildRestrictionsAndRules(getContext(), reg));
        html.append("</div>");
        html.append("</div>");
        html.append("</a>");
        return html.toString();
    }

    /**
     * Draws gold stars up to the rating and grey stars up to five; rating 3 gives three gold and
     * two grey. A rating of zero or below gives an empty string, and a rating above five gives
     * only gold stars.
     */
    private String ratingStarsHtml(int rating) {
        StringBuilder html = new StringBuilder();
        if (rating > 0) {
            for (int r = 1; r <= rating; r++) {
                html.append("<img src=\"file:///android_asset/rating_star_gold.png\" class=\"stern\" />");
            }
            for (int r = rating + 1; r < 6; r++) {
                html.append("<img src=\"file:///android_asset/rating_star_grey.png\" class=\"stern\" />");
            }
        }
        return html.toString();
    }

    private String commentsHtml(ArrayList<Comment> comments) {
        StringBuilder html = new StringBuilder();
        int i;
        // The leading break is added only when there is at least one comment.
        if (comments.size() > 0) {
            html.append("<br />");
        }
        // The loop index is passed on so each gallery link can name the comment it belongs to.
        for (i = 0; i < comments.size(); i++) {
            Comment c = comments.get(i);
            html.append(commentHtml(i, c));
            if (c.hasGalleryImages()) {
                for (Images.Image img : c.getGalleryImages()) {
                    renderSquareThumb(img.getId());
                }
            }
        }
        return html.toString();
    }

    /**
     * Fills five placeholders in order: author, date, stars, description and gallery.
     */
    private String commentHtml(int i, Comment c) {
        String commentHtml = "<div class=\"block\">"
                + "<span style=\"font-size: 18px\">%s</span>"
                + "%s"
                + "<span style=\"float: right; margin-right: 33px\">%s</span>"
                + "%s"
                + "%s"
                + "</div>"
                + "<hr />";
        String author = c.getAuthorName();
        // A null author name is passed through as null, which String.format writes out as the text
        // null.
        author = (author == null) ? null : toHtmlText(author);
        String date = DateUtils2.toGermanDate(c.getDateOfCreation());
        // Date and description each get two line breaks in front only when present, so missing
        // parts leave no blank gap.
        date = (date == null) ? "" : "<br /><br />" + date;
        String stars = ratingStarsHtml(c.getAssessment());
        String comment = c.getDescription();
        comment = (comment == null || comment.equals("")) ? "" : "<br /><br />" + toHtmlText(comment);
        String gallery = galleryHtml(i, c.getGalleryImages());
        commentHtml = String.format(commentHtml, author, date, stars, comment, gallery);
        return commentHtml;
    }

    /**
     * Returns an empty string for a null or empty list; otherwise a break followed by one link per
     * image.
     */
    private String galleryHtml(int index, ArrayList<Images.Image> images) {
        String galleryHtml = "";
        if (images != null && images.size() > 0) {
            galleryHtml = "<br />";
            for (int i = 0; i < images.size(); i++) {
                galleryHtml = galleryHtml.concat(galleryImageHtml(index, i, images.get(i)));
            }
        }
        return galleryHtml;
    }

    private String galleryImageHtml(int object, int number, Images.Image i) {
        String imageHtml =
                "<a href=\"commentgallery://%d/%d\" style=\"-webkit-touch-callout: none;\">"
                        + "<img id=\"%s\" src=\"file:///android_asset/tour_default.png\" class=\"bildergalerie\" />"
                        + "</a>";
        String thumbPrefix = "image";
        return String.format(Locale.GERMANY, imageHtml, object, number, thumbPrefix.concat(i
                .getId()));
    }

}
