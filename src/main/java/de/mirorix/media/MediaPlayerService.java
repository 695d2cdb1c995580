/*
 * Bound service that owns one MediaPlayer at a time, created per URI by setDataSource, and passes
 * playback events on to registered PlaybackListeners. Clients reach it through LocalBinder and
 * must call setDataSource before play, seek or pause do anything. While audio plays,
 * showNotification moves the service to the foreground with play/pause and stop actions, which
 * come back as start commands carrying a NotificationAction extra. Audio focus is requested on
 * play and abandoned on stop, and focus changes pause, stop, duck or resume playback. A
 * BasketStore is created with each player and the listener list, started on play and stopped on
 * stop.
 */
package de.mirorix.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.NotificationAction;
import de.mirorix.framework.NotificationHelper;

import java.util.Vector;

public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
    MediaPlayer.OnCompletionListener {

  private static final int NOTIFICATION_ID = 16514;

  private MediaPlayer mediaPlayer = null;

  /**
   * Listeners are notified in insertion order, and this list is also passed to each BasketStore.
   */
  private Vector<PlaybackListener> listeners = new Vector<PlaybackListener>();

  private AudioManager audioManager;
  /**
   * Set once focus is granted in play, so later play calls skip the focus request; it is cleared
   * in stop only if abandoning focus succeeds.
   */
  private boolean playing;
  /**
   * true when a transient focus loss paused playback, so the next focus gain may resume it.
   */
  private boolean resumeOnFocusGain;

  private String notificationTitle;
  private Intent notificationIntent;
  /**
   * Set by showNotification and cleared by hideNotification; onCompletion refreshes the
   * notification only while it is true.
   */
  private boolean foreground;

  private BasketStore basket;
  private Uri uri;

  private final IBinder binder = new LocalBinder();

  @Override
  public void onCreate() {
    super.onCreate();

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    playing = false;
    foreground = false;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Intents without the action extra are ignored, and START_NOT_STICKY means the system does not
    // recreate the service after killing it.
    if (intent.hasExtra("intent_extra_notification_action")) {
      NotificationAction action = (NotificationAction) intent.getSerializableExtra("intent_extra_notification_action");
      switch (action) {
        case PAUSE:
          pause();
          // Rebuilt after the state change so the toggle action matches the new isPlaying value.
          startForeground(NOTIFICATION_ID, buildNotification(notificationTitle, notificationIntent));
          break;
        case PLAY:
          play();
          startForeground(NOTIFICATION_ID, buildNotification(notificationTitle, notificationIntent));
          break;
        case STOP:
          // Leaves the foreground before stop releases the player and notifies listeners.
          stopForeground(true);
          stop();
          break;
      }
    }
    return Service.START_NOT_STICKY;
  }

  /**
   * Tapping the notification opens the given intent. The first action shows pause or play
   * depending on isPlaying at build time, and the second stops. Request codes 1 and 2 keep the two
   * service PendingIntents distinct, and FLAG_UPDATE_CURRENT replaces their extras on each
   * rebuild.
   */
  private Notification buildNotification(String text, Intent intent) {
    return NotificationHelper
        .createNotification(getApplicationContext(), R.drawable.ic_notify_play_audio)
        .setContentTitle(getResources().getString(R.string.app_name))
        .setContentText(text)
        .setContentIntent(PendingIntent.getActivity(MediaPlayerService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        .setWhen(0)
        .addAction(
            isPlaying() ? R.drawable.ic_material_pause_black : R.drawable.ic_material_play_arrow_black,
            isPlaying() ? getString(R.string.Pause) : getString(R.string.Abspielen),
            PendingIntent.getService(
                MediaPlayerService.this,
                1,
                new Intent(MediaPlayerService.this, MediaPlayerService.class).putExtra(
                    "intent_extra_notification_action",
                    isPlaying() ? NotificationAction.PAUSE : NotificationAction.PLAY
                ),
                PendingIntent.FLAG_UPDATE_CURRENT))
        .addAction(R.drawable.ic_material_stop_black, getString(R.string.Stopp),
            PendingIntent.getService(
                MediaPlayerService.this,
                2,
                new Intent(MediaPlayerService.this, MediaPlayerService.class).putExtra(
                    "intent_extra_notification_action",
                    NotificationAction.STOP
                ),
                PendingIntent.FLAG_UPDATE_CURRENT))
        .build();
  }

  /**
   * Enters the foreground only while the player is actually playing. Otherwise it returns false
   * and leaves the stored title and intent unchanged; the stored values are reused for every later
   * rebuild.
   */
  protected boolean showNotification(String title, Intent intent) {

    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      notificationTitle = title;
      notificationIntent = intent;
      // setFlags replaces any flags the caller had set on the intent.
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startForeground(NOTIFICATION_ID, buildNotification(notificationTitle, notificationIntent));
      foreground = true;
      return true;
    }

    return false;
  }

  protected void hideNotification() {
    stopForeground(true);
    foreground = false;
  }

  /**
   * Duplicates are ignored. A new listener is caught up at once: onPrepared with the duration if a
   * player exists, then onPlay with the current position if it is playing.
   */
  protected void addListener(PlaybackListener listener) {

    // adds the listener to the list
    if (!listeners.contains(listener)) {
      listeners.add(listener);
      // if the player is already staged up, send the update now, to inform the listener
      if (isPrepared()) {
        listener.onPrepared(mediaPlayer.getDuration());
      }
      if (isPlaying()) {
        listener.onPlay(mediaPlayer.getCurrentPosition());
      }
    }
  }

  protected void removeListener(PlaybackListener listener) {
    listeners.remove(listener);
  }

  /**
   * A player exists from a successful setDataSource until stop releases it and sets it to null.
   */
  protected boolean isPrepared() {
    return mediaPlayer != null;
  }

  private boolean requestAudioFocus() {
    return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
  }

  private boolean abandonAudioFocus() {
    return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
  }

  /**
   * Always releases any current player first, then stores the URI even when null.
   * MediaPlayer.create returns a prepared player or null on failure; on null no listener is told
   * and isPrepared stays false.
   */
  protected void setDataSource(Uri uri) {
    // reset player
    stop();

    this.uri = uri;

    if (this.uri != null) {

      // new player
      mediaPlayer = MediaPlayer.create(this, this.uri);

      if (mediaPlayer != null) {

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        basket = new BasketStore(mediaPlayer, listeners);

        for (PlaybackListener element : listeners) {
          if (element != null) {
            element.onPrepared(mediaPlayer.getDuration());
          }
        }
      }
    }
  }

  protected Uri getUri() {
    return uri;
  }

  protected void play() {
    // Focus is requested only on the first play after a stop, and nothing happens if it is denied.
    // The position is read before start, so listeners learn where playback resumed, for example 0
    // for a fresh player.
    if (isPrepared() && !isPlaying() && (playing || requestAudioFocus())) {
      playing = true;
      int resumePosition = mediaPlayer.getCurrentPosition();
      mediaPlayer.start();

      // Started only when not already running, so pausing and playing again does not restart it.
      if (!basket.isRunning()) {
        basket.start();
      }

      for (PlaybackListener element : listeners) {
        if (element != null) {
          element.onPlay(resumePosition);
        }
      }
    }
  }

  /**
   * Offset is in milliseconds like the player position; negative results clamp to 0, so position
   * 3000 with offset -5000 seeks to 0.
   */
  protected void seekBy(int offset) {
    if (isPrepared()) {
      int newPos = mediaPlayer.getCurrentPosition() + offset;
      seekTo(newPos < 0 ? 0 : newPos);
    }
  }

  protected void seekTo(int pos) {
    if (isPrepared()) {
      // Positions past the end clamp to the duration, and listeners receive the clamped value.
      int newPos = Math.min(pos, mediaPlayer.getDuration());
      mediaPlayer.seekTo(newPos);
      for (PlaybackListener l : listeners) {
        if (l != null) {
          l.onSeek(newPos);
        }
      }
    }
  }

  protected void stop() {
    if (isPrepared()) {
      // Read before release, because a released player can no longer be queried.
      final int resumePosition = mediaPlayer.getCurrentPosition();
      basket.stop();
      if (abandonAudioFocus()) {
        playing = false;
      }
      mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;

      for (PlaybackListener element : listeners) {
        if (element != null) {
          element.onStop(resumePosition);
        }
      }
    }
  }

  /**
   * Acts only while playing; focus and the playing flag are kept, so the next play skips the focus
   * request.
   */
  protected void pause() {
    if (isPlaying()) {
      mediaPlayer.pause();
      for (PlaybackListener element : listeners) {
        if (element != null) {
          element.onPause(mediaPlayer.getCurrentPosition());
        }
      }
    }
  }

  protected boolean isPlaying() {
    return isPrepared() && mediaPlayer.isPlaying();
  }

  @Override
  public void onDestroy() {
    stop();
    super.onDestroy();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // Rewinds so a later play starts from the beginning, and the rebuilt notification then shows
    // the play action because playback has ended.
    mediaPlayer.seekTo(0);

    if (foreground) {
      startForeground(NOTIFICATION_ID, buildNotification(notificationTitle, notificationIntent));
    }

    for (PlaybackListener el : listeners) {
      if (el != null) {
        el.onCompletion();
      }
    }
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    switch (focusChange) {
      // A player released by an earlier permanent loss is recreated from the stored URI and marked
      // to resume. Playback restarts only when that or a transient pause asked for it, and volume
      // returns to full after ducking.
      case AudioManager.AUDIOFOCUS_GAIN:
        if (!isPrepared()) {
          setDataSource(uri);
          resumeOnFocusGain = true;
        }
        if (!isPlaying() && resumeOnFocusGain) {
          play();
        }
        resumeOnFocusGain = false;
        mediaPlayer.setVolume(1.0f, 1.0f);
        break;
      // Permanent loss releases the player entirely; a later gain recreates it.
      case AudioManager.AUDIOFOCUS_LOSS:
        stop();
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        if (isPlaying()) {
          pause();
          resumeOnFocusGain = true;
        }
        break;
      // Ducking lowers volume to a tenth instead of pausing.
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        if (isPlaying()) {
          mediaPlayer.setVolume(0.1f, 0.1f);
        }
        break;
    }
  }

  /**
   * Returned from onBind; callers in the same package use getService to call the service directly.
   */
  public class LocalBinder extends Binder {
    MediaPlayerService getService() {
      return MediaPlayerService.this;
    }
  }
}
