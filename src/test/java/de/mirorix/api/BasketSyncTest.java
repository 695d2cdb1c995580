package de.mirorix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.mirorix.Host;
import de.mirorix.actions.ReaderUtils;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.community.ApiClient;
import de.mirorix.community.CommunityActions;
import de.mirorix.community.CommunityActivity;
import de.mirorix.community.CommunityPreferences;
import de.mirorix.community.SessionManager;
import de.mirorix.images.LoginData;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.sync.BasketSyncHelper;
import de.mirorix.sync.SyncManager;

/**
 * The sync of the baskets with the web (SyncManager, the host's sync manager, SyncAdapter); a class
 * of its own, as it signs in for the rest of its JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BasketSyncTest {

    static {
        // Touching Host.SERVER makes Java initialise Host before any test of this class runs.
        Host.SERVER.getPort();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** The signed-in user's baskets on the web (title: ids), as the web API stand-in holds them. */
    private Map<String, Set<String>> webBaskets() throws Exception {
        // The token is read on each call, so it follows the current session.
        String token = new CommunityPreferences(context).getToken();
        URL url = new URL(new ApiClient(context).getBaseUrl() + "/community/baskets?key="
                + AppConfig2.getProjectInfo().getApiKey() + "&token=" + token);
        Map<String, Set<String>> baskets = new HashMap<>();
        try (InputStream in = url.openStream()) {
            // Expected shape: {"baskets": [{"title": ..., "contentIds": [...]}]}.
            JSONArray list = new JSONObject(new String(ReaderUtils.readAll(in), StandardCharsets.UTF_8)).getJSONArray("baskets");
            for (int i = 0; i < list.length(); i++) {
                Set<String> ids = new HashSet<>();
                for (int j = 0; j < list.getJSONObject(i).getJSONArray("contentIds").length(); j++) {
                    ids.add(list.getJSONObject(i).getJSONArray("contentIds").getString(j));
                }
                // Keyed by title: baskets with equal titles collapse into the last one.
                baskets.put(list.getJSONObject(i).getString("title"), ids);
            }
        }
        return baskets;
    }

    /** The texts of the rows the screen's list shows. */
    @SuppressWarnings("unchecked")
    private static List<String> listTexts(Activity activity) {
        RecyclerView list = Host.find(activity.getWindow().getDecorView(), RecyclerView.class);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound straight from the adapter, so rows outside the visible
            // area count too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            texts(row.itemView, texts);
        }
        return texts;
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            // Untrimmed and including empty texts, unlike StartApp.collect.
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    // Job: baskets sync with the web (SyncManager, the host's sync manager, SyncAdapter): signed
    // out, the sync of Favoriten brings nothing; signed in as a stand-in user, it brings the user's
    // web baskets into Favoriten and sends a basket made on the device with two objects to the
    // web; deleting that basket on the device removes it on the web with the next sync.
    @Test
    public void basketSync() throws Exception {
        // Starts signed out, whatever an earlier test left.
        AppSettings.getInstance().setLoggedIn(false);
        Host.startMain();
        Activity favorites = Host.open("menu://favourites", 300);
        Map<String, TourOrPoi> oois = BasketTest.load("1500001,1600003");
        BasketManager baskets = BasketHelper.getBasketManager(context);
        BasketItem summer = baskets.create("Sommerziele");
        assertTrue(baskets.addToBasket(oois.get("1500001"), summer.getId()));
        assertTrue(baskets.addToBasket(oois.get("1600003"), summer.getId()));

        // signed out, on mobile data: the sync menu asks, then opens the sign-in; nothing is exchanged
        shadowOf(favorites).clearNextStartedActivities();
        shadowOf(favorites).clickMenuItem(R.id.sync_menu_item);
        Host.settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(300);
        Intent signIn = shadowOf(favorites).getNextStartedActivity();
        assertEquals(CommunityActivity.class.getName(), signIn.getComponent().getClassName());
        // Nothing was exchanged: the web basket is not on the device and the local basket has no
        // web id.
        assertNull(baskets.findByName("Winterziele"));
        assertFalse(new BasketSyncHelper(context).getItem(summer.getId()).hasWebId());

        // the sign-in with the login the user keeps on the device, as the app makes it at its start
        LoginData login = new LoginData();
        login.setEmail("anna.berg@example.org");
        login.setPassword("Alpen2026!");
        SessionManager session = new SessionManager();
        session.setLoginData(login);
        // Credentials are stored before loginToCommunity, which signs in with them.
        session.storeCredentials();
        CommunityActions.loginToCommunity(favorites);
        // Polls until the sign-in has gone through, for at most 4000.
        Host.settleUntil(() -> AppSettings.getInstance().isLoggedIn(), 4000);
        // The web side before the first signed-in sync: two baskets, without Sommerziele.
        assertEquals(new HashSet<>(Arrays.asList("Merkliste", "Winterziele")), webBaskets().keySet());

        shadowOf(favorites).clickMenuItem(R.id.sync_menu_item);
        // The finished sync starts an activity; the test waits for it.
        Host.settleUntil(() -> shadowOf(favorites).peekNextStartedActivity() != null, 15000);
        Activity synced = Host.start(shadowOf(favorites).getNextStartedActivity(), 300);
        List<String> shown = listTexts(synced);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Merkliste", "Winterziele", "Sommerziele")));
        // Winterziele came from the web with its two objects.
        assertEquals(new HashSet<>(Arrays.asList("1500005", "1700002")), baskets.getContentIds(baskets.findByName("Winterziele").getId()));
        // The local basket reached the web with both objects.
        assertEquals(new HashSet<>(Arrays.asList("1500001", "1600003")), webBaskets().get("Sommerziele"));

        // No menu click follows: the deletion alone must lead to the sync that removes the basket
        // on the web.
        assertTrue(baskets.delete(summer.getId()));
        Host.settleUntil(() -> new BasketSyncHelper(context).getItem(summer.getId()) == null, 15000);
        assertNull(new BasketSyncHelper(context).getItem(summer.getId()));
        assertEquals(new HashSet<>(Arrays.asList("Merkliste", "Winterziele")), webBaskets().keySet());
        // Waits until no sync is running when the test ends.
        Host.settleUntil(() -> !SyncManager.isSyncInProgress(), 15000);
    }
}
