/*
 * Robolectric tests of community posting: comments, conditions and password changes go through
 * ApiRequestTask and ApiClient, and ActionMessages turns a returned ApiError into the screen's
 * message. The Run helper wraps one task call, waits for its ApiCallback and returns the delivered
 * error, so each test asserts null for success or inspects the error. Some tests call the API
 * directly, others drive the real screens (password, comment, condition) and read results back
 * from the API, OfflineDataManager or the details page's WebView. The password test changes a
 * shared account's password and puts the old one back in a finally block, because later sign-ins
 * use it.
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
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.ApiError;
import de.mirorix.api.JsonResponse;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.api.callback.ApiCallback;
import de.mirorix.deeplink.UrlRouter;
import de.mirorix.objects.Comment;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;

/**
 * Posting to the community as the comment, condition and password screens do: an ApiRequestTask
 * runs the ApiClient call and ActionMessages turns a failure into the message shown.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityPostTest {

    static {
        Host.SERVER.getPort();
    }

    /** Runs one task of the screen and returns the error it delivered, null on success. */
    private abstract static class Run implements ApiCallback {
        /**
         * Set by either callback; on polls it to know the task has answered.
         */
        boolean done;
        /**
         * The error of the last run, or null when onSuccess was called.
         */
        ApiError error;

        /**
         * Subclasses call exactly the one task method under test on the given task.
         */
        abstract void start(ApiRequestTask task);

        ApiError on(Activity activity) throws InterruptedException {
            // Both fields are reset because a Run can be used more than once, as send is before
            // and after signing in.
            done = false;
            error = null;
            // Each run gets a new task and client for the activity, with this object as the
            // callback.
            start(new ApiRequestTask(activity, new ApiClient(activity), this));
            // Polls up to 40 rounds of Host.settle(100) and stops as soon as a callback has set
            // done.
            for (int i = 0; i < 40 && !done; i++) {
                Host.settle(100);
            }
            // Fails the test if neither callback arrived within the polling rounds.
            assertTrue("task finished", done);
            return error;
        }

        @Override
        public void onSuccess() {
            // error stays null here, so on returns null for a success.
            done = true;
        }

        @Override
        public void onError(ApiError error) {
            this.error = error;
            done = true;
        }
    }

    /**
     * Returns null when the sign-in succeeds, otherwise the API's error.
     */
    private static ApiError login(Activity activity, final String email, final String password) throws InterruptedException {
        return new Run() {
            @Override
            void start(ApiRequestTask task) {
                task.login(email, password);
            }
        }.on(activity);
    }

    private static ApiError changePassword(Activity activity, String oldPassword, String password) throws InterruptedException {
        // The task reads the old and new password from these two Bundle keys.
        final Bundle params = new Bundle();
        params.putString("oldPassword", oldPassword);
        params.putString("password", password);
        return new Run() {
            @Override
            void start(ApiRequestTask task) {
                task.changePassword(params);
            }
        }.on(activity);
    }

    /** The app started and signed in as a user of the web API stand-in. */
    private static Activity signedIn() throws Exception {
        // Location permissions are granted before the main screen starts, so screens that ask for
        // the position get it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity main = Host.startMain();
        // Any sign-in error fails the setup at once.
        assertNull(login(main, "max.huber@example.org", "Kofel-1342"));
        return main;
    }

    /** The HTML the details page shows. */
    private static String page(Activity details) {
        WebView web = Host.find(details.getWindow().getDecorView(), WebView.class);
        // Yields an empty string when there is no WebView or nothing was loaded with a base URL,
        // so callers can call contains without a null check.
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    // Job: a comment and a condition are posted by a signed-in user and read back from the API;
    // posting without sign-in fails with the screen's failure message; the owner deletes the condition.
    @Test
    public void postCommentAndCondition() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CommentData comment = new CommentData();
        comment.setRelatedObject("1500002");
        comment.setRating(4);
        comment.setText("Drahtseile am Gipfel frisch erneuert.");
        Run send = new Run() {
            @Override
            void start(ApiRequestTask task) {
                task.sendComment(comment);
            }
        };
        // Sent before signing in, so the API answers with an error; the NEW_COMMENT mapping gives
        // the generic sending-failure message.
        ApiError anonymous = send.on(activity);
        assertNotNull(anonymous);
        assertEquals(R.string.Beim_Senden_der_Daten_trat_ein_Fehler_auf_,
                ActionMessages.resultFor(ActionMessages.ActionType.NEW_COMMENT, anonymous).getResId());

        assertNull(login(activity, "max.huber@example.org", "Kofel-1342"));
        assertNull(send.on(activity));
        ApiClient client = new ApiClient(activity);
        // The comments are read without a token (null), as a separate request to the API, not from
        // the task's result.
        JSONArray comments = client.createCommentsRequest("1500002").execute(activity, null).getJson().getJSONArray("comment");
        boolean found = false;
        for (int i = 0; i < comments.length(); i++) {
            JSONObject c = comments.getJSONObject(i);
            // A match needs both the exact text and the rating of 4; |= keeps found true once any
            // entry matched.
            found |= "Drahtseile am Gipfel frisch erneuert.".equals(c.optString("description")) && c.optInt("assessment") == 4;
        }
        // On failure the whole array is printed as the assertion message.
        assertTrue(comments.toString(), found);

        final Condition condition = new Condition();
        condition.setRelatedObject("1500002");
        condition.setTitle("Kofelsteig eisig");
        condition.setDescription("Im oberen Teil Eis auf den Tritten.");
        assertNull(new Run() {
            @Override
            void start(ApiRequestTask task) {
                task.saveCondition(condition);
            }
        }.on(activity));
        // The user's conditions are fetched with the signed-in client's token from the path for
        // "u2".
        JsonResponse own = de.mirorix.api.JsonRequest.create(client.getBaseUrl() + client.getUserConditionsPath("u2"))
                .execute(activity, client.getToken());
        JSONArray ids = own.getJson().getJSONArray("ids");
        // The last id in the list is taken as the condition just saved.
        String newest = ids.getString(ids.length() - 1);
        // Loading that id must give exactly one object, the condition with the title set above.
        Set<TourOrPoi> loaded = OfflineDataManager.getInstance(activity).loadTourOrPoiList(newest);
        assertEquals(1, loaded.size());
        assertEquals("Kofelsteig eisig", loaded.iterator().next().getTitle());

        // the owner deletes it again as the condition screen does
        final int[] outcome = {-1};
        // outcome stays -1 while pending, becomes 0 on success and the message id on failure; an
        // array is used so the anonymous callback can write to it.
        CommunityActions.deleteCondition(newest, activity, new CommunityActions.DeleteCallback() {
            @Override
            public void onSuccess() {
                outcome[0] = 0;
            }

            @Override
            public void onError(int messageId) {
                outcome[0] = messageId;
            }
        });
        // Same polling as Run: up to 40 rounds, stopping once a callback answered.
        for (int i = 0; i < 40 && outcome[0] == -1; i++) {
            Host.settle(100);
        }
        assertEquals(0, outcome[0]);
        // After deletion the id loads no object at all.
        assertTrue(OfflineDataManager.getInstance(activity).loadTourOrPoiList(newest).isEmpty());
    }

    // Job: password change: a wrong old password gives WRONG_PASSWORD; on the password screen the
    // right one sets the new password, which then signs in, and the closed screen says so.
    @Test
    public void changePassword() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(login(activity, "max.huber@example.org", "Kofel-1342"));
        ApiError wrong = changePassword(activity, "nicht-das-alte", "Laber-1686");
        // The CHANGE_PASSWORD mapping turns the wrong old password into the WRONG_PASSWORD code
        // and its message.
        CommunityError error = ActionMessages.resultFor(ActionMessages.ActionType.CHANGE_PASSWORD, wrong);
        assertEquals(CommunityError.ErrorCode.WRONG_PASSWORD, error.getErrorCode());
        assertEquals(R.string.Das_Passwort_ist_falsch, error.getResId());

        // on the password screen: the new password is set, the screen closes and says so
        try {
            Activity screen = Host.start(new Intent(activity, ChangePasswordActivity.class), 300);
            ((EditText) screen.findViewById(R.id.community_account_old_password_edit)).setText("Kofel-1342");
            // Every direct EditText child of this group gets the same new password, however many
            // fields it holds.
            ViewGroup passwords = (ViewGroup) screen.findViewById(R.id.community_newpassword_password_view);
            for (int i = 0; i < passwords.getChildCount(); i++) {
                if (passwords.getChildAt(i) instanceof EditText) {
                    ((EditText) passwords.getChildAt(i)).setText("Laber-1686");
                }
            }
            screen.findViewById(R.id.community_newpassword_save_button).performClick();
            // Waits up to 5000 ms for the screen to finish after saving.
            Host.settleUntil(screen::isFinishing, 5000);
            assertTrue(screen.isFinishing());
            assertEquals(screen.getString(R.string.Das_neue_Passwort_wurde_erfolgreich_gesetzt_), ShadowToast.getTextOfLatestToast());
            ApiClient client = new ApiClient(activity);
            // Afterwards the old password is rejected with the message "wrong password" and the
            // new one signs in (null).
            assertEquals("wrong password", client.login("max.huber@example.org", "Kofel-1342").getMessage());
            assertNull(client.login("max.huber@example.org", "Laber-1686"));
        } finally {
            // Puts the original password back even when an assertion above failed; the returned
            // error is not checked.
            changePassword(activity, "Laber-1686", "Kofel-1342");
        }
    }

    // Job: a comment posted from a tour's details page shows there, beside the tour's comments.
    @Test
    public void commentShowsOnDetailsPage() throws Exception {
        Activity main = signedIn();
        Activity details = Host.start(new UrlRouter().createIntent(main, null, "menu://tour/1500001"), 300);
        // Waits up to 8000 ms until both existing comment texts are in the page's HTML.
        Host.settleUntil(() -> page(details).contains("Oben sehr windig, aber die Sicht war fantastisch.")
                && page(details).contains("Vereiste Stellen am Laber"), 8000);
        assertTrue(page(details), page(details).contains("Oben sehr windig, aber die Sicht war fantastisch."));
        assertTrue(page(details), page(details).contains("Vereiste Stellen am Laber"));
        // The page offers the add-comment link for this tour, which the next step follows.
        assertTrue(page(details).contains("addcomment://1500001"));

        // the page's link to comment is tapped
        WebView web = Host.find(details.getWindow().getDecorView(), WebView.class);
        // Calling the WebView client directly simulates the tap; the client is expected to start
        // an activity for result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "addcomment://1500001");
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        ActivityController<CommentActivity> controller = Robolectric.buildActivity(CommentActivity.class, started.intent);
        // The calling activity is set before setup so the comment screen can return its result to
        // the details page.
        shadowOf(controller.get()).setCallingActivity(details.getComponentName());
        CommentActivity comment = controller.setup().get();
        Host.settle(200);
        ((RatingBar) comment.findViewById(R.id.comment_rating_bar)).setRating(4);
        ((EditText) comment.findViewById(R.id.comment_description_edit)).setText("Neue Bank am Gipfelkreuz.");
        shadowOf(comment).clickMenuItem(R.id.send_menu_item);
        Host.settleUntil(comment::isFinishing, 5000);
        // The comment screen's result code and intent are handed back to the details page as for a
        // real return.
        shadowOf(details).receiveResult(started.intent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());

        // the page reloads its stored copy, which the app refreshes from the server; opened again it shows the comment
        OfflineDataManager data = OfflineDataManager.getInstance(details);
        // Polls the stored copy of the tour until one of its comments has the new text.
        Host.settleUntil(() -> {
            DetailedTourOrPoi stored = data.getSavedTour("1500001");
            if (stored != null && stored.hasComments()) {
                for (Comment c : stored.getComments()) {
                    if ("Neue Bank am Gipfelkreuz.".equals(c.getDescription())) {
                        return true;
                    }
                }
            }
            return false;
        }, 8000);
        // A second details screen for the same route must show the new comment next to the
        // existing one.
        Activity again = Host.start(new UrlRouter().createIntent(main, null, "menu://tour/1500001"), 300);
        Host.settleUntil(() -> page(again).contains("Neue Bank am Gipfelkreuz."), 8000);
        assertTrue(page(again), page(again).contains("Neue Bank am Gipfelkreuz."));
        assertTrue(page(again).contains("Oben sehr windig, aber die Sicht war fantastisch."));
    }

    // Rule: a condition sent from its screen without a title shows the screen's message and stays unsent.
    @Test
    public void conditionWithoutTitleShowsMessage() throws Exception {
        Activity main = signedIn();
        Activity screen = Host.start(new UrlRouter().createIntent(main, null, "menu://conditions"), 300);
        // the screen asks for the place first: the current position is taken
        Intent picker = shadowOf(screen).getNextStartedActivity();
        Activity place = Host.start(picker, 300);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5800);
        fix.setLongitude(11.0600);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // Time and elapsed real time are set to now so the fix counts as current.
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        Host.settle(200);
        // Choosing the current position finishes the picker, which is asserted next.
        place.findViewById(R.id.location_selection_current_position).performClick();
        assertTrue(place.isFinishing());
        // The picker's result is passed back to the condition screen as its place.
        shadowOf(screen).receiveResult(picker, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        Host.settle(300);

        ((EditText) screen.findViewById(R.id.condition_description_edit)).setText("Im oberen Teil Eis auf den Tritten.");
        // Only a description is filled in, so sending lacks the required title.
        shadowOf(screen).clickMenuItem(R.id.send_menu_item);
        Host.settle(300);
        // On failure the collected dialog texts are printed as the assertion message.
        assertTrue(CommunitySignInTest.dialogTexts().toString(), CommunitySignInTest.dialogTexts().contains(
                screen.getString(R.string.Bitte_gib_einen_Titel_fuer_die_aktuelle_Bedingung_an_)));
        // The screen stays open, so nothing was sent.
        assertFalse(screen.isFinishing());
    }
}
