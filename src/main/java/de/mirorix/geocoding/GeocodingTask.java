/*
 * Runs address geocoding as a ProgressAsyncTask. doInBackground hands the input strings to
 * searchAddresses, which queries a Geocoder built from the activity context and the subclass's
 * showDialog answer. Subclasses handle the resulting list in onPostExecute.
 */
package de.mirorix.geocoding;

import android.content.Context;

import com.outdooractive.geo.GeoAddress;

import de.mirorix.actions.DebugLog;
import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.ProgressAsyncTask;

import java.util.List;

/**
 * Eine asynchron ausgeführte AsyncTask zum Geokodieren.
 */
abstract public class GeocodingTask extends ProgressAsyncTask<String, Void, List<GeoAddress>> {

    private Context context;

    protected GeocodingTask(BaseActivity activity) {
        // Uses the generic loading message when no message id is given.
        this(activity, R.string._Wird_geladen_____);
    }
    
    protected GeocodingTask(BaseActivity activity, int messageId) {
        super(activity, messageId);
        this.context = activity;
    }

    /**
     * Es wird versucht, die in den Daten enthaltene Adresse zu geokodieren.
     */
    @Override
    protected List<GeoAddress> doInBackground(String... addrs) {
        return searchAddresses(addrs);
    }

    @Override
    protected void onDialogCancelled() {
        // Cancelling the progress dialog also cancels the task.
        cancel(false);
    }

    protected List<GeoAddress> searchAddresses(String... addrs) {

        // Only the first string is geocoded, and any further arguments are ignored. An empty array
        // throws an ArrayIndexOutOfBoundsException.
        String adressSearchString = addrs[0];
        DebugLog.logDebug(getClass(), "input string: " + adressSearchString);
        Geocoder geocoder = Geocoder.create(context, showDialog());
        List<GeoAddress> addresses = geocoder.geocode(adressSearchString);
        DebugLog.logDebug(getClass(), "got addresses: size = " + addresses.size());
        return addresses;
    }

    protected abstract boolean showDialog();

}
