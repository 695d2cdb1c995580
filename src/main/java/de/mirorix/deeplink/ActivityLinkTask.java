/*
 * Resolves a menu item's URI to an intent on a background thread, then launches that intent from
 * the host activity. doInBackground takes the first MenuItem2, asks IntentRouter for a matching
 * intent and logs the outcome. onPostExecute passes the result to deliverIntent. deliverIntent
 * first lets the base class finish its post-execute step, then requests the augmented-reality
 * permission group before launching when the intent asks for it. Dismissing the progress dialog
 * cancels the task.
 */
package de.mirorix.deeplink;

import android.content.Intent;
import android.widget.Toast;

import de.mirorix.actions.DebugLog;
import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.PermissionRequester;
import de.mirorix.framework.ProgressAsyncTask;

public class ActivityLinkTask extends ProgressAsyncTask {

    public ActivityLinkTask(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void onDialogCancelled() {
        // Cancelling with interruption stops the lookup when the user dismisses the progress
        // dialog.
        cancel(true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The raw Object[] is cast to MenuItem2[], so the task must be executed with MenuItem2
        // arguments, and only the first one is used.
        return resolveIntent((MenuItem2[]) params);
    }

    @Override
    protected void onPostExecute(Object param) {
        deliverIntent((Intent) param);
    }


    protected Intent resolveIntent(MenuItem2... params) {
        MenuItem2 menuItem = params[0];
        String uri = menuItem.getUri();
        Intent intent = IntentRouter.findIntent(getHostActivity(), uri, menuItem.getTitle());
        if (intent != null) {
            DebugLog.logError(getClass(), "trying to start activity " + intent.toUri(0) + " for uri " + uri);
        } else {
            DebugLog.logError(getClass(), "no intent found for uri " + uri);
        }
        return intent;
    }

    protected void deliverIntent(final Intent intent) {
        // This class overrides onPostExecute, so calling super here keeps the base class's
        // post-execute handling running.
        super.onPostExecute(intent);

        // A null intent, meaning no route was found, ends here without any message to the user.
        if (intent != null) {
            if (intent.hasExtra("REQUEST_AR_PERMISSION")) {
                // The launch waits in the callback, so it happens only after the permission
                // request completes.
                getHostActivity().requestPermissions(PermissionRequester.PermissionGroup.AUGMENTED_REALITY, new PermissionRequester.OnPermissionsComplete() {
                    @Override
                    public void onPermissionsComplete() {
                        launchIntent(intent);
                    }
                });
            } else {
                launchIntent(intent);
            }
        }

    }

    private void launchIntent(final Intent intent) {
        try {
            // This extra turns the launch into startActivityForResult, with its value as the
            // request code.
            if (intent.hasExtra("ACTIVITY_RESULT_KEY")) {
                getHostActivity().startActivityForResult(intent, intent.getIntExtra("ACTIVITY_RESULT_KEY", 0));
            } else {
                getHostActivity().startActivity(intent);
            }
        } catch (Exception ce) {
            // Every exception is caught here, not only a missing handler, and each one is reported
            // with the same toast.
            Toast.makeText(getHostActivity(), R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
            ce.printStackTrace();
        }
    }
}
