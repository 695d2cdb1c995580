package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.WebViewActivity;

/**
 * "menu://help": the help, a local page shown in WebViewActivity.
 */
public class HelpLink extends MenuLink {

    public HelpLink() {
        super("help");
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // The uri argument is never read, so a link's query or path does not reach the page.
        intent.putExtra("url", "file://help.html");
        ActivityHelper.putHeaderText(intent, headerText);
        return intent;
    }
}
