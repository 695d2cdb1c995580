/*
 * Models an avalanche bulletin as a report with a status and a list of regions, where each region
 * holds a point geometry, a detailed report and an optional danger overview. Region dates and
 * danger values come from the overview when one exists and otherwise from the report's meta data.
 * Danger strings are parsed to integers, with -1 meaning unknown, and are encoded into an
 * "avalancheTriangle" URI for marker icons. Report groups its dangers by begin time and lays out a
 * five-slot danger history. All nested classes are non-static, so each instance needs an enclosing
 * AvalancheReport.
 */
package de.mirorix.objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.outdooractive.config.TileCacheConfig;

import de.mirorix.actions.DateUtils2;
import de.mirorix.actions.GeoUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.comparators.InfoProvider;
import de.mirorix.comparators.NameComparator;
import de.mirorix.framework.OAModel;
import de.mirorix.image.MarkerIconCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@OAModel
public class AvalancheReport {

    private String status;

    private List<AvalancheRegion> regions;

    public String getStatus() { return status; }

    public List<AvalancheRegion> getRegions() { return regions; }

    /**
     * Only a non-null region list counts; an empty list is still valid, and status is not checked.
     */
    public boolean isValid() { return regions != null; }

    @OAModel
    public class AvalancheRegion implements NameComparator.Named, InfoProvider.InfoProviderListener {

        private String id;

        private String name;

        private Report report;

        private String geometry;

        private String jsonGeometry;

        private DangerOverview dangerOverview;

        public String getId() { return id; }

        @Override
        public String getName() { return name; }

        /**
         * Returns an empty string instead of null when the report, its meta or the source name is
         * missing, unlike getSourceUrl, which passes null through.
         */
        public String getSourceName() {
            String sourceName = (report != null && report.getMeta() != null) ?
                    report.getMeta().getSourceName() : null;
            return sourceName != null ? sourceName : "";
        }

        public String getSourceUrl() {
            return report != null && report.getMeta() != null ? report.getMeta().getSourceUrl() : null;
        }

        public Report getReport() { return report; }

        /**
         * Returns null when the start time is 0, which getFromDateMillis yields when there is
         * neither an overview nor a report.
         */
        public String getDateString() {
            long fromTime = getFromDateMillis();
            return fromTime > 0 ? DateUtils2.formatDate(fromTime) : null;
        }

        /**
         * A report counts as out of date more than five days after its start. With no overview and
         * no report the start is 0, so this is then always true.
         */
        public boolean reportOutOfDate() {
            return System.currentTimeMillis() > getFromDateMillis() + TileCacheConfig.getInstance().daysToMillis(5.0);
        }

        /**
         * This is not the inverse of reportOutOfDate. A region past its end time but within five
         * days of its start is neither up to date nor out of date.
         */
        public boolean reportUpToDate() {
            return System.currentTimeMillis() < getToDateMillis();
        }

        /**
         * An overview takes precedence even when its date is null: the result is then 0, with no
         * fallback to the report.
         */
        public long getFromDateMillis() {
            return hasDangerOverview() ? dangerOverview.getFromDateMillis() :
                    report != null ? report.getValidFromMillis() : 0;
        }

        public long getToDateMillis() {
            return hasDangerOverview() ? dangerOverview.getToDateMillis() :
                    report != null ? report.getValidToMillis() : 0;
        }

        /**
         * Parses the geometry string on every call, as do getLatitude and getLongitude.
         */
        public boolean hasGeometry() { return getGeometryLatLng() != null; }

        public boolean hasJsonGeometry() {
            return hasGeometry() && getJsonGeometry() != null;
        }

        /**
         * Low and high values count as details when both are present, even if they are not
         * numeric. Otherwise the all-day value must parse, so "?" or a missing value means no
         * details.
         */
        public boolean hasDetails() {
            if (getLowDanger() != null && getHighDanger() != null) {
                return true;
            }
            return tryParseDanger(getOverallDanger()) != -1;
        }

        public String getImageUri() {
            String low = getLowDanger();
            String high = getHighDanger();

            int iconSize = Math.round(MarkerIconCache.getIconSize() * 1.25f);
            if (low != null && high != null) {
                return String.format(Locale.GERMAN, "avalancheTriangle://%d/%d/%d/%d", iconSize, iconSize,
                        tryParseDanger(low), tryParseDanger(high));
            }
            String overall = getOverallDanger();
            return String.format(Locale.GERMAN, "avalancheTriangle://%d/%d/%d", iconSize, iconSize,
                    tryParseDanger(overall));
        }

