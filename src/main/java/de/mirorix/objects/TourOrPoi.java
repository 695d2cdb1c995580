package de.mirorix.objects;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.outdooractive.framework.util.StringUtils;

import de.mirorix.activities.BaseActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.overlay.AdditionalData;
import de.mirorix.overlay.LatLngE6;
import de.mirorix.overlay.MapItem;
import de.mirorix.comparators.InfoProvider;
import de.mirorix.format.AppServices;
import de.mirorix.framework.OAModel;
import de.mirorix.image.MarkerIconCache;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.filter.DatePeriod;
import de.mirorix.maps.MapInfoWindow.InfoWindowOption;
import de.mirorix.actions.DateUtils2;
import de.mirorix.actions.FileNameUtil;
import de.mirorix.actions.AltitudeUtils;
import de.mirorix.tools.GameNavigator;
import de.mirorix.tracking.TrackingHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Detailed object of interest such as a tour, POI, hut, lodging, offer, event,
 * condition or skiresort. DetailedOoi takes care of other generic parts.
 */

@OAModel()
public class TourOrPoi extends DetailedOoi implements MapItem, InfoProvider.InfoProviderListener {

    private String id;

    private String type;

    private String title;

    private String categoryid;

    private String categoryName;

    private List<LocalizedValue> localizedTitle;

    private ArrayList<Category> subCategories;

    private String iconName;

    private String subtype;

    private String dayOfInspection;

    private String riskDescription;

    private String weatherDescription;

    private String longText;

    private String imageid;

    private String location;

    private String priceText;

    private String priceInfo;

    private double price;

    private ArrayList<String> regions;

    private String favicon;

    private String workflowState;

    private String sourceId;

    private Skiresort skiresort;

    private boolean publicTransportFriendly;

    private boolean top;

    private Address locationAddress;

    private double longitude;

    private double latitude;

    private double altitude;

    private int time;

    private int difficulty = -1;

    private double length;

    private int descent;

    private int ascent;

    private double maxAltitude;

    private double minAltitude;

    private Source organizer;

    private double ranking;

    private int communityRatingCount;

    private double communityRating;

    private ArrayList<NextDate> nextDates;

    private Registration registration;

    private Lodging lodging;

    private MountainHut mountainHut;

    private FixedProperties properties;

    transient private boolean savedOffline = false;

    transient private boolean isCollected = false;

    transient private int mSearchRelevance;

    transient private boolean provideAdditionalMapData = false;

    transient private GeoGame mGeoGame;

    @Override
    public String getId() {
        return id;
    }

    /**
     * @param id Object identifier
     */
    @Override
    public void setId(String id) {
        this.id = id;
        // The id is kept both here and in the superclass so that getId and the superclass see the
        // same value; assigning only one side would let them drift apart.
        super.setId(id);
    }

    public boolean hasTitle() {
        return hasTitle(AppConfig2.getProjectInfo().getLanguage2());
    }

    public String getTitle() {
        return getTitle(AppConfig2.getProjectInfo().getLanguage2());
    }

    /**
     * Set the default title.
     *
     * @param title Default title, trimmed before it is stored.
     */
    public void setTitle(String title) {
        if (title != null) {
            // Trimming means a title of only spaces is stored as an empty string, which hasTitle
            // then treats as no title.
            title = title.trim();
        }
        this.title = title;
    }

    private boolean hasTitle(String lang) {
        String myTitle = getTitle(lang);
        return myTitle != null && !myTitle.equals("");
    }

    /**
     * Returns the title associated with given language. If no localized title is associated
     * the default title is returned instead (which may be {@code null}).
     *
     * @param lang Country language
     * @return Localized title or default.
     */
    private String getTitle(String lang) {

        String localTitle = null;
        // Without a language or any localized titles the default title is returned directly, so a
        // null language never reaches the equals call below.
        if (lang == null || localizedTitle == null || localizedTitle.isEmpty()) {
            return title;
        }

        // The first entry whose language matches wins; null entries are skipped. A matching entry
        // with a null or empty value falls back to the default title rather than returning an
        // empty string.
        for (LocalizedValue l : localizedTitle) {
            if (l != null && lang.equals(l.getLang())) {
                localTitle = l.getValue();
                break;
            }
        }
        return (localTitle == null || localTitle.isEmpty()) ? title : localTitle;
    }

