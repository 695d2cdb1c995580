package de.mirorix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.saveoffline.SaveOfflineActivity;

@RunWith(RobolectricTestRunner.class)
public class SaveOfflineTest {

    // Job: saving a tour offline from its details menu: after the confirmation the download screen starts the service, the tour is loaded from the server and stored offline.
    @Test
    public void savesTourOffline() throws Exception {
        Host.SERVER.getBaseUrl();
        TrackRecordingTest.resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a volume with 400 MB free where the offline data goes
        org.robolectric.shadows.ShadowStatFs.registerStats(
                de.mirorix.saveoffline.StorageUtils.getStorageDir(RuntimeEnvironment.getApplication()), 200000, 100000, 100000);

        Activity details = Host.openTourDetails("Kofel-Gipfeltour");
        Host.chooseDetailsAction(details, R.string.Offline_speichern);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = Host.nextStarted(details, 5000);
        assertEquals(SaveOfflineActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SaveOfflineActivity> controller = Robolectric.buildActivity(SaveOfflineActivity.class, intent).setup();
        for (int i = 0; i < 50 && !controller.get().isFinishing(); i++) {
            Host.settle(500);
        }
        assertTrue("download screen closes when done", controller.get().isFinishing());
        assertEquals("Download erfolgreich.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        OfflineDataManager manager = OfflineDataManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(manager.getOfflineEntryIds().toString(), manager.getOfflineEntryIds().contains("1500002"));
        DetailedTourOrPoi tour = manager.getSavedTour("1500002");
        assertNotNull("tour stored", tour);
        assertEquals("Kofel-Gipfeltour", tour.getTitle());
    }
}
