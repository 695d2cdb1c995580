/*
 * Runs background work while reporting progress either to a TaskCallback or, with only an activity
 * attached, through a progress dialog shown after a delay. dispatchStatus replays the current
 * state to listeners attached mid-run or after completion, so a late listener still gets the start
 * signal or the stored result.
 */
package de.mirorix.framework;

import android.app.Activity;
import android.app.ProgressDialog;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.util.TimerTask;

public abstract class DialogAsyncTask<TParams, TResult> extends AsyncTaskBase<TParams, Void, TResult> {

  private Activity activity;

  private TaskCallback<TResult> taskListener;
  private ResultListener<TResult> resultListener;

  private DelayTimer delayTimer;
  private ProgressDialog progressDialog;
  private TResult result;

  /**
   * Storing the callback in both fields requires a TaskCallback to also be a ResultListener; it
   * replaces any listener set by attach and switches off the dialog path.
   */
  public DialogAsyncTask<TParams, TResult> setTaskListener(TaskCallback<TResult> taskListener) {
    this.resultListener = taskListener;
    this.taskListener = taskListener;

    dispatchStatus();

    return this;
  }

  public DialogAsyncTask<TParams, TResult> attach(Activity activity, ResultListener<TResult> resultListener) {
    this.activity = activity;
    this.resultListener = resultListener;

    dispatchStatus();

    return this;
  }

  /**
   * With activity cleared, a pending timer callback skips the dialog; without listeners the result
   * is kept but not delivered until a later attach.
   */
  public void detach() {
    activity = null;
    taskListener = null;
    resultListener = null;
  }

  public boolean isFinished() {
    return getStatus() == Status.FINISHED;
  }

  /**
   * A null result from the task is reported through onEmptyResult instead of being passed on.
   */
  public void deliverResult() {
    if (null != resultListener) {
      if (null != result) {
        resultListener.onResult(result);
      } else {
        resultListener.onEmptyResult();
      }
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    showDelayedDialog();
  }

  @Override
  protected void onPostExecute(TResult result) {
    dismissDialog();

    // The result is stored before delivery so that dispatchStatus can hand it to a listener
    // attached later.
    this.result = result;

    deliverResult();

    super.onPostExecute(result);
  }

  private void dispatchStatus() {
    switch (getStatus()) {
      case RUNNING:
        showDelayedDialog();
        break;
      case FINISHED:
        dismissDialog();
        deliverResult();
        break;

      default:
        break;
    }
  }

  private void showDelayedDialog() {
    if (null == taskListener) {

      if(this.activity != null) {
        delayTimer = new DelayTimer();
        delayTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            final Activity timerActivity = DialogAsyncTask.this.activity;
            if (null == timerActivity) {
              return;
            }
            timerActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // This check and dismissDialog lock the same DelayTimer, so a cancel that happens
                // before this runs keeps the dialog from opening after the task has finished.
                synchronized (DialogAsyncTask.this.delayTimer) {
                  if (!delayTimer.isCancelled() && null != activity) {
                    progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string._Wird_geladen_____), true, false);
                  }
                }
              }
            });
          }
        }, 400);
      }
    } else{
      taskListener.onTaskStarted();
    }
  }

  private void dismissDialog() {
    if (null != taskListener) {
      taskListener.onTaskFinished();
    } else if (null != delayTimer) {
      synchronized (delayTimer) {
        delayTimer.cancel();
        if (null != progressDialog) {
          if (progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
        }
      }
    }
  }
}
