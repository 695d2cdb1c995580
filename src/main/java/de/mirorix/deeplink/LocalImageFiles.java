package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.WebViewActivity;

/**
 * "webimage://<path>": an image file on the device, shown full screen.
 */
public class LocalImageFiles extends DeepLink {

    public LocalImageFiles() {
        super("webimage://");
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", uri);
        intent.putExtra("fullscreen", true);
        intent.putExtra("landscape", true);
        ActivityHelper.putHeaderText(intent, headerText);
        return intent;
    }
}
