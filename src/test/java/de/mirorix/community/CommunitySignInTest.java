package de.mirorix.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;
import de.mirorix.images.LoginData;

/**
 * Community sign-in and registration as the community screen runs them (CommunityActivity and its
 * AccountFragment, ApiClient, ApiRequestTask, ActionMessages) against the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunitySignInTest {

    static {
        Host.SERVER.getPort();
    }

    private static CommunityActivity open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class);
        intent.putExtra("FIRST_FRAGMENT", CommunityActivity.StartScreen.LOGIN);
        CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();
        Host.settle(200);
        return activity;
    }

    /** Lets the app work until the condition holds, at most four seconds. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            Host.settle(100);
        }
    }

    private static LoginData login(String email, String password) {
        LoginData data = new LoginData();
        data.setEmail(email);
        data.setPassword(password);
        return data;
    }

    /** The texts of the dialog shown last. */
    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static boolean shows(CommunityActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return true;
            }
        }
        return false;
    }

    // Job: sign-in fails with WRONG_PASSWORD for a wrong password, with ACCESS_LOCKED (welcome
    // screen) for an inactive user, and succeeds for a known user, whose profile is then readable.
    @Test
    public void signIn() throws Exception {
        // the app's settings live as long as the process: start signed out
        AppSettings.getInstance().setLoggedIn(false);
        CommunityActivity activity = open();
        activity.onLogin(login("anna.berg@example.org", "falsch-123"));
        String wrongPassword = activity.getString(R.string.Das_Passwort_ist_falsch);
        await(() -> dialogTexts().contains(wrongPassword));
        assertFalse(AppSettings.getInstance().isLoggedIn());
        assertTrue(dialogTexts().toString(), dialogTexts().contains(wrongPassword));

        activity.onLogin(login("neu@example.org", "Warten2026"));
        await(() -> shows(activity, WelcomeFragment.class));
        assertFalse(AppSettings.getInstance().isLoggedIn());
        assertTrue(shows(activity, WelcomeFragment.class));

        activity.onLogin(login("anna.berg@example.org", "Alpen2026!"));
        await(() -> new CommunityApi(activity).getCurrentUser() != null);
        assertTrue(AppSettings.getInstance().isLoggedIn());
        CommunityPreferences preferences = new CommunityPreferences(activity);
        assertEquals("u1", preferences.getUserId());
        CommunityUser user = new CommunityApi(activity).getCurrentUser();
        assertNotNull(user);
        assertEquals("u1", user.getId());
    }

    // Job: registration of a new user (who then waits for activation) and of an email in use.
    @Test
    public void register() throws Exception {
        CommunityActivity activity = open();
        Bundle data = new Bundle();
        data.putString("firstname", "Vera");
        data.putString("lastname", "Vogel");
        data.putString("email", "vera.vogel@example.org");
        data.putString("password", "Geheim-2026");
        data.putString("passwordRepeated", "Geheim-2026");
        activity.onRegister(data);
        activity.onGeneralTermsAccepted();
        await(() -> shows(activity, WelcomeFragment.class));
        assertTrue(shows(activity, WelcomeFragment.class));
        // the new account exists on the server but is not active yet
        assertEquals("user not active - accept tos", new ApiClient(activity).login("vera.vogel@example.org", "Geheim-2026").getMessage());

        data.putString("email", "max.huber@example.org");
        activity.onRegister(data);
        activity.onGeneralTermsAccepted();
        await(() -> shows(activity, LoginFragment.class));
        assertTrue(dialogTexts().toString(), dialogTexts().contains(
                activity.getString(R.string.Diese_EMail_ist_bereits_in_der_outdooractive_Community_registriert_)));
        assertTrue(shows(activity, LoginFragment.class));
    }

    // Job: the background sign-in at the start with the stored login (CommunityActions, as
    // MainActivity calls it): a stored wrong password stays signed out, the right one signs in.
    @Test
    public void storedSignIn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SessionManager session = new SessionManager();
        session.setLoginData(login("max.huber@example.org", "Kofel-0000"));
        session.storeCredentials();
        CommunityActions.loginToCommunity(activity);
        Host.settle(800);
        assertFalse(AppSettings.getInstance().isLoggedIn());
        assertFalse(new CommunityPreferences(activity).hasCredentials());

        session.setLoginData(login("max.huber@example.org", "Kofel-1342"));
        session.storeCredentials();
        CommunityActions.loginToCommunity(activity);
        await(() -> AppSettings.getInstance().isLoggedIn());
        assertTrue(AppSettings.getInstance().isLoggedIn());
        assertEquals("u2", new CommunityPreferences(activity).getUserId());
    }
}
