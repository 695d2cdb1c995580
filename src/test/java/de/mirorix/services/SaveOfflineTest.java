/*
 * Checks offline saving under Robolectric. Before each test it grants storage permissions, mounts
 * external storage and registers a volume with free space. One test goes through the tour details
 * menu, confirms the dialog, runs the started SaveOfflineActivity until it finishes, and reads the
 * tour back from OfflineDataManager. The other starts the save screen directly three times through
 * saveOffline. It expects the third finished download, and not the first two, to start
 * AppReviewRequestActivity, whose rate button opens the store page.
 */
package de.mirorix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import de.mirorix.Host;
import de.mirorix.activities.AppReviewRequestActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CompatibilityService;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.saveoffline.SaveOfflineActivity;
import de.mirorix.saveoffline.SaveOfflineService;

@RunWith(RobolectricTestRunner.class)
public class SaveOfflineTest {

    /**
     * Runs before each test, so every test starts with reset singletons, granted storage
     * permissions, mounted storage and both service classes passed to Host.bindServices.
     */
    @Before
    public void setUp() throws Exception {
        Host.SERVER.getBaseUrl();
        TrackRecordingTest.resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // External storage is reported as mounted, so any check of
        // Environment.getExternalStorageState sees usable storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a volume with 400 MB free where the offline data goes
        org.robolectric.shadows.ShadowStatFs.registerStats(
                de.mirorix.saveoffline.StorageUtils.getStorageDir(RuntimeEnvironment.getApplication()), 200000, 100000, 100000);
        Host.bindServices(CompatibilityService.class, SaveOfflineService.class);
    }

    /** Saves the tour offline, started as SaveOfflineLauncher.startSaveService starts it; the screen closes when done. */
    private static SaveOfflineActivity saveOffline(String id) throws Exception {
        // The intent is built by hand. The extra keys are literal strings and must match the ones
        // SaveOfflineActivity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveOfflineActivity.class);
        intent.putExtra("download_mode", SaveOfflineService.DownloadMode.DOWNLOAD_CONTENT);
        intent.putExtra("ooi_array", new Ooi[] {new Ooi(id, OoiType.TOUR)});
        intent.putExtra("consider_user_map_selection", false);
        final ActivityController<SaveOfflineActivity> controller = Robolectric.buildActivity(SaveOfflineActivity.class, intent).setup();
        // Polls until the screen finishes, within a limit of 25000. The assertion after it reports
        // a screen that never closed.
        Host.settleUntil(() -> controller.get().isFinishing(), 25000);
        assertTrue("download screen closes when done", controller.get().isFinishing());
        // as Android ends a finished screen
        controller.pause().stop().destroy();
        // Returns the destroyed activity so the caller can still read, through its shadow, what it
        // started.
        return controller.get();
    }

    // Job: saving a tour offline from its details menu: after the confirmation the download screen starts the service, the tour is loaded from the server and stored offline.
    @Test
    public void savesTourOffline() throws Exception {
        Activity details = Host.openTourDetails("Kofel-Gipfeltour");
        Host.chooseDetailsAction(details, R.string.Offline_speichern);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only after the positive button is pressed is SaveOfflineActivity expected to have been
        // started; its captured intent is built into the screen next.
        Intent intent = Host.nextStarted(details, 5000);
        assertEquals(SaveOfflineActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SaveOfflineActivity> controller = Robolectric.buildActivity(SaveOfflineActivity.class, intent).setup();
        // Polls up to 50 steps of 500, stopping early once the screen finishes; the cap equals the
        // 25000 limit used in saveOffline.
        for (int i = 0; i < 50 && !controller.get().isFinishing(); i++) {
            Host.settle(500);
        }
        assertTrue("download screen closes when done", controller.get().isFinishing());
        // getTextOfLatestToast reads only the most recent toast, so the success text must be the
        // last toast shown.
        assertEquals("Download erfolgreich.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        OfflineDataManager manager = OfflineDataManager.getInstance(RuntimeEnvironment.getApplication());
        // The id list is the failure message, so a miss shows which ids were stored; the tour
        // opened by title is expected under id 1500002.
        assertTrue(manager.getOfflineEntryIds().toString(), manager.getOfflineEntryIds().contains("1500002"));
        DetailedTourOrPoi tour = manager.getSavedTour("1500002");
        assertNotNull("tour stored", tour);
        assertEquals("Kofel-Gipfeltour", tour.getTitle());
    }

    // Job: the app review request: the third finished download asks for a review, and "Rate"
    // opens the app's page in the store.
    @Test
    public void reviewRequestAfterThirdDownload() throws Exception {
        saveOffline("1500001");
        saveOffline("1500002");
        // peek reads without removing, so this check that the first two downloads started nothing
        // leaves the started-activity queue unchanged.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        SaveOfflineActivity third = saveOffline("1500003");
        // The third save screen must have started AppReviewRequestActivity before it finished.
        Intent request = shadowOf(third).getNextStartedActivity();
        assertEquals(AppReviewRequestActivity.class.getName(), request.getComponent().getClassName());

        // Robolectric does not open started activities, so the review screen is built from the
        // captured intent.
        Activity review = Robolectric.buildActivity(AppReviewRequestActivity.class, request).setup().get();
        assertEquals("Gefällt dir die App „Ammergauer Alpen“?", ((TextView) review.findViewById(R.id.text_title)).getText().toString());
        review.findViewById(R.id.btn_rate).performClick();
        Intent store = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market scheme with the app's own package name opens its store listing.
        assertEquals("market://details?id=" + review.getPackageName(), store.getDataString());
        // After rating, the review screen closes itself.
        assertTrue(review.isFinishing());
    }
}
