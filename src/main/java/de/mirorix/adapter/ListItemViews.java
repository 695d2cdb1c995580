/*
 * Builds the list rows for tours, points of interest and the other entry kinds that share the
 * TourOrPoi model, one view holder per row kind. ItemType maps an entry, or a stored int code, to
 * the holder kind an adapter should create. Each holder looks up its child views once in the
 * constructor and fills them in bind(). Because holders are reused across rows, each bind sets
 * every view it owns, either to the new value or to an explicit placeholder or hidden state. The
 * shared helpers bindTitle, bindRating, setImage and bindIcons live in the two abstract-chain base
 * holders and are reused by the subclasses.
 */
package de.mirorix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import de.mirorix.actions.AltitudeUtils;
import de.mirorix.actions.DateUtils2;
import de.mirorix.actions.FileNameUtil;
import de.mirorix.actions.RoundedBackgroundSpan;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.objects.Comment;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.Skiresort;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.views.PercentageView;

import com.outdooractive.framework.util.DisplayUtils;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.framework.text.TextFormatter;
import com.outdooractive.text.StringTemplate;

import java.util.Locale;

public final class ListItemViews {

    /**
     * Row kinds; each code equals the constant's declaration position, 0 through 8, so codes and
     * ordinals agree.
     */
    public enum ItemType {
        /** Ueberschrift */
        SECTION(0),
        /** Allgemeiner Tour/Poi */
        TOUR_OR_POI(1),
        /** Bergbahnen-Liste */
        SKI_RESORT(2),
        /** Schneebericht-Liste */
        SNOW_REPORT(3),
        /** Condition */
        CONDITION(4),
        /** Offer */
        OFFER(5),
        /** Comment */
        COMMENT(6),
        /** GeoGame */
        GEO_GAME(7),
        /** Event */
        EVENT(8);

        private int code;

        private ItemType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Number of constants, 9 here, which an adapter can report as its view type count.
         */
        public static int count() {
            return values().length;
        }

        public boolean isSection() {
            return (this == SECTION);
        }

        /**
         * Linear search over all constants. A code with no match, for example 42 or -1, falls back
         * to TOUR_OR_POI, so this never returns null.
         */
        public static ItemType fromCode(int code) {
            ItemType[] values = ItemType.values();
            for (ItemType value : values) {
                if (value.getCode() == code) {
                    return value;
                }
            }
            return TOUR_OR_POI;
        }

        /**
         * A ski resort becomes a snow report row or a ski resort row depending on showSnowreport.
         * An entry typed UNKNOWN is rendered as a section heading.
         */
        public static ItemType fromPoi(TourOrPoi poi, boolean showSnowreport) {
            if (poi == null || poi.getType() == null) {
                return TOUR_OR_POI;
            }
            switch (poi.getType()) {
                case SKIRESORT:
                    return showSnowreport ? SNOW_REPORT : SKI_RESORT;
                case CONDITION:
                    return CONDITION;
                case OFFER:
                    return OFFER;
                case EVENT:
                    return EVENT;
                case COMMENT:
                    return COMMENT;
                case GEOGAME:
                    return GEO_GAME;
                case UNKNOWN:
                    return SECTION;
            }
            // Any type not handled in the switch falls through to the generic row, as does a null
            // getType() result above.
            return TOUR_OR_POI;
        }
    }

    /**
     * Base holder for every row with a title view; the layout passed in must contain
     * R.id.listItemTitle.
     */
    private static abstract class TitledItemHolder extends SnippetViewHolder<TourOrPoi> {
        private TextView titleView;

        protected TitledItemHolder(int layout, Context context, ViewGroup parent) {
            super(layout, context, parent);
            titleView = (TextView) getViews().findView(R.id.listItemTitle);
        }

        /**
         * Passing false leaves the current max-lines setting as it is and does not reset it.
         */
        public SnippetViewHolder<TourOrPoi> limitLines(boolean limit) {
            if (limit) {
                titleView.setMaxLines(5);
            }
            return this;
        }

