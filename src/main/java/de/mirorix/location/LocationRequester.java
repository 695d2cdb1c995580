/*
 * Gets one device location for an activity and passes it to the registered callback.
 * requestLocation first reuses a location cached in the LocationTracker singleton. If there is
 * none and the device is online, it registers a one-shot listener on the GPS or network provider
 * and shows a cancelable progress dialog. The first fix is cached in the tracker and delivered
 * through the same path as a cached location. setListener must be called before a result arrives,
 * or the delivery is silently dropped.
 */
package de.mirorix.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.Connectivity;

public class LocationRequester {

  private Activity        activity;
  private ProgressDialog  progressDialog;
  private LocationCallback listener;

  public LocationRequester(Activity activity) {
    this.activity = activity;
  }

  public void setListener(LocationCallback listener) {
    this.listener = listener;
  }

  public void requestLocation() {
    // A cached location skips the provider lookup, and the callback then runs synchronously inside
    // requestLocation.
    if (LocationTracker.getInstance().hasLocation()) {
      deliverLastLocation();
    } else {
      // When offline, the method returns with no callback, dialog or message.
      if (Connectivity.isOnline(activity)) {
        final LocationManager locationManager = (LocationManager) activity
            .getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = LocationTracker.getInstance().isGpsEnabled();
        boolean networkEnabled = LocationTracker.getInstance().isNetworkEnabled();

        if (gpsEnabled || networkEnabled) {
          // One-shot listener: stores the first fix, stops updates and notifies the callback
          final LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
              LocationTracker.getInstance().setLocation(location);
              // Removing updates makes the listener one-shot; with a minimum time and distance of
              // 0 it would otherwise keep firing for every new fix.
              locationManager.removeUpdates(this);
              if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
              }
              deliverLastLocation();
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
          };
          // GPS is preferred whenever it is enabled, and network is used only as a fallback.
          locationManager.requestLocationUpdates(gpsEnabled ? LocationManager.GPS_PROVIDER
              : LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
          progressDialog = ProgressDialog.show(activity,
                                               "",
                                               MyApplication
                                                   .getStringById(R.string.Standort_wird_bestimmt___),
                                               true, true, new DialogInterface.OnCancelListener() {
                                                 @Override
                                                 public void onCancel(DialogInterface dialog) {
                                                   dialog.dismiss();
                                                   // Unregistering on cancel ensures that no late fix
                                                   // reaches the callback after the user gave up.
                                                   locationManager
                                                       .removeUpdates(locationListener);
                                                 }
                                               }

          );
        } else {
          Toast.makeText(activity, R.string.GPS_ist_deaktiviert_, Toast.LENGTH_SHORT)
              .show();
        }
      }
    }
  }

  /**
   * Sends the tracker's stored location rather than the listener's argument, so both the cached
   * and the fresh paths deliver the same object.
   */
  private void deliverLastLocation() {
    if (listener != null) {
      listener.onLocationFound(LocationTracker.getInstance().getLocation());
    }
  }

  public interface LocationCallback {
    public void onLocationFound(Location loc);
  }

}
