/*
 * Checks the conversion performed when MainActivity starts over an older installation. The test
 * first sets up the old state: not the first start, favourites not converted, and an old list
 * saved under "merkzettel", which writes the file "oids-merkzettel". After the start and a settle
 * period, it checks that the conversion flag is set, that the old object is in the memo basket,
 * and that the old file is gone. The order matters because the settings and the file must exist
 * before the activity starts the conversion.
 */
package de.mirorix.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import de.mirorix.Host;
import de.mirorix.activities.MainActivity;
import de.mirorix.api.BasketHelper;
import de.mirorix.api.CompatibilityService;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.AppSettings;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;

@RunWith(RobolectricTestRunner.class)
public class CompatibilityConversionTest {

    // Job: CompatibilityService conversion on an app update: the old watch list becomes the memo basket and the steps are marked done.
    @Test
    public void updateConvertsOldWatchList() throws Exception {
        Host.SERVER.getBaseUrl();
        // Resets the shared singletons first, so that state left by another test doesn't take part
        // in the conversion. The service is then bound before the activity is built.
        TrackRecordingTest.resetSingletons();
        Context app = RuntimeEnvironment.getApplication();
        Host.bindServices(CompatibilityService.class);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // an installed older version: not the first start, favourites not yet converted
        AppSettings.getAppState().setFirstStart(false);
        AppSettings.getConversionSettings().setFavsConverted(false);
        TourOrPoi old = new TourOrPoi();
        old.setId("1022089");
        old.setType(OoiType.TOUR);
        old.setTitle("Alte Merkliste");
        ArrayList<TourOrPoi> watchList = new ArrayList<>();
        watchList.add(old);
        OfflineDataManager.getInstance(app).saveCategory("merkzettel", watchList);
        // Confirms the precondition: the old file exists and the flag is still unset before
        // MainActivity runs.
        assertTrue(app.getFileStreamPath("oids-merkzettel").exists());
        assertFalse(AppSettings.getConversionSettings().isFavsConverted());

        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits 2000 before checking, since the conversion results are only checked after this
        // wait.
        Host.settle(2000);

        assertTrue(AppSettings.getConversionSettings().isFavsConverted());
        assertTrue(BasketHelper.getBasketManager(app).isInBasket(old, BasketType.MEMOS.getId()));
        assertFalse("old list removed", app.getFileStreamPath("oids-merkzettel").exists());
    }
}
