/*
 * Saves a user profile in up to three chained requests: the profile, then the account settings if
 * they changed, then the notification settings if they changed, followed by a restart request to
 * the listener. Each step replaces task and callback, so a re-attach after a configuration change
 * binds whichever step is running. saveNotificationsAfterAccount carries over whether the
 * notification step must follow the account step. An error at any step stops the chain and shows a
 * message.
 */
package de.mirorix.community;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.ApiError;
import de.mirorix.api.callback.ApiCallback;

public class ProfileSaveFragment extends Fragment {

  private CommunityProfileActionListener listener;
  private Activity activity;
  private ApiClient helper;
  private ApiRequestTask task;
  private ApiCallback callback;
  /**
   * True only while the account step runs and the notification settings also changed.
   */
  private boolean saveNotificationsAfterAccount;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the chain's task and callback across configuration changes.
    setRetainInstance(true);
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    try {
      listener = (CommunityProfileActionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement ICommunityProfileActionListener");
    }
    try {
      this.activity = (Activity) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " has to extend from Activity");
    }
    this.helper = new ApiClient(activity);
    if (task != null) {
      task.attach(this.activity, helper, callback);
      if (task.isFinished()) {
        task = null;
      }
    }
  }

  @Override
  public void onDetach() {
    listener = null;
    if (task != null) {
      // Cancels only when the host is leaving for good; during a rotation the step keeps running.
      if (!activity.isChangingConfigurations()) {
        task.cancel();
      }
      task.detach();
    }
    super.onDetach();
  }

  public void saveProfile(final UserProfile profile, final UserProfile changes) {
    callback = new ApiCallback() {
      @Override
      public void onSuccess() {
        // profile data has been saved; changed account or notification settings are saved next
        if (changes.getAccountSettingsChange().isChanged() || changes.getNotificationSettingsChange().isChanged()) {
          if (changes.getAccountSettingsChange().isChanged()) {
            saveNotificationsAfterAccount = changes.getNotificationSettingsChange().isChanged();
            saveAccountSettings();
          } else {
            saveNotificationSettings();
          }
        } else {
          if (listener != null) {
            listener.onRestartRequested();
          }
        }
      }

      @Override
      public void onError(ApiError error) {
        final CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.UPDATE_PROFILE, error);
        if (listener != null) {
          listener.showMessage(errorData.getResId());
        }
      }
    };
    task = new ApiRequestTask(activity, helper, callback);
    task.setMessage(R.string._Wird_gespeichert____);
    task.saveProfile(profile, changes);
  }

  /**
   * Second step of saveProfile; its result ends the save unless notification settings follow.
   */
  private void saveAccountSettings() {
    callback = new ApiCallback() {
      @Override
      public void onSuccess() {
        if (saveNotificationsAfterAccount) {
          // Cleared before the next step starts, so a later success does not start the
          // notification step again.
          saveNotificationsAfterAccount = false;
          saveNotificationSettings();
          return;
        }
        if (listener != null) {
          listener.onRestartRequested();
        }
      }

      @Override
      public void onError(ApiError error) {
        final CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.UPDATE_PROFILE, error);
        if (listener != null) {
          listener.showMessage(errorData.getResId());
        }
      }
    };
    task = new ApiRequestTask(activity, helper, callback);
    task.setMessage(R.string._Wird_gespeichert____);
    task.saveAccountSettings();
  }

  /**
   * Second or third step of saveProfile; when the account settings changed too, it runs after
   * that request succeeds.
   */
  private void saveNotificationSettings() {
    callback = new ApiCallback() {
      @Override
      public void onSuccess() {
        if (listener != null) {
          listener.onRestartRequested();
        }
      }

      @Override
      public void onError(ApiError error) {
        final CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.UPDATE_PROFILE, error);
        if (listener != null) {
          listener.showMessage(errorData.getResId());
        }
      }
    };
    task = new ApiRequestTask(activity, helper, callback);
    task.setMessage(R.string._Wird_gespeichert____);
    task.saveNotificationSettings();
  }
}
