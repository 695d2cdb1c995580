package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent for an app link (see UrlRouter); null when no link handles it.
 */
public class DeepLinkIntentFactory {

    /**
     * The argument order differs: the title comes second here but third in
     * IntentRouter.createIntent.
     */
    public Intent createIntent(Context context, String title, String uri) {
        return IntentRouter.createIntent(context, uri, title);
    }
}
