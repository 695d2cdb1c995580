/*
 * Covers three media paths: GPX export from tour details, audio guide playback through
 * MediaPlayerService, and downloading additional media and then playing a stored guide. The tests
 * rely on Robolectric shadows to observe effects: download requests, started services, media
 * durations, the audio focus listener, dialogs and toasts. MediaPlayerView is read by child index:
 * child 1 is the play/pause image and child 4 is the time text. Durations are registered with
 * ShadowMediaPlayer for a data source before that source is played, so the player reports a known
 * length.
 */
package de.mirorix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import de.mirorix.Host;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.UrlRouter;
import de.mirorix.media.MediaPlayerConnection;
import de.mirorix.media.MediaPlayerService;
import de.mirorix.saveoffline.DownloadItem;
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
        // getNextStartedService removes each entry it returns. This loop empties the queue of
        // services started while opening the details, so the peek below sees the export's service
        // first.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // services started on the way there; the export's is looked at below
        }
        Host.chooseDetailsAction(details, R.string.GPX_herunterladen);

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        assertEquals(1, shadow.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(0));
        Uri uri = request.getUri();
        // Trailing slashes are stripped from the base URL, so it can be compared with the
        // request's scheme and authority joined by "://".
        assertEquals(Host.SERVER.getBaseUrl().replaceAll("/+$", ""), uri.getScheme() + "://" + uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/oois/1500002/gpx"));
        // The file is saved under the public download folder, named after the tour title with a
        // .gpx suffix.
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

    /**
     * Returns the resource id the play/pause drawable was created from. That tells the play and
     * pause symbols apart without comparing pixels.
     */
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
        // Registers a 90000 ms duration with no preparation delay for this file's data source.
        // That is why the view later shows "1:30" (90 s = 1 min 30 s) as the total.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(90_000, 0));
        Host.bindServices(MediaPlayerService.class);
        MediaPlayerView view = new MediaPlayerView(app);
        MediaPlayerConnection connection = new MediaPlayerConnection(view);
        assertFalse(connection.isPrepared());
        connection.setSource(uri);
        // A source set before the service is bound already makes isPrepared true. The source is
        // handed over once the connection binds.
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
        // A short sound of another app takes the audio focus and gives it back: the paused clip stays paused.
        android.media.AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        Host.settle(100);
        assertFalse("stays paused", connection.isPlaying());
        connection.resume();
        Host.settle(100);
        assertTrue("resumes after pause", connection.isPlaying());
    }

    // Job: additional media: "menu://downloadAdditionalMedia" asks, downloads the audio guides from the
    // server and stores them; a tour with an audio guide then shows the player, which plays the stored file.
    @Test
    public void downloadsAudioGuidesAndPlaysOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Mounts external storage and registers free space for it before the download, because
        // both are read from the Environment and StatFs shadows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a card with 400 MB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
        Activity download = Host.open("menu://downloadAdditionalMedia", 300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settleUntil(download::isFinishing, 10000);
        assertEquals("Download erfolgreich.", ShadowToast.getTextOfLatestToast());
        File stored = new DownloadItem("audio/puerschling.wav").getFile(app);
        byte[] wav = Files.readAllBytes(stored.toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertTrue(new DownloadItem("audio/schloss-linderhof.wav").getFile(app).isFile());

        // the device plays the stored WAV for as long as its header says
        int byteRate = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(stored)),
                new ShadowMediaPlayer.MediaInfo((wav.length - 44) * 1000 / byteRate, 0));
        Host.bindServices(MediaPlayerService.class);
        // Starts the tour details directly from the routed intent, using the finishing download
        // activity as the context. The view's total time can lag behind, so the test waits until
        // it ends in "0:01" before checking.
        Activity details = Host.start(new UrlRouter().createIntent(download, null, "menu://tour/1500003"), 300);
        final MediaPlayerView player = (MediaPlayerView) details.findViewById(R.id.detailsMediaPlayer);
        final TextView time = (TextView) player.getChildAt(4);
        Host.settleUntil(() -> time.getText().toString().endsWith("0:01"), 10000);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("0:00 / 0:01", time.getText().toString());
        // Clicking child 1 starts playback, so the symbol switches to the pause drawable.
        player.getChildAt(1).performClick();
        Host.settle(100);
        assertEquals(android.R.drawable.ic_media_pause, playSymbol(player));
    }
}
