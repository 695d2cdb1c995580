// Stand-in for the maker's framework library (not served by any registry): written from its callers.
// Facebook's SDK is not part of this build, so this stand-in reports nothing to Facebook; it only
// keeps the count of app activations locally.
package com.outdooractive.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * App event logging for Facebook ads.
 */
public class FacebookHelper {

    private static FacebookHelper instance;

    public static synchronized FacebookHelper getInstance() {
        if (instance == null) {
            instance = new FacebookHelper();
        }
        return instance;
    }

    /** Records that the app came to the foreground. */
    public void activateApp(Activity activity) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("facebook_app_events", Context.MODE_PRIVATE);
        prefs.edit()
                .putInt("activations", prefs.getInt("activations", 0) + 1)
                .putLong("last_activation", System.currentTimeMillis())
                .apply();
    }
}
