/*
 * Each check fetches the application context from MyApplication and hands it to the matching
 * Connectivity method. Some methods are aliases: isNetworkAvailable makes the same call as
 * isConnected, and isWifi the same as isWifiConnected.
 */
package de.mirorix.actions;

import android.content.Context;

import de.mirorix.application.MyApplication;
import de.mirorix.framework.Connectivity;

/**
 * Network state for code without a context at hand; asks with the application context.
 */
public class NetworkUtils {

    private NetworkUtils() {
    }

    private static Context context() {
        // Fetched anew on every call rather than kept in a static field of this class.
        return MyApplication.getAppContext();
    }

    public static boolean isConnected() {
        return Connectivity.isConnected(context());
    }

    public static boolean isOnline() {
        return Connectivity.isOnline(context());
    }

    public static boolean isNetworkAvailable() {
        return Connectivity.isConnected(context());
    }

    public static boolean isWifi() {
        return Connectivity.isWifiConnected(context());
    }

    public static boolean isWifiConnected() {
        return Connectivity.isWifiConnected(context());
    }

    public static boolean isMobileConnected() {
        return Connectivity.isMobileConnected(context());
    }

    public static boolean isSlowNetwork() {
        return Connectivity.isSlowNetwork(context());
    }
}
