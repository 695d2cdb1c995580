/*
 * Retained fragment that saves a profile in one request and asks the host to restart on success,
 * or shows a mapped error message otherwise. The attach and detach handling matches the other
 * retained fragments: a pending task is re-bound on attach and cancelled on detach unless the
 * configuration is changing.
 */
package de.mirorix.community;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.ApiError;
import de.mirorix.api.callback.ApiCallback;

public class ProfileUpdateFragment extends Fragment {

  private CommunityProfileActionListener listener;
  private Activity activity;
  private ApiClient helper;
  private ApiRequestTask task;
  private ApiCallback callback;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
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
      if (!activity.isChangingConfigurations()) {
        task.cancel();
      }
      task.detach();
    }
    super.onDetach();
  }

  public void startTask() {
    // Clearing the callback means a re-attach after recreation passes null for this task.
    callback = null;

    // Built without a callback or progress message and started directly.
    task = new ApiRequestTask(activity, helper);
    task.start();
  }

  /**
   * Only the profile request is sent; changed account or notification settings get no separate
   * request here.
   */
  public void updateProfile(final UserProfile profile, final UserProfile changes) {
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
    // Replaces any earlier task; the stored callback lets it be re-attached after recreation.
    task = new ApiRequestTask(activity, helper, callback);
    task.setMessage(R.string._Wird_gespeichert____);
    task.saveProfile(profile, changes);
  }

}
