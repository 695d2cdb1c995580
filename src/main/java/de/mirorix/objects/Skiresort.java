/*
 * Holds one ski resort's status snapshot: transmission time, weather, snow, lift and slope lists,
 * misc texts, plus lodgings and rest stops, which are the only fields with setters. The percentage
 * methods derive opening figures from the General counters, and getSkiresortOpenedPercentage
 * chooses between an explicit percentage, the lift ratio and the slope-length ratio. Lifts and
 * slopes are read by index through getLiftCount/getLift and getSlopeCount/getSlope, which serve a
 * name-sorted copy cached on the instance. The nested types are inner classes, so each instance
 * belongs to an enclosing Skiresort, and most of their string getters turn null into an empty
 * string.
 */
package de.mirorix.objects;

import com.outdooractive.config.TileCacheConfig;

import de.mirorix.actions.AltitudeUtils;
import de.mirorix.actions.DateUtils2;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.comparators.NameComparator;
import de.mirorix.comparators.NameComparator.Named;
import de.mirorix.framework.OAModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@OAModel
public class Skiresort {
    private String transmissionTime;
    private Weather weather;
    private Snow snow;
    private General general;
    private ArrayList<Lift> lifts;
    private ArrayList<Slope> tracks;
    private Misc misc;
    /**
     * Boxed so that null can mean that no state was reported; isOpened and hasOpenedState both
     * return false for null.
     */
    private Boolean opened;

    /**
     * Start at -1 and have no setter here; the getters return -1 as is when no value was filled
     * in.
     */
    private int altitudeBase = -1;
    private int altitudeTop = -1;
    /**
     * When non-null, this takes precedence over the lift-based figure in
     * getSkiresortOpenedPercentage.
     */
    private Integer openedPercentage;

    /**
     * The transient keyword keeps these caches out of Java serialization. They are derived from
     * lifts and tracks and never reset, so a change to those lists after the first access does not
     * show up here.
     */
    private transient ArrayList<Lift> mSortedLifts;
    private transient ArrayList<Slope> mSortedTracks;

    private ArrayList<TourOrPoi> lodgings;
    private ArrayList<TourOrPoi> reststops;

    public String getTransmissionTime() {
        return transmissionTime;
    }

    // the opened state only counts if the transmission is recent enough
    public boolean hasCurrentOpenedState() {
        boolean hasState = opened != null;
        // A missing transmission time counts as 0 millis, so the age is then measured from the
        // epoch.
        long transmissionMillis = transmissionTime != null ? DateUtils2.parseToMillis(transmissionTime) : 0;
        // Even with a non-null state, the result is false once the age exceeds the span that
        // TileCacheConfig returns for 2.0; within that span it equals hasOpenedState().
        return (System.currentTimeMillis() - transmissionMillis) <= TileCacheConfig.getInstance().toMillis(2.0) ? hasState : false;
    }

    public boolean hasOpenedState() {
        return opened != null;
    }

    public boolean isOpened() {
        return opened != null && opened.booleanValue();
    }

    public int getAltitudeBase() {
        return altitudeBase;
    }

    public int getAltitudeTop() {
        return altitudeTop;
    }

    // %
    public int getOpenedLiftsPercentage() {
        float total = general != null ? general.getLiftsTotal() : 0.0f;
        int open = general != null ? general.getLiftsOpen() : 0;
        // open * 100 is computed in int and then divided by the float total; for example 7 of 9
        // lifts gives 700 / 9.0 = 77.8, which rounds to 78. A missing General or a zero total
        // yields 0, and the result is capped at 100 if open exceeds total.
        return total > 0 ? Math.min(100, Math.round(open * 100 / total)) : 0;
    }

    // %
    public int getOpenedSlopesPercentage() {
        float total = general != null ? general.getLengthTotal() : 0.0f;
        int open = general != null ? general.getLengthOpen() : 0;
        // Uses the same calculation on open versus total length; for example 12 of 40 gives 1200 /
        // 40.0 = 30.
        return total > 0 ? Math.min(100, Math.round(open * 100 / total)) : 0;
    }

    // %
    public int getSkiresortOpenedPercentage() {
        int openedLiftsPercentage = getOpenedLiftsPercentage();
        // An explicit openedPercentage wins. Otherwise, if the resort reports open but the lift
        // ratio is 0, the slope-length ratio is used, so an open resort with 0 of 0 lifts and 15
        // of 30 length shows 50.
        if (openedPercentage != null) {
            openedLiftsPercentage = openedPercentage;
        } else if (isOpened() && openedLiftsPercentage == 0) {
            openedLiftsPercentage = getOpenedSlopesPercentage();
        }
        // Caps only the upper end; values below 100 pass through unchanged.
        return Math.min(100, openedLiftsPercentage);
    }

    public Snow getSnow() {
        return snow;
    }

    public General getGeneral() {
        return general;
    }

