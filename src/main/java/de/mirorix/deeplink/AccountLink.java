package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.application.AppSettings;
import de.mirorix.community.CommunityAccountActivity;
import de.mirorix.community.CommunityApi;
import de.mirorix.community.CommunityUser;
import de.mirorix.community.UserProfile;

/**
 * "menu://account": the signed-in user's account settings, or the community sign-in screen.
 * Reads the user from the server, so the intent is built in the background.
 */
public class AccountLink extends MenuLink {

    public AccountLink() {
        super("account");
    }

    @Override
    public Intent createIntent(Context context, String headerText, String uri) {
        // The server is asked only when the user is signed in. If the user is not signed in or no
        // user comes back, the sign-in screen opens.
        CommunityUser user = AppSettings.getInstance().isLoggedIn() ? new CommunityApi(context).getCurrentUser() : null;
        if (user == null) {
            return CommunityLink.communityIntent(context);
        }
        Intent intent = new Intent(context, CommunityAccountActivity.class);
        // The account screen receives the user wrapped as a UserProfile under "userprofile".
        intent.putExtra("userprofile", new UserProfile(user));
        return intent;
    }
}
