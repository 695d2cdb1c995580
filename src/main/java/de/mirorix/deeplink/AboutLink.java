/*
 * Maps the "about" menu link to an intent that opens WebViewActivity on a bundled local page, with
 * the menu title passed along as header text.
 */
package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.WebViewActivity;

/**
 * "menu://about": about the app, a local page shown in WebViewActivity.
 */
public class AboutLink extends MenuLink {

    public AboutLink() {
        super("about");
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", "file://about.html");
        ActivityHelper.putHeaderText(intent, headerText);
        return intent;
    }
}
