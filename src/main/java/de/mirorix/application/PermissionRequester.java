/*
 * Runs Android runtime permission requests for named groups of permissions and reports the outcome
 * through two one-shot callbacks. A caller sets callbacks with the with... methods, calls
 * requestPermissions, and forwards the activity's onRequestPermissionsResult here. The group being
 * asked for is held in pendingGroup between those calls. complete runs the check callback with
 * fresh permission checks, runs the finish callback only on success, then clears both.
 */
package de.mirorix.application;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.outdooractive.concurrent.tasks.Toaster;
import de.mirorix.activities.BaseActivity;
import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.Connectivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PermissionRequester {

  /**
   * Marks results that belong to this helper; onRequestPermissionsResult ignores any other code.
   */
  private static final int MY_PERMISSIONS_REQUEST_CODE = 15510;

  /**
   * A non-static inner class, so each instance also holds its enclosing requester. Its answers are
   * read live from Connectivity on each call, not captured when the instance is created.
   */
  public class PermissionChecks {
    private Context context;

    public PermissionChecks(Context context) {
      this.context = context;
    }

    public boolean hasCameraPermission() {
      return Connectivity.hasCameraPermission(context);
    }

    public boolean hasStoragePermission() {
      return Connectivity.hasStoragePermission(context);
    }

    public boolean hasLocationPermission() {
      return Connectivity.hasLocationPermission(context);
    }

    public boolean hasCameraAndStorage() {
      return hasCameraPermission() && hasStoragePermission();
    }

    public boolean hasLocationAndStorage() {
      return hasLocationPermission() && hasStoragePermission();
    }

  }

  public interface OnChecksReady {
    void onChecksReady(PermissionChecks checks);
  }

  public enum PermissionGroup {
    CAMERA,
    CAMERA_SAVE_EXTERNAL,
    LOCATION,
    LOCATION_OPTIONAL,
    EXTERNAL_STORAGE,
    AUGMENTED_REALITY,
    TRACK_RECORDING,
    TRACK_RECORDING_OPTIONAL;

    /**
     * The optional variants ask for the same permissions as their required forms and differ only
     * in having no message.
     */
    public List<String> getPermissions() {
      List<String> permissions;
      switch (this) {
        case CAMERA:
          permissions = Collections.singletonList(Manifest.permission.CAMERA);
          break;
        case CAMERA_SAVE_EXTERNAL:
          permissions = Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
          break;
        case LOCATION:
        case LOCATION_OPTIONAL:
          permissions = Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION);
          break;
        case EXTERNAL_STORAGE:
          permissions = Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE);
          break;
        case AUGMENTED_REALITY:
          permissions = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
          break;
        case TRACK_RECORDING:
        case TRACK_RECORDING_OPTIONAL:
          permissions = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
          break;
        default:
          permissions = new ArrayList<>();
          break;
      }

      return permissions;
    }

    public boolean hasMessage() {
      // Relies on getMessageResId returning 0 for groups without a message. LOCATION_OPTIONAL and
      // TRACK_RECORDING_OPTIONAL fall to that default.
      return getMessageResId() > 0;
    }

    public @StringRes int getMessageResId() {
      @StringRes int resId;
      switch (this) {
        case CAMERA:
          resId = R.string.Keine_Verbindung_zur_Kamera_moeglich;
          break;
        case CAMERA_SAVE_EXTERNAL:
          resId = R.string.Zugriff_auf_Kamera_oder_externen_Speicher_nicht_moeglich;
          break;
        case LOCATION:
          resId = R.string.Keine_Standortermittlung_moeglich;
          break;
        case EXTERNAL_STORAGE:
          resId = R.string.Zugriff_auf_externen_Speicher_nicht_moeglich;
          break;
        case AUGMENTED_REALITY:
          resId = R.string.Zugriff_auf_Standort_oder_Kamera_nicht_moeglich_;
          break;
        case TRACK_RECORDING:
          resId = R.string.Zugriff_auf_Standort_oder_externen_Speicher_nicht_moeglich;
          break;
        default:
          resId = 0;
          break;
      }

      return resId;
    }
  }

  public interface OnPermissionsComplete {
    void onPermissionsComplete();
  }

  private BaseActivity activity;
  private OnChecksReady checkCallback;
  private OnPermissionsComplete finishCallback;
  private PermissionGroup pendingGroup;

  public PermissionRequester(BaseActivity activity) {
    this.activity = activity;
  }

  public PermissionRequester withCheckCallback(OnChecksReady checkCallback) {
    this.checkCallback = checkCallback;
    return this;
  }

  public PermissionRequester withFinishCallback(OnPermissionsComplete finishCallback) {
    this.finishCallback = finishCallback;
    return this;
  }

  @TargetApi(23)
  public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    boolean handled;
    DebugLog.logDebug(getClass(), "onRequestPermissionsResult");
    // Returns false for other request codes, so the caller can pass those results on to other
    // handlers.
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_CODE:
        handled = true;

        PermissionGroup pendingGroup = this.pendingGroup;
        // Cleared before the result is evaluated, so a second result with this code finds no
        // pending group.
        this.pendingGroup = null;

        // An empty result array, as happens when the request is cancelled, counts as denied.
        boolean noDenials = grantResults.length > 0;
        // Example: results {GRANTED, DENIED} end false, while {GRANTED, GRANTED} end true.
        for (int result : grantResults) {
          noDenials &= result == PackageManager.PERMISSION_GRANTED;
        }
        DebugLog.logDebug(getClass(), "accepted: " + noDenials);
        if (noDenials) {
          complete(true);
        } else if (pendingGroup != null) {
          boolean messageShown = false;
          if (pendingGroup.hasMessage()) {
            for (String permission : permissions) {
              // The toast is considered only when at least one requested permission returns false
              // here, meaning the system would not show a rationale for it.
              if (!activity.shouldShowRequestPermissionRationale(permission)) {
                messageShown = true;
                break;
              }
            }
          }

          if (messageShown) {
            // Builds text like "<group message> <permission required>." with both parts taken from
            // string resources.
            Toaster.show(activity, String.format(Locale.getDefault(), "%s %s.",
                activity.getString(pendingGroup.getMessageResId()),
                activity.getString(R.string.Berechtigung_erforderlich)));
          }

          // A denial still runs the check callback, but not the finish callback.
          complete(false);
        }
        break;
      default:
        handled = false;
    }
    return handled;
  }

  public void requestPermissions(PermissionGroup permissionsGroup) {
    // Below Android 6.0 there are no runtime requests and permissions are granted at install time,
    // so the request completes as accepted at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      List<String> permissions = new ArrayList<>();
      for (String permission : permissionsGroup.getPermissions()) {
        // Only permissions not yet held are requested. If all are held, no dialog appears and the
        // request completes as accepted.
        if (!Connectivity.hasPermission(activity, permission)) {
          permissions.add(permission);
        }
      }
      if (permissions.size() == 0) {
        complete(true);
      } else {
        pendingGroup = permissionsGroup;
        activity.requestPermissions(permissions.toArray(new String[permissions.size()]), MY_PERMISSIONS_REQUEST_CODE);
      }
    } else {
      complete(true);
    }
  }


  private void complete(boolean accepted) {
    if (checkCallback != null) {
      // The checks are built after the outcome, so they show the permissions actually held now. A
      // partial grant is visible here even though accepted is false.
      checkCallback.onChecksReady(new PermissionChecks(activity));
    }

    if (accepted && finishCallback != null) {
      finishCallback.onPermissionsComplete();
    }

    // Both callbacks are one-shot. A later request made without calling the with... methods again
    // reports to no one.
    checkCallback = null;
    finishCallback = null;
  }

}