        /**
         * Helper method to bind the name of the poi to the title view. If this is a StageTour or
         * StageTourPart instance the title will get decorated with 'Etappentour' or 'Etappe'.
         */
        protected void bindTitle(TourOrPoi poi) {
            if (poi.isStageTour()) {
                // The prefix is upper-cased with a fixed English locale, so casing does not change
                // with the device language.
                bindStageTitle(poi, getString(R.string.Etappentour).toUpperCase(Locale.ENGLISH));
            } else if (poi.isStageTourPart()) {
                bindStageTitle(poi, getString(R.string.Etappe).toUpperCase(Locale.ENGLISH));
            } else {
                setTitleText(poi.getTitle());
            }
        }

        protected void setTitleText(String name) {
            titleView.setText(TextFormatter.format(name));
        }

        protected void setTitleIcon(int drawableRes) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        }

        /**
         * The rounded badge span covers only indices 0 to prefix.length(); a 6-character prefix
         * gets span [0, 6), and the space and the title after it keep the normal style.
         */
        private void bindStageTitle(TourOrPoi poi, String prefix) {
            SpannableString span = new SpannableString(prefix + " " + poi.getTitle());
            // Passes a dark grey colour, white, 0.5 and 5 dp converted to pixels for the current
            // display.
            span.setSpan(new RoundedBackgroundSpan(Color.parseColor("#333333"),
                            Color.WHITE, 0.5f, DisplayUtils.dpToPx(getContext(), 5.0F)), 0, prefix.length(),
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(span, TextView.BufferType.SPANNABLE);
        }

    }

    /**
     * Heading row; it binds only the title, so stage tours still get their badge here.
     */
    public static class SectionItemHolder extends TitledItemHolder {

        public SectionItemHolder(Context context, ViewGroup parent) {
            super(R.layout.list_item_section, context, parent);
        }

        @Override
        public void bind(TourOrPoi poi, int position) {
            bindTitle(poi);
        }
    }

    /**
     * Generic row with title, distance, rating, thumbnail and status icons; subclasses reuse it
     * with their own layouts.
     */
    public static class TourOrPoiItemHolder extends TitledItemHolder {
        private TextView distanceView;
        private ImageView iconView;
        private ImageView categoryIconView;
        private ImageView topIconView;
        private ImageView sourceIconView;
        private LinearLayout ratingLayout;
        private RatingBar ratingBar;
        private TextView ratingCountView;
        private ImageView offlineIconView;

        public TourOrPoiItemHolder(Context context, ViewGroup parent) {
            this(R.layout.list_item_tourorpoi, context, parent);
        }

        /**
         * Subclass layouts are searched with the same view ids, so each layout passed here needs
         * all of them.
         */
        protected TourOrPoiItemHolder(int layout, Context context, ViewGroup parent) {
            super(layout, context, parent);
            distanceView = (TextView) getViews().findView(R.id.listItemDistance);
            iconView = (ImageView) getViews().findView(R.id.listItemIcon);
            categoryIconView = (ImageView) getViews().findView(R.id.listItemCategoryIcon);
            topIconView = (ImageView) getViews().findView(R.id.listItemTopIcon);
            sourceIconView = (ImageView) getViews().findView(R.id.listItemSourceIcon);
            ratingLayout = (LinearLayout) getViews().findView(R.id.listItemRatingLayout);
            ratingBar = (RatingBar) getViews().findView(R.id.listItemRating);
            ratingCountView = (TextView) getViews().findView(R.id.listItemRatingCount);
            offlineIconView = (ImageView) getViews().findView(R.id.listItemImageViewOffline);
        }

        @Override
        public void bind(TourOrPoi poi, int position) {
            bindTitle(poi);
            setDistance(getDataManager().getTourFormatter().distanceText(poi));
            bindRating(poi);
            bindImage(poi);
        }

