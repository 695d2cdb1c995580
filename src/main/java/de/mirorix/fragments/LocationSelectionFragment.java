/*
 * Lets the user pick an address in one of three ways: geocode the typed text, take the current
 * position, or ask the caller to open a map instead. A chosen address goes to the host activity
 * when it implements OnAddressChosenListener. Otherwise the address is put into a result intent
 * under "geoAddress" and the activity finishes. The map request finishes the activity with an
 * "open_map_requested" flag. Geocoding runs in an AddressSearchTask that calls back through
 * onAddressSelected. When no position is known yet, the fragment registers with LocationTracker
 * and waits behind a progress dialog until onLocationFound delivers a fix.
 */
package de.mirorix.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.outdooractive.framework.navigation.DetailNavigator;
import com.outdooractive.framework.views.ContentView;
import com.outdooractive.framework.views.ListButton;
import com.outdooractive.geo.GeoAddress;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.PermissionRequester;
import de.mirorix.geocoding.AddressSearchTask;
import de.mirorix.location.LocationTracker;
import de.mirorix.views.ADACIconButton;
import de.mirorix.views.ADACSelectionView;

public class LocationSelectionFragment extends BaseFragment implements
        AddressSearchTask.OnAddressSelectedListener, LocationTracker.LocationListener2 {

    private AddressSearchTask geocodingTask;
    private EditText locationEdit;
    /**
     * Chooses between the two layouts and decides whether the extra search button gets a click
     * handler.
     */
    private boolean adacLayout;
    private ProgressDialog gpsDialog;

    public interface OnAddressChosenListener {

        void onAddressChosen(GeoAddress address);
    }

    private OnAddressChosenListener listener;

    /**
     * The flag goes into the arguments bundle so that it is restored with the fragment; onCreate
     * reads it back and defaults to false.
     */
    public static LocationSelectionFragment newInstance(boolean adacLayout) {
        LocationSelectionFragment fragment = new LocationSelectionFragment();
        Bundle args = new Bundle();
        args.putBoolean("adac_layout", adacLayout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adacLayout = getArguments() != null ? getArguments().getBoolean("adac_layout", false) : false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContentView v = ContentView.inflate(adacLayout ? R.layout.location_selection_fragment_adac : R.layout.location_selection_fragment,
                inflater, container);
        
        locationEdit = (EditText) v.findView(R.id.location_selection_location_edit);
        locationEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Searches only on the key-down of Enter, so one press starts one search.
                // Returning false lets the key event continue to the EditText's normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    startGeocoding();
                }
                return false;
            }
        });
        
        // Only the ADAC layout has a separate search button.
        if (adacLayout) {
            ADACIconButton locationButton = (ADACIconButton) v.findView(R.id.location_selection_location_button);
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGeocoding();
                }
            });
        }
        
        View openMapButton = v.findView(R.id.location_selection_open_map);
        openMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });

        View currPosBtn = v.findView(R.id.location_selection_current_position);
        currPosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is requested only after the location permissions are granted.
                getBaseActivity().runWithPermissions(PermissionRequester.PermissionGroup.LOCATION,
                        new PermissionRequester.OnPermissionsComplete() {
                    @Override
                    public void onPermissionsComplete() {
                        requestCurrentPosition();
                    }
                });
            }
        });

        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, and the > 0 check then keeps the layout's
            // own text. The text is set according to whichever of the two view types the button
            // is.
            int openMapTextResId = getArguments().getInt("openmaptext");
            if (openMapTextResId > 0) {
                if (openMapButton instanceof ListButton) {
                    ((ListButton) openMapButton).setText(getString(openMapTextResId));
                } else if (openMapButton instanceof ADACSelectionView) {
                    ((ADACSelectionView) openMapButton).setSelectionText(getString(openMapTextResId));
                }
            }
        }

        return v.getRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves listener null, and addresses are
        // then returned through a result intent.
        if (context instanceof OnAddressChosenListener) {
            listener = (OnAddressChosenListener) context;
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        if (geocodingTask != null) {
            // Cancels a running search so that its result is not handed to a detached fragment.
            geocodingTask.cancel(false);
        }
        super.onDetach();
    }

    /**
     * Aufräumen: entfernt das Fragment als Location-Listener
     */
    @Override
    public void onDestroy() {
        // Also covers the case where the fragment goes away while it is still waiting for a GPS
        // fix.
        LocationTracker.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onLocationFound(Location location) {
        // Acts only while the GPS dialog is showing, so a fix that arrives after the dialog was
        // cancelled or dismissed is ignored.
        if (location != null && gpsDialog != null && gpsDialog.isShowing()) {
            gpsDialog.dismiss();
            GeoAddress address = GeoAddress.fromLocation(location);
            address.setLabel(getString(R.string.Aktuelle_Position));
            // Unregisters at once so that later fixes cannot deliver a second address.
            LocationTracker.getInstance().removeListener(this);
            deliverAddress(address);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    private void openMap() {
        Intent openMapReturnIntent = new Intent();
        openMapReturnIntent.putExtra("open_map_requested", true);
        DetailNavigator.deliverResult(getActivity(), openMapReturnIntent);
        // Finishes the host activity; the caller reads the flag from the delivered result.
        getActivity().finish();
    }

    private void deliverAddress(GeoAddress address) {
        // A null address is ignored without any message.
        if (address != null) {
            if (listener != null) {
                listener.onAddressChosen(address);
            } else {
                returnAddress(address);
            }
        }
    }

    private void returnAddress(GeoAddress address) {
        if (address != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("geoAddress", address);
            DetailNavigator.deliverResult(getActivity(), returnIntent);
            getActivity().finish();
        }
    }

    private void startGeocoding() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(locationEdit.getWindowToken(), 0);

        // Empty text starts no search, although the keyboard has already been hidden. Any previous
        // task is cancelled first, so only the newest search reports back.
        if (this.locationEdit.getText().length() > 0) {
            if (geocodingTask != null) {
                geocodingTask.cancel(false);
            }
            geocodingTask = new AddressSearchTask(getBaseActivity(), this);
            geocodingTask.startTask(new String[] { locationEdit.getText().toString() });
        }
    }

    private void requestCurrentPosition() {
        // A known position is delivered at once. With GPS enabled, the fragment waits for a fix
        // behind a cancelable dialog. With GPS off, only a toast is shown and nothing is
        // delivered.
        if (LocationTracker.getInstance().hasLocation()) {
            Location position = LocationTracker.getInstance().getLocation();
            GeoAddress adr = GeoAddress
                    .fromLocation(position);
            adr.setLabel(getString(R.string.Aktuelle_Position));
            deliverAddress(adr);
        } else if (LocationTracker.getInstance().isGpsEnabled()) {
            // The dialog is indeterminate and cancelable; cancelling it also removes the listener,
            // so a later fix is not delivered.
            gpsDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string._GPS_wird_abgefragt___), true, true,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            LocationTracker.getInstance().removeListener(
                                    LocationSelectionFragment.this);
                        }
                    });
            // Registered after the dialog exists, because onLocationFound acts only while that
            // dialog is showing.
            LocationTracker.getInstance().addListener(this);
        } else {
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAddressSelected(GeoAddress address) {
        // Results from the geocoding task take the same delivery route as position results.
        deliverAddress(address);
    }

}
