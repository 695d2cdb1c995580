/*
 * Shows a delayed progress dialog, and optionally a LoadingIndicator, while a background task
 * hosted by a BaseActivity runs. onPreExecute arms the timer, and hideDialog, run from
 * onPostExecute or by subclasses, cancels it under the same lock so a late timer cannot open the
 * dialog.
 */
package de.mirorix.framework;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.util.TimerTask;

public abstract class ProgressAsyncTask<TParams, TProgress, TResult> extends AsyncTaskBase<TParams, TProgress, TResult> {

  private BaseActivity activity;
  private int messageResId;
  private boolean cancelable;
  private LoadingIndicator indicator;

  private DelayTimer delayTimer;
  private ProgressDialog progressDialog;

  /**
   * The shorter constructors default to a cancelable dialog with the loading message.
   */
  protected ProgressAsyncTask(BaseActivity activity, int messageResId, boolean cancelable) {
    this.activity = activity;
    this.messageResId = messageResId;
    this.cancelable = cancelable;
  }

  protected ProgressAsyncTask(BaseActivity activity, int messageResId) {
    this(activity, messageResId, true);
  }

  protected ProgressAsyncTask(BaseActivity activity) {
    this(activity, R.string._Wird_geladen_____);
  }

  protected ProgressAsyncTask(BaseActivity activity, LoadingIndicator indicator) {
    this(activity);
    this.indicator = indicator;
  }

  protected void setActivity(BaseActivity activity) {
    this.activity = activity;
  }

  protected BaseActivity getHostActivity() {
    return this.activity;
  }

  protected boolean hasActivity() {
    return this.activity != null;
  }

  /**
   * Hook run after the user cancels the dialog; the cancel listener does not stop the task itself.
   */
  protected void onDialogCancelled() {
  }

  @Override
  protected void onPreExecute() {
    if (hasActivity()) {
      delayTimer = new DelayTimer();
      delayTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // The dialog only opens if the activity reports itself active when the timer fires.
          if (activity.isActive()) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                synchronized (delayTimer) {
                  if (!delayTimer.isCancelled()) {
                    progressDialog = showDialog();
                  }
                }
              }
            });
          }
        }
      }, 400);

      // The indicator switches on at once, unlike the delayed dialog.
      if (null != indicator) {
        indicator.setLoading(true);
      }
    }
  }

  /**
   * A subclass overriding this must call super or hideDialog, or the dialog stays open.
   */
  @Override
  protected void onPostExecute(TResult result) {
    hideDialog();
  }

  protected void hideDialog() {
    // A null timer means onPreExecute ran without an activity, so neither dialog nor indicator was
    // started.
    if (null != delayTimer) {
      synchronized (delayTimer) {
        delayTimer.cancel();
        if (activity.isActive() && (progressDialog != null) && (progressDialog.isShowing())) {
          progressDialog.dismiss();
        }
      }
      if (null != indicator) {
        indicator.setLoading(false);
      }
    }
  }

  private ProgressDialog showDialog() {
      return ProgressDialog.show(activity, "", activity.getString(messageResId), true, cancelable, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          dialogInterface.dismiss();
          if (null != indicator) {
            indicator.setLoading(false);
          }
          onDialogCancelled();
        }
      });
  }
}
