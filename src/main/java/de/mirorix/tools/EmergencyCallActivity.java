/*
 * Shows an emergency-call screen with the device's position, the age of that fix and a
 * reverse-geocoded nearby address, and lets the user dial the configured emergency number. Once
 * the permission check succeeds, a fix is requested from LocationTracker, and a ten-second Handler
 * timeout stops the request if no fix arrives. Each accepted fix updates the text, stores its time
 * in lastFixTime and restarts the address loader, whose result arrives in showAddress. A Timer
 * refreshes the age label every minute on the UI thread. Dialing also starts EmergencyCallService,
 * whose notification reopens this activity with a confirmation dialog.
 */
package de.mirorix.tools;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.outdooractive.format.TimeAgo;
import com.outdooractive.framework.dialogs.AlertDialogFragment;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.text.TextFormatter;
import com.outdooractive.framework.views.ContentView;
import com.outdooractive.geo.Address;
import com.outdooractive.geo.Coordinate;
import com.outdooractive.utils.TimeUnitConverter;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.PermissionRequester.OnChecksReady;
import de.mirorix.application.PermissionRequester.PermissionGroup;
import de.mirorix.application.PermissionRequester.PermissionChecks;
import de.mirorix.framework.NotificationAction;
import de.mirorix.framework.PermissionUtils;
import de.mirorix.geocoding.Geocoder;
import de.mirorix.location.LocationTracker;
import de.mirorix.actions.NetworkUtils;
import de.mirorix.ui.FragmentContainerActivity;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class EmergencyCallActivity extends FragmentContainerActivity implements LoaderManager.LoaderCallbacks<Address>, LocationTracker.LocationListener2 {

    /**
     * Refresh period of the fix-age label: one minute in milliseconds.
     */
    private static final long updateIntervalMs = TimeUnitConverter.getInstance().minutesToMillis(1.0);
    /**
     * Ten seconds: how long a fix request may run before onLocationTimeout stops it, and also the
     * fix age below which that timeout shows no toast.
     */
    private static final long locationTimeoutMs = TimeUnitConverter.getInstance().secondsToMillis(10.0);

    /**
     * Newest accepted location. Later calls that pass null leave it in place, so the display keeps
     * the last known position.
     */
    private Location currentLocation;
    /**
     * Time of the shown fix in epoch millis. 0 means no fix yet; it suppresses the age label and
     * lets any real fix pass the newer-than check in onLocationChanged.
     */
    private long lastFixTime = 0;
    /**
     * Created once per instance and cancelled in onDestroy. A cancelled java.util.Timer cannot
     * accept new tasks.
     */
    private Timer timer = new Timer();
    /**
     * True from requestLocationFix until the first newer fix or the timeout.
     * restartLocationTimeout reads it to decide whether to only reschedule or to also re-check the
     * permission.
     */
    private boolean waitingForFix = false;
    /**
     * Main-thread Handler for the location timeout. Only restartLocationTimeout posts to it, and
     * it clears all pending messages before each post, so at most one timeout is pending.
     */
    private Handler handler = new Handler();

    private View progressView;

    private View permissionLayout;
    private View locationLayout;
    private TextView locationText;
    private TextView updateText;
    private TextView addressText;

    private String emergencyNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ContentView contentView = setContentLayout(R.layout.activity_emergency_call);
        setToolbarTitleRes(R.string.Notruf);

        locationLayout = contentView.findView(R.id.emergencyCallLocationLayout);
        permissionLayout = contentView.findView(R.id.permission_layout);

        // Looked up on the activity rather than on contentView, so the view can sit outside the
        // content layout.
        progressView = findViewById(R.id.toolbar_progress);

        locationText = (TextView) contentView.findView(R.id.emergencyCallLocation);
        addressText = (TextView) contentView.findView(R.id.emergencyCallAddress);
        updateText = (TextView) contentView.findView(R.id.emergencyCallLocationUpdate);

        TextView permissionText = (TextView) contentView.findView(R.id.permission_text);
        permissionText.setText(R.string.Keine_Standortermittlung_moeglich);
        Button permissionButton = (Button) contentView.findView(R.id.permission_button);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no fix pending, this re-checks the permission, and a granted permission
                // then starts a new fix request.
                restartLocationTimeout();
            }
        });

        Button locationUpdateButton = (Button) contentView.findView(R.id.locationUpdateButton);
        locationUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartLocationTimeout();
            }
        });

        Button btnEmergencyCall = (Button) contentView.findView(R.id.emergencyCallButton);
        btnEmergencyCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callEmergencyNumber();
            }
        });

        emergencyNumber = getString(R.string.emergency_number);

        String messageFormat = getString(R.string.Die_Verbindung_mit_der_Notrufzentrale_wird_hergestellt_);
        // The number is prefixed by a symbol decoded from an HTML character reference; for a
        // number N, the format argument is that symbol, a space and N.
        String format = TextFormatter.fromHtml("&#x260E") + " " + emergencyNumber;
        String message = String.format(Locale.getDefault(), messageFormat, format);

        TextView textView = (TextView) contentView.findView(R.id.emergencyCallMessage01);
        textView.setText(message);

        // The service's notification sets this extra. Dialog id 4 asks whether to dial again, and
        // onDialogResult handles the answer.
        if (getIntent() != null && getIntent().hasExtra("openNotification")) {
            getIntent().removeExtra("openNotification");
            showDialogWithListener(4, AlertDialogFragment.builder()
                    .message(message)
                    .positiveButton(R.string.Notruf_wählen)
                    .negativeButton(R.string.Abbrechen));
        }


        // Only on first creation does a missing permission start the check here. With the
        // permission already granted, onResume starts the fix request instead.
        if (savedInstanceState == null) {
            // Ask for the location permission right away if it is missing.
            if (!PermissionUtils.hasLocationPermission(this)) {
                restartLocationTimeout();
            }
        }
        // The first age refresh comes after one second, then one every minute.
        timer.schedule(new LocationUpdateTask(), 1000, updateIntervalMs);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reattaches callbacks only to a loader that already exists, so a lookup started before a
        // pause can still deliver. No new lookup starts here.
        if (getSupportLoaderManager().getLoader(1) != null) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        // Shows the cached last location immediately, then starts a fix request through
        // restartLocationTimeout.
        if (PermissionUtils.hasLocationPermission(this)) {

            Location loc = LocationTracker.getInstance().getLastLocation();
            updateLocationDisplay(loc);

            restartLocationTimeout();
            showLocationLayout();

        } else {
            showPermissionLayout();
        }
    }

    @Override
    public void onDestroy() {
        // Stops location callbacks into a destroyed activity and cancels the Timer. The Handler
        // callbacks are not cancelled here.
        LocationTracker.getInstance().unregister(this);
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onDialogResult(int dialogId, DialogUtils.ResultType result, Intent data) {
        // Dialog 4 is the notification's confirmation: positive dials again and negative stops the
        // service. Any result for this dialog counts as handled.
        switch (dialogId) {
            case 4:
                if (result == DialogUtils.ResultType.POSITIVE) {
                    callEmergencyNumber();
                } else if (result == DialogUtils.ResultType.NEGATIVE) {
                    stopLocationService();
                }
                return true;
            default:
                break;
        }
        return super.onDialogResult(dialogId, result, data);
    }

    /**
     * Uses the base class's permission flow. The callback picks the layout and, when permission is
     * granted, starts a fix request.
     */
    private void checkLocationPermission() {
        requestPermission(PermissionGroup.LOCATION, new OnChecksReady() {
            @Override
            public void onChecksReady(PermissionChecks check) {
                if (check.hasLocationPermission()) {
                    showLocationLayout();
                    requestLocationFix();
                } else {
                    showPermissionLayout();
                }
            }
        });
    }

    private void showPermissionLayout() {
        permissionLayout.setVisibility(View.VISIBLE);
        locationLayout.setVisibility(View.GONE);
    }

    private void showLocationLayout() {
        permissionLayout.setVisibility(View.GONE);
        locationLayout.setVisibility(View.VISIBLE);
    }

    private void setProgressVisible2(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void requestLocationFix() {
        LocationTracker locationTracker = LocationTracker.getInstance();
        // Only with GPS enabled are updates registered and waitingForFix set. Otherwise only a
        // toast appears, and the pending timeout then finds nothing to stop.
        if (locationTracker.isGpsEnabled()) {
            setProgressVisible2(true);
            waitingForFix = true;
            locationTracker.requestUpdates(this);
        } else {
            Toast.makeText(getApplicationContext(), R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_, Toast.LENGTH_LONG).show();
        }
    }

    private void updateLocationDisplay(Location location) {
        // A null location keeps the previous fix, and the no-signal text appears only when no fix
        // exists at all. The address step runs in every case and hides the address when there is
        // no fix.
        if (location != null) {
            currentLocation = location;
            locationText.setText(getFormatters().getLocationFormatter().format(currentLocation));
            // Location.getTime is when the fix was taken, so the label shows the fix's age rather
            // than when it arrived here.
            lastFixTime = currentLocation.getTime();
            updateLocationAge();
        } else if (currentLocation == null) {
            locationText.setText(R.string.Kein_GPS_Signal);
        }

        updateAddress();
    }

    private void updateLocationAge() {
        if (lastFixTime != 0) {
            TimeAgo timeAgo = TimeAgo.of(this, getTimeSinceFix());
            updateText.setText(timeAgo.getText());
        }
    }

    private void updateAddress() {
        if (currentLocation == null) {
            addressText.setVisibility(View.GONE);
            return;
        }

        // While offline, the previous address text stays and no lookup starts.
        if (!NetworkUtils.isOnline()) {
            return;
        }

        Bundle args = new Bundle();
        args.putParcelable("location", currentLocation);
        // restartLoader drops any running lookup under id 1 and starts one for this location. The
        // result arrives in onLoadFinished.
        getSupportLoaderManager().restartLoader(1, args, this);
    }

    private long getTimeSinceFix() {
        // Example: a fix stamped 90,000 ms before now yields 90,000.
        return System.currentTimeMillis() - lastFixTime;
    }

    private void callEmergencyNumber() {
        // ACTION_DIAL opens the dialer with the number filled in, and the user still places the
        // call. The service is then started with the formatted position, or with the no-location
        // text when no fix exists.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + emergencyNumber)));
        startLocationService(currentLocation != null ? getFormatters().getLocationFormatter().format(currentLocation) : getString(R.string.Keine_Standortermittlung_moeglich));
    }

    private void startLocationService(String locationString) {
        Intent intent = new Intent(this, EmergencyCallService.class);
        intent.putExtra("extra_location_string", locationString);
        // Stopping goes through startService with the STOP action, so the running service removes
        // its notification and ends itself.
        startService(intent);
    }

    private void stopLocationService() {
        Intent intent = new Intent(this, EmergencyCallService.class);
        intent.putExtra("intent_extra_notification_action", NotificationAction.STOP);
        startService(intent);
    }

    private void restartLocationTimeout() {
        // Both branches drop any pending timeout. Only when no fix is pending is the permission
        // checked again, which may start a new request; the new timeout then fires ten seconds
        // from now.
        if (waitingForFix) {
            handler.removeCallbacksAndMessages(null);
        } else {
            handler.removeCallbacksAndMessages(null);
            checkLocationPermission();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLocationTimeout();
            }
        }, locationTimeoutMs);
    }

    private void onLocationTimeout() {
        // Acts only on an unanswered request; if a fix already arrived, waitingForFix is false and
        // nothing happens.
        if (waitingForFix) {
            setProgressVisible2(false);
            waitingForFix = false;
            LocationTracker.getInstance().stopUpdates(this);

            // The toast appears only in the foreground and only when the shown fix is older than
            // ten seconds, so a fix 4 s old suppresses it. With no fix, lastFixTime is 0, the age
            // equals the current epoch time, and the toast shows.
            if (isInForeground() && getTimeSinceFix() > locationTimeoutMs) {
                Toast.makeText(getApplicationContext(), R.string.Keine_Standortermittlung_moeglich, Toast.LENGTH_LONG).show();
            }
        }
    }

    /***
     * LoaderCallbacks
     */


    @Override
    public Loader<Address> onCreateLoader(int id, Bundle args) {
        // Each loader reads its location from args; only id 1 is ever used.
        return new AddressLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<Address> loader, Address data) {
        showAddress(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Address> loader) {

    }

    // region Location Tracking Callbacks

    @Override
    public void onLocationChanged(Location location) {
        // Ignores fixes that arrive with no request pending and fixes not newer than the one
        // shown. The first newer fix ends the request.
        if (waitingForFix && location.getTime() > lastFixTime) {
            waitingForFix = false;
            updateLocationDisplay(location);
            setProgressVisible2(false);
            LocationTracker.getInstance().stopUpdates(this);
        }
    }

    @Override
    public void onLocationCleared(Location location) {

    }

    public void showAddress(Loader<Address> loader, Address address) {

        // A null address, from a failed lookup or a loader given no location, hides the field.
        if (address != null) {
            String messageFormat = getString(R.string.In_der_Naehe_von_);
            // Address parts are joined with <br> and the text is parsed as HTML, so each part
            // shows on its own line.
            String addressText = getFormatters().getAddressFormatter().format(address, "<br>");
            addressText = String.format(Locale.getDefault(), messageFormat, addressText);
            this.addressText.setText(TextFormatter.fromHtml(addressText));
            this.addressText.setVisibility(View.VISIBLE);
        } else {
            this.addressText.setVisibility(View.GONE);
        }
    }

    // region TimerTask

    private class LocationUpdateTask extends TimerTask {

        @Override
        public void run() {
            // TimerTask.run executes on the Timer's own thread, and views may only be changed on
            // the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateLocationAge();
                }
            });
        }
    }

    /**
     * Reverse-geocodes one location in the background. Because it is static, it holds no implicit
     * reference to the activity.
     */
    private static class AddressLoader extends AsyncTaskLoader<Address> {

        private Location pendingLocation;
        private Address address;

        AddressLoader(Context context, Bundle args) {
            super(context);

            if (args != null) {
                pendingLocation = (Location) args.getParcelable("location");
            } else {
                pendingLocation = null;
            }

            address = null;
        }

        @Override
        protected void onStartLoading() {
            // A finished result is delivered again without a new lookup when loading restarts, for
            // example when the activity returns to the foreground.
            if (this.address != null) {
                deliverResult(address);
            } else {
                forceLoad();
            }
        }

        @Override
        public Address loadInBackground() {
            return resolveAddress();
        }

        public Address resolveAddress() {
            // The first lookup consumes the location, and later calls return the cached address.
            if (pendingLocation != null) {
                address = Geocoder.getInstance(getContext()).reverseGeocode(new Coordinate(pendingLocation), 1000);
                pendingLocation = null;
            }
            return address;
        }
    }
}
