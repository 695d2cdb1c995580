package de.mirorix.sync;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppSettings;

import java.util.ArrayList;

/**
 * Helper class to display a indicator while synchronizing of new data. Text label,
 * circular spinner image (rotating) or spinner on/off are possible display modes.
 * The label view must be a TextView, the other one can be any view.
 */
public class SyncIndicator {

  /** Reference to context object. */
  private Context context;

  /** Sync events callback interface. */
  public interface SyncListener {
    /**
     * Called on the UI thread with the combined state of all observed authorities.
     */
    void onSyncChanged(boolean synchronizing);
  }

  /** Authorities list. */
  private ArrayList<String> authorities;

  /** Sync status observer object. */
  private SyncStatusObserver statusObserver;

  /** Spinner view. */
  private View spinnerView;

  /** Spinner rotation animation. */
  private RotateAnimation spinAnimation;

  /** Label container view. */
  private View labelContainer;

  /** Label text view. */
  private TextView label;

  /** Optional listener for sync events. */
  private SyncListener listener;

  /** Android sync status handle (null or reference). */
  private Object syncHandle;

  /**
   * Constructor: Creates the instance observing all sync authorities of the app.
   *
   * @param activity Calling activity
   */
  public SyncIndicator(final Activity activity) {
    // Chained constructor registers the basket authority first; the rest are appended, so sync on
    // any app provider shows the indicator.
    this(activity, "de.mirorix.alpregio.AmmergauerAlpen.basketcontentprovider");
    addAuthority("de.mirorix.alpregio.AmmergauerAlpen.mytourscontentprovider");
    addAuthority("de.mirorix.alpregio.AmmergauerAlpen.mycommentscontentprovider");
    addAuthority("de.mirorix.alpregio.AmmergauerAlpen.myconditionscontentprovider");
    addAuthority("de.mirorix.alpregio.AmmergauerAlpen.mypurchasescontentprovider");
  }

  /**
   * Constructor: Creates the instance and the status observer.
   *
   * @param activity    Calling activity
   * @param authority1  Authority to observe
   */
  public SyncIndicator(final Activity activity, String authority1) {
    this.context = activity;
    authorities = new ArrayList<>();
    addAuthority(authority1);
    statusObserver = new SyncStatusObserver() {
      @Override
      public void onStatusChanged(int which) {
        // Run user interface operations
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            boolean synchronizing = false;
            // One active authority is enough to show syncing; the loop stops at the first.
            for (String authority : authorities) {
              if (SyncManager.isSyncActive(authority)) {
                synchronizing = true;
                break;
              }
            }
            setSpinnerVisible(synchronizing);
            updateLabel(synchronizing);
            if (listener != null) {
              listener.onSyncChanged(synchronizing);
            }
          }
        });
      }
    };
  }

  /**
   * Adds a new authority.
   * @param authority  Authority to add.
   */
  public void addAuthority(String authority) {
    authorities.add(authority);
  }

  /**
   * Binds the spinner view. If enabled, the view will rotate while synchronizing.
   *
   * @param view      Spinner view
   * @param animate   When true, the view will animate while sync is in progress
   */
  public void bindSpinner(View view, boolean animate) {
    spinnerView = view;
    if (animate) {
      // Pivot at half width and height turns the view about its own centre; one full turn takes
      // 2.5 s and repeats until cleared.
      spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                                          0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      spinAnimation.setDuration(2500L);
      spinAnimation.setRepeatCount(Animation.INFINITE);
      spinAnimation.setInterpolator(new LinearInterpolator());
    }
    // Starts hidden so the spinner shows only after observing reports an active sync.
    setSpinnerVisible(false);
  }

  /**
   * Binds the label view.
   *
   * @param labelContainer  Container view showing/hiding to enable or disable the label
   * @param label           TextView to bind
   */
  public void bindLabel(View labelContainer, TextView label) {
    this.labelContainer = labelContainer;
    this.label = label;
    // Fills the label immediately with the idle status text instead of waiting for a status
    // change.
    updateLabel(false);
  }

  /**
   * Registers an optional listener for sync events.
   *
   * @param   listener  Sync observer object
   */
  public void setListener(SyncListener listener) {
    this.listener = listener;
  }

  public void startObserving() {
    // The observer is run once by hand so the views reflect the current state before any change
    // event arrives.
    statusObserver.onStatusChanged(0);
    syncHandle = ContentResolver.addStatusChangeListener
                          (ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, statusObserver);
  }

  public void stopObserving() {
    // Safe to call repeatedly or before startObserving; the handle is cleared so a second call
    // does nothing.
    if (syncHandle != null) {
      ContentResolver.removeStatusChangeListener(syncHandle);
      syncHandle = null;
    }
  }

  /**
   * Display or hide the spinner view (according to synchronization)
   *
   * @param visible   Spinner visible state
   */
  private void setSpinnerVisible(boolean visible) {
    if (spinnerView != null) {
      if (visible) {
        // The animation is attached only when none is set, so repeated visible calls do not
        // restart the rotation.
        if (spinAnimation != null && spinnerView.getAnimation() == null) {
          spinnerView.setAnimation(spinAnimation);
        }
        spinnerView.setVisibility(View.VISIBLE);
      } else {
        spinnerView.setVisibility(View.GONE);
        if (spinAnimation != null) {
          spinnerView.setAnimation(null);
        }
      }
    }
  }

  /**
   * Display or hide the label view.
   *
   * @param synchronizing   True when we are currently synchronizing
   */
  private void updateLabel(boolean synchronizing) {
    if (label != null) {
      // When sync is switched off in settings the whole label container is hidden, whatever the
      // sync state.
      boolean visible = AppSettings.getInstance().isSyncEnabled();
      labelContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
      if (visible) {
        if (synchronizing) {
          label.setText(context.getString(R.string.Synchronisieren) + "...");
        } else {
          label.setText(AppSettings.getInstance().getSyncStatusText(context, authorities));
        }
      }
    }
  }

}
