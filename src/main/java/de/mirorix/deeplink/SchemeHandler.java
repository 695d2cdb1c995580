package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.WebViewActivity;

/**
 * Opens web, feed and local html addresses in WebViewActivity. A scheme ending in "-nonavigation"
 * (e.g. "https-nonavigation://") opens the plain address without the navigation bar.
 */
public class SchemeHandler extends DeepLink {

    private static final String NO_NAVIGATION = "-nonavigation";

    public SchemeHandler(String scheme) {
        super(scheme + "://");
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // Tests this handler's scheme, not the uri.
        boolean hideNavigation = url.contains(NO_NAVIGATION);
        intent.putExtra("url", hideNavigation ? uri.replaceFirst(NO_NAVIGATION, "") : uri);
        intent.putExtra("hideNavigationBar", hideNavigation);
        ActivityHelper.putHeaderText(intent, headerText);
        return intent;
    }
}