    public Weather getWeather() {
        return weather;
    }

    public int getLiftCount() {
        // Counts the unsorted list, but getLift indexes the sorted copy, which has the same size,
        // so valid indexes run from 0 to getLiftCount() - 1.
        return lifts == null ? 0 : lifts.size();
    }

    public Lift getLift(int i) {
        // sorted copy is built lazily on first access
        if (mSortedLifts == null) {
            // Sorts a copy, so the lifts list itself keeps its original order.
            mSortedLifts = new ArrayList<Lift>(lifts);
            Collections.sort(mSortedLifts, new NameComparator());
        }

        return mSortedLifts.get(i);
    }

    public int getSlopeCount() {
        return tracks == null ? 0 : tracks.size();
    }

    public Slope getSlope(int i) {
        // sorted copy is built lazily on first access
        if (mSortedTracks == null) {
            // Sorts a copy for the same reason as getLift, leaving tracks in its original order.
            mSortedTracks = new ArrayList<Slope>(tracks);
            Collections.sort(mSortedTracks, new NameComparator());
        }

        return mSortedTracks.get(i);
    }

    public Misc getMisc() {
        return misc;
    }

    /**
     * Returns the stored list itself, so a caller's changes show up here; it is null unless
     * assigned.
     */
    public ArrayList<TourOrPoi> getLodgings() {
        return lodgings;
    }

    public void setLodgings(ArrayList<TourOrPoi> lodgings) {
        this.lodgings = lodgings;
    }


    public ArrayList<TourOrPoi> getReststops() {
        return reststops;
    }

    public void setReststops(ArrayList<TourOrPoi> reststops) {
        this.reststops = reststops;
    }

    /**
     * The two temperature fields and the two type fields each have a top-station value and a
     * base-station value.
     */
    @OAModel
    public class Weather {
        private int todayBaseTemperature;
        private int todayTopTemperature;
        private String todayBaseType;
        private String todayTopType;

        public int getTemperature() {
            // Integer.MAX_VALUE means unknown: it is returned when there is no weather type, and a
            // top temperature of MAX_VALUE falls back to the base one. For example, top MAX_VALUE
            // and base -3 give -3.
            return getWeatherType() != null ? todayTopTemperature != Integer.MAX_VALUE ? todayTopTemperature
                    : todayBaseTemperature : Integer.MAX_VALUE;
        }

        public int getDrawableId() {
            // This default stays for a null type and for any string not matched below.
            int drawableId = R.drawable.no_weather;

            String weatherType = getWeatherType();
            if (weatherType != null) {
                if (weatherType.equals("Weathertype.Sun")) {
                    drawableId = R.drawable.weather_a;
                } else if (weatherType.equals("Weathertype.MostlySunnySlightlyCloudy")) {
                    drawableId = R.drawable.weather_b;
                } else if (weatherType.equals("Weathertype.SlightlyCloudy")) {
                    drawableId = R.drawable.weather_c;
                } else if (weatherType.equals("Weathertype.Overcast")) {
                    drawableId = R.drawable.weather_e;
                } else if (weatherType.equals("Weathertype.RainShowers")) {
                    drawableId = R.drawable.weather_i;
                } else if (weatherType.equals("Weathertype.SnowShowers")) {
                    drawableId = R.drawable.weather_m;
                } else if (weatherType.equals("Weathertype.LightRain")) {
                    drawableId = R.drawable.weather_j;
                } else if (weatherType.equals("Weathertype.Rain")) {
                    drawableId = R.drawable.weather_h;
                } else if (weatherType.equals("Weathertype.SleetShowers") || weatherType.equals("Weathertype.Sleet")) {
                    drawableId = R.drawable.weather_r;
                } else if (weatherType.equals("Weathertype.Snow")) {
                    drawableId = R.drawable.weather_p;
                } else if (weatherType.equals("Weathertype.Foggy")) {
                    drawableId = R.drawable.weather_t;
                }
            }

            return drawableId;
        }

        private String getWeatherType() {
            // The top-station type wins when present; both getTemperature and getDrawableId depend
            // on this choice.
            return todayTopType != null ? todayTopType : todayBaseType;
        }
    }

    @OAModel
    public class Snow {
        private int snowfallTop;
        private int snowfallTotalTop;
        private int snowfallTotalBase;
        private int snowfallBase;
        private String snowQualityTop;
        private String lastSnowfall;

        public int getSnowfallTop() {
            return snowfallTop;
        }

        public int getSnowfallTotalTop() {
            return snowfallTotalTop;
        }

        public int getSnowfallTotalBase() {
            return snowfallTotalBase;
        }

        public int getSnowfallBase() {
            return snowfallBase;
        }

        public String getSnowQualityTop() {
            return snowQualityTop;
        }

        public String getLastSnowfall() {
            return lastSnowfall;
        }
    }

