package de.mirorix.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.ApiError;
import de.mirorix.api.JsonResponse;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.api.callback.ApiCallback;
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
        boolean done;
        ApiError error;

        abstract void start(ApiRequestTask task);

        ApiError on(Activity activity) throws InterruptedException {
            done = false;
            error = null;
            start(new ApiRequestTask(activity, new ApiClient(activity), this));
            for (int i = 0; i < 40 && !done; i++) {
                Host.settle(100);
            }
            assertTrue("task finished", done);
            return error;
        }

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onError(ApiError error) {
            this.error = error;
            done = true;
        }
    }

    private static ApiError login(Activity activity, final String email, final String password) throws InterruptedException {
        return new Run() {
            @Override
            void start(ApiRequestTask task) {
                task.login(email, password);
            }
        }.on(activity);
    }

    private static ApiError changePassword(Activity activity, String oldPassword, String password) throws InterruptedException {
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
        ApiError anonymous = send.on(activity);
        assertNotNull(anonymous);
        assertEquals(R.string.Beim_Senden_der_Daten_trat_ein_Fehler_auf_,
                ActionMessages.resultFor(ActionMessages.ActionType.NEW_COMMENT, anonymous).getResId());

        assertNull(login(activity, "max.huber@example.org", "Kofel-1342"));
        assertNull(send.on(activity));
        ApiClient client = new ApiClient(activity);
        JSONArray comments = client.createCommentsRequest("1500002").execute(activity, null).getJson().getJSONArray("comment");
        boolean found = false;
        for (int i = 0; i < comments.length(); i++) {
            JSONObject c = comments.getJSONObject(i);
            found |= "Drahtseile am Gipfel frisch erneuert.".equals(c.optString("description")) && c.optInt("assessment") == 4;
        }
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
        JsonResponse own = de.mirorix.api.JsonRequest.create(client.getBaseUrl() + client.getUserConditionsPath("u2"))
                .execute(activity, client.getToken());
        JSONArray ids = own.getJson().getJSONArray("ids");
        String newest = ids.getString(ids.length() - 1);
        Set<TourOrPoi> loaded = OfflineDataManager.getInstance(activity).loadTourOrPoiList(newest);
        assertEquals(1, loaded.size());
        assertEquals("Kofelsteig eisig", loaded.iterator().next().getTitle());

        // the owner deletes it again as the condition screen does
        final int[] outcome = {-1};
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
        for (int i = 0; i < 40 && outcome[0] == -1; i++) {
            Host.settle(100);
        }
        assertEquals(0, outcome[0]);
        assertTrue(OfflineDataManager.getInstance(activity).loadTourOrPoiList(newest).isEmpty());
    }

    // Job: password change: a wrong old password gives WRONG_PASSWORD, the right one sets the new
    // password, which then signs in.
    @Test
    public void changePassword() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(login(activity, "max.huber@example.org", "Kofel-1342"));
        ApiError wrong = changePassword(activity, "nicht-das-alte", "Laber-1686");
        CommunityError error = ActionMessages.resultFor(ActionMessages.ActionType.CHANGE_PASSWORD, wrong);
        assertEquals(CommunityError.ErrorCode.WRONG_PASSWORD, error.getErrorCode());
        assertEquals(R.string.Das_Passwort_ist_falsch, error.getResId());

        assertNull(changePassword(activity, "Kofel-1342", "Laber-1686"));
        try {
            ApiClient client = new ApiClient(activity);
            assertEquals("wrong password", client.login("max.huber@example.org", "Kofel-1342").getMessage());
            assertNull(client.login("max.huber@example.org", "Laber-1686"));
        } finally {
            assertNull(changePassword(activity, "Laber-1686", "Kofel-1342"));
        }
    }
}
