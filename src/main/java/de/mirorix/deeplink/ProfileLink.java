package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.application.AppSettings;

/**
 * "menu://profile": the signed-in user's community profile, or the sign-in screen.
 */
public class ProfileLink extends MenuLink {

    public ProfileLink() {
        super("profile");
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        // Sign-in state is checked when the intent is built, so the state at that moment decides
        // the screen.
        return AppSettings.getInstance().isLoggedIn() ? CommunityLink.ownProfileIntent(context)
                : CommunityLink.communityIntent(context);
    }
}
