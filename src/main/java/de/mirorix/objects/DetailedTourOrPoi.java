/*
 * Holds the content of a tour's or POI's details page on top of the base fields of TourOrPoi: free
 * texts, contact data, booking link, geometry, ratings, images and lists of related objects. Most
 * getters hand fields back unchanged. The string-array getters and the share text run each value
 * through nonNull, and the phone links go through toPhoneHref. setGeoJson also fills the geometry
 * when it is empty. The transient fields hold the extras the details screen loads later, and Java
 * serialization leaves them out.
 */
package de.mirorix.objects;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;

import de.mirorix.actions.GeoUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.application.MyApplication;
import de.mirorix.filter.DatePeriod;
import de.mirorix.framework.OAModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A tour or POI with the content of its details page (display=verbose/full of the web API):
 * texts, contact data, images, ratings, related objects and the loaded extras (weather,
 * avalanche report, protected areas) that the details screen adds.
 */
@OAModel
public class DetailedTourOrPoi extends TourOrPoi {

    /**
     * Matched case-insensitively against each difficulty's type, so a type of "Technique" also
     * counts as the technique rating.
     */
    private static final String TECHNIQUE = "technique";

    /**
     * The texts may carry HTML markup (getShareableDescription strips it from shortText). Of
     * these, hasEditChanges compares only shortText, directions, startingPoint, destination,
     * gettingThere, parking and publicTransit.
     */
    private String shortText;
    private String directions;
    private String tip;
    private String startingPoint;
    private String destination;
    private String additionalInformation;
    private String equipment;
    private String safetyGuidelines;
    private String publicTransit;
    private String gettingThere;
    private String parking;
    private String businessHours;
    private String fees;

    /**
     * Only phone and cellPhone get a "tel:" link; fax is shown as it stands.
     */
    private String phone;
    private String cellPhone;
    private String fax;
    private String email;
    private String homepage;
    private Address address;

    private String bookingUrl;
    private String bookingTitle;

    /**
     * activityId and geometry have setters and are compared in hasEditChanges, unlike the other
     * references here.
     */
    private String activityId;
    private String geometry;
    private String geoJson;
    private String audio;
    private String video;
    private String parentId;
    private String avalancheRegions;
    /**
     * A Boolean so that "not sent" (null) can be told apart from false; hasOpenedState checks for
     * that.
     */
    private Boolean opened;

    /**
     * Ratings keep the int default 0 when the data has none, and hasEditChanges compares all four.
     */
    private int condition;
    private int qualityOfExperience;
    private int landscape;
    private int technique;

    private Meta meta;
    private Images images;
    private Season season;
    private Mountaineering mountaineering;
    private ElevationProfile elevationProfile;
    private Offer offer;
    private Links links;
    private Pois pois;

    /**
     * May stay null; getDifficulties then returns an empty list, so it never returns null.
     */
    private ArrayList<Difficulty> difficulties;
    private ArrayList<Comment> comments;
    // the regions with their data (TourOrPoi keeps only their ids in "regions")
    private ArrayList<Region> regionDetails;
    /**
     * conditionIds holds references as sent; conditions holds the full objects, which arrive only
     * through setConditions and feed getValidConditions.
     */
    private ArrayList<TourOrPoi> conditionIds;
    private ArrayList<TourOrPoi> conditions;
    private ArrayList<TourOrPoi> relatedObjects;
    private ArrayList<TourOrPoi> subEvents;
    private ArrayList<TourOrPoi> tourRecommendations;
    private ArrayList<TourOrPoi> stageTours;
    private ArrayList<RegionDescription> protectedAreas;

    // time the content was fetched from the web, used to judge the age of a saved copy
    private long extractionTime;

    /**
     * Filled by the details screen after loading, and they are not part of the serialized object.
     */
    transient private Weather weather;
    transient private List<AvalancheReport.AvalancheRegion> avalancheReport;
    transient private String geoGameId;
    transient private boolean selected;

