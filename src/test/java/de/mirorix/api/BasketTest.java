/*
 * Robolectric tests that drive the device's baskets through the BasketManager from BasketHelper,
 * read them back through BasketSyncHelper and TourSyncHelper, and click through the memo list
 * screens with Host. The load helper fetches server objects from OfflineDataManager by a
 * comma-separated id string and keys them by id, so each test picks objects by the ids it asked
 * for. All tests use the application context and whatever BasketManager has stored, so
 * memoListFromDetailsMenu compares against the memo contents it finds first instead of assuming an
 * empty list.
 */
package de.mirorix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.sync.Basket;
import de.mirorix.sync.BasketSyncHelper;
import de.mirorix.sync.SyncItem;
import de.mirorix.sync.TourSyncHelper;

/**
 * The memo list and baskets on the device (BasketManager, BasketProvider, BasketContentProvider)
 * and the sync helpers over the SyncContract providers.
 */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {

    static {
        // Reading Host.SERVER here initializes Host once for this class, before any test method
        // runs; the returned port itself is discarded.
        Host.SERVER.getPort();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** The server's objects with the ids, by id. */
    static Map<String, TourOrPoi> load(String ids) {
        Map<String, TourOrPoi> result = new HashMap<>();
        // The id string is passed on unchanged; any id for which no object comes back is simply
        // absent from the map, so get() on it yields null.
        for (TourOrPoi ooi : OfflineDataManager.getInstance(RuntimeEnvironment.getApplication()).loadTourOrPoiList(ids)) {
            result.put(ooi.getId(), ooi);
        }
        return result;
    }

    // Job: objects are added to the memo list and a new basket, listed and removed; deleted
    // baskets disappear and the sync helper sees the basket's contents.
    @Test
    public void memoListAndBaskets() {
        // Two ids in one comma-separated string give one load call and a two-entry map.
        Map<String, TourOrPoi> oois = load("1500001,1600003");
        BasketManager baskets = BasketHelper.getBasketManager(context);
        assertTrue(baskets.add(oois.get("1500001"), BasketType.MEMOS));
        assertTrue(baskets.add(oois.get("1600003"), BasketType.MEMOS));
        assertTrue(baskets.contains(oois.get("1500001")));
        // The contents are looked up by the basket id from BasketType.MEMOS.getId(); comparing
        // with a HashSet makes the assertion independent of order.
        assertEquals(new HashSet<>(Arrays.asList("1500001", "1600003")), baskets.getContentIds(BasketType.MEMOS.getId()));

        BasketItem summer = baskets.create("Sommerziele");
        assertNotNull(summer);
        // A name of only spaces is refused with null rather than creating a basket.
        assertNull(baskets.create("   "));
        assertTrue(baskets.addToBasket(oois.get("1600003"), summer.getId()));
        assertNotNull(baskets.findByName("Sommerziele"));
        assertEquals(new HashSet<>(Arrays.asList("1600003")), baskets.getContentIds(summer.getId()));
        // The sync helper is looked up by the same id the manager assigned, and its content ids
        // come back as a single string, here just "1600003".
        Basket synced = (Basket) new BasketSyncHelper(context).getItem(summer.getId());
        assertNotNull(synced);
        assertEquals("1600003", synced.getContentIds());

        assertTrue(baskets.remove(oois.get("1500001"), BasketType.MEMOS));
        assertFalse(baskets.contains(oois.get("1500001")));
        assertEquals(new HashSet<>(Arrays.asList("1600003")), baskets.getContentIds(BasketType.MEMOS.getId()));

        // The memo list is a built-in basket and delete refuses it with false, while the user-made
        // basket is deleted and can no longer be found by name.
        assertFalse(baskets.delete(BasketType.MEMOS.getId()));
        assertTrue(baskets.delete(summer.getId()));
        assertNull(baskets.findByName("Sommerziele"));
    }

    // Job: a tour goes into the memo list from its details menu ("Mehr"), shows under
    // Favoriten → Merkzettel and leaves the list when removed there.
    @Test
    public void memoListFromDetailsMenu() throws Exception {
        BasketManager baskets = BasketHelper.getBasketManager(context);
        // Snapshot of the memo contents before the test, used both to build the expected set and
        // to check the final state.
        Set<String> before = baskets.getContentIds(BasketType.MEMOS.getId());
        assertFalse(before.contains("1500002"));
        Activity details = Host.openTourDetails("Kofel-Gipfeltour");
        Host.chooseDetailsAction(details, R.string.Zum_Merkzettel_hinzufuegen);
        Set<String> added = new HashSet<>(before);
        added.add("1500002");
        assertEquals(added, baskets.getContentIds(BasketType.MEMOS.getId()));

        // The inner call opens the "Favoriten" row from the main screen, the outer one its
        // "Merkzettel" row.
        Activity memos = Host.clickMenuRow(Host.clickMenuRow(Host.startMain(), "Favoriten"), "Merkzettel");
        ListView list = (ListView) memos.findViewById(android.R.id.list);
        Host.settleUntil(() -> Host.rowOf(list, "Kofel-Gipfeltour") >= 0, 10000);
        // The row is read again after the wait so the assertion checks the list as it stands then.
        int row = Host.rowOf(list, "Kofel-Gipfeltour");
        assertTrue(row >= 0);

        // "Bearbeiten", the tour selected, "Entfernen", confirmed
        shadowOf(memos).clickMenuItem(R.id.detaillistfragment_menu_edit);
        // A click on the adapter's own view for the row, with its item id, selects it while edit
        // mode is on.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        ActionBarContextView bar = Host.find(memos.getWindow().getDecorView(), ActionBarContextView.class);
        // The remove action lives in the action mode bar's menu view, so both are found in the
        // window before the action is performed.
        assertTrue(Host.find(bar, ActionMenuView.class).getMenu().performIdentifierAction(R.id.detaillisttabactivity_actionmode_remove, 0));
        // Gives the confirmation dialog time to appear before its positive button is pressed.
        Host.settle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settleUntil(() -> Host.rowOf(list, "Kofel-Gipfeltour") < 0, 5000);
        assertEquals(-1, Host.rowOf(list, "Kofel-Gipfeltour"));
        // Removing the tour restores exactly the contents seen before the test.
        assertEquals(before, baskets.getContentIds(BasketType.MEMOS.getId()));
    }

    // Job: the tour sync helper records web tours as modified and local tours as new.
    @Test
    public void tourSyncHelper() {
        TourSyncHelper tours = new TourSyncHelper(context);
        // The provider is registered before any item is written or read.
        tours.registerProvider();
        tours.addOrUpdateTour("1500006");
        SyncItem web = tours.getItem("1500006");
        assertNotNull(web);
        assertEquals("1500006", web.getWebId());
        // An id from the web is stored as its own web id and starts as "modified".
        assertEquals("modified", web.getSyncState());

        // A freshly created id has no web id, so the same call records it as "new".
        String localId = de.mirorix.objects.Ooi.createNewId();
        tours.addOrUpdateTour(localId);
        SyncItem local = tours.getItem(localId);
        assertNotNull(local);
        assertFalse(local.hasWebId());
        assertEquals("new", local.getSyncState());

        local.setSyncState("synchronized");
        // After updateItem the stored state reads "modified" again, not the "synchronized" that
        // was set.
        assertTrue(tours.updateItem(local));
        assertEquals("modified", tours.getItem(localId).getSyncState());
    }
}
