/*
 * Fetches a region's description off the main thread and shows it in a WebView added to the base
 * layout. onCreate creates the view and starts the task; the result reaches showDescription on the
 * main thread, which fills the view through the template or ends the screen on failure.
 */
package de.mirorix.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.objects.RegionDescription;
import de.mirorix.template.RegionTemplate;
import de.mirorix.ui.FragmentContainerActivity;

/**
 * The description page of a region (extra "objectId"), built with the {@link RegionTemplate}.
 */
public class RegionDetailsActivity extends FragmentContainerActivity
{
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String title = ActivityHelper.readHeaderText(this);
        if (title != null)
        {
            setToolbarTitle(title);
        }

        final String regionId = getIntent().getStringExtra("objectId");
        if (regionId == null)
        {
            // Without a region id there is nothing to fetch, so the screen ends before any view or
            // task is created.
            finish();
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        ((ViewGroup) findViewById(R.id.fragment_container)).addView(webView,
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setProgressVisible(true);
        final OfflineDataManager source = OfflineDataManager.getInstance(this);
        new AsyncTask<Void, Void, RegionDescription>()
        {
            @Override
            protected RegionDescription doInBackground(Void... params)
            {
                return source.getRegionDescription(regionId);
            }

            @Override
            protected void onPostExecute(RegionDescription description)
            {
                // The anonymous task holds the activity; a result that arrives after the screen
                // began finishing is dropped.
                if (!isFinishing())
                {
                    showDescription(description);
                }
            }
        }.execute();
    }

    private void showDescription(RegionDescription description)
    {
        setProgressVisible(false);
        // A null description ends the screen after a long toast asking to check the connection.
        if (description == null)
        {
            Toast.makeText(this, R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_,
                Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The description's own title is used only when the caller set no header text.
        if (ActivityHelper.readHeaderText(this) == null && description.getTitle() != null)
        {
            setToolbarTitle(description.getTitle());
        }
        new RegionTemplate(this).loadInto(description, webView);
    }
}
