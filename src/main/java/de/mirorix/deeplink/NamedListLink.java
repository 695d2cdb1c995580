/*
 * Turns a list link into a screen: the text after the base url and one separator character becomes
 * a basket id, which opens DetailListTabActivity in basket mode; with no id, a memos link falls
 * back to the memo basket and any other name to the basket overview.
 */
package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.FavoritesBasketsActivity;
import de.mirorix.objects.BasketType;

/**
 * The user's lists: "menu://memos" opens the memo basket, "menu://favourites" the list of
 * baskets and "menu://favourites/<basketId>" one basket.
 */
public class NamedListLink extends MenuLink {

    public NamedListLink(String name) {
        super(name);
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        String basketId = uri.length() > url.length() + 1 ? uri.substring(url.length() + 1) : null;
        if (basketId == null && url.endsWith("memos")) {
            basketId = BasketType.MEMOS.getId();
        }
        Intent intent;
        if (basketId == null) {
            intent = new Intent(context, FavoritesBasketsActivity.class);
        } else {
            intent = basketIntent(context, basketId);
        }
        ActivityHelper.putHeaderText(intent, headerText);
        return intent;
    }

    static Intent basketIntent(Context context, String basketId) {
        Intent intent = new Intent(context, DetailListTabActivity.class);
        intent.putExtra("ACTIVITY_MODE", 12);
        intent.putExtra("basket_id", basketId);
        return intent;
    }
}
