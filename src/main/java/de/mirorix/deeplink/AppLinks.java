package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.mirorix.application.AppConfig2;
import de.mirorix.community.CommunityActivity;

/**
 * Links in the app's own URL schemes that the community sends by mail, e.g.
 * "<scheme>://community/activate" or "<scheme>://community/resetpassword?hash=..."; they open the
 * community screen with the link as data.
 */
public final class AppLinks extends DeepLink {

    private AppLinks(String scheme) {
        // The prefix includes "://community/", so only community paths of this scheme match.
        super(scheme + "://community/");
    }

    public static AppLinks main() {
        return new AppLinks(AppConfig2.getProjectInfo().getUriScheme());
    }

    /**
     * This covers the second scheme from the project info. It is handled the same way as main().
     */
    public static AppLinks secondary() {
        return new AppLinks(AppConfig2.getProjectInfo().getSecondUriScheme());
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        Intent intent = new Intent(context, CommunityActivity.class);
        // The whole link is passed unchanged as data, so the activity can read the path and a
        // query such as hash.
        intent.setData(Uri.parse(uri));
        return intent;
    }
}