        /**
         * The rating block appears only when the entry supports comments and has a community
         * rating above 0. The count is wrapped in parentheses, so 12 ratings read "(12)". Any
         * other case hides the whole layout, stars and count together.
         */
        protected void bindRating(TourOrPoi poi) {
            if (poi.supportsComments() && poi.getCommunityRating() > 0) {
                ratingBar.setRating(poi.getCommunityRating());
                showText(ratingCountView, "(" + poi.getCommunityRatingCount() + ")");
                ratingLayout.setVisibility(View.VISIBLE);
            } else {
                hide(ratingLayout);
            }
        }

        protected void setDistance(String distance) {
            showText(distanceView, distance);
        }

        protected void bindImage(TourOrPoi poi) {
            setImage(poi.getImageId());
            bindIcons(poi);
        }

        protected void setImage(String imageId) {
            // Resets to the default picture first, so a reused row never keeps the previous
            // entry's image while loading or when imageId is null.
            iconView.setImageResource(R.drawable.default_image);
            if (imageId != null) {
                // A local file path is loaded directly; anything else is treated as an image id
                // and turned into a square thumbnail URL.
                if (FileNameUtil.isFilePath(imageId)) {
                    loadImage(imageId, iconView);
                } else {
                    ImageUrlBuilder builder = new ImageUrlBuilder(ImageUrlBuilder.ImageType.THUMB_SQUARE,
                            imageId);
                    loadImage(builder.getUrl(), iconView);
                }
            }
        }

