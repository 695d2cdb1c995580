package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app store: "market://myapp" is this app's own page, any other "market://" link is
 * passed on as it is.
 */
public class MarketIntentBuilder extends DeepLink {

    public MarketIntentBuilder() {
        super("market://");
    }

    public Intent build(Context context, String headerText, String uri) {
        return createIntent(context, headerText, uri);
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        String target = uri.equals("market://myapp") ? "market://details?id=" + context.getPackageName() : uri;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(target));
    }
}
