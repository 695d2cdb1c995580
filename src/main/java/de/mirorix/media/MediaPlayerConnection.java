/*
 * Binds a MediaPlayerView to the media service. As a ServiceConnection it receives the service
 * when binding completes, and as a PlaybackListener it mirrors the service's callbacks onto the
 * view. A source chosen before the connection exists waits in pendingSource and is handed over in
 * onServiceConnected. Until then, play, pause and seek calls do nothing. saveState unregisters
 * from the service and leaves it a notification before the screen unbinds.
 */
package de.mirorix.media;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import de.mirorix.views.MediaPlayerView;

/**
 * Connects a player view to the {@link MediaPlayerService}: the view shows the service's playback,
 * and the screen controls the service through this connection.
 */
public class MediaPlayerConnection implements ServiceConnection, PlaybackListener {
    private final MediaPlayerView view;
    /**
     * Null before binding completes and again after the service disconnects.
     */
    private MediaPlayerService service;
    /**
     * Only set while no service is connected; cleared once it has been handed over.
     */
    private Uri pendingSource;

    public MediaPlayerConnection(MediaPlayerView view) {
        this.view = view;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((MediaPlayerService.LocalBinder) binder).getService();
        // back on the screen: playback no longer needs its own notification
        service.hideNotification();
        service.addListener(this);
        // Playback that already uses this URI is not set up again, so returning to the screen
        // leaves it running.
        if (pendingSource != null && !pendingSource.equals(service.getUri())) {
            service.setDataSource(pendingSource);
        }
        pendingSource = null;
        // Callbacks sent before addListener were missed, so the view's play state is synced here
        // once.
        view.setPlaying(service.isPlaying());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public boolean isPrepared() {
        // Before the connection exists, a waiting source counts as prepared because it will be
        // handed over on connect.
        return service != null ? service.isPrepared() : pendingSource != null;
    }

    public boolean isPlaying() {
        return service != null && service.isPlaying();
    }

    public void setSource(Uri uri) {
        if (service != null) {
            // Unchanged, prepared playback is left alone; a different URI, or one the service has
            // not prepared, is set again.
            if (!uri.equals(service.getUri()) || !service.isPrepared()) {
                service.setDataSource(uri);
            }
        } else {
            pendingSource = uri;
        }
    }

    public void resume() {
        if (service != null) {
            service.play();
        }
    }

    public void pause() {
        if (service != null) {
            service.pause();
        }
    }

    public void seekTo(int position) {
        if (service != null) {
            service.seekTo(position);
        }
    }

    public void seekBy(int offset) {
        if (service != null) {
            service.seekBy(offset);
        }
    }

    /**
     * Before the screen unbinds: playback that goes on gets a notification leading back to the
     * screen.
     */
    public void saveState(String title, Intent intent) {
        if (service != null) {
            service.removeListener(this);
            // Hands the service a copy of the intent, so later changes to the caller's intent do
            // not reach the notification.
            service.showNotification(title, new Intent(intent));
        }
    }

    @Override
    public void onPrepared(int duration) {
        view.setDuration(duration);
        view.setProgress(0);
    }

    @Override
    public void onPlay(int position) {
        view.setProgress(position);
        view.setPlaying(true);
    }

    @Override
    public void onPause(int position) {
        view.setProgress(position);
        view.setPlaying(false);
    }

    @Override
    public void onSeek(int position) {
        view.setProgress(position);
    }

    @Override
    public void onStop(int position) {
        // Unlike onCompletion, the progress stays where playback stopped.
        view.setPlaying(false);
    }

    @Override
    public void onCompletion() {
        view.setProgress(0);
        view.setPlaying(false);
    }

    @Override
    public void onProgress(int position) {
        view.setProgress(position);
    }
}
