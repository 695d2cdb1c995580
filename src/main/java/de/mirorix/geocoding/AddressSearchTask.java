/*
 * Geocodes a search string without a progress dialog and turns the result into a user choice: an
 * error toast, a list dialog for several matches, direct delivery of a single match, or a
 * no-results toast. The chosen address goes to the OnAddressSelectedListener, which can be
 * replaced after construction.
 */
package de.mirorix.geocoding;

import android.content.Intent;
import android.widget.Toast;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.geo.GeoAddress;

import de.mirorix.actions.NetworkUtils;
import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.views.DialogFactory;

import java.util.ArrayList;
import java.util.List;

public class AddressSearchTask extends GeocodingTask {

    /**
     * Title of the selection dialog. It defaults to the waypoint-selection string and can be
     * changed with setTitleResId before results arrive.
     */
    private int titleResId;
    private OnAddressSelectedListener listener;

    public interface OnAddressSelectedListener {
        void onAddressSelected(GeoAddress address);
    }

    public AddressSearchTask(BaseActivity activity, OnAddressSelectedListener listener) {
        super(activity);
        this.listener = listener;
        this.titleResId = R.string.Wegpunkt_auswaehlen;
    }

    @Override
    protected void onPostExecute(List<GeoAddress> addresses) {
        showResults(addresses);
    }

    /**
     * Zeigt das Ergebnis an: Fehlermeldung, Auswahlliste oder direkte Übergabe einer einzelnen Adresse.
     * @param addresses
     */
    protected void showResults(final List<GeoAddress> addresses) {
        // Runs the superclass post-execute step before the result is shown.
        super.onPostExecute(addresses);

        if (addresses == null) {
            // A null list means there was no usable answer. The message is chosen by current
            // connectivity, to tell a missing connection apart from an empty service reply.
            int textResId = NetworkUtils.isConnected() ?
                    R.string.Der_Geocoding_Service_lieferte_kein_Ergebnis_ :
                    R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_;
            Toast.makeText(getHostActivity(), textResId, Toast.LENGTH_LONG).show();
        } else if (addresses.size() > 1) {
            final ArrayList<String> adrStrings = new ArrayList<String>();
            for (GeoAddress adr : addresses) {
                adrStrings.add(getHostActivity().getTracker().getAddressFormatter().format(adr));
            }

            // The dialog is shown only while the host activity is resumed; otherwise the matches
            // are dropped without notice.
            if (getHostActivity() != null && getHostActivity().isResumed2()) {
                getHostActivity().showDialogWithCallback(
                        ListDialogBuilder.create()
                                .setTitle(titleResId)
                                .setItems(adrStrings)
                                .setCancelable(true)
                                .setNegativeButton(R.string.Abbrechen)
                                .setSingleChoice(true),
                        DialogFactory.create(new DialogUtils.ListCallback() {
                            @Override
                            public boolean onResult(int requestCode, DialogUtils.ResultType result, Intent data) {
                                // Only an item selection delivers an address; cancelling or any
                                // other result delivers nothing.
                                if (result == DialogUtils.ResultType.ITEM_SELECTED) {
                                    if (listener != null) {
                                        // The selected index maps straight onto addresses because
                                        // adrStrings was built in the same order.
                                        listener.onAddressSelected(addresses.get(DialogUtils.getSelectedIndex(data)));
                                    }
                                }
                                return true;
                            }
                        }));
            }

        } else if (addresses.size() == 1) {
            if (listener != null) {
                // remove(0) hands over the single address and leaves the list empty.
                listener.onAddressSelected(addresses.remove(0));
            }
        } else {
            // An empty list means the search ran but found nothing.
            Toast.makeText(getHostActivity().getApplicationContext(),
                    R.string.Die_Suche_war_leider_erfolglos,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean showDialog() {
        // This false is passed to Geocoder.create in searchAddresses.
        return false;
    }

    /**
     * Returns this so that the call can be chained after the constructor.
     */
    public AddressSearchTask setTitleResId(int titleResId) {
        this.titleResId = titleResId;
        return this;
    }

    public void setListener(OnAddressSelectedListener listener) {
        this.listener = listener;
    }
}
