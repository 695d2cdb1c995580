package de.mirorix.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.outdooractive.facebook.FacebookActivity;
import com.outdooractive.concurrent.tasks.Toaster;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.Tracker;

/**
 * Class to manage the communication with the external FacebookActivity.
 * Receives the result from the activity and passes it to the tracking.
 *
 */
public class FacebookShareHelper {

    /**
     * Holds the context passed in, which is often an activity, for toasts in the callback.
     */
    private Context context;
    /**
     * Only the most recent share is remembered; an earlier share whose result arrives later is
     * tracked with the newer content.
     */
    private ShareContent pendingContent;
    /**
     * Receiver registered while a share result is outstanding, null otherwise.
     */
    private FacebookResultReceiver receiver;

    public FacebookShareHelper(Context context) {
        this.context = context;
    }

    public void shareContent(ShareContent content) {
        // store for later use in the result callback
        pendingContent = content;
        if (receiver == null) {
            receiver = new FacebookResultReceiver();
            context.registerReceiver(receiver, new IntentFilter("com.outdooractive.facebook"));
        }

        Intent intent = new Intent(context, FacebookActivity.class);
        intent.putExtra("Content", content.getContent());
        context.startActivity(intent);
    }

    private class FacebookResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            FacebookShareHelper.this.context.unregisterReceiver(this);
            receiver = null;
            // A missing "result" extra counts as failure.
            if (intent.getBooleanExtra("result", false)) {
                // share succeeded
                Toaster.show(FacebookShareHelper.this.context, R.string.Inhalt_geteilt_Facebook);
                // pendingContent is set before the activity starts, so it is not null when a
                // result arrives after shareContent.
                Tracker.getInstance().track(AspectX.SHARED_FACEBOOK, pendingContent.getTrackingId());
            } else {
                // share failed
                Toaster.show(FacebookShareHelper.this.context, R.string.Beim_Senden_der_Daten_trat_ein_Fehler_auf_);
            }
        }
    }
}
