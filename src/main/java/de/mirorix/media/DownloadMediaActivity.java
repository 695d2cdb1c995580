/*
 * On creation, builds download items from the configured additional media and immediately shows a
 * confirm dialog offering to download them. The dialog message depends on whether settings report
 * cached media. Confirming runs a FileDownloadTask over the items and finishes the activity when
 * the task reports completion, while any other answer finishes it at once, so the activity lives
 * only as long as this dialog and its download.
 */
package de.mirorix.media;

import android.content.Intent;
import android.os.Bundle;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;

import de.mirorix.activities.BaseActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.saveoffline.DownloadItem;
import de.mirorix.saveoffline.FileDownloadTask;
import de.mirorix.views.DialogFactory;

public class DownloadMediaActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final DownloadItem[] items = DownloadItem.createItems(AppConfig2.getAdditionalMedia());

        showDownloadDialog(items);
    }

    private void showDownloadDialog(final DownloadItem[] items) {

        // Defaults to the start message and switches to the continue message only when settings
        // report cached media.
        int message = R.string.download_audio_start_msg;

        if (AppSettings.getInstance().hasCachedMedia()) {
            message = R.string.download_audio_continue_msg;
        }

        showDialogWithCallback(
                ListDialogBuilder.create()
                        .setMessage(message)
                        .setPositiveButton(R.string.Herunterladen)
                        .setNegativeButton(R.string.no),
                DialogFactory.createListDialog(new DialogUtils.ListCallback() {

                    @Override
                    public boolean onDialogResult(int taskId, DialogUtils.ResultType result, Intent data) {
                        if (result == DialogUtils.ResultType.POSITIVE) {
                            // The items array is the one captured final in onCreate.
                            final FileDownloadTask downloadTask = new FileDownloadTask(DownloadMediaActivity.this, true);
                            // The activity finishes only from this listener, so it stays open
                            // while the download runs.
                            downloadTask.setFinishListener(new FileDownloadTask.OnFinishListener() {
                                @Override
                                public void onFinish() {
                                    DownloadMediaActivity.this.finish();
                                }
                            });
                            downloadTask.execute(items);
                        } else {
                            // Every result other than positive closes the activity without
                            // downloading anything.
                            DownloadMediaActivity.this.finish();
                        }
                        return true;
                    }
                }));
    }
}
