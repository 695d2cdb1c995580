/*
 * Drives community sign-in, profile editing, registration and the stored background sign-in
 * through the real screens and the web API server in Host.SERVER. Each test then checks the
 * outcome in AppSettings, CommunityPreferences, the shown fragments and dialogs, and on the server
 * itself. open, openCommunity, next and Host.settle start screens and let their background work
 * run. await polls a condition in the same steps, dialogTexts, collect and texts read what the
 * user sees, and shows tells which fragment is added. AppSettings is a process-wide singleton, so
 * the tests that depend on being signed out set that first.
 */
package de.mirorix.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.outdooractive.framework.menu.MenuTreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.JsonRequest;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.images.LoginData;

/**
 * Community sign-in and registration as the community screen runs them (CommunityActivity and its
 * AccountFragment, ApiClient, ApiRequestTask, ActionMessages) against the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunitySignInTest {

    static {
        // Referencing Host.SERVER forces the Host class to initialise before any test body runs.
        Host.SERVER.getPort();
    }

    private static CommunityActivity open() throws InterruptedException {
        // The FIRST_FRAGMENT extra asks CommunityActivity to start with its LOGIN screen; the
        // settle of 200 afterwards lets its first background work run.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class);
        intent.putExtra("FIRST_FRAGMENT", CommunityActivity.StartScreen.LOGIN);
        CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();
        Host.settle(200);
        return activity;
    }

    /** Lets the app work until the condition holds, at most four seconds. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up silently after 40 rounds. Each caller asserts the condition again afterwards,
        // and that assertion is where a timeout becomes a failure.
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
    static List<String> dialogTexts() {
        // Only the latest dialog counts, and only while it is showing; a dismissed or never-shown
        // dialog yields an empty list.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Buttons and EditTexts are TextViews too, so their labels and input join the list. Empty
        // texts are skipped; hidden views are not.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The community screen as the main menu opens it, signed out, with the location granted. */
    private static Activity openCommunity() throws Exception {
        // Starts signed out, because AppSettings keeps the flag across tests, and with both
        // location permissions granted in the application's shadow.
        AppSettings.getInstance().setLoggedIn(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return Host.open("menu://community", 300);
    }

    /** Starts the screen the activity started next, once it has. */
    private static Activity next(Activity activity) throws Exception {
        // peek leaves the intent queued, so the wait does not consume it. getNextStartedActivity
        // then takes it and Host.start runs that screen; the wait is capped at 8000.
        Host.settleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 8000);
        return Host.start(shadowOf(activity).getNextStartedActivity(), 500);
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Unlike dialogTexts, this walks the whole activity window and keeps hidden TextViews as
        // well.
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static boolean shows(CommunityActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // A fragment that is in the manager's list but not added does not count.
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
        // Three logins run one after another on the same activity: wrong password, inactive
        // account, then the correct password.
        activity.onLogin(login("anna.berg@example.org", "falsch-123"));
        String wrongPassword = activity.getString(R.string.Das_Passwort_ist_falsch);
        // The text is resolved once outside the lambda; await re-reads the latest dialog each
        // round until that text shows.
        await(() -> dialogTexts().contains(wrongPassword));
        assertFalse(AppSettings.getInstance().isLoggedIn());
        assertTrue(dialogTexts().toString(), dialogTexts().contains(wrongPassword));

        activity.onLogin(login("neu@example.org", "Warten2026"));
        // An account that is not yet active lands on WelcomeFragment and does not reach a
        // signed-in state.
        await(() -> shows(activity, WelcomeFragment.class));
        assertFalse(AppSettings.getInstance().isLoggedIn());
        assertTrue(shows(activity, WelcomeFragment.class));

        activity.onLogin(login("anna.berg@example.org", "Alpen2026!"));
        // getCurrentUser turning non-null marks the end of the successful sign-in. Both the user
        // id stored in CommunityPreferences and the current user must then be u1.
        await(() -> new CommunityApi(activity).getCurrentUser() != null);
        assertTrue(AppSettings.getInstance().isLoggedIn());
        CommunityPreferences preferences = new CommunityPreferences(activity);
        assertEquals("u1", preferences.getUserId());
        CommunityUser user = new CommunityApi(activity).getCurrentUser();
        assertNotNull(user);
        assertEquals("u1", user.getId());
    }

    // Job: community profile: sign-in on the community screen lands on the own profile with the
    // server's data; a field edited and saved shows on the reloaded profile, and the server holds it.
    @Test
    public void profileViewEditSave() throws Exception {
        Activity community = openCommunity();
        // The intro's login button brings up the login form; its fields are then filled and its
        // button clicked as a user would do it.
        community.findViewById(R.id.community_intro_login_button).performClick();
        Host.settle(200);
        type(community, R.id.community_login_email_edit, "anna.berg@example.org");
        type(community, R.id.community_login_password_edit, "Alpen2026!");
        community.findViewById(R.id.community_login_login_button).performClick();
        // A successful sign-in on this screen starts CommunityProfileActivity, which next() waits
        // for and starts.
        Activity profile = next(community);
        assertEquals(CommunityProfileActivity.class, profile.getClass());
        assertTrue(texts(profile).toString(), texts(profile).containsAll(java.util.Arrays.asList(
                "Anna Berg", "Wandern und Skitouren im Ammergebirge.", "Heimatregion: Oberammergau")));

        // The edit button switches the profile to its form, and the settle of 300 lets that switch
        // finish before typing.
        profile.findViewById(R.id.fab_edit).performClick();
        Host.settle(300);
        type(profile, R.id.aboutme_edit, "Skitouren am Laber und am Kofel.");
        // a qualification chosen in a second special group (Rettung: Erste Hilfe, 3) joins the one
        // she has (Bergführer, 1)
        profile.findViewById(R.id.select_qualifications_layout).performClick();
        Host.settle(200);
        // The qualifications choice opens a dialog that lists the special groups. Row 1 is clicked
        // with a freshly built row view, as the adapter would supply it.
        ListView groups = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        groups.performItemClick(groups.getAdapter().getView(1, null, groups), 1, groups.getAdapter().getItemId(1));
        // Picking a group starts a menu screen; its intent carries the group name as subtitle and
        // the group's MenuTreeNode tree.
        Intent menu = shadowOf(profile).getNextStartedActivity();
        assertEquals("Rettung", menu.getStringExtra("actionbar_subtitle"));
        MenuTreeNode chosen = menu.getParcelableExtra("menu_tree");
        // The entry sits two levels below the tree's root.
        MenuTreeNode firstAid = chosen.getChild(0).getChild(0);
        assertEquals("Erste Hilfe", firstAid.getTitle());
        firstAid.setChecked(true);
        // The menu screen itself is not run. Its result is fed back with the tree whose entry was
        // just checked, as that screen would return it.
        shadowOf(profile).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("menu_tree", chosen));
        // Saving finishes the profile screen and starts a new profile screen, which next()
        // returns; the old screen must be finishing.
        profile.getWindow().getDecorView().findViewById(R.id.save_menu_item).performClick();
        Activity reloaded = next(profile);
        assertTrue(profile.isFinishing());
        assertTrue(texts(reloaded).toString(), texts(reloaded).contains("Skitouren am Laber und am Kofel."));
        assertFalse(texts(reloaded).contains("Wandern und Skitouren im Ammergebirge."));
        // Both values are read back from the server with ApiClient.loadUser, so the check covers
        // what was sent and not only what the screen shows. The qualifications keep the old 1 and
        // add the new 3.
        assertEquals("Skitouren am Laber und am Kofel.", new UserProfile(new ApiClient(reloaded).loadUser("u1")).getAboutMe());
        assertEquals(java.util.Arrays.asList(1, 3), new UserProfile(new ApiClient(reloaded).loadUser("u1")).getQualifications());
    }

    // Job: registration on the community screen: the form, then the terms' confirm button sends it;
    // the new account waits for activation and signs in once its mailed link is followed. An email
    // in use is refused.
    @Test
    public void register() throws Exception {
        Activity community = openCommunity();
        community.findViewById(R.id.community_intro_register_button).performClick();
        Host.settle(200);
        type(community, R.id.community_register_firstname_edit, "Vera");
        type(community, R.id.community_register_lastname_edit, "Vogel");
        type(community, R.id.community_register_email_edit, "vera.vogel@example.org");
        ViewGroup passwords = (ViewGroup) community.findViewById(R.id.community_register_password_view);
        // Every EditText directly inside the password view gets the same value, so any repetition
        // field matches the password.
        for (int i = 0; i < passwords.getChildCount(); i++) {
            if (passwords.getChildAt(i) instanceof EditText) {
                ((EditText) passwords.getChildAt(i)).setText("Geheim-2026");
            }
        }
        community.findViewById(R.id.community_register_register_button).performClick();
        // the terms page: once the app found it reachable and loaded it, the device's WebView finishes it
        Host.settleUntil(() -> community.findViewById(R.id.general_terms_webview) != null
                && shadowOf((WebView) community.findViewById(R.id.general_terms_webview)).getLastLoadedUrl() != null, 5000);
        // The wait above runs until the terms WebView exists and has been given a URL.
        // Robolectric's WebView loads nothing itself, so the client's onPageFinished is called by
        // hand with that URL.
        WebView terms = (WebView) community.findViewById(R.id.general_terms_webview);
        shadowOf(terms).getWebViewClient().onPageFinished(terms, shadowOf(terms).getLastLoadedUrl());
        View confirm = community.findViewById(R.id.confirm_button);
        assertTrue(confirm.isShown());

        // the server mails the activation link (the stand-in prints it)
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        // System.out is swapped for a buffer while the confirmation runs, because the server
        // writes the activation mail there; autoflush pushes every println into the buffer at
        // once.
        PrintStream out = System.out;
        System.setOut(new PrintStream(mail, true));
        try {
            confirm.performClick();
            await(() -> shows((CommunityActivity) community, WelcomeFragment.class));
        } finally {
            // Restored in finally, so a failing click or wait does not leave later output
            // captured.
            System.setOut(out);
        }
        assertTrue(shows((CommunityActivity) community, WelcomeFragment.class));
        ApiClient client = new ApiClient(community);
        // Before activation, ApiClient.login returns an error object carrying the server's
        // message.
        assertEquals("user not active - accept tos", client.login("vera.vogel@example.org", "Geheim-2026").getMessage());
        // The pattern takes the word characters after "hash " on the line for the new account's
        // address; that value goes into the activate request.
        Matcher link = Pattern.compile("vera.vogel@example.org: hash (\\w+)").matcher(mail.toString());
        assertTrue(mail.toString(), link.find());
        // The activation is called directly on the server's /community/activate with the project's
        // API key and the captured hash, as following the link would do.
        JsonRequest.create(client.getBaseUrl() + "/community/activate?key=" + AppConfig2.getProjectInfo().getApiKey()
                + "&hash=" + link.group(1)).execute(community, null);
        // login returning null means it reported no error, so the account now signs in.
        assertNull(client.login("vera.vogel@example.org", "Geheim-2026"));

        CommunityActivity activity = (CommunityActivity) community;
        // The second registration skips the form and calls onRegister and onGeneralTermsAccepted
        // directly, with the bundle keys the form would hand over. Its address is one the server
        // already knows.
        Bundle data = new Bundle();
        data.putString("firstname", "Vera");
        data.putString("lastname", "Vogel");
        data.putString("email", "max.huber@example.org");
        data.putString("password", "Geheim-2026");
        data.putString("passwordRepeated", "Geheim-2026");
        activity.onRegister(data);
        activity.onGeneralTermsAccepted();
        await(() -> shows(activity, LoginFragment.class));
        // The refusal shows the already-registered text in a dialog and brings back LoginFragment.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(
                activity.getString(R.string.Diese_EMail_ist_bereits_in_der_outdooractive_Community_registriert_)));
        assertTrue(shows(activity, LoginFragment.class));
    }

    // Job: the background sign-in at the start with the stored login (CommunityActions, as
    // MainActivity calls it): a stored wrong password stays signed out, the right one signs in.
    @Test
    public void storedSignIn() throws Exception {
        // The background sign-in runs from a plain Activity, without the community screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SessionManager session = new SessionManager();
        session.setLoginData(login("max.huber@example.org", "Kofel-0000"));
        // The first stored login carries a wrong password.
        session.storeCredentials();
        CommunityActions.loginToCommunity(activity);
        // A fixed settle of 800 is used rather than await, because the expected outcome is that
        // nothing changes, so there is no condition to wait for.
        Host.settle(800);
        assertFalse(AppSettings.getInstance().isLoggedIn());
        // A refused stored login also leaves no stored credentials.
        assertFalse(new CommunityPreferences(activity).hasCredentials());

        session.setLoginData(login("max.huber@example.org", "Kofel-1342"));
        session.storeCredentials();
        CommunityActions.loginToCommunity(activity);
        // With the right password stored, the same call signs in and records u2 as the user id.
        await(() -> AppSettings.getInstance().isLoggedIn());
        assertTrue(AppSettings.getInstance().isLoggedIn());
        assertEquals("u2", new CommunityPreferences(activity).getUserId());
    }
}
