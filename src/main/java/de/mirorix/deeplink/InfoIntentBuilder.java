package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.SubmenuNavigationActivity;
import de.mirorix.application.AppConfig2;

/**
 * "menu://info": the "more" menu (legal notice, privacy, acknowledgements and the configured
 * extra entries) as a sub menu screen.
 */
public class InfoIntentBuilder extends MenuLink {

    public InfoIntentBuilder() {
        super("info");
    }

    /**
     * Same as createIntent; the uri is not used.
     */
    public Intent build(Context context, String headerText, String uri) {
        return createIntent(context, headerText, uri);
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        Intent intent = new Intent(context, SubmenuNavigationActivity.class);
        // Called on every build, so the menu passed on is whatever AppConfig2 returns at that
        // moment.
        intent.putExtra("navigationMenu", AppConfig2.getMenuMoreItems());
        ActivityHelper.putHeaderText(intent, headerText);
        return intent;
    }
}
