/*
 * Holds a named weather location with its latest Weather data and exposes it as a map marker and
 * as a launcher for a weather details screen. There are two kinds. A fixed favorite is built with
 * coordinates through the public constructor. A local favorite comes from createLocal with NaN
 * coordinates, which setLocation fills in later. hasValidWeather relies on hasValidLocation, and
 * the marker's info window action opens details only while hasValidLocation holds. Equality for
 * fixed favorites uses latitude, longitude and title, while local favorites compare by identity.
 */
package de.mirorix.objects;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.activities.BaseActivity;
import de.mirorix.activities.WeatherDetailsPagerActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.overlay.LatLngE6;
import de.mirorix.overlay.AdditionalData;
import de.mirorix.overlay.MapItem;
import de.mirorix.framework.OAModel;
import de.mirorix.format.AppServices;
import de.mirorix.image.MarkerIconCache;
import de.mirorix.location.LocationTracker;
import de.mirorix.maps.MapInfoWindow.InfoWindowOption;
import de.mirorix.actions.TextUtils2;

import java.util.Set;

@OAModel()
public class WeatherFavorite implements MapItem {

    private String mTitle;
    private Weather mWeather;

    private double mLatitude;
    private double mLongitude;
    private double mAltitude;

    /**
     * Only createLocal sets this to true, because the public constructor always passes false and
     * the private constructor is called only from these two places.
     */
    private boolean mIsLocal;

    public WeatherFavorite(String title, double latitude, double longitude, double altitude, Weather weather) {
        this(title, latitude, longitude, altitude, weather, false);
    }

    private WeatherFavorite(String title, double latitude, double longitude, double altitude, Weather weather,
                            boolean isLocal) {
        this.mTitle = title;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mAltitude = altitude;
        this.mWeather = weather;
        this.mIsLocal = isLocal;
    }

    public void setWeather(Weather weather) {
        this.mWeather = weather;
    }

    /**
     * Overwrites all three coordinates, so a local favorite created with NaN values becomes a
     * usable point after the first call. The location must not be null.
     */
    public void setLocation(Location location) {
        // store given information to private variables
        this.mLatitude = location.getLatitude();
        this.mLongitude = location.getLongitude();
        this.mAltitude = location.getAltitude();
    }

    public String getTitle() {
        // A local favorite ignores mTitle and shows the localized local-weather string, so
        // getDetailsIntent also passes that string as the title.
        return isLocal() ? MyApplication.getAppContext().getString(R.string.Lokales_Wetter) : mTitle;
    }

    public Location getLocation() {
        Location result = null;
        // NaN coordinates, as left by createLocal before setLocation, give null. A NaN altitude is
        // skipped, so the result then carries no altitude.
        if (!Double.isNaN(mLatitude) && !Double.isNaN(mLongitude)) {
            result = new Location("weatherFavorite");
            result.setLatitude(mLatitude);
            result.setLongitude(mLongitude);
            if (!Double.isNaN(mAltitude)) {
                result.setAltitude(mAltitude);
            }
        }
        return result;
    }

    public boolean hasValidWeather() {
        return hasValidLocation() && mWeather != null && mWeather.isValid();
    }

    /**
     * A local favorite is only valid while the last known location is closer than 250 m.
     *
     * @return True if location for current weather is valid, otherwise false.
     */
    public boolean hasValidLocation() {
        boolean result = true;
        Location location = getLocation();
        if (mIsLocal) {
            Location currentLocation = LocationTracker.getInstance().getLastLocation();
            // Distances are in meters. For example, 249 m keeps the favorite valid and 250 m does
            // not. Writing the check as a negated comparison also makes a NaN distance count as
            // invalid.
            if (location == null || currentLocation == null || !(currentLocation.distanceTo(location) < 250)) {
                result = false;
            }
        } else if (location == null) {
            result = false;
        }
        return result;
    }

    public boolean isLocal() {
        return mIsLocal;
    }

    public Weather getWeather() {
        return mWeather;
    }

    public static WeatherFavorite createLocal(Context context) {
        return new WeatherFavorite(context.getString(R.string.Lokales_Wetter), Double.NaN, Double.NaN, Double.NaN,
                null, true);
    }

    @Override
    public int hashCode() {
        // Local favorites hash by identity to match the identity equality used below. For fixed
        // favorites the hash depends on coordinates that setLocation can change, so a favorite
        // must not be moved while it is a key in a hash-based collection.
        if (mIsLocal) {
            return System.identityHashCode(this);
        } else {
            final int prime = 31;
            int result = 1;
            // In this branch mIsLocal is false, so this term always adds 1237.
            result = prime * result + (mIsLocal ? 1231 : 1237);
            long temp;
            temp = Double.doubleToLongBits(mLatitude);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(mLongitude);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
            return result;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (mIsLocal) {
            // A local favorite equals only itself. This holds the other way too, because a fixed
            // favorite returns false once the mIsLocal values differ.
            return super.equals(obj);
        }
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        WeatherFavorite other = (WeatherFavorite) obj;
        if (mIsLocal != other.mIsLocal) {
            return false;
        }
        // Comparing bit patterns makes NaN equal to NaN and 0.0 differ from -0.0, which stays
        // consistent with the hashCode computation.
        if (Double.doubleToLongBits(mLatitude) != Double.doubleToLongBits(other.mLatitude)) {
            return false;
        }
        if (Double.doubleToLongBits(mLongitude) != Double.doubleToLongBits(other.mLongitude)) {
            return false;
        }
        if (mTitle == null) {
            if (other.mTitle != null) {
                return false;
            }
        } else if (!mTitle.equals(other.mTitle)) {
            return false;
        }
        return true;
    }

    @Override
    public MarkerOptions toMarkerOptions(Context context) {
        // The title uses mTitle cut at 30 characters, not getTitle. The icon falls back to
        // no_weather when there is no weather or no image, and the anchor centers the icon on the
        // point.
        return new MarkerOptions()
                .position(new LatLng(mLatitude, mLongitude))
                .title(TextUtils2.ellipsize(mTitle, 30, " "))
                .snippet(AppServices.getInstance(context).getWeatherInfoProvider().getSnippet(mWeather))
                .icon(MarkerIconCache.getWeatherIcon(
                        mWeather != null && mWeather.hasImage() ?
                                mWeather.getImageId() : R.drawable.no_weather
                ))
                .anchor(0.5f, 0.5f);
    }

    @Override
    public LatLngE6 getLatLngE6() {
        return new LatLngE6(mLatitude, mLongitude);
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
                // Skips opening details for a local favorite without a position or one that is 250
                // m or more from the last known location.
                if (hasValidLocation()) {
                    activity.startActivity(getDetailsIntent(activity));
                }
            }
        });
    }

    public Intent getDetailsIntent(Context context) {
        Intent intent = new Intent(context, WeatherDetailsPagerActivity.class);
        // A direct caller can get a null LOCATION extra when the coordinates are still NaN. The
        // info window action avoids this by checking hasValidLocation first.
        intent.putExtra("LOCATION", getLocation());
        intent.putExtra("IS_LOCAL", isLocal());
        intent.putExtra("TITLE", getTitle());
        return intent;
    }
}