        public String getGeometry() { return geometry; }

        public LatLng getGeometryLatLng() {
            return geometry != null ? GeoUtils.parseLatLng(geometry) : null;
        }

        /**
         * Falls back to 0.0 for a missing or unparsable geometry, so callers should use
         * hasGeometry to tell that case apart from a real zero coordinate.
         */
        @Override public double getLongitude() {
            LatLng latLng = getGeometryLatLng();
            return latLng != null ? latLng.longitude : 0.0;
        }

        @Override public double getLatitude() {
            LatLng latLng = getGeometryLatLng();
            return latLng != null ? latLng.latitude : 0.0;
        }

        public String getJsonGeometry() { return jsonGeometry; }

        public void setGeometry(String geometry) {
            this.geometry = geometry;
        }

        private String getLowDanger() { return hasDangerOverview() ? dangerOverview.getLow() : null; }

        private String getHighDanger() { return hasDangerOverview() ? dangerOverview.getHigh() : null; }

        private String getOverallDanger() { return hasDangerOverview() ? dangerOverview.getAllDay() : null; }

        private boolean hasDangerOverview() {
            return dangerOverview != null;
        }

        /**
         * Null and "?" give -1 quietly. Any other non-numeric string prints a stack trace and also
         * gives -1.
         */
        private int tryParseDanger(String value) {
            int danger = -1;
            if (value != null && !value.equals("?")) {
                try {
                    danger = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return danger;
        }
    }

    @OAModel
    public class Report {

        private Meta meta;

        private List<Danger> dangers;

        private List<History> history;

        private Details details;

        public boolean hasDangers() { return dangers != null; }

        /**
         * Sorts the dangers field itself in place by begin-time string, then buckets the dangers
         * into a TreeMap keyed by begin time. Keys therefore iterate in string order, and each
         * bucket keeps the sorted order. Whole-day dangers and dangers without a time share the ""
         * key, which sorts first. If dangers is null, the result is an empty map.
         */
        public Map<String, List<Danger>> getDangerMap() {
            Map<String, List<Danger>> dangerMap = new TreeMap<>();
            if (hasDangers()) {
                List<Danger> dangerList = dangers;
                // The raw comparator casts each element to Danger. compareTo never sees null,
                // because getBeginTime substitutes an empty string.
                Collections.sort(dangerList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareBeginTimes((Danger) o1, (Danger) o2);
                    }

                    public int compareBeginTimes(Danger o1, Danger o2) {
                        return o1.getBeginTime().compareTo(o2.getBeginTime());
                    }
                });
                for (Danger daylyReport : dangerList) {
                    if (dangerMap.containsKey(daylyReport.getBeginTime())) {
                        dangerMap.get(daylyReport.getBeginTime()).add(daylyReport);
                    } else {
                        List<Danger> dangerReports = new ArrayList<>();
                        dangerReports.add(daylyReport);
                        dangerMap.put(daylyReport.getBeginTime(), dangerReports);
                    }
                }
            }
            return dangerMap;
        }

        /**
         * Always returns five entries. The offset is DateUtils2.daysBetween clamped at 0, and slot
         * i reads history[i - offset]; slots before the offset or past the end of the history get
         * "0". For example, offset 2 with levels [a,b,c,d] gives ["0","0",a,b,c]. History must be
         * non-null unless the offset is five or more.
         */
        public String[] getHistoryStringArray(long fromTime, long toTime) {
            int validOffset = Math.max(0, DateUtils2.daysBetween(fromTime, toTime));
            String[] historyStringArray = new String[5];
            for (int i = 0; i < historyStringArray.length; i++) {
                int historyIndex  = i - validOffset;
                int danger = 0;
                if (historyIndex >= 0 && historyIndex < getHistory().size()) {
                    History historyEntry = getHistory().get(historyIndex);
                    if (historyEntry != null) {
                        danger = historyEntry.getDangerLevel();
                    }
                }
                historyStringArray[i] = Integer.toString(danger);
            }
            return historyStringArray;
        }

        public List<History> getHistory() { return history; }

        public Details getDetails() { return details; }

        public Meta getMeta() { return meta; }

        public long getCreatedMillis() {
            return meta != null ? meta.getCreatedMillis() : 0;
        }

