/*
 * Keeps the user's added places as a JSON list in private preferences and adds a local favourite
 * at the device position, forming the WeatherFavorite list that the fragment shows. Adding a place
 * picked on the map or deleting selected favourites writes the list back and reloads. onResume and
 * the fragment's refresh also reload, and only the refresh forces an update. Weather is fetched
 * for each favourite in an AsyncTask and handed to the fragment when the task ends. The in-memory
 * places list is the source for both the stored JSON and each rebuild of the favourites.
 */
package de.mirorix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.outdooractive.geo.GeoAddress;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.fragments.WeatherFavoritesListFragment;
import de.mirorix.location.LocationTracker;
import de.mirorix.objects.Weather;
import de.mirorix.objects.WeatherFavorite;
import de.mirorix.ui.FragmentContainerActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The weather at the user's position and at the places the user has added (from the map). The
 * added places are kept in the app's preferences; their weather is loaded when the screen opens
 * and on refresh.
 */
public class WeatherFavoritesActivity extends FragmentContainerActivity implements WeatherFavoritesListFragment.FavoritesListener
{
    /**
     * Preference file and key under which the JSON list of places is stored.
     */
    private static final String PREFERENCES = "weather_favorites";
    private static final String KEY_PLACES = "places";
    private static final int MENU_ADD = 1;
    /**
     * Shares the value 1 with MENU_ADD without conflict, because menu ids and request codes are
     * separate namespaces.
     */
    private static final int REQUEST_LOCATION = 1;

    /** A place the user added. */
    private static class Place
    {
        /**
         * Gson serialises these field names, so renaming them would lose places stored earlier.
         */
        String title;
        double latitude;
        double longitude;
    }

    private final List<Place> places = new ArrayList<>();
    /**
     * Created once per activity; loadWeather moves it to each new position instead of creating a
     * new favourite.
     */
    private WeatherFavorite localFavorite;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(ActivityHelper.getHeaderText(this, R.string.Wetter));
        localFavorite = WeatherFavorite.createLocal(this);
        // The places are read before onResume triggers the first loadWeather.
        readPlaces();
        if (savedInstanceState == null)
        {
            showFragment(new WeatherFavoritesListFragment());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        loadWeather(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.Wetter_hinzufuegen);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == MENU_ADD)
        {
            Intent intent = new Intent(this, GMapActivity.class);
            intent.putExtra("MAPMODE_LOCATION_SELECTION", true);
            ActivityHelper.putHeaderResId(intent, R.string.Wetter_hinzufuegen);
            startActivityForResult(intent, REQUEST_LOCATION);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOCATION && resultCode == RESULT_OK && data != null)
        {
            GeoAddress address = data.getParcelableExtra("geoAddress");
            if (address != null && address.isValid())
            {
                Place place = new Place();
                place.latitude = address.getLatitude();
                place.longitude = address.getLongitude();
                // The title falls back from the address title to the town to the coordinates with
                // four decimals; for example, 47.61234, 11.05678 gives "47.6123, 11.0568".
                // Locale.US keeps the dot as the decimal separator.
                place.title = address.getTitle() != null ? address.getTitle()
                    : address.getTown() != null ? address.getTown()
                    : String.format(Locale.US, "%.4f, %.4f", place.latitude, place.longitude);
                places.add(place);
                writePlaces();
                loadWeather(false);
            }
        }
    }

    @Override
    public void onRefreshRequested()
    {
        loadWeather(true);
    }

    @Override
    public void onDeleteSelected(Collection<WeatherFavorite> weatherFavorites)
    {
        // A place is dropped when any selected favourite other than the local one has exactly its
        // latitude and longitude. Those favourites were built from these places in loadWeather,
        // and two places with the same coordinates are both dropped.
        List<Place> kept = new ArrayList<>();
        for (Place place : places)
        {
            boolean delete = false;
            for (WeatherFavorite favorite : weatherFavorites)
            {
                Location location = favorite.getLocation();
                delete |= !favorite.isLocal() && location != null && location.getLatitude() == place.latitude
                    && location.getLongitude() == place.longitude;
            }
            if (!delete)
            {
                kept.add(place);
            }
        }
        places.clear();
        places.addAll(kept);
        writePlaces();
        loadWeather(false);
    }

    private SharedPreferences preferences()
    {
        return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void readPlaces()
    {
        places.clear();
        // When nothing has been stored yet, the list stays empty.
        String json = preferences().getString(KEY_PLACES, null);
        if (json != null)
        {
            List<Place> stored = new Gson().fromJson(json, new TypeToken<List<Place>>() {}.getType());
            if (stored != null)
            {
                places.addAll(stored);
            }
        }
    }

    private void writePlaces()
    {
        // apply writes in the background; the in-memory list is already current.
        preferences().edit().putString(KEY_PLACES, new Gson().toJson(places)).apply();
    }

    /** Builds the favourites and loads their weather in the background. */
    private void loadWeather(final boolean forceUpdate)
    {
        // The local favourite always comes first, followed by the places in stored order.
        final List<WeatherFavorite> favorites = new ArrayList<>();
        Location position = LocationTracker.getInstance().getLastLocation();
        // Without a current fix, the local favourite keeps whatever location it had before.
        if (position != null)
        {
            localFavorite.setLocation(position);
        }
        favorites.add(localFavorite);
        for (Place place : places)
        {
            favorites.add(new WeatherFavorite(place.title, place.latitude, place.longitude, Double.NaN, null));
        }
        setProgressVisible(true);
        final OfflineDataManager weatherSource = OfflineDataManager.getInstance(this);
        new AsyncTask<Void, Void, List<WeatherFavorite>>()
        {
            @Override
            protected List<WeatherFavorite> doInBackground(Void... params)
            {
                // Favourites without a location, such as the local one before any fix, are passed
                // on without weather.
                for (WeatherFavorite favorite : favorites)
                {
                    Location location = favorite.getLocation();
                    if (location != null)
                    {
                        // forceUpdate is true only for the fragment's refresh request.
                        Weather weather = weatherSource.getWeatherForLocation(location, true, forceUpdate);
                        favorite.setWeather(weather);
                    }
                }
                return favorites;
            }

            @Override
            protected void onPostExecute(List<WeatherFavorite> result)
            {
                setProgressVisible(false);
                // The fragment is looked up when the load ends, so a result arriving after a
                // recreation reaches the current fragment; nothing is updated once the activity is
                // finishing.
                WeatherFavoritesListFragment fragment = findDialog(WeatherFavoritesListFragment.class);
                if (fragment != null && !isFinishing())
                {
                    fragment.setItems(result);
                    fragment.setSelectionEnabled(true);
                }
            }
        }.execute();
    }
}
