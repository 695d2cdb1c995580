package de.mirorix.actions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

/**
 * Locks and releases the screen orientation of an activity.
 */
public class ScreenRotation {

    private ScreenRotation() {
    }

    /**
     * The current orientation, Configuration.ORIENTATION_PORTRAIT (1) or _LANDSCAPE (2).
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Keeps the orientation the screen has now, including the reverse ones.
     */
    public static void lock(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean landscape = getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE;
        int requested;
        if (landscape) {
            // On a device whose natural orientation is landscape, ROTATION_0 is landscape. 180 and
            // 270 are the reverse side.
            requested = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            // Portrait is ROTATION_0 on phones and ROTATION_270 on landscape-natural devices. The
            // other rotations are the reverse side.
            requested = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        activity.setRequestedOrientation(requested);
    }

    public static void release(Activity activity) {
        // UNSPECIFIED hands the orientation back to the system and the sensor.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Releases the orientation set by the caller after the delay, so the screen starts in that
     * orientation and may turn afterwards. Nothing happens if the activity is finishing by then.
     */
    public static void releaseOrientationDelayed(final Activity activity, long delayMillis) {
        // The release runs on the main thread, which orientation changes require. The activity is
        // held until the delay has passed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    release(activity);
                }
            }
        }, delayMillis);
    }

    /**
     * Keeps the requested orientation for the given time, then lets the screen turn freely.
     */
    public static void lockOrientation(Activity activity, long durationMillis) {
        // This only schedules the release. The orientation kept is the one requested before this
        // call.
        releaseOrientationDelayed(activity, durationMillis);
    }
}
