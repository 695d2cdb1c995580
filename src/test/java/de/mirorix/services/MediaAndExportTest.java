package de.mirorix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.media.MediaPlayerConnection;
import de.mirorix.media.MediaPlayerService;
import de.mirorix.views.MediaPlayerView;

@RunWith(RobolectricTestRunner.class)
public class MediaAndExportTest {

    // Job: GPX export from a tour's details menu: the request to /oois/<id>/gpx goes to the download manager, the notification service is told, the stand-in answers with the track.
    @Test
    public void exportsTourAsGpx() throws Exception {
        Host.SERVER.getBaseUrl();
        TrackRecordingTest.resetSingletons();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity details = Host.openTourDetails("Kofel-Gipfeltour");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // services started on the way there; the export's is looked at below
        }
        Host.chooseDetailsAction(details, R.string.GPX_herunterladen);

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        assertEquals(1, shadow.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(0));
        Uri uri = request.getUri();
        assertEquals(Host.SERVER.getBaseUrl().replaceAll("/+$", ""), uri.getScheme() + "://" + uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/oois/1500002/gpx"));
        assertTrue(request.getDestination().toString().endsWith("/Download/Kofel-Gipfeltour.gpx"));

        Intent notify = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(de.mirorix.share.DownloadNotificationService.class.getName(), notify.getComponent().getClassName());
        assertEquals(R.string.Tour_GPX_heruntergeladen, notify.getIntExtra("MESSAGE_ID", 0));
        assertTrue(notify.hasExtra("ENQUEUE"));

        // the stand-in answers the request with the tour's track
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(uri.toString()).openConnection();
        assertEquals(200, connection.getResponseCode());
        String body = new String(connection.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(body, body.contains("<name>Kofel-Gipfeltour</name>") && body.contains("<trkpt lat=\"47.597000\" lon=\"11.066000\">"));
    }

    private static int playSymbol(MediaPlayerView view) {
        return shadowOf(((android.widget.ImageView) view.getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    // Job: audio guide playback: the screen's connection binds MediaPlayerService, sets the file, plays and pauses; the view follows.
    @Test
    public void playsAndPausesAudioGuide() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        java.io.File file = new java.io.File(app.getCacheDir(), "guide.mp3");
        java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
        Uri uri = Uri.fromFile(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(90_000, 0));
        Host.bindServices(MediaPlayerService.class);
        MediaPlayerView view = new MediaPlayerView(app);
        MediaPlayerConnection connection = new MediaPlayerConnection(view);
        assertFalse(connection.isPrepared());
        connection.setSource(uri);
        assertTrue("pending source counts as prepared", connection.isPrepared());
        app.bindService(new Intent(app, MediaPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        Host.settle(100);
        assertEquals("0:00 / 1:30", ((android.widget.TextView) view.getChildAt(4)).getText().toString());
        assertEquals(android.R.drawable.ic_media_play, playSymbol(view));

        connection.resume();
        Host.settle(100);
        assertTrue(connection.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, playSymbol(view));
        connection.pause();
        Host.settle(100);
        assertFalse(connection.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, playSymbol(view));
        connection.resume();
        Host.settle(100);
        assertTrue("resumes after pause", connection.isPlaying());
    }
}
