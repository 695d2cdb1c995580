package de.mirorix.format;

import android.content.Context;
import android.location.Location;
import android.text.format.Formatter;

import com.outdooractive.compass.DirectionProvider;
import com.outdooractive.formatting.CoordinateText;
import com.outdooractive.formatting.ElevationFormatter;
import com.outdooractive.formatting.LengthFormatter;
import com.outdooractive.geo.Address;
import com.outdooractive.geo.Coordinate;
import com.outdooractive.measurement.MeasurementUnit;
import com.outdooractive.units.TemperatureFormatter;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.comparators.InfoProvider;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.objects.Region;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.maps.RouteInfo;
import de.mirorix.routing.Route2;

import java.util.Locale;

/**
 * The app's formatters and text providers, created once per process with the application context
 * and the user's unit settings.
 */
public class AppServices {

    /**
     * Created on the first call and kept for the rest of the process.
     */
    private static AppServices instance;

    private final Context context;
    /**
     * Only these helpers are shared by all callers; the unit-dependent formatters are built anew
     * on each call.
     */
    private final ValueFormatter formatter = new ValueFormatter();
    private final AddressFormatter addressFormatter = new AddressFormatter();
    private final LocationNames locationNames = new LocationNames();
    private final DirectionProvider directionProvider = new DirectionProvider();
    private final DirectionFormatter directionFormatter = new DirectionFormatter();

