/*
 * Checks a new condition and sends it through a retained ApiRequestTask, reporting the result to
 * the host's ConditionActionListener. As in the other retained fragments, onAttach re-binds a
 * pending task and its callback to the new activity. onDetach cancels the task unless the activity
 * is only changing configuration, in which case the task is kept so it can be re-attached.
 */
package de.mirorix.community;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.ApiError;
import de.mirorix.api.callback.ApiCallback;

public class NewConditionFragment2 extends Fragment {

  private ConditionActionListener listener;
  private Activity activity;
  private ApiClient helper;
  private ApiRequestTask task;
  private ApiCallback callback;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the pending task and callback across configuration changes.
    setRetainInstance(true);
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    try {
      listener = (ConditionActionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement IConditionActionListener");
    }
    try {
      this.activity = (Activity) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " has to extend from Activity");
    }
    this.helper = new ApiClient(activity);
    if (task != null) {
      // Re-binds a task still held from before recreation; once it is finished it is released.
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
      // Cancels only when the host is going away for good; during a rotation the request keeps
      // running.
      if (activity == null || !activity.isChangingConfigurations()) {
        task.cancel();
      }
      task.detach();
    }
    super.onDetach();
  }

  public void saveCondition(Condition conditionData) {
    // Checks run in order: a location, then a title, then at least one of description, tips or
    // photos. Only the first failure is shown.
    if (!conditionData.hasLocation()) {
      if (listener != null) {
        listener.showMessage(R.string.Es_wurde_kein_Ort_fuer_die_aktuelle_Bedingung_festgelegt_);
      }
    } else if (!conditionData.hasTitle()) {
      if (listener != null) {
        listener.showMessage(R.string.Bitte_gib_einen_Titel_fuer_die_aktuelle_Bedingung_an_);
      }
    } else if (!(conditionData.hasDescription() || conditionData.hasTips() || conditionData.hasPhotos())) {
      if (listener != null) {
        listener.showMessage(R.string.Bitte_gib_weitere_Informationen_fuer_die_aktuelle_Bedingung_an_);
      }
    } else {
      callback = new ApiCallback() {
        @Override
        public void onSuccess() {
          if (listener != null) {
            listener.onConditionSent();
          }
        }

        @Override
        public void onError(ApiError error) {
          CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.NEW_CONDITION, error);
          if (listener != null) {
            listener.showMessage(errorData.getResId());
          }
        }
      };
      // The stored callback lets a re-attached task report to the new host.
      task = new ApiRequestTask(activity, helper, callback);
      task.setMessage(R.string.Wird_gesendet____);
      task.saveCondition(conditionData);
    }
  }
}
