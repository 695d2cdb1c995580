/*
 * Carries one day's forecast between Android components as a Parcel and exposes it through
 * getters. The only constructor reads a Parcel, so instances come from CREATOR. That constructor
 * must read in exactly the order and types that writeToParcel writes. The nested part-of-day
 * forecasts travel through WeatherPeriod.CREATOR. The wind arrow is not stored but looked up on
 * each call through WeatherPeriod.drawableId.
 */
package de.mirorix.images;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The forecast of one day for a place: temperatures, wind (speed, gusts and direction, whose
 * arrow is drawable "wind_[direction]", e.g. "wind_ne"), precipitation, snowfall, snow line and
 * the forecasts for parts of the day.
 */
public class WeatherDay implements Parcelable {

    private String date;

    private String location;

    private double maxTemperature;

    private double minTemperature;

    private double wind;

    private String windDirection;

    private float windGust;

    private double precipitation;

    private double snowfall;

    private int snowLine;

    private ArrayList<WeatherPeriod> periods;

    /**
     * Each read must match writeToParcel in position and type, for example windGust as a float and
     * snowLine as an int; one mismatch shifts every later value.
     */
    protected WeatherDay(Parcel in) {
        date = in.readString();
        location = in.readString();
        maxTemperature = in.readDouble();
        minTemperature = in.readDouble();
        wind = in.readDouble();
        windDirection = in.readString();
        windGust = in.readFloat();
        precipitation = in.readDouble();
        snowfall = in.readDouble();
        snowLine = in.readInt();
        // If writeTypedList was given a null list, this returns null, so periods can be null here.
        periods = in.createTypedArrayList(WeatherPeriod.CREATOR);
    }

    public String getDate() {
        return date;
    }

    public String getLocation() {
        return location;
    }

    public double getMaxTemperature() {
        return maxTemperature;
    }

    public double getMinTemperature() {
        return minTemperature;
    }

    /**
     * @return Wind speed.
     */
    public double getWind() {
        return wind;
    }

    /**
     * @return Drawable id of the arrow for the wind direction, 0 if there is none.
     */
    public int getWindImage() {
        // An empty or null direction gives 0. Otherwise the direction is lower-cased, so "NE"
        // looks up "wind_ne"; a name with no drawable also gives 0.
        return WeatherPeriod.drawableId("wind_", windDirection);
    }

    /**
     * @return Speed of the gusts.
     */
    public float getWindDetail() {
        return windGust;
    }

    public double getPrecipitation() {
        return precipitation;
    }

    public double getSnowfall() {
        return snowfall;
    }

    public int getSnowLine() {
        return snowLine;
    }

    public List<WeatherPeriod> getPeriods() {
        // A null list is replaced by a new empty one so callers can iterate without a null check;
        // adding to that empty list does not change this day.
        return periods != null ? periods : new ArrayList<WeatherPeriod>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(date);
        out.writeString(location);
        out.writeDouble(maxTemperature);
        out.writeDouble(minTemperature);
        out.writeDouble(wind);
        out.writeString(windDirection);
        out.writeFloat(windGust);
        out.writeDouble(precipitation);
        out.writeDouble(snowfall);
        out.writeInt(snowLine);
        // Must stay last, matching createTypedArrayList at the end of the constructor.
        out.writeTypedList(periods);
    }

    public static final Parcelable.Creator<WeatherDay> CREATOR = new Parcelable.Creator<WeatherDay>() {
        @Override
        public WeatherDay createFromParcel(Parcel in) {
            return new WeatherDay(in);
        }

        @Override
        public WeatherDay[] newArray(int size) {
            return new WeatherDay[size];
        }
    };
}