        @SuppressLint("NewApi")
        protected void bindIcons(TourOrPoi poi) {
            // Category and source icons use INVISIBLE, so they keep their space; the offline
            // marker below uses GONE and frees it.
            if (poi.getIconName() != null) {
                categoryIconView.setVisibility(View.VISIBLE);
                loadImage(new ImageUrlBuilder(poi.getIconName()).getUrl(), categoryIconView);
            } else {
                categoryIconView.setVisibility(View.INVISIBLE);
            }

            if (poi.getFavicon() != null) {
                sourceIconView.setVisibility(View.VISIBLE);
                loadImage(new ImageUrlBuilder(ImageUrlBuilder.ImageType.SOURCE_ICON,
                                poi.getFavicon()).getUrl(), sourceIconView);
            } else {
                sourceIconView.setVisibility(View.INVISIBLE);
            }

            topIconView.setVisibility(poi.isTop() ? View.VISIBLE : View.INVISIBLE);

            if (poi.isSavedOffline()) {
                offlineIconView.setVisibility(View.VISIBLE);
                // Short-circuit order matters: getColorFilter() on ImageView exists only from
                // Jelly Bean on, and the SDK check keeps older devices from calling it. On newer
                // devices the tint is applied only while the view has no filter yet. That is also
                // why NewApi is suppressed above.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || offlineIconView.getColorFilter() == null) {
                    tintWithResource(offlineIconView, R.color.colorAccent);
                }
            } else {
                offlineIconView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Offer row; its layout adds a price block to the generic row.
     */
    public static class OfferItemHolder extends TourOrPoiItemHolder {

        private TextView priceView;
        private FrameLayout priceLayout;

        public OfferItemHolder(Context context, ViewGroup parent) {
            super(R.layout.list_item_offer, context, parent);
            priceView = (TextView) getViews().findView(R.id.listItemOfferPrice);
            priceLayout = (FrameLayout) getViews().findView(R.id.listItemOfferLayout);
        }

        @Override
        public void bind(TourOrPoi poi, int position) {
            bindTitle(poi);
            setDistance(getDataManager().getTourFormatter().distanceText(poi));
            // A null or empty price hides the whole price frame. Otherwise the text is the
            // R.string.ab string, a space, then the formatted price.
            if (StringUtils.isNotEmpty(poi.getPriceText())) {
                priceLayout.setVisibility(View.VISIBLE);
                showText(priceView, getString(R.string.ab).concat(" ").concat(
                        TextFormatter.format(poi.getPriceText()).toString()));
            } else {
                hide(priceLayout);
            }
            bindRating(poi);
            bindImage(poi);
        }
    }

    /**
     * Condition row; it shows no distance or rating, only title, description, inspection date and
     * image.
     */
    public static class ConditionItemHolder extends TourOrPoiItemHolder {

        private TextView riskView;
        private TextView shortDescriptionView;
        private TextView dateView;

        public ConditionItemHolder(Context context, ViewGroup parent) {
            super(R.layout.list_item_condition, context, parent);
            riskView = (TextView) getViews().findView(R.id.listItemRiskDescription);
            shortDescriptionView = (TextView) getViews().findView(R.id.listItemShortDescription);
            dateView = (TextView) getViews().findView(R.id.listItemDate);
        }

        @Override
        public void bind(TourOrPoi poi, int position) {
            bindTitle(poi);
            String riskDescription = poi.getRiskDescription();
            // The risk description wins when present. Otherwise the long text is used, then the
            // weather description, and the short description view is hidden only when all three
            // are null.
            if (riskDescription != null) {
                showFormattedText(riskView, riskDescription);
                hide(shortDescriptionView);
            } else {
                hide(riskView);
                String description = poi.getLongText();
                if (description == null) {
                    description = poi.getWeatherDescription();
                }
                if (description != null) {
                    showFormattedText(shortDescriptionView, description);
                } else {
                    hide(shortDescriptionView);
                }
            }
            // Converted to a German date string; a null result hides the date view.
            String dayOfInspection = DateUtils2.toGermanDate(poi.getDayOfInspection());
            if (dayOfInspection != null) {
                showText(dateView, dayOfInspection);
            } else {
                hide(dateView);
            }
            bindImage(poi);
        }
    }

    /**
     * Geo game row; it takes the title from the game and the distance, image and icons from the
     * game's related entry.
     */
    public static class GeoGameItemHolder extends TourOrPoiItemHolder {

        public GeoGameItemHolder(Context context, ViewGroup parent) {
            super(context, parent);
        }

        @Override
        public void bind(TourOrPoi poi, int position) {
            GeoGame geoGame = poi.getGeoGame();
            // When the entry carries no geo game, no view is bound.
            if (geoGame != null) {
                TourOrPoi ooi = geoGame.getRelatedOoi();
                setTitleText(geoGame.getTitle());
                setDistance(getDataManager().getTourFormatter().distanceText(ooi));
                setImage(ooi.getImageId());
                bindIcons(ooi);
            }
        }

    }

    /**
     * Comment row; it puts the comment text in the title slot and the related entry's title in the
     * distance slot. The rating and icons come from the related entry, while the image comes from
     * the comment itself.
     */
    public static class CommentItemHolder extends TourOrPoiItemHolder {

        public CommentItemHolder(Context context, ViewGroup parent) {
            super(context, parent);
        }

        @Override
        public void bind(TourOrPoi poi, int position) {
            Comment comment = poi.getComment();
            TourOrPoi ooi = comment.getRelatedOoi();
            setTitleText(comment.getDescription());
            setDistance(ooi.getTitle());
            bindRating(ooi);
            setImage(comment.getImageId());
            bindIcons(ooi);
        }

    }

    /**
     * Ski resort row; it adds slope length, open status, snow depth and weather to the generic
     * row.
     */
    public static class SkiResortItemHolder extends TourOrPoiItemHolder {

        private TextView depthOfSnowView;
        private TextView runwayDistanceView;
        private TextView weatherView;
        private ImageView weatherIconView;
        private PercentageView statusView;

        public SkiResortItemHolder(Context context, ViewGroup parent) {
            super(R.layout.list_item_skiresort, context, parent);
            depthOfSnowView = (TextView) getViews().findView(R.id.listItemDepthOfSnow);
            runwayDistanceView = (TextView) getViews().findView(R.id.listItemRunwayDistance);
            weatherView = (TextView) getViews().findView(R.id.listItemWeather);
            weatherIconView = (ImageView) getViews().findView(R.id.listItemWeatherIcon);
            statusView = (PercentageView) getViews().findView(R.id.listItemStatus);
        }

        @Override
        public void bind(TourOrPoi poi, int position) {
            // Each default value marks missing data. A slope length or lift total of 0, a snow
            // depth of -1, or a temperature of Integer.MAX_VALUE each lead to a placeholder below.
            // Any of these stays at its default when the resort or the matching sub-object is
            // null.
            boolean hasOpenedInfos = false;
            boolean opened = false;
            float runwayDistance = 0f;
            float souce = 0f;
            int depthOfSnow = -1;
            int temperature = Integer.MAX_VALUE;
            int weatherIconId = R.drawable.no_weather;
            Skiresort skiresort = poi.getSkiresort();
            if (skiresort != null) {
                hasOpenedInfos = skiresort.hasCurrentOpenedState();
                opened = skiresort.isOpened();
                Skiresort.General general = skiresort.getGeneral();
                if (general != null) {
                    runwayDistance = general.getLengthTotal();
                    souce = general.getLiftsTotal();
                }
                Skiresort.Snow snow = skiresort.getSnow();
                if (snow != null) {
                    depthOfSnow = snow.getSnowfallTotalTop();
                }
                Skiresort.Weather weather = skiresort.getWeather();
                if (weather != null) {
                    temperature = weather.getTemperature();
                    weatherIconId = weather.getDrawableId();
                }
            }
            bindTitle(poi);
            setDistance(getDataManager().getTourFormatter().distanceText(poi));
            // A total length of 0 counts as missing and shows the k_A_ string instead of a
            // formatted length.
            if (runwayDistance != 0) {
                showText(runwayDistanceView, getDataManager().getLengthFormatter().format(runwayDistance));
            } else {
                showTextResource(runwayDistanceView, R.string.k_A_);
            }
            // The background gradient has one colour pair when current open-state data exists and
            // another pair when it does not.
            if (hasOpenedInfos) {
                statusView.setNegativeBackground(PercentageView.createGradient(
                        AltitudeUtils.rgb(0.945, 0.773, 0.796),
                        AltitudeUtils.rgb(0.878, 0.788, 0.8)));
            } else {
                statusView.setNegativeBackground(PercentageView.createGradient(
                        AltitudeUtils.rgb(0.953, 0.929, 0.784),
                        AltitudeUtils.rgb(0.937, 0.875, 0.776)));
            }
            // hasOpenedInfos can only be true when skiresort was non-null, so the opened branch
            // can read the percentage. No data shows 0 with Keine_Angabe, and a closed resort
            // shows 0 with Geschlossen.
            if (!hasOpenedInfos) {
                statusView.setPercentage(0, getString(R.string.Keine_Angabe));
            } else if (opened) {
                statusView.setPercentage(skiresort.getSkiresortOpenedPercentage(), null);
            } else {
                statusView.setPercentage(0, getString(R.string.Geschlossen));
            }
            // The snow depth is shown only when both the depth and the lift total are known. A
            // depth of 120 with 0 lifts still shows k_A_.
            if (depthOfSnow != -1 && souce != 0) {
                showText(depthOfSnowView, getDataManager().getSnowFormatter().formatSnowHeight(depthOfSnow));
            } else {
                showTextResource(depthOfSnowView, R.string.k_A_);
            }
            // Always set, so a resort without weather data shows the no_weather drawable rather
            // than the previous row's icon.
            weatherIconView.setImageResource(weatherIconId);
            if (temperature != Integer.MAX_VALUE) {
                showText(weatherView, getDataManager().getTemperatureFormatter().format(temperature));
            } else {
                showTextResource(weatherView, R.string.k_A_);
            }
            bindRating(poi);
            bindImage(poi);
        }

    }

    /**
     * Snow report row; it extends the title-only base, so it has no distance, rating or thumbnail.
     * It reads the same sentinel defaults as the ski resort row.
     */
    public static class SnowReportItemHolder extends TitledItemHolder {

        private TextView snowfallTotalsView;
        private TextView lastSnowfallView;
        private TextView snowfallTopView;
        private TextView snowQualityView;
        private ImageView countryIconView;
        private TextView weatherView;
        private ImageView weatherIconView;

        public SnowReportItemHolder(Context context, ViewGroup parent) {
            super(R.layout.list_item_snowreport, context, parent);
            snowfallTotalsView = (TextView) getViews().findView(R.id.list_item_snowreport_snowfalltotals);
            lastSnowfallView = (TextView) getViews().findView(R.id.list_item_snowreport_lastsnowfall);
            snowfallTopView = (TextView) getViews().findView(R.id.list_item_snowreport_snowfalltop);
            snowQualityView = (TextView) getViews().findView(R.id.list_item_snowreport_snowquality);
            countryIconView = (ImageView) getViews().findView(R.id.list_item_snowreport_country);
            weatherView = (TextView) getViews().findView(R.id.list_item_snowreport_weather);
            weatherIconView = (ImageView) getViews().findView(R.id.list_item_snowreport_weather_icon);
        }

        @Override
        public void bind(TourOrPoi poi, int position) {
            boolean hasOpenedInfos = false;
            boolean opened = false;
            float souce = 0f;
            int snowfallTotalTop = -1;
            int snowfallTotalBase = -1;
            int snowfallTop = -1;
            String lastSnowfall = null;
            String snowQuality = null;
            int temperature = Integer.MAX_VALUE;
            int weatherIconId = R.drawable.no_weather;
            Skiresort skiresort = poi.getSkiresort();
            if (skiresort != null) {
                hasOpenedInfos = skiresort.hasCurrentOpenedState();
                opened = skiresort.isOpened();
                Skiresort.General general = skiresort.getGeneral();
                if (general != null) {
                    souce = general.getLiftsTotal();
                }
                Skiresort.Snow snow = skiresort.getSnow();
                if (snow != null) {
                    snowfallTotalTop = snow.getSnowfallTotalTop();
                    snowfallTotalBase = snow.getSnowfallTotalBase();
                    snowfallTop = snow.getSnowfallTop();
                    lastSnowfall = DateUtils2.toGermanDate(snow.getLastSnowfall());
                    snowQuality = snow.getSnowQualityTop();
                }
                Skiresort.Weather weather = skiresort.getWeather();
                if (weather != null) {
                    temperature = weather.getTemperature();
                    weatherIconId = weather.getDrawableId();
                }
            }
            bindTitle(poi);
            // setTitleIcon(0) clears the compound drawable, so a reused row drops an open or
            // closed icon it showed before.
            if (hasOpenedInfos) {
                setTitleIcon(opened ? R.drawable.btn_offen : R.drawable.btn_geschlossen);
            } else {
                setTitleIcon(0);
            }
            // Each total falls back to k_A_ on its own. With top 150 and base -1 (and a non-zero
            // lift total), the first line shows the formatted 150 and the second line shows k_A_.
            String snowfallTotalTopStr = snowfallTotalTop != -1 && souce != 0 ?
                    getDataManager().getSnowFormatter().formatSnowHeight(snowfallTotalTop) : getString(R.string.k_A_);
            String snowfallTotalBaseStr = snowfallTotalBase != -1 && souce != 0 ?
                    getDataManager().getSnowFormatter().formatSnowHeight(snowfallTotalBase) : getString(R.string.k_A_);
            // Two lines, the R.string.Berg label with the top value, then the R.string.Tal label
            // with the base value.
            showText(snowfallTotalsView, String.format(Locale.getDefault(), "%s: %s\n%s: %s",
                    getString(R.string.Berg), snowfallTotalTopStr,
                    getString(R.string.Tal), snowfallTotalBaseStr));
            if (lastSnowfall != null) {
                showText(lastSnowfallView, lastSnowfall);
            } else {
                showTextResource(lastSnowfallView, R.string.Keine_Angabe);
            }
            // Like the totals, this needs a non-zero lift total as well as a known value, and uses
            // Keine_Angabe rather than k_A_.
            if (snowfallTop != -1 && souce != 0) {
                showText(snowfallTopView, getDataManager().getSnowFormatter().formatSnowHeight(snowfallTop));
            } else {
                showTextResource(snowfallTopView, R.string.Keine_Angabe);
            }
            if (snowQuality != null) {
                showText(snowQualityView, snowQuality);
            } else {
                showTextResource(snowQualityView, R.string.Keine_Angabe);
            }
            // A drawable id of 0 means no flag; the view is made invisible but keeps its space.
            int countryIconId = poi.getCountryDrawableId();
            if (countryIconId != 0) {
                countryIconView.setVisibility(View.VISIBLE);
                countryIconView.setImageResource(countryIconId);
            } else {
                countryIconView.setVisibility(View.INVISIBLE);
            }
            weatherIconView.setImageResource(weatherIconId);
            if (temperature != Integer.MAX_VALUE) {
                showText(weatherView, getDataManager().getTemperatureFormatter().format(temperature));
            } else {
                showTextResource(weatherView, R.string.k_A_);
            }
        }

    }

    /**
     * Event row with location, next date, further dates, a registration hint and the organizer.
     */
    public static class EventItemHolder extends TourOrPoiItemHolder {

        private TextView locationView;
        private TextView nextDateView;
        private TextView followingDatesView;
        private TextView appointmentView;
        private TextView organizerView;

        public EventItemHolder(Context context, ViewGroup parent) {
            super(R.layout.list_item_event, context, parent);
            locationView = (TextView) getViews().findView(R.id.listItemLocation);
            nextDateView = (TextView) getViews().findView(R.id.listItemNextDate);
            followingDatesView = (TextView) getViews().findView(R.id.listItemFollowingDates);
            appointmentView = (TextView) getViews().findView(R.id.listItemAppointment);
            organizerView = (TextView) getViews().findView(R.id.listItemOrganizer);
        }

        @Override
        public void bind(TourOrPoi poi, int position) {
            bindTitle(poi);
            String location = getDataManager().getTourFormatter().locationText(poi);
            if (StringUtils.isNotEmpty(location)) {
                showText(locationView, location);
            } else {
                // Empty location, missing next dates and empty further dates all use INVISIBLE, so
                // the row height stays the same. The registration hint uses GONE instead.
                locationView.setVisibility(View.INVISIBLE);
            }
            if (poi.hasNextDates()) {
                showFormattedText(nextDateView, getDataManager().getTourFormatter().nextDateText(poi));
            } else {
                nextDateView.setVisibility(View.INVISIBLE);
            }
            String followingDates = getDataManager().getTourFormatter().extraDatesText(poi);
            // The text is set even when empty, so a reused row does not keep the old dates behind
            // the hidden view.
            followingDatesView.setText(followingDates);
            followingDatesView.setVisibility(
                    StringUtils.isNotEmpty(followingDates) ? View.VISIBLE : View.INVISIBLE);
            appointmentView.setVisibility(poi.registrationRequired() ? View.VISIBLE : View.GONE);
            // A missing organizer or an empty organizer name both fall back to R.string.unbekannt
            // before going into the Veranstalter_X template.
            String organizerName = poi.getOrganizer() != null ?
                    poi.getOrganizer().getName() : null;
            if (!StringUtils.isNotEmpty(organizerName)) {
                organizerName = getString(R.string.unbekannt);
            }
            organizerView.setText(StringTemplate.from(getContext(), R.string.Veranstalter_X)
                    .put(organizerName).format());
            bindRating(poi);
            bindImage(poi);
        }

    }

}
