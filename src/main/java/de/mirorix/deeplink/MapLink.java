package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.GMapActivity;

/**
 * "menu://map": the map.
 */
public class MapLink extends MenuLink {

    public MapLink() {
        super("map");
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        // The uri and its parameters are ignored; only the header text is passed on.
        Intent intent = new Intent(context, GMapActivity.class);
        ActivityHelper.putHeaderText(intent, headerText);
        return intent;
    }
}
