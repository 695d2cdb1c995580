/*
 * Implements the AccountManager callbacks for the community account. getAuthToken hands out the
 * token stored in CommunityPreferences, but only when the account asked about is the one stored
 * there and credentials exist. Otherwise, and for adding an account, confirming credentials or
 * updating them, signIn returns a Bundle holding an intent for the community sign-in instead of a
 * result. That intent carries the AccountAuthenticatorResponse under
 * KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, the AccountManager convention for the opened activity to
 * report back.
 */
package de.mirorix.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.community.CommunityPreferences;
import de.mirorix.deeplink.CommunityLink;

/**
 * The authenticator of the app's account type. The account is the community login, which
 * SyncManager adds after sign-in; its token is the one the server gave then. Adding an account or
 * new credentials opens the community sign-in.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing properties is not supported and always throws.
        throw new UnsupportedOperationException("the community account has no properties");
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return signIn(response);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return signIn(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        CommunityPreferences preferences = new CommunityPreferences(context);
        // A different account or missing credentials yields the sign-in intent under KEY_INTENT
        // rather than a token.
        if (!account.equals(preferences.getAccount()) || !preferences.hasCredentials()) {
            return signIn(response);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // The token is read from the preferences on each call, so it is whatever the last sign-in
        // stored.
        result.putString(AccountManager.KEY_AUTHTOKEN, preferences.getToken());
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return context.getString(R.string.Community);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return signIn(response);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // the account has no features
        Bundle result = new Bundle();
        // True only when no feature is asked for: an empty array gives true, and any requested
        // feature gives false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features.length == 0);
        return result;
    }

    private Bundle signIn(AccountAuthenticatorResponse response) {
        // Shared by every path that needs the user to sign in.
        Intent intent = CommunityLink.communityIntent(context);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }
}