    /**
     * Set list of localized title values.
     *
     * @param localizedTitles List of localized titles.
     */
    public void setLocalizedTitle(List<LocalizedValue> localizedTitles) {
        this.localizedTitle = localizedTitles;
    }

    public List<LocalizedValue> getLocalizedTitle() {
        return localizedTitle;
    }

    /**
     * Returns the category identifier.
     *
     * @return Category identifier.
     */
    public String getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(String categoryid) {
        this.categoryid = categoryid;
    }

    /**
     * Returns the category name.
     *
     * @return Category name.
     */
    public String getCategoryName() {
        return this.categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public boolean hasSubCategories() {
        return subCategories != null && subCategories.size() > 0;
    }

    public void setSubCategories(ArrayList<Category> subCategories) {
        this.subCategories = subCategories;
    }

    public ArrayList<Category> getSubCategories() {
        return subCategories;
    }

    /**
     * Defines the internal object type for which this detailed object is holding data.
     *
     * @return ObjectType associated to the general object type/subtype.
     */
    @Override
    public OoiType getType() {
        // stage tours and their parts keep the base type
        String typeString = subtype != null && !isStageTour() && !isStageTourPart() ? subtype : type;
        // A subtype replaces the base type except for stage tours and stage tour parts. For
        // example, a subtype of "stageTour" still resolves through the base type string.
        return OoiType.getByName(typeString);
    }

    @Override
    public void setType(OoiType type) {
        // The type is stored by name so that getType can resolve it again through
        // OoiType.getByName together with the subtype.
        this.type = type.getName();
        super.setType(type);
    }

    /**
     * Define the sub type of the base object type.
     *
     * @param subtype Subtype of base object type.
     */
    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getSubType() {
        return subtype;
    }

    /**
     * Returns the formatted day of inspection as String, use #DateUtils2 to parse.
     *
     * @return Date of inspection
     */
    public String getDayOfInspection() {
        return dayOfInspection;
    }

    /**
     * Check if the day of inspection is not before the start of given time period.
     *
     * @param datePeriod Time period defined by start and end time.
     * @return {@code true} if day of inspection is not too old, {@code false} otherwise.
     */
    public boolean isInTime(DatePeriod datePeriod) {
        // Items without a day of inspection are never in time. Only the start of the period is
        // checked, so an inspection after the period end still counts.
        return getDayOfInspection() != null &&
                (DateUtils2.parseToMillis(getDayOfInspection()) >= datePeriod.getStartTime());
    }

    /**
     * @param dayOfInspection Timestamp of inspection.
     */
    public void setDayOfInspection(String dayOfInspection) {
        this.dayOfInspection = dayOfInspection;
    }

    /**
     * @return Description for risk state.
     */
    public String getRiskDescription() {
        return riskDescription;
    }

    public void setRiskDescription(String riskDescription) {
        this.riskDescription = riskDescription;
    }

    /**
     * Details for current weather conditions
     *
     * @return Weather description
     */
    public String getWeatherDescription() {
        return weatherDescription;
    }

    public void setWeatherDescription(String weatherDescription) {
        this.weatherDescription = weatherDescription;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public boolean hasPriceText() {
        return StringUtils.hasText(getPriceText());
    }

    /**
     * Additional information on the price.
     *
     * @return String with detailed price info.
     */
    public String getPriceInfo() {
        return priceInfo;
    }

    public void setPriceInfo(String priceInfo) {
        this.priceInfo = priceInfo;
    }

    public boolean hasPriceInfo() {
        return StringUtils.hasText(getPriceInfo());
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Address getLocationAddress() {
        return locationAddress;
    }

    /**
     * @param locationAddress Address object.
     */
    public void setLocationAddress(Address locationAddress) {
        this.locationAddress = locationAddress;
    }

    public Source getOrganizer() {
        return organizer;
    }

    public void setOrganizer(Source organizer) {
        this.organizer = organizer;
    }

    /**
     * @return true or false, depending on registration value.
     */
    public boolean hasRegistrationRequiredInfo() {
        return registration != null && registration.hasRegistrationRequiredInfo();
    }

    /**
     * @return true, if registration is required
     */
    public boolean registrationRequired() {
        //noinspection SimplifiableIfStatement
        if (registration != null) {
            return registration.required();
        }
        return false;
    }

    public boolean isPreSaleAvailable() {
        return registration != null && registration.isPreSaleAvailable();
    }

    /**
     * Returns {@code true} if this object holds additional information
     * regarding the registration, {@code false} otherwise.
     *
     * @return {@code True} or {@code false}.
     */
    public boolean hasRegistrationInfo() {
        return registration != null && StringUtils.hasText(registration.getRegistrationInfo());
    }

    /**
     * @return Additional information about registration.
     */
    public String getRegistrationInfo() {
        if (registration != null) {
            return registration.getRegistrationInfo();
        }
        return null;
    }

    /**
     * @return Boolean state if registration link is available or not.
     */
    public boolean hasRegistrationLink() {
        return registration != null && StringUtils.hasText(registration.getRegistrationUrl());
    }

    /**
     * @return Registration url or {@code null}.
     */
    public String getRegistrationLink() {
        if (registration != null) {
            return registration.getRegistrationUrl();
        }
        return null;
    }

    /**
     * Returns {@code true} if a direct link to a ticket is available, {@code false}
     * otherwise.
     *
     * @return {@code True} or {@code false}.
     */
    public boolean hasTicketLink() {
        return registration != null && StringUtils.hasText(registration.getTicketUrl());
    }

    public String getTicketLink() {
        if (registration != null) {
            return registration.getTicketUrl();
        }
        return null;
    }

    public void setRegistration(Registration registrationInfo) {
        this.registration = registrationInfo;
    }

    /**
     * List of next event dates.
     *
     * @return List of upcoming event dates, may be {@code null}.
     */
    public List<NextDate> getNextDates() {
        return nextDates;
    }

    public void setNextDates(ArrayList<NextDate> nextDates) {
        this.nextDates = nextDates;
    }

    public boolean hasNextDates() {
        return nextDates != null && nextDates.size() > 0;
    }

    public String getImageId() {
        return imageid;
    }

    public void setImageid(String imageid) {
        this.imageid = imageid;
    }

    /**
     * This method will validate existance of a usable geolocation,
     * (cord != 0.0,0.0)
     *
     * @return a boolean representing the value.
     */
    public boolean hasGeolocation() {
        // Either coordinate being exactly 0.0 counts as no location, so a point on the equator or
        // the prime meridian is also treated as missing.
        return getLatitude() != 0.0 && getLongitude() != 0.0;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public int getDescent() {
        return descent;
    }

    public void setDescent(int descent) {
        this.descent = descent;
    }

    public int getAscent() {
        return ascent;
    }

    public void setAscent(int ascent) {
        this.ascent = ascent;
    }

    public double getMaxAltitude() {
        return maxAltitude;
    }

    public void setMaxAltitude(double maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    public double getMinAltitude() {
        return minAltitude;
    }

    public void setMinAltitude(double minAltitude) {
        this.minAltitude = minAltitude;
    }

    /**
     * @return {@code True} if this item is marked as saved offline.
     */
    public boolean isSavedOffline() {
        return savedOffline;
    }

    public void setSavedOffline(boolean savedOffline) {
        this.savedOffline = savedOffline;
    }

    public boolean isCollected() {
        return isCollected;
    }

    public void setCollected(boolean isCollected) {
        this.isCollected = isCollected;
    }

    /**
     * Returns {@code true} if this information item has region associated.
     *
     * @return {@code True} or {@code false}.
     */
    public boolean hasRegionIds() {
        return regions != null && regions.size() > 0;
    }

    /**
     * List of region identifiers, e.g. used for the region symbol to be displayed.
     *
     * @return List of region identifiers as String.
     */
    public List<String> getRegionIds() {
        return regions;
    }

    public void setRegionIds(ArrayList<String> regions) {
        this.regions = regions;
    }

    /**
     * Additional properties of the ooi item.
     *
     * @return {@code True} if item has additional properties.
     */
    public boolean hasProperties() {
        return getProperties() != null && getProperties().size() > 0;
    }

    /**
     * All available information items associated to the current item.
     *
     * @return List of properties, empty if none are set.
     */
    public List<Property> getProperties() {
        // A fresh empty list is returned when no properties are set, so callers never receive null
        // here.
        return properties != null ? properties.getProperties() : new ArrayList<Property>();
    }

    public void setProperties(FixedProperties properties) {
        this.properties = properties;
    }

    /**
     * The icon name for this object, used for the map marker icon.
     *
     * @return Icon name as string.
     */
    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    /**
     * @param provide True if this data point will provide additional data.
     */
    public void setProvideAdditionalMapData(boolean provide) {
        this.provideAdditionalMapData = provide;
    }

    /**
     * True if this information object has additional data to be displayed on current map.
     *
     * @return {@code True} if additional map data is provided.
     */
    public boolean providesAdditionalMapData() {
        return provideAdditionalMapData;
    }

    /**
     * @return Search relevance as integer.
     */
    public int getSearchRelevance() {
        return mSearchRelevance;
    }

    public void setSearchRelevance(int searchRelevance) {
        this.mSearchRelevance = searchRelevance;
    }

    /**
     * @return Ranking value, or 0.0 if it is out of range.
     */
    public double getRanking() {
        // Double.MIN_VALUE is the smallest positive double, not the most negative one. Zero,
        // negative rankings and Double.MAX_VALUE itself all come back as 0.0.
        if (ranking < Double.MAX_VALUE && ranking > Double.MIN_VALUE) {
            return ranking;
        }
        return 0.0;
    }

    public void setRanking(double ranking) {
        this.ranking = ranking;
    }

    public void setCommunityRating(double communityRating) {
        this.communityRating = communityRating;
    }

    public void setCommunityRatingCount(int communityRatingCount) {
        this.communityRatingCount = communityRatingCount;
    }

    public int getCommunityRatingCount() {
        return communityRatingCount;
    }

    public int getCommunityRating() {
        // The stored rating is a double, but callers receive it rounded to an int.
        return AltitudeUtils.roundToInt(communityRating);
    }

    /**
     * Returns the favicon the server provided.
     *
     * @return Favicon as String.
     */
    public String getFavicon() {
        return favicon;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    /**
     * Indicates if this Tour is good accessible by public transportation.
     *
     * @return Public transportation friendly or not.
     */
    public boolean isPublicTransportFriendly() {
        return publicTransportFriendly;
    }

    public void setPublicTransportFriendly(boolean publicTransportFriendly) {
        this.publicTransportFriendly = publicTransportFriendly;
    }

    public void setWorkflowState(String workflowState) {
        this.workflowState = workflowState;
    }

    public String getWorkflowState() {
        return workflowState;
    }

    /**
     * Indicates if this information item is ready to be published or not yet.
     * If no state is available we consider item to be published.
     *
     * @return Boolean published state.
     */
    public boolean isPublished() {
        // A missing workflow state counts as published; any other value except "published" does
        // not.
        return workflowState == null || workflowState.equals("published");
    }

    /**
     * Check whether this is a public Ooi with valid id and type. There is also the need
     * to check if given content is not a local request result.
     */
    @Override
    public boolean isPublicContent() {
        // Public content needs a published state, a non-empty id, no local id and a known type.
        // All four must hold.
        return isPublished() && StringUtils.hasText(getId()) && !hasLocalId() && !is(OoiType.UNKNOWN);
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public Skiresort getSkiresort() {
        return skiresort;
    }

    public void setSkiresort(Skiresort skiresort) {
        this.skiresort = skiresort;
    }

    /**
     * Returns true if this information item is of type PLANNED or TRACK.
     *
     * @return True if this Ooi is an own tour.
     */
    public boolean isOwnTour() {
        return is(OoiType.TRACK) || is(OoiType.PLANNED);
    }

    /**
     * Disable some information items, if: no title available
     * or information item is neither published nor an own tour.
     *
     * @return {@code true} if current item is valid, {@code false} if item has to be disabled in lists and search results.
     */
    public boolean isEnabled() {
        // Own tours (TRACK or PLANNED) stay enabled even when unpublished, but every item needs a
        // title in the current language or a default title.
        return hasTitle() && (isPublished() || isOwnTour());
    }

    public void setGeoGame(GeoGame geoGame) {
        this.mGeoGame = geoGame;
    }

    public GeoGame getGeoGame() {
        return mGeoGame;
    }

    public Comment getComment() {
        return null;
    }

    /**
     * Comments are supported by published items with id and category id
     * of certain types.
     */
    public boolean supportsComments() {
        // requires an id and categoryId
        boolean support = getId() != null && getCategoryid() != null && isPublished();
        support = support && (is(OoiType.TOUR) || is(OoiType.SKIRESORT) || is(OoiType.POI)
                        || is(OoiType.HUT) || is(OoiType.LODGING) || is(OoiType.CONDITION)
                        || is(OoiType.OFFER) || is(OoiType.EVENT));
        // no comments for huts in this app configuration
        if (is(OoiType.HUT) && AppConfig2.isPartnerPortal()) {
            // This override runs after the type check, so it removes comment support for huts only
            // in the club app configuration.
            support = false;
        }
        return support;
    }

    /**
     * Returns true if conditions are supported by this item.
     *
     * @return {@code True} or {@code false}.
     */
    public boolean supportsConditions() {
        // Only published items support conditions. Own tours, conditions, offers and events are
        // excluded.
        return isPublished() && !is(OoiType.PLANNED) && !is(OoiType.TRACK) && !is(OoiType.CONDITION)
                && !is(OoiType.OFFER) && !is(OoiType.EVENT);
    }

    /**
     * Tries to extract a region identifier matching a region type to be displayed
     * as symbol on the Tour or in TourList view.
     *
     * @return Resource identifier.
     */
    public int getCountryDrawableId() {
        if (hasRegionIds()) {
            // Only the first region id that maps to a known RegionType is used. 0 means no flag
            // resource.
            for (String id : getRegionIds()) {
                RegionType type = RegionType.getById(id);
                if (type != null) {
                    return type.getFlagIconResId();
                }
            }
        }
        return 0;
    }

    /**
     * Returns an appropriate tour difficulty object.
     *
     * @return TourDifficulty for current value of difficulty field in model.
     */
    public TourDifficulty getTourDifficulty() {
        return TourDifficulty.getByValue(getDifficulty());
    }

    /**
     * Returns this position as LatLng object.
     *
     * @return Position as LatLng object.
     */
    public LatLng asLatLng() {
        return new LatLng(getLatitude(), getLongitude());
    }

    /**
     * Generates a valid file name based on current title of the object.
     *
     * @return File name.
     */
    public String generateFilename() {
        return FileNameUtil.toFileName(getTitle());
    }

    public MountainHut getMountainHut() {
        return mountainHut;
    }

    public void setMountainHut(MountainHut mountainHut) {
        this.mountainHut = mountainHut;
    }

    public void setLodging(Lodging lodging) {
        this.lodging = lodging;
    }

    public Lodging getLodging() {
        return lodging;
    }

    public boolean isStageTour() {
        return subtype != null && subtype.equals("stageTour");
    }

    public boolean isStageTourPart() {
        return subtype != null && subtype.equals("stageTourPart");
    }

    /**
     * Interface defined by MapItem and implemented to be displayed on the map.
     *
     * @param context Android context.
     * @return Converted marker item for current limited object information.
     */
    @Override
    public MarkerOptions toMarkerOptions(Context context) {
        // no marker without a valid position
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            // Only NaN coordinates suppress the marker. A position of 0.0,0.0 still produces one,
            // unlike hasGeolocation.
            return null;
        }
        return new MarkerOptions()
                .position(asLatLng())
                .title(getTitle())
                .snippet(AppServices.getInstance(context).getInfoProvider().getSnippet(this, true))
                .icon(MarkerIconCache.getCategoryIcon(getIconName()));
    }

    @Override
    public LatLngE6 getLatLngE6() {
        return new LatLngE6(this.getLatitude(), this.getLongitude());
    }

    @Override
    public Set<AdditionalData> getAdditionalData() {
        return null;
    }

    @Override
    public InfoWindowOption getInfoWindowOption(final BaseActivity activity, final Marker marker) {
        return new InfoWindowOption(activity.getString(R.string.Details_anzeigen), new Runnable() {
            @Override
            public void run() {
                // Each case is resolved when the option is run, not when it is created, so a later
                // type change affects the action taken.
                switch (getType()) {
                    case TRACK:
                        TrackingHelper.startTrackingOrDetails(activity, TourOrPoi.this);
                        break;
                    case COMMENT:
                        // getComment always returns null in this class, so this branch depends on
                        // a subclass returning a comment.
                        openDetails(getComment().getRelatedOoi());
                        break;
                    case GEOGAME:
                        GameNavigator.openGame(activity, getGeoGame());
                        break;
                    default:
                        openDetails(TourOrPoi.this);
                        break;
                }
            }

            private void openDetails(TourOrPoi ooi) {
                Intent intent = new Intent(activity, DetailsTabActivity.class);
                ActivityHelper.putHeaderText(intent, ooi.getTitle());
                // The whole object is passed as an intent extra, so it has to be storable in an
                // intent.
                intent.putExtra("ooi", ooi);
                activity.startActivity(intent);
            }
        });
    }
}
