package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.objects.BasketType;

/**
 * "menu://recent": the recently viewed objects.
 */
public class RecentLink extends MenuLink {

    public RecentLink() {
        super("recent");
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        // Opens the recent basket through the same intent used for a named basket.
        Intent intent = NamedListLink.basketIntent(context, BasketType.RECENT.getId());
        ActivityHelper.putHeaderText(intent, headerText);
        return intent;
    }
}
