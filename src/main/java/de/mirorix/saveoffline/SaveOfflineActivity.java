/*
 * Progress screen for the offline download service. It binds to SaveOfflineService while resumed
 * and unbinds on pause. When connected, it first shows the service's current progress and then
 * registers itself as a listener. If it was launched with a "download_mode" extra, it forwards its
 * extras to the service to start a download. Without one, it finishes at once when nothing is
 * running. Cancel stops the download, Hide only closes the screen, and a stop reported by the
 * service closes it with a toast.
 */
package de.mirorix.saveoffline;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.outdooractive.framework.review.ReviewTracker;
import de.mirorix.activities.AppReviewRequestActivity;
import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;

public class SaveOfflineActivity extends BaseActivity implements View.OnClickListener,
        SaveOfflineService.SaveOfflineListener {

    private ServiceConnection connection;
    private SaveOfflineService service;

    private ViewGroup rootLayout;
    private TextView titleView;
    private ProgressBar progressBar2;
    private TextView messageView;
    private TextView percentView;
    private Button cancelButton;
    private Button hideButton;

    @Override
    @SuppressLint("InlinedApi")
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_saveoffline);

        // The screen cannot be dismissed by touching outside it, only through its buttons.
        setFinishOnTouchOutside(false);

        rootLayout = (ViewGroup) findViewById(R.id.activity_saveoffline_layout_root);
        titleView = (TextView) findViewById(R.id.activity_saveoffline_textview_title);
        progressBar2 = (ProgressBar) findViewById(R.id.activity_saveoffline_progressbar);
        messageView = (TextView) findViewById(R.id.activity_saveoffline_textview_message);
        percentView = (TextView) findViewById(R.id.activity_saveoffline_textview_percent);

        cancelButton = (Button) findViewById(R.id.activity_saveoffline_btn_cancel);
        cancelButton.setOnClickListener(this);

        hideButton = (Button) findViewById(R.id.activity_saveoffline_btn_hide);
        hideButton.setOnClickListener(this);

        connection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                // Once the service is gone the screen has nothing to show, so it unregisters and
                // closes.
                service.removeListener(SaveOfflineActivity.this);
                service = null;
                finish();
            }

            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                service =  ((SaveOfflineService.ServiceBinder) binder).getService();

                // Fills the views from the service's current state before listening, so a running
                // download shows progress immediately.
                onProgress(service.getProgressTitle(), service.getProgressMessage(), service.getTotalSize(), service.getProgressPercent());
                service.addListener(SaveOfflineActivity.this);

                if (getIntent().hasExtra("download_mode")) {
                    final Intent intent = new Intent(SaveOfflineActivity.this, SaveOfflineService.class);
                    intent.putExtras(getIntent());
                    // The extra is removed once used, so rebinding on a later resume does not
                    // start the download again.
                    getIntent().removeExtra("download_mode");
                    // Starting the service, and not only binding to it, keeps it alive after this
                    // screen unbinds on pause.
                    startService(intent);
                    rootLayout.setVisibility(View.VISIBLE);
                } else {
                    // A plain rebind with nothing running means the work has ended, so the screen
                    // closes with RESULT_OK.
                    if (!service.isDownloading()) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        rootLayout.setVisibility(View.VISIBLE);
                    }
                }

            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bound on every resume and unbound in onPause, so each binding is paired with one unbind.
        bindService(new Intent(this, SaveOfflineService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (service != null) {
            // Listener removal comes before unbinding, so no progress reaches a paused screen.
            service.removeListener(this);
        }
        unbindService(connection);
    }

    @Override
    public void onProgress(final String title, final String message, final long totalSize, final float percent) {
        // Example: total 0 with percent NaN gives a spinning bar; total 0 with percent 40 gives a
        // 40% bar without a byte count. The service reports 0, not NaN, when it has no task.
        boolean indeterminate = totalSize <= 0 && Float.isNaN(percent);
        boolean seekBarVisible = !indeterminate && totalSize > 0;

        titleView.setText(title == null || title.isEmpty() ? getString(R.string._Wird_geladen_____) : title);

        if (message != null && !message.isEmpty()) {
            messageView.setText(message);
            // A message from the task takes the place of the byte count.
            seekBarVisible = false;
        }

        progressBar2.setIndeterminate(indeterminate);

        if (indeterminate) {
            percentView.setText("");
        } else {
            // For example, 42.6 rounds to 43 and is shown as "43%".
            final int progress = Math.round(percent);
            progressBar2.setProgress(progress);
            percentView.setText(progress + "%");

            if (seekBarVisible) {
                // For example, 50% of 2,000,000 bytes gives 1,000,000, shown next to the total
                // through the tracker's size formatter.
                final long bytes = Math.round(percent / 100f * totalSize);
                messageView.setText(getTracker().sizeFormatter().add(bytes).add(totalSize).format());
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == cancelButton) {
            setResult(RESULT_OK);
            if (service != null) {
                service.cancelDownload();
            }

        } else if (v == hideButton) {
            // Hide closes the screen but leaves the download running in the service.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onDownloadStopped(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        // A review request follows only after the screen has been closed, and only when reviews
        // are enabled and the tracker reports one is due.
        finish();

        ReviewTracker reviewTracker = new ReviewTracker(this);
        if (AppConfig2.isAppStoreReviewEnabled() && reviewTracker.isReviewDue()) {
            AppReviewRequestActivity.start(this);
        }
    }

}
