package de.mirorix.objects;

import android.content.Context;
import android.text.TextUtils;

import de.mirorix.actions.DateUtils2;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.OAModel;

import java.util.concurrent.TimeUnit;

/**
 * The weather forecast of a day for a place, as the web API's weather service answers it. The
 * image is the weather symbol letter ("a" sunny ... "t" fog), drawn by drawable "weather_[letter]".
 */
@OAModel
public class Weather {

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    // day of the forecast, "yyyy-MM-dd"
    private String date;

    private String forecast;

    private String image;

    private double maxTemperature;

    private double minTemperature;

    private String locationString;

    /**
     * A forecast counts as valid until the end of its day.
     */
    public boolean isValid() {
        if (date == null) {
            return false;
        }
        // A result of 0 or less counts as no date, so the forecast is invalid.
        long dayMillis = DateUtils2.parseToMillis(date);
        // Valid while now is before the start of the forecast day plus one day, i.e. until the
        // next day begins.
        return dayMillis > 0 && System.currentTimeMillis() < dayMillis + ONE_DAY_MILLIS;
    }

    public boolean hasForecast() {
        return !TextUtils.isEmpty(forecast);
    }

    public String getForecast() {
        return forecast;
    }

    public double getMaxTemperature() {
        return maxTemperature;
    }

    public double getMinTemperature() {
        return minTemperature;
    }

    public boolean hasImage() {
        return getImageId() != 0;
    }

    /**
     * @return Drawable id of the weather symbol, 0 if there is none.
     */
    public int getImageId() {
        // Without a symbol letter this returns 0 without a resource lookup.
        if (TextUtils.isEmpty(image)) {
            return 0;
        }
        Context context = MyApplication.getAppContext();
        // getIdentifier looks the drawable up by name at run time and returns 0 for a letter with
        // no such drawable, so hasImage is then false.
        return context.getResources().getIdentifier(getImageName(), "drawable", context.getPackageName());
    }

    /**
     * File name of the weather symbol for the HTML pages, e.g. "weather_a.png".
     */
    public String getImageString() {
        // Does not check the image; a null letter gives "weather_null.png", so check hasImage
        // first.
        return getImageName() + ".png";
    }

    /**
     * Name of the place the weather is for.
     */
    public String getLocation() {
        return locationString;
    }

    public void setLocationString(String locationString) {
        this.locationString = locationString;
    }

    private String getImageName() {
        return "weather_" + image;
    }
}