        /**
         * One millisecond past the meta start; 0 without meta, which getDateString treats as no
         * date.
         */
        public long getValidFromMillis() {
            return meta != null ? meta.getValidFromMillis() + 1 : 0;
        }

        /**
         * A missing end defaults to two days after the raw meta start, without the extra
         * millisecond. Without meta the result is 0.
         */
        public long getValidToMillis() {
            long validTo = meta != null ? meta.getValidToMillis() : 0;
            if (validTo == 0 && meta != null) {
                validTo = meta.getValidFromMillis()
                        + TileCacheConfig.getInstance().daysToMillis(2.0);
            }
            return validTo;
        }
    }

    @OAModel
    public class Details {

        private String highlights;

        private String trend;

        private String avalancheDanger;

        private String snowpackStructure;

        public String getHighlights() { return highlights; }

        public String getTrend() { return trend; }

        public String getAvalancheDanger() { return avalancheDanger; }

        public String getSnowpackStructure() { return snowpackStructure; }
    }

    @OAModel
    public class History {

        private int dangerLevel;

        public int getDangerLevel() { return dangerLevel; }
    }

    @OAModel
    public class Danger {

        private Elevation elevation;

        private int dangerLevel;

        private boolean isWholeDay;

        private String beginTime;

        private String expositionStr;

        public String getBeginTime() {
            // Whole-day dangers and missing times both map to "", so they fall into a single
            // getDangerMap bucket.
            return !isWholeDay() && beginTime != null ? beginTime : new String("");
        }

        public boolean isWholeDay() { return isWholeDay; }

        public int getDangerLevel() { return dangerLevel; }

        public Elevation getElevation() { return elevation; }

        /**
         * Stacks a blank star base layer with one layer per recognised comma-separated code,
         * skipping unknown codes. For example, "nn,so" gives three layers. Returns null when
         * expositionStr is null or consists only of commas, since splitting that yields no parts.
         */
        public Drawable getExpositionDrawable(Context context) {
            if (expositionStr != null) {
                String[] expositions = expositionStr.split(",");
                if (expositions.length > 0) {
                    List<Drawable> drawables = new ArrayList<>();
                    drawables.add(ContextCompat.getDrawable(context, R.drawable.exposition_star_blanko));
                    for (String exposition : expositions) {
                        int expositionId = getExpositionDrawableId(exposition);
                        if (expositionId != 0) {
                            drawables.add(ContextCompat.getDrawable(context, expositionId));
                        }
                    }
                    return new LayerDrawable(drawables.toArray(new Drawable[drawables.size()]));
                }
            }
            return null;
        }

        /**
         * Matches case-insensitively but without trimming, so " so" with a leading space returns 0
         * and is skipped.
         */
        private int getExpositionDrawableId(String value) {
            return value.equalsIgnoreCase("nn")
                    ? R.drawable.exposition_star_nn : value.equalsIgnoreCase("no")
                    ? R.drawable.exposition_star_no : value.equalsIgnoreCase("nw")
                    ? R.drawable.exposition_star_nw : value.equalsIgnoreCase("oo")
                    ? R.drawable.exposition_star_oo : value.equalsIgnoreCase("so")
                    ? R.drawable.exposition_star_so : value.equalsIgnoreCase("ss")
                    ? R.drawable.exposition_star_ss : value.equalsIgnoreCase("sw")
                    ? R.drawable.exposition_star_sw : value.equalsIgnoreCase("ww")
                    ? R.drawable.exposition_star_ww : 0;
        }
    }

    @OAModel
    public class Elevation {

        private int begin;

        private int end;

        public int getBegin() { return begin; }

        public int getEnd() { return end; }
    }

    @OAModel
    public class DangerOverview {

        private String low;

        private String high;

        private String date;

        private String allday;

        /**
         * Together with getToDateMillis this spans one day from the parsed date, starting one
         * millisecond in. Both return 0 when the date is null.
         */
        public long getFromDateMillis() {
            return date != null ? DateUtils2.parseToMillis(date) + 1 : 0;
        }

        public long getToDateMillis() {
            return date != null ? DateUtils2.parseToMillis(date)
                    + TileCacheConfig.getInstance().daysToMillis(1.0) : 0;
        }

        public String getAllDay() { return allday; }

        public String getLow() { return low; }

        public String getHigh() { return high; }
    }
}
