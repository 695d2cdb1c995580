/*
 * Static helpers for community actions that need no retained fragment: a silent re-login from
 * stored credentials, deletion of a condition with confirm and result dialogs, and deletion of a
 * condition or tour that reports to a DeleteCallback. Each call creates its own ApiClient and
 * ApiRequestTask bound to the given activity and keeps no reference to the task. Errors are mapped
 * through ActionMessages.resultFor to a CommunityError whose resource id is shown or passed on.
 * The dialog path runs confirmDeleteCondition, then performConditionDeletion, then
 * showDeleteResult.
 */
package de.mirorix.community;

import android.app.Activity;
import android.content.Intent;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.activities.BaseActivity;
import de.mirorix.api.ApiError;
import de.mirorix.api.callback.ApiCallback;
import de.mirorix.actions.DebugLog;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.images.LoginData;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.views.DialogFactory;
import com.outdooractive.framework.navigation.DetailNavigator;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;

public class CommunityActions {

  public static void loginToCommunity(Activity context) {
    if (!AppConfig2.hasCommunity()) {
      // no community app
      return;
    }
    // The flag is reset before the check below, so the login is attempted whenever the stored
    // login data is valid.
    AppSettings.getInstance().setLoggedIn(false);
    SessionManager sessionManager = new SessionManager();
    LoginData loginData = sessionManager.loadLoginData();
    if (loginData.isValid() && !AppSettings.getInstance().isLoggedIn()) {
      ApiClient helper = new ApiClient(context);
      // No progress message is set; the outcome is only logged.
      new ApiRequestTask(context, helper, new ApiCallback() {
        @Override
        public void onSuccess() {
          DebugLog.logInfo(getClass(), "community login succeeded");
        }

        @Override
        public void onError(ApiError error) {
          CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.LOGIN, error);
          DebugLog.logInfo(getClass(), "community login failed: " + errorData.getMessage());
        }
      }).login(loginData.getEmail(), loginData.getPassword());
    }
  }

  public static void confirmDeleteCondition(final String conditionId, final BaseActivity activity) {
    activity.showDialogWithCallback(
        ListDialogBuilder.create()
            .setTitle(R.string.Aktuelle_Bedingung)
            .setMessage(R.string.Soll_die_aktuelle_Bedingung_wirklich_geloescht_werden_)
            .setPositiveButton(R.string.yes)
            .setNegativeButton(R.string.no),
        DialogFactory.listener(new DialogUtils.ListCallback() {
          @Override
          public boolean onResult(int requestCode, DialogUtils.ResultType resultType, Intent data) {
            // Both buttons end up here, but only the positive one starts the deletion.
            if (resultType == DialogUtils.ResultType.POSITIVE) {
              performConditionDeletion(conditionId, activity);
            }
            return true;
          }
        }));
  }

  /**
   * Lets callers handle a deletion result themselves; onError receives a string resource id to
   * show.
   */
  public interface DeleteCallback {

    void onSuccess();

    void onError(int messageId);
  }

  /**
   * Unlike the dialog path, this shows no result dialog; callback may be null, in which case the
   * result is dropped.
   */
  public static void deleteCondition(String conditionId, Activity activity, final DeleteCallback callback) {
    ApiClient helper = new ApiClient(activity);
    ApiRequestTask task = new ApiRequestTask(activity, helper, new ApiCallback() {
      @Override
      public void onSuccess() {
        if (callback != null) {
          callback.onSuccess();
        }
      }

      @Override
      public void onError(ApiError error) {
        final CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.DELETE_CONDITION, error);
        if (callback != null) {
          callback.onError(errorData.getResId());
        }
      }
    });
    task.setMessage(R.string._Wird_geloescht___);
    task.deleteCondition(conditionId);
  }

  public static void deleteTour(TourOrPoi tourOrPoi, Activity activity, final DeleteCallback callback) {
    ApiClient helper = new ApiClient(activity);
    ApiRequestTask task = new ApiRequestTask(activity, helper, new ApiCallback() {
      @Override
      public void onSuccess() {
        if (callback != null) {
          callback.onSuccess();
        }
      }

      @Override
      public void onError(ApiError error) {
        final CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.DELETE_TOUR, error);
        if (callback != null) {
          callback.onError(errorData.getResId());
        }
      }
    });
    task.setMessage(R.string._Wird_geloescht___);
    // The tour is deleted by its id.
    task.deleteTour(tourOrPoi.getId());
  }

  private static void performConditionDeletion(String conditionId, final BaseActivity activity) {
    ApiClient helper = new ApiClient(activity);
    ApiRequestTask task = new ApiRequestTask(activity, helper, new ApiCallback() {
      @Override
      public void onSuccess() {
        showDeleteResult(true, R.string.Die_aktuelle_Bedingung_wurde_erfolgreich_geloescht_, activity);
      }

      @Override
      public void onError(ApiError error) {
        final CommunityError errorData = ActionMessages.resultFor(ActionMessages.ActionType.DELETE_CONDITION, error);
        showDeleteResult(false, errorData.getResId(), activity);
      }
    });
    task.setMessage(R.string._Wird_geloescht___);
    task.deleteCondition(conditionId);
  }

  /**
   * Shows the message with an OK button; on success, pressing it clears the back stack down to the
   * home screen and finishes this activity, while on failure the dialog just closes.
   */
  private static void showDeleteResult(final boolean success, int messageId, final BaseActivity activity) {
    activity.showDialogWithCallback(
        ListDialogBuilder.create()
            .setMessage(messageId)
            .setPositiveButton(R.string.ok),
        DialogFactory.listener(new DialogUtils.ListCallback() {
          @Override
          public boolean onResult(int requestCode, DialogUtils.ResultType resultType, Intent data) {
            if (success) {
              Intent home = DetailNavigator.getHomeIntent();
              home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              DetailNavigator.start(activity, home);
              activity.finish();
            }
            return true;
          }
        }));
  }
}
