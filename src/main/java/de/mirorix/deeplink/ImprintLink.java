package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.WebViewActivity;

/**
 * "menu://impressum": the legal notice, a local page shown in WebViewActivity.
 */
public class ImprintLink extends MenuLink {

    public ImprintLink() {
        super("impressum");
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // Always opens the same local page. The uri and any "?" or "/" suffix that MenuLink
        // accepts are ignored.
        intent.putExtra("url", "file://impressum.html");
        ActivityHelper.putHeaderText(intent, headerText);
        return intent;
    }
}
