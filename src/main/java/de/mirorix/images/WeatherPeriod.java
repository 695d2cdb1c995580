package de.mirorix.images;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.mirorix.application.MyApplication;

/**
 * The forecast for a part of a day (e.g. "06:00"): text, weather symbol letter (drawn by drawable
 * "weather_[letter]"), temperature and precipitation.
 */
public class WeatherPeriod implements Parcelable {

    private String time;

    private String forecast;

    private String image;

    private double temperature;

    private double precipitation;

    /**
     * Reads in exactly the order writeToParcel writes. The order is positional.
     */
    protected WeatherPeriod(Parcel in) {
        time = in.readString();
        forecast = in.readString();
        image = in.readString();
        temperature = in.readDouble();
        precipitation = in.readDouble();
    }

    public String getTime() {
        return time;
    }

    public String getForecast() {
        return forecast;
    }

    /**
     * @return Drawable id of the weather symbol, 0 if there is none.
     */
    public int getForecastImage() {
        return drawableId("weather_", image);
    }

    public double getTemperature() {
        return temperature;
    }

    public double getPrecipitation() {
        return precipitation;
    }

    /**
     * Id of the drawable named prefix + value (lower case), 0 if the value is empty or unknown.
     */
    static int drawableId(String prefix, String value) {
        // Null or empty values give 0 without a resource lookup.
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        Context context = MyApplication.getAppContext();
        // Locale.ENGLISH keeps the lower-casing independent of the device language, so "D" always
        // becomes "weather_d". getIdentifier returns 0 when no drawable has the name.
        return context.getResources().getIdentifier(prefix + value.toLowerCase(java.util.Locale.ENGLISH),
                "drawable", context.getPackageName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(time);
        out.writeString(forecast);
        out.writeString(image);
        out.writeDouble(temperature);
        out.writeDouble(precipitation);
    }

    public static final Parcelable.Creator<WeatherPeriod> CREATOR = new Parcelable.Creator<WeatherPeriod>() {
        @Override
        public WeatherPeriod createFromParcel(Parcel in) {
            return new WeatherPeriod(in);
        }

        @Override
        public WeatherPeriod[] newArray(int size) {
            return new WeatherPeriod[size];
        }
    };
}
