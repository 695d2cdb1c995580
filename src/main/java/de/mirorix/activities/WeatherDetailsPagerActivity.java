/*
 * Builds the forecast URL from the extras, fetches and parses it in a background AsyncTask, and
 * then, on the main thread, turns each WeatherDay into a pager tab holding a WeatherDayFragment.
 * The progress indicator is shown from the start of the load until showDays runs. No response, an
 * unsuccessful response, unparseable JSON and an empty list all lead to the same toast, and the
 * screen then closes.
 */
package de.mirorix.activities;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.ApiConfig;
import de.mirorix.application.AppConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.fragments.WeatherDayFragment;
import de.mirorix.framework.HttpRequest;
import de.mirorix.images.WeatherDay;
import de.mirorix.ui.PagerTab;
import de.mirorix.ui.ViewPagerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather forecast day by day, one page per day. The forecast is that of an object (extra
 * "OBJECT_ID") or of a place (extra "LOCATION"); "TITLE" is the screen title. It is loaded from
 * the web API: [api base][project]/weather/[object id or "location"]/days.
 */
public class WeatherDetailsPagerActivity extends ViewPagerActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("TITLE");
        setToolbarTitle(title != null ? title : getString(R.string.Wetter));

        String objectId = getIntent().getStringExtra("OBJECT_ID");
        Location location = getIntent().getParcelableExtra("LOCATION");
        // One of the two sources is required; when both are present, buildUrl uses the object id.
        if (objectId == null && location == null)
        {
            finish();
            return;
        }
        setProgressVisible(true);
        new ForecastTask(this, buildUrl(objectId, location)).execute();
    }

    private static String buildUrl(String objectId, Location location)
    {
        AppConfig config = AppConfig2.getProjectInfo();
        StringBuilder url = new StringBuilder(ApiConfig.getApiBase()).append(config.getProjectId()).append("/weather/");
        if (objectId != null)
        {
            url.append(objectId).append("/days?");
        }
        else
        {
            // The location query puts longitude first, then latitude; for example, lon 11.1 and
            // lat 47.6 give "location=11.1,47.6&". The trailing '&', or the '?' of the object
            // branch, lets the common parameters follow.
            url.append("location/days?location=").append(location.getLongitude()).append(',').append(location.getLatitude()).append('&');
        }
        return url.append("fallback=true&key=").append(config.getApiKey())
            .append("&lang=").append(config.getLanguage2()).toString();
    }

    private void showDays(List<WeatherDay> days)
    {
        setProgressVisible(false);
        // Null stands for every failure of the task, so one message covers both network and parse
        // errors.
        if (days == null || days.isEmpty())
        {
            Toast.makeText(this, R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_,
                Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        List<PagerTab> pages = new ArrayList<>();
        for (WeatherDay day : days)
        {
            Bundle args = new Bundle();
            args.putParcelable("weatherDay", day);
            // Each page is titled with the day's date and receives the day as its fragment
            // argument "weatherDay".
            pages.add(new PagerTab(day.getDate(), WeatherDayFragment.class, args));
        }
        addPages(pages.toArray(new PagerTab[pages.size()]));
    }

    private static class ForecastTask extends AsyncTask<Void, Void, List<WeatherDay>>
    {
        /**
         * The task keeps its activity so it can deliver the result; onPostExecute checks
         * isFinishing before using it.
         */
        private final WeatherDetailsPagerActivity activity;
        private final HttpRequest request;
        private final String url;

        ForecastTask(WeatherDetailsPagerActivity activity, String url)
        {
            this.activity = activity;
            this.request = new HttpRequest(activity);
            this.url = url;
        }

        @Override
        protected List<WeatherDay> doInBackground(Void... params)
        {
            HttpRequest.Response response = request.fetch(url);
            if (response == null || !response.isSuccess())
            {
                return null;
            }
            try
            {
                // The TypeToken keeps the generic List<WeatherDay> type, which Gson needs to build
                // WeatherDay elements.
                return new Gson().fromJson(response.getText(), new TypeToken<List<WeatherDay>>() {}.getType());
            }
            catch (JsonParseException e)
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<WeatherDay> days)
        {
            // An activity that is already finishing, for example one the user closed during
            // loading, gets no result.
            if (!activity.isFinishing())
            {
                activity.showDays(days);
            }
        }
    }
}
