/*
 * Shows a measured altitude as a bar over a scale and fetches it on demand from an AltitudeSource,
 * with this activity registered as its AltitudeListener. onCreate builds the views and starts the
 * source. onResume either replays the last known altitude or, if location permission is already
 * granted, requests a fresh one. Each request goes through the location permission flow and shows
 * a progress dialog. It ends in stopAltitudeUpdates, which every listener callback and a cancelled
 * dialog reach, so the dialog is dismissed and the source stopped whatever the outcome.
 */
package de.mirorix.tools;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.outdooractive.framework.utils.DisplayHelper;
import com.outdooractive.framework.utils.ImageHelper;
import com.outdooractive.framework.views.ContentView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.PermissionRequester.OnPermissionsComplete;
import de.mirorix.application.PermissionRequester.PermissionGroup;
import de.mirorix.framework.Connectivity;
import de.mirorix.ui.FragmentContainerActivity;

public class AltimeterActivity extends FragmentContainerActivity implements
        DialogInterface.OnCancelListener, View.OnClickListener, AltitudeListener {

    private AltitudeSource altitudeSource;
    private AltitudeView altitudeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitleRes(R.string.Hoehenmesser);

        ContentView rootView = inflateLayout(R.layout.altimeter_activity);

        ImageView imageView = (ImageView) rootView.findView(R.id.altimeter_background);
        ImageHelper.loadBackgroundImage(this, imageView, R.drawable.tools_hoehenmesser);

        AltitudeScaleView scaleView = (AltitudeScaleView) rootView.findView(R.id.altitude_scale_view);
        altitudeView = (AltitudeView) rootView.findView(R.id.altitude_view);

        // The scale and the bar get the same display info, from which AltitudeView derives its
        // width, text size and Y positions.
        DisplayHelper.DisplayInfo display = DisplayHelper.getDisplayInfo(this);
        scaleView.setDisplay(display);
        altitudeView.setDisplay(display);

        Button buttonGPS = (Button) rootView.findView(R.id.refresh_altitude_button);
        buttonGPS.setOnClickListener(this);

        // Started once here. It is stopped after each finished request in stopAltitudeUpdates and
        // again in onDestroy.
        altitudeSource = new AltitudeSource();
        altitudeSource.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        long last = altitudeSource.getLastAltitude();
        // -12000 means no altitude has been measured yet
        if (last != -12000L) {
            altitudeView.setAltitudeValue(last);
        } else if (Connectivity.hasLocationPermission(this)) {
            requestAltitude();
        }
    }

    @Override
    public void onDestroy() {
        altitudeSource.stop();
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        requestAltitude();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        stopAltitudeUpdates();
    }

    @Override
    public void onAltitudeReceived(long altitude) {
        altitudeView.setAltitudeValue(altitude);
        stopAltitudeUpdates();
    }

    @Override
    public void onLayerChanged() {
        stopAltitudeUpdates();
        Toast toast = Toast
                .makeText(
                        getApplicationContext(),
                        R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_,
                        Toast.LENGTH_LONG);
        toast.setGravity(4, 0, 0);
        toast.show();
    }

    @Override
    public void onAltitudeUnavailable() {
        stopAltitudeUpdates();
        Toast toast = Toast.makeText(getApplicationContext(),
                R.string.Die_GPS_Koordinate_enthaelt_keine_Hoehe, Toast.LENGTH_LONG);
        toast.setGravity(4, 0, 0);
        toast.show();
    }

    private void requestAltitude() {
        // The callback runs after the permission flow ends. isResumed2 keeps the dialog and the
        // request from starting if the activity is no longer in front by then.
        requestPermissions(PermissionGroup.LOCATION, new OnPermissionsComplete() {
            @Override
            public void onPermissionsComplete() {
                if (isResumed2()) {
                    showDialogSync(R.string._GPS_wird_abgefragt___, true);
                    altitudeSource.requestAltitude(AltimeterActivity.this);
                }
            }
        });
    }

    /**
     * Shared end of every request: dismisses the progress dialog, unregisters this listener and
     * stops the source so no further callbacks arrive.
     */
    private void stopAltitudeUpdates() {
        dismissDialog();
        altitudeSource.removeListener(this);
        altitudeSource.stop();
    }
}