    /**
     * Raw counters. Only liftsOpen/liftsTotal and lengthOpen/lengthTotal enter Skiresort's
     * percentage calculations.
     */
    @OAModel
    public class General {
        private int blueSlopesOpen;
        private int redSlopesOpen;
        private int blackSlopesOpen;
        private int liftsOpen;
        private int liftsTotal;
        private int lengthOpen;
        private int lengthTotal;
        private int blueSlopesTotal;
        private int redSlopesTotal;
        private int blackSlopesTotal;

        public int getBlueSlopesOpen() {
            return blueSlopesOpen;
        }

        public int getRedSlopesOpen() {
            return redSlopesOpen;
        }

        public int getBlackSlopesOpen() {
            return blackSlopesOpen;
        }

        public int getLiftsTotal() {
            return liftsTotal;
        }

        public int getLiftsOpen() {
            return liftsOpen;
        }

        public int getLengthTotal() {
            return lengthTotal;
        }

        public int getLengthOpen() {
            return lengthOpen;
        }

        public int getBlueSlopesTotal() {
            return blueSlopesTotal;
        }

        public int getRedSlopesTotal() {
            return redSlopesTotal;
        }

        public int getBlackSlopesTotal() {
            return blackSlopesTotal;
        }
    }

    /**
     * Implements Named, so its getName result is the value available to NameComparator when
     * getLift sorts.
     */
    @OAModel
    public class Lift implements Named {
        private String title;
        private String name;
        private String shortText;
        private String geometry;
        private LiftCategory category;
        private double length;

        // Liftöffnung, true = geöffnet
        private boolean opened;
        private Operations operations;

        @Override
        public String getName() {
            // Builds "title (name)" only when both parts are non-empty. For example, title
            // "Gondola" and name "G1" give "Gondola (G1)", while an empty title yields "" even if
            // name is set.
            String title = this.title != null ? this.title : "";

            if (!title.equals("") && name != null && !name.equals("")) {
                title += " (" + name + ")";
            }

            return title;
        }

        public boolean isOpened() {
            return opened;
        }

        public String getDescription() {
            return shortText != null ? shortText : "";
        }

        public int getLength() {
            // The stored length is a double; AltitudeUtils.round turns it into an int.
            return AltitudeUtils.round(length);
        }

        public Operations getOperations() {
            // A missing operations block yields a fresh Operations whose getters all return "", so
            // callers need no null check; the fresh instance is not stored.
            return operations != null ? operations : new Operations();
        }

        public String getCategoryName() {
            return category != null ? category.getName() : "";
        }

        public String getGeometry() {
            return geometry;
        }

        /**
         * Only its name is read, through getCategoryName, which gives "" for a missing category or
         * a missing name.
         */
        @OAModel
        private class LiftCategory {
            private String name;

            public String getName() {
                return name != null ? name : "";
            }
        }

        @OAModel
        public class Operations {
            private String firstAscent;
            private String lastAscent;
            private String lastDescent;
            private String duration;

            public String getFirstAscent() {
                return firstAscent != null ? firstAscent : "";
            }

            public String getLastAscent() {
                return lastAscent != null ? lastAscent : "";
            }

            public String getLastDescent() {
                return lastDescent != null ? lastDescent : "";
            }

            public String getDuration() {
                return duration != null ? duration : "";
            }
        }
    }

    @OAModel
    public class Slope implements Named {
        private String title;
        private String geometry;
        private String shortText;
        private String difficulty;
        private SlopeProperties properties;
        private double length;

        // Pistenöffnung, true = geöffnet
        private boolean opened;

        @Override
        public String getName() {
            return title != null ? title : "";
        }

        public boolean isOpened() {
            return opened;
        }

        public String getDescription() {
            return shortText != null ? shortText : "";
        }

        public int getLength() {
            return AltitudeUtils.round(length);
        }

        public String getDifficulty() {
            return difficulty != null ? difficulty : "";
        }

        /**
         * Each property flag reads as false when the properties block is missing.
         */
        public boolean hasFloodlight() {
            return properties != null && properties.floodlight;
        }

        public boolean hasSnowgun() {
            return properties != null && properties.snowmaking;
        }

        public boolean hasTimeMeasurement() {
            return properties != null && properties.timekeeping;
        }

        public String getGeometry() {
            return geometry;
        }

        @OAModel
        private class SlopeProperties {
            private boolean floodlight;
            private boolean snowmaking;
            private boolean timekeeping;
        }
    }

    @OAModel
    public class Misc {
        private String skiText;
        private String nordicText;
        /**
         * Both lists are returned as stored and may be null.
         */
        private List<Property> infogramm;
        private List<Property> familyClassification;

        public String getSkiText() {
            return skiText;
        }

        public String getNordicText() {
            return nordicText;
        }

        public List<Property> getInfogramm() {
            return infogramm;
        }

        public List<Property> getFamilyClassification() {
            return familyClassification;
        }
    }
}
