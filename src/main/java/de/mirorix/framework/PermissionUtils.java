package de.mirorix.framework;

import android.content.Context;

/**
 * Permission checks for screens that only need a yes or no.
 */
public class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * Only fine location counts; coarse location alone gives false.
     */
    public static boolean hasLocationPermission(Context context) {
        return Connectivity.hasLocationPermission(context);
    }
}