    private AppServices(Context context) {
        // The application context is kept because this instance outlives every activity. The
        // passed context is used only if no application context exists.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Synchronized so that two threads cannot create two instances. After the first call, the
     * context argument is ignored.
     */
    public static synchronized AppServices getInstance(Context context) {
        if (instance == null) {
            instance = new AppServices(context);
        }
        return instance;
    }

    public static AppServices get(Context context) {
        return getInstance(context);
    }

    public static AppServices from(Context context) {
        return getInstance(context);
    }

    // The unit formatters are built on each call, so a changed unit setting shows at once.

    public LengthFormatter getLengthFormatter() {
        return new LengthFormatter(context);
    }

    /**
     * Lengths in their short form, e.g. for a watch display.
     */
    public LengthFormatter getShortDistanceFormatter() {
        // Every format call returns the short form.
        return new LengthFormatter(context) {
            @Override
            public String format(double metres) {
                return formatShort(metres);
            }
        };
    }

    public ObjectDistanceFormatter getDistanceFormatter() {
        return new ObjectDistanceFormatter();
    }

    /**
     * Distances in metres, and the approximate distance of an object from the user's position.
     */
    public class ObjectDistanceFormatter extends com.outdooractive.formatter.DistanceFormatter {

        /**
         * Uses the context of the enclosing AppServices.
         */
        ObjectDistanceFormatter() {
            super(context);
        }

        public String format(TourOrPoi tourOrPoi) {
            return getTourFormatter().distanceText(tourOrPoi);
        }
    }

    /**
     * Distances scaled to a fitting unit, navigation texts, and the values of the weather
     * forecast.
     */
    public UnitFormatter getUnitFormatter() {
        // The distance unit is read from the settings each time this is called.
        return new UnitFormatter(context, AppSettings.getInstance().getDistanceUnit());
    }

    public ElevationFormatter getElevationFormatter() {
        return new ElevationFormatter(context);
    }

    public ElevationFormatter getAltitudeFormatter() {
        return getElevationFormatter();
    }

    public TemperatureFormatter getTemperatureFormatter() {
        return new TemperatureFormatter(context);
    }

    public TimeFormatter getTimeFormatter() {
        return TimeFormatter.create(context);
    }

    public PoiTextFormatter getTourFormatter() {
        return PoiTextFormatter.create(context);
    }

    public RouteFormatter getRouteFormatter() {
        return new RouteFormatter();
    }

    public SpeedFormatter getSpeedFormatter() {
        // The unit setting is read on each call, like the other imperial-aware formatters.
        return new SpeedFormatter(isImperial(AppSettings.getInstance().getDistanceUnit()));
    }

    public SnowFormatter getSnowFormatter() {
        return new SnowFormatter(isImperial(AppSettings.getInstance().getDistanceUnit()));
    }

    public SnowFormatter getSnowHeightFormat() {
        return getSnowFormatter();
    }

    public AreaFormat getAreaFormat() {
        return new AreaFormat(isImperial(AppSettings.getInstance().getDistanceUnit()));
    }

    public WindFormatter getWindFormatter() {
        return new WindFormatter(isImperial(AppSettings.getInstance().getDistanceUnit()));
    }

    public DistanceFormat getDistanceFormat() {
        return new DistanceFormat(getLengthFormatter());
    }

    public CoordinateFormat getCoordinateFormat() {
        return new CoordinateFormat();
    }

    public CoordinateFormat getCoordinateFormatter() {
        return new CoordinateFormat();
    }

    public LocationFormatter getLocationFormatter() {
        return new LocationFormatter();
    }

    public TemperatureFormatter temperature() {
        return getTemperatureFormatter();
    }

    public AltitudeFormat altitude() {
        return new AltitudeFormat(getElevationFormatter());
    }

    public DistanceFormat distance() {
        return getDistanceFormat();
    }

    public DirectionFormatter getDirectionFormatter() {
        return directionFormatter;
    }

    public DirectionProvider getDirectionProvider() {
        return directionProvider;
    }

    public AddressFormatter getAddressFormatter() {
        return addressFormatter;
    }

    public AddressFormatter getWaypointFormatter() {
        return addressFormatter;
    }

    public GpxWaypointFormatter getGpxWaypointFormatter() {
        return new GpxWaypointFormatter();
    }

    public InfoProvider getInfoProvider() {
        return new InfoProvider(context);
    }

    public InfoProvider getWeatherInfoProvider() {
        return new InfoProvider(context);
    }

    public LocationResolver getLocationResolver() {
        return new LocationResolver();
    }

    public DistanceHelper getDistanceHelper() {
        return new DistanceHelper();
    }

    public LocationNames getLocationNames() {
        return locationNames;
    }

    public ValueFormatter getFormatter() {
        return formatter;
    }

    public ValueFormatter formatter() {
        return formatter;
    }

    /**
     * A byte count formatter to which amounts are added one by one.
     */
    public SizeText sizeFormatter() {
        return new SizeText();
    }

    private boolean isImperial(MeasurementUnit unit) {
        // DEFAULT follows the country of the device locale: imperial for US, LR and MM, and metric
        // for every other country, including an empty one.
        if (unit == MeasurementUnit.DEFAULT) {
            String country = Locale.getDefault().getCountry();
            return "US".equals(country) || "LR".equals(country) || "MM".equals(country);
        }
        return unit == MeasurementUnit.IMPERIAL;
    }

    // ##############################
    // # formatters
    // ##############################

    /**
     * Byte counts and elevations as short texts, and the summary texts of an object for lists.
     */
    public class ValueFormatter {

        public String formatDistance(TourOrPoi tourOrPoi) {
            return getTourFormatter().distanceText(tourOrPoi);
        }

        /**
         * Distance, duration, difficulty and ascent of a tour, joined by the separator.
         */
        public String formatTourFacts(TourOrPoi tourOrPoi, String separator) {
            return getTourFormatter().summaryLine(tourOrPoi, separator);
        }

        public String formatLocation(TourOrPoi tourOrPoi) {
            return getTourFormatter().locationText(tourOrPoi);
        }

        public String formatNextDate(TourOrPoi tourOrPoi) {
            return getTourFormatter().nextDateText(tourOrPoi);
        }

        /**
         * How many further dates an event has, or "" with only one.
         */
        public String formatNextDateDetails(TourOrPoi tourOrPoi) {
            return getTourFormatter().extraDatesText(tourOrPoi);
        }

        public ByteText bytes(long bytes) {
            return new ByteText(bytes);
        }

        public ByteText formatFileSize(long bytes) {
            return new ByteText(bytes);
        }

        public String formatElevation(double metres) {
            return getElevationFormatter().format(metres);
        }
    }

    /**
     * A byte count, optionally out of a total: "1.2 MB" or "1.2 MB / 4.0 MB".
     */
    public class ByteText {
        private final long bytes;
        /**
         * -1 means no total. of(0) still shows a total of zero.
         */
        private long total = -1;

        ByteText(long bytes) {
            this.bytes = bytes;
        }

        /**
         * Changes this instance and returns it, so calls can be chained.
         */
        public ByteText of(long total) {
            this.total = total;
            return this;
        }

        public String format() {
            String text = Formatter.formatFileSize(context, bytes);
            return total >= 0 ? text + " / " + Formatter.formatFileSize(context, total) : text;
        }

        public String text() {
            return format();
        }

        @Override
        public String toString() {
            return format();
        }
    }

    /**
     * Byte counts joined as "done / total".
     */
    public class SizeText {
        private final StringBuilder text = new StringBuilder();

        public SizeText add(long bytes) {
            // The separator goes only between entries; with no entries, format returns "".
            if (text.length() > 0) {
                text.append(" / ");
            }
            text.append(Formatter.formatFileSize(context, bytes));
            return this;
        }

        public String format() {
            return text.toString();
        }
    }

    /**
     * The texts of a route: those of the routing service's answers, and those of a planned
     * route (length and way points).
     */
    public class RouteFormatter {
        /**
         * Built once for each RouteFormatter; getRouteFormatter returns a new one on each call.
         */
        private final RoutingTextFormatter texts = RoutingTextFormatter.create(context);

        public String formatRouteDistance(RouteInfo info) {
            return texts.formatRouteDistance(info);
        }

        public String formatRouteDuration(RouteInfo info) {
            return texts.formatRouteDuration(info);
        }

        public String formatWaypointCount(int count) {
            return texts.formatWaypointCount(count);
        }

        /**
         * The route's length, e.g. "Strecke: 12.4 km".
         */
        public String formatSummary(Route2 route) {
            return context.getString(R.string.Strecke__) + " " + getLengthFormatter().format(route.getRoute().getLength());
        }

        /**
         * The number of the route's way points.
         */
        public String formatDetails(Route2 route) {
            return texts.formatWaypointCount(route.getRoute().getWaypoints().size());
        }

        /**
         * The label of the map button with the route's length, e.g. "Karte (12 km)".
         */
        public String formatMapButtonLabel(Route2 route) {
            return context.getString(R.string.Karte) + " (" + getLengthFormatter().formatShort(route.getRoute().getLength()) + ")";
        }
    }

    /**
     * Speeds given in km/h, shown in km/h or mph, or as pace (time per kilometre or mile).
     */
    public static class SpeedFormatter {
        private final boolean imperial;

        SpeedFormatter(boolean imperial) {
            this.imperial = imperial;
        }

        public String format(double kilometresPerHour) {
            return formatLengthPerTime(kilometresPerHour);
        }

        public String formatLengthPerTime(double kilometresPerHour) {
            // 1.609344 km make a mile, so 16.09344 km/h shows as "10.0 mph".
            return imperial
                    ? String.format(Locale.getDefault(), "%.1f mph", kilometresPerHour / 1.609344)
                    : String.format(Locale.getDefault(), "%.1f km/h", kilometresPerHour);
        }

        /**
         * The pace, e.g. "12:30 min/km"; "-" while standing still.
         */
        public String formatTimePerLength(double kilometresPerHour) {
            double perUnit = imperial ? kilometresPerHour / 1.609344 : kilometresPerHour;
            // Zero or negative speed has no pace, and dividing by it is avoided.
            if (perUnit <= 0) {
                return "-";
            }
            // Seconds per km or per mile: 12 km/h gives 3600 / 12 = 300 s, shown as "5:00 min/km".
            long seconds = Math.round(3600.0 / perUnit);
            return String.format(Locale.getDefault(), "%d:%02d min/%s", seconds / 60, seconds % 60, imperial ? "mi" : "km");
        }
    }

    /**
     * Snow heights given in centimetres, shown in cm or inches.
     */
    public static class SnowFormatter {
        private final boolean imperial;

        SnowFormatter(boolean imperial) {
            this.imperial = imperial;
        }

        public String format(double centimetres) {
            return formatSnowHeight(centimetres);
        }

        public String formatSnowHeight(double centimetres) {
            // 2.54 cm make an inch, so 30 cm shows as "12 in" (11.8 rounded).
            return imperial
                    ? String.format(Locale.getDefault(), "%d in", Math.round(centimetres / 2.54))
                    : String.format(Locale.getDefault(), "%d cm", Math.round(centimetres));
        }
    }

    /**
     * A compass heading as its direction name, e.g. "NE".
     */
    public class DirectionFormatter {
        public String format(double degrees) {
            // Headings are wrapped into 0..360, so -90 becomes 270. The rounding comes after the
            // wrap, so values from 359.5 up arrive as 360.
            int normalized = (int) Math.round(((degrees % 360) + 360) % 360);
            return directionProvider.getDirectionName(normalized);
        }
    }

    /**
     * An address as one line (street, postal code and town), or its coordinates when it has none.
     */
    public static class AddressFormatter {

        public String format(Address address) {
            return format(address, ", ");
        }

        public String format(Address address, String separator) {
            if (address == null) {
                return "";
            }
            String line = address.getAddressLine();
            // Without an address line the address is shown as its coordinates.
            if (line == null) {
                return coordinates(address.getLatitude(), address.getLongitude());
            }
            // The address line's own ", " separators are replaced by the given one.
            return line.replace(", ", separator);
        }

        public String formatAddress(Address address) {
            return format(address);
        }
    }

    /**
     * The distance formats of this app plus the values of the weather forecast: plain values
     * with at most one decimal, temperature with precipitation, and snowfall.
     */
    public class UnitFormatter extends DistanceFormatter {

        UnitFormatter(Context context, MeasurementUnit unit) {
            super(context, Locale.getDefault(), unit);
        }

        public String format(double value) {
            // Whole values drop the decimals: 3.0 shows as "3" and 0.5 as "0.5".
            return value == Math.rint(value)
                    ? String.format(Locale.getDefault(), "%d", (long) value)
                    : String.format(Locale.getDefault(), "%.1f", value);
        }

        /**
         * A forecast line, e.g. "12 °C, 0.5 mm".
         */
        public String format(double temperature, double precipitation) {
            return getTemperatureFormatter().format(temperature) + ", " + format(precipitation) + " mm";
        }

        public String formatMeasurement(float value) {
            return format((double) value);
        }

        public String formatSnowfall(double centimetres) {
            return getSnowFormatter().formatSnowHeight(centimetres);
        }
    }

    /**
     * Wind speeds given in km/h, shown in km/h or mph.
     */
    public static class WindFormatter {
        private final boolean imperial;

        WindFormatter(boolean imperial) {
            this.imperial = imperial;
        }

        public String formatWind(double kilometresPerHour) {
            // Rounded to whole units: 16 km/h shows as "10 mph".
            return imperial
                    ? String.format(Locale.getDefault(), "%d mph", Math.round(kilometresPerHour / 1.609344))
                    : String.format(Locale.getDefault(), "%d km/h", Math.round(kilometresPerHour));
        }
    }

    /**
     * Areas given in hectares, shown in ha or acres.
     */
    public static class AreaFormat {
        private final boolean imperial;

        AreaFormat(boolean imperial) {
            this.imperial = imperial;
        }

        public String format(double hectares) {
            // 1 ha is 2.4710538 acres, so 1000 ha shows as "2,471 ac"; the grouping separator
            // follows the device locale.
            return imperial
                    ? String.format(Locale.getDefault(), "%,.0f ac", hectares * 2.4710538)
                    : String.format(Locale.getDefault(), "%,.0f ha", hectares);
        }
    }

    /**
     * Altitudes, alone or as a range such as "800 m - 1,900 m".
     */
    public static class AltitudeFormat {
        private final ElevationFormatter elevationFormatter;

        AltitudeFormat(ElevationFormatter elevationFormatter) {
            this.elevationFormatter = elevationFormatter;
        }

        public String format(double metres) {
            return elevationFormatter.format(metres);
        }

        public String formatRange(double lowest, double highest) {
            return elevationFormatter.format(lowest) + " - " + elevationFormatter.format(highest);
        }
    }

    /**
     * Distances, and view ranges that grow in whole kilometres.
     */
    public class DistanceFormat {
        private final LengthFormatter lengthFormatter;

        DistanceFormat(LengthFormatter lengthFormatter) {
            this.lengthFormatter = lengthFormatter;
        }

        public String format(double metres) {
            return lengthFormatter.format(metres);
        }

        /**
         * A range in metres, rounded to whole kilometres from one kilometre on.
         */
        public String formatRange(double metres) {
            // 1499 m shows as 1000 m and 1500 m as 2000 m; ranges under 1000 m stay as they are.
            return lengthFormatter.format(metres >= 1000 ? Math.round(metres / 1000.0) * 1000.0 : metres);
        }

        /**
         * The distance of the object from the user's position.
         */
        public String formatDistanceTo(TourOrPoi tourOrPoi) {
            return getTourFormatter().userDistanceText(tourOrPoi);
        }
    }

    /**
     * Positions as text and as coordinates.
     */
    public static class CoordinateFormat {

        public CoordinateText format(double latitude, double longitude) {
            // Locale.ENGLISH keeps the decimal point whatever the device locale. A value of
            // exactly 0 counts as N or E.
            return new CoordinateText(String.format(Locale.ENGLISH, "%.5f° %s", Math.abs(latitude), latitude >= 0 ? "N" : "S"),
                    String.format(Locale.ENGLISH, "%.5f° %s", Math.abs(longitude), longitude >= 0 ? "E" : "W"));
        }

        /** The position of a fix on one line, e.g. "47.57890° N 10.98765° E". */
        public String format(Location location) {
            return format(location.getLatitude(), location.getLongitude()).toString();
        }

        public Coordinate toCoordinate(double latitude, double longitude) {
            return new Coordinate(latitude, longitude);
        }
    }

    /**
     * A GPS fix as text: the position, and its accuracy when known.
     */
    public static class LocationFormatter {

        public String format(Location location) {
            if (location == null) {
                return "";
            }
            String text = coordinates(location.getLatitude(), location.getLongitude());
            // The accuracy is rounded to whole metres and shown only when the fix reports one.
            return location.hasAccuracy()
                    ? text + String.format(Locale.getDefault(), " (± %d m)", Math.round(location.getAccuracy()))
                    : text;
        }
    }

    /**
     * Names the region of a location id from the region tree.
     */
    public class LocationResolver {

        /**
         * The region's name, or the id itself when the region tree does not know it.
         */
        public String getName(String regionId) {
            // Looks the id up in the offline region tree on each call. A null id returns null.
            Region region = regionId != null ? OfflineDataManager.getInstance(context).getUpdater().findRegionById(regionId) : null;
            return region != null && region.getName() != null ? region.getName() : regionId;
        }
    }

    /**
     * The distance of an object from the user's position as text.
     */
    public class DistanceHelper {

        public String getDistanceFrom(TourOrPoi tourOrPoi) {
            return getTourFormatter().userDistanceText(tourOrPoi);
        }
    }

    /**
     * A recorded waypoint by its title, or by its position when it has none.
     */
    public static class GpxWaypointFormatter {
        public String format(GPXWaypoint waypoint) {
            String title = waypoint.getTitle();
            // A title of only whitespace counts as no title.
            return title != null && title.trim().length() > 0 ? title : coordinates(waypoint.getLatitude(), waypoint.getLongitude());
        }
    }

    /**
     * The name of a place for a position; without an address it is the position itself.
     */
    public static class LocationNames {

        public LocationName resolve(double latitude, double longitude) {
            // Always the coordinates; no address lookup happens here.
            return new LocationName(coordinates(latitude, longitude));
        }
    }

    public static class LocationName {
        private final String name;

        LocationName(String name) {
            this.name = name;
        }

        public String get() {
            return name;
        }
    }

    /**
     * Five decimals come to about one metre; Locale.ENGLISH keeps the decimal point.
     */
    static String coordinates(double latitude, double longitude) {
        return String.format(Locale.ENGLISH, "%.5f° %s, %.5f° %s", Math.abs(latitude), latitude >= 0 ? "N" : "S",
                Math.abs(longitude), longitude >= 0 ? "E" : "W");
    }
}