    public String getShortText() {
        return shortText;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    public String getDirections() {
        return directions;
    }

    public String getTip() {
        return tip;
    }

    public String getStartingPoint() {
        return startingPoint;
    }

    public String getDestination() {
        return destination;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public String getEquipment() {
        return equipment;
    }

    public String getSafetyGuidelines() {
        return safetyGuidelines;
    }

    public String getPublicTransit() {
        return publicTransit;
    }

    public String getGettingThere() {
        return gettingThere;
    }

    public String getParking() {
        return parking;
    }

    public String getBusinessHours() {
        return businessHours;
    }

    public String getFees() {
        return fees;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * A "tel:" link with the number's blanks, slashes and dashes removed, or null without phone.
     */
    public String getPhoneHref() {
        return toPhoneHref(phone);
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getCellPhoneHref() {
        return toPhoneHref(cellPhone);
    }

    /**
     * Displayed phone, phone link and fax; missing values are empty strings.
     */
    public String[] getPhoneStringArray() {
        // Position matters to callers: index 0 is the displayed phone, 1 the link, 2 the fax, and
        // all three are non-null.
        return new String[] { nonNull(phone), nonNull(getPhoneHref()), nonNull(fax) };
    }

    public String getEmail() {
        return email;
    }

    public boolean hasHomepage() {
        return !TextUtils.isEmpty(homepage);
    }

    public String getHomepage() {
        return homepage;
    }

    /**
     * The homepage or an empty string, never null.
     */
    public String getHomepageString() {
        return nonNull(homepage);
    }

    public Address getAddress() {
        return address;
    }

    /**
     * Street, house number, zip code and town; missing values are empty strings.
     */
    public String[] getAddressStringArray() {
        if (address == null) {
            // Always four entries, even without an address, so callers can index 0 to 3 without
            // checks.
            return new String[] { "", "", "", "" };
        }
        return new String[] { nonNull(address.getStreet()), nonNull(address.getHouseNumber()),
                nonNull(address.getZipCode()), nonNull(address.getTown()) };
    }

    public boolean showBookingLink() {
        return !TextUtils.isEmpty(bookingUrl);
    }

    public String getBookingUrl() {
        return bookingUrl;
    }

    public String getBookingTitle() {
        return bookingTitle;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public boolean hasGeometry() {
        // An empty string counts as no geometry, as TextUtils.isEmpty treats null and "" alike.
        return !TextUtils.isEmpty(getGeometry());
    }

    public String getGeometry() {
        return geometry;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    /**
     * The geometry in the plain form "lon,lat[,alt] ...", as a template for recording.
     */
    public String getEncodedGeometry() {
        return GeoUtils.normalizeGeometry(getGeometry());
    }

    public String getGeoJson() {
        return geoJson;
    }

    public void setGeoJson(String geoJson) {
        this.geoJson = geoJson;
        // the geometry request answers own tours with their geometry in this field
        if (!hasGeometry() && geoJson != null) {
            // Derived only while no geometry exists, so a geometry set before is kept. A
            // setGeometry call made afterwards still replaces this value.
            this.geometry = GeoUtils.normalizeGeometry(geoJson);
        }
    }

    /**
     * Tours are drawn in the colour of their difficulty, anything else in the customer colour.
     */
    public int getPolylineColor() {
        // Color.parseColor takes forms like "#RRGGBB" and throws IllegalArgumentException for a
        // string it cannot parse.
        String htmlColor = getTourDifficulty().getHtmlColor();
        if (!TextUtils.isEmpty(htmlColor)) {
            return Color.parseColor(htmlColor);
        }
        // Reached when the difficulty gives a null or empty colour.
        return ContextCompat.getColor(MyApplication.getAppContext(), R.color.customer_color);
    }

    public String getAudio() {
        return audio;
    }

    public String getVideo() {
        return video;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean hasOpenedState() {
        return opened != null;
    }

    public boolean isOpened() {
        // Safe unboxing: null yields false, so "closed" and "unknown" look the same here.
        return opened != null && opened;
    }

    public int getCondition() {
        return condition;
    }

    public int getQualityOfExperience() {
        return qualityOfExperience;
    }

    public int getLandscape() {
        return landscape;
    }

    public int getTechnique() {
        return technique;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public boolean hasAuthorData() {
        // Either an author or a source is enough.
        return meta != null && (meta.getAuthor() != null || meta.getSource() != null);
    }

    /**
     * Content written by the signed-in user.
     */
    public boolean isOwnContent() {
        String userId = AppSettings.getInstance().getUserId();
        // False when no user is signed in, when meta is missing, or when the author id differs
        // from the user's id.
        return userId != null && meta != null && userId.equals(meta.getAuthorId());
    }

    public Images getImages() {
        return images;
    }

    public void setImages(Images images) {
        this.images = images;
    }

    public boolean hasGalleryImages() {
        return getGalleryImages().size() > 0;
    }

    public ArrayList<Images.Image> getGalleryImages() {
        // Without images, each call returns a fresh empty list, so anything added to it is lost.
        return images != null ? images.getGalleryImages() : new ArrayList<Images.Image>();
    }

    public Season getSeason() {
        return season;
    }

    public boolean hasMountaineering() {
        return mountaineering != null;
    }

    public Mountaineering getMountaineering() {
        return mountaineering;
    }

    public ElevationProfile getElevationProfile() {
        return elevationProfile;
    }

    public void setElevationProfile(ElevationProfile elevationProfile) {
        this.elevationProfile = elevationProfile;
    }

    public Offer getOffer() {
        return offer;
    }

    public Links getLinks() {
        return links;
    }

    public Pois getPois() {
        return pois;
    }

    public ArrayList<Difficulty> getDifficulties() {
        // The fallback is a new list on each call, so adding to it changes nothing while
        // difficulties is null.
        return difficulties != null ? difficulties : new ArrayList<Difficulty>();
    }

    /**
     * Difficulties besides the technique rating, which is shown on its own.
     */
    public boolean hasNonTechniqueDifficulties() {
        for (Difficulty difficulty : getDifficulties()) {
            // A difficulty whose type is null counts as non-technique, because
            // equalsIgnoreCase(null) is false. With the types "technique" and "condition" the loop
            // returns true at the second.
            if (!TECHNIQUE.equalsIgnoreCase(difficulty.getType())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasComments() {
        // Unlike hasComments, getComments may return null, so callers check this first.
        return comments != null && comments.size() > 0;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public boolean hasRegions() {
        // Tells only whether the detailed list exists. The ids kept in the superclass's "regions"
        // are not consulted.
        return regionDetails != null && regionDetails.size() > 0;
    }

    public ArrayList<Region> getRegions() {
        return regionDetails;
    }

    public boolean hasProtectedAreas() {
        return protectedAreas != null && protectedAreas.size() > 0;
    }

    public ArrayList<RegionDescription> getProtectedAreas() {
        return protectedAreas;
    }

    public void setProtectedAreas(ArrayList<RegionDescription> protectedAreas) {
        this.protectedAreas = protectedAreas;
    }

    public boolean hasConditionIds() {
        return conditionIds != null && conditionIds.size() > 0;
    }

    /**
     * The conditions reported for this object as references (id only).
     */
    public ArrayList<TourOrPoi> getConditionIds() {
        return conditionIds;
    }

    public void setConditions(ArrayList<TourOrPoi> conditions) {
        this.conditions = conditions;
    }

    public boolean hasValidConditions() {
        return getValidConditions().size() > 0;
    }

    /**
     * The loaded conditions that are published and inspected within the last two weeks.
     */
    public ArrayList<TourOrPoi> getValidConditions() {
        ArrayList<TourOrPoi> valid = new ArrayList<>();
        if (conditions != null) {
            for (TourOrPoi condition : conditions) {
                // Filtered again on every call, with no cache, so a condition that ages past two
                // weeks drops out the next time this is asked.
                if (condition.isPublished() && condition.isInTime(DatePeriod.TWO_WEEKS)) {
                    valid.add(condition);
                }
            }
        }
        return valid;
    }

    public ArrayList<TourOrPoi> getRelatedObjects() {
        return relatedObjects;
    }

    public void setRelatedObjects(ArrayList<TourOrPoi> relatedObjects) {
        this.relatedObjects = relatedObjects;
    }

    public ArrayList<TourOrPoi> getSubEvents() {
        return subEvents;
    }

    public void setSubEvents(ArrayList<TourOrPoi> subEvents) {
        this.subEvents = subEvents;
    }

    public ArrayList<TourOrPoi> getTourRecommendations() {
        return tourRecommendations;
    }

    public void setTourRecommendations(ArrayList<TourOrPoi> tourRecommendations) {
        this.tourRecommendations = tourRecommendations;
    }

    public ArrayList<TourOrPoi> getStageTours() {
        return stageTours;
    }

    public void setStageTours(ArrayList<TourOrPoi> stageTours) {
        this.stageTours = stageTours;
    }

    /**
     * Lodgings of a ski resort.
     */
    public ArrayList<TourOrPoi> getLodgings() {
        // Null when the object has no ski resort part, which is also the case for getRestStops.
        return getSkiresort() != null ? getSkiresort().getLodgings() : null;
    }

    /**
     * Places to eat and drink of a ski resort.
     */
    public ArrayList<TourOrPoi> getRestStops() {
        return getSkiresort() != null ? getSkiresort().getReststops() : null;
    }

    public long getExtractionTime() {
        return extractionTime;
    }

    public void setExtractionTime(long extractionTime) {
        this.extractionTime = extractionTime;
    }

    public Weather getWeather() {
        return weather;
    }

    public void setWeather(Weather weather) {
        this.weather = weather;
    }

    /**
     * Comma separated ids of the avalanche regions this object lies in.
     */
    public String getAvalancheRegions() {
        return avalancheRegions;
    }

    public List<AvalancheReport.AvalancheRegion> getAvalancheReport() {
        return avalancheReport;
    }

    public void setAvalancheReport(List<AvalancheReport.AvalancheRegion> avalancheReport) {
        this.avalancheReport = avalancheReport;
    }

    public String getGeoGameId() {
        return geoGameId;
    }

    public void setGeoGameId(String geoGameId) {
        this.geoGameId = geoGameId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Title followed by the short text without markup, for sharing as plain text.
     */
    public String getShareableDescription() {
        String description = nonNull(getTitle());
        if (!TextUtils.isEmpty(shortText)) {
            // For the title "Alpsee" and the short text "<p>Easy walk</p>", fromHtml gives the
            // text with trailing line breaks, and trim removes them, so the result is
            // "Alpsee\nEasy walk". Without a title, the result starts with the line break.
            description = description.concat("\n").concat(Html.fromHtml(shortText).toString().trim());
        }
        return description;
    }

    /**
     * True if the other version of this (own) tour differs in what the user can edit.
     */
    public boolean hasEditChanges(DetailedTourOrPoi other) {
        // A null other counts as changed. TextUtils.equals treats two nulls as equal but null and
        // "" as different. Fields left out here, such as tip, equipment or images, never mark a
        // change.
        return other == null
                || !TextUtils.equals(getTitle(), other.getTitle())
                || !TextUtils.equals(shortText, other.shortText)
                || !TextUtils.equals(getLongText(), other.getLongText())
                || !TextUtils.equals(directions, other.directions)
                || !TextUtils.equals(startingPoint, other.startingPoint)
                || !TextUtils.equals(destination, other.destination)
                || !TextUtils.equals(gettingThere, other.gettingThere)
                || !TextUtils.equals(parking, other.parking)
                || !TextUtils.equals(publicTransit, other.publicTransit)
                || !TextUtils.equals(activityId, other.activityId)
                || !TextUtils.equals(geometry, other.geometry)
                || isPublished() != other.isPublished()
                || condition != other.condition
                || qualityOfExperience != other.qualityOfExperience
                || landscape != other.landscape
                || technique != other.technique;
    }

    private static String toPhoneHref(String number) {
        // Removes whitespace, slashes, dashes and parentheses, so "+49 (0) 8821 / 123-4" becomes
        // "tel:+49088211234".
        return number != null ? "tel:" + number.replaceAll("[\\s/\\-()]", "") : null;
    }

    private static String nonNull(String value) {
        // Lets the display arrays and the share text hold "" where a value is missing, never null.
        return value != null ? value : "";
    }
}
