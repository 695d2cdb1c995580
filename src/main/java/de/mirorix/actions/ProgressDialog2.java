/*
 * Shows download progress in an alert dialog that cannot be cancelled. It holds a message, a
 * percent label, a byte counter shown as done of total, a progress bar and, optionally, three part
 * labels. Callers set the expected size with setTotal and then pass the absolute byte count to
 * updateProgress. updateProgress stores the count, refreshes the byte text and derives the percent
 * for the primary or secondary bar. reset puts the primary bar back to zero.
 */
package de.mirorix.actions;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.format.AppServices;

public class ProgressDialog2 extends AlertDialog {

  private TextView messageView;
  private TextView percentView;
  private TextView bytesView;
  private ProgressBar progressBar;
  private ProgressBar smallProgressBar;

  private CheckedTextView part1View;
  private CheckedTextView part2View;
  private CheckedTextView part3View;
  /**
   * Last computed percent. It is shown again unchanged while total is zero.
   */
  private int percent = 0;

  /**
   * Expected byte count set by setTotal. Zero means the size is unknown, and no percent is
   * computed.
   */
  private long total = 0;

  private long done = 0;

  public ProgressDialog2(final Context context, final String title, final boolean useParts) {
    super(context);

    // Initialize views
    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View layout = inflater.inflate(R.layout.custom_dialog, null);
    messageView = (TextView) layout.findViewById(R.id.dialogMessage);
    messageView.setText(title);

    progressBar = (ProgressBar) layout.findViewById(R.id.dialogProgressBar);
    smallProgressBar = (ProgressBar) layout.findViewById(R.id.dialogProgressBarSmall);
    percentView = (TextView) layout.findViewById(R.id.dialogPercent);
    percentView.setText("0 %");
    bytesView = (TextView) layout.findViewById(R.id.dialogBytes);
    bytesView.setText(MyApplication.getStringById(R.string.Initialisiere___));

    part1View = (CheckedTextView) layout.findViewById(R.id.dialogPart01);
    part2View = (CheckedTextView) layout.findViewById(R.id.dialogPart02);
    part3View = (CheckedTextView) layout.findViewById(R.id.dialogPart03);

    // With parts enabled, all three labels become visible in the byte label's colors, and only the
    // first is bold.
    if (useParts) {
      part1View.setVisibility(View.VISIBLE);
      part1View.setTextColor(bytesView.getTextColors());
      part1View.setTypeface(null, Typeface.BOLD);

      part2View.setVisibility(View.VISIBLE);
      part2View.setTextColor(bytesView.getTextColors());

      part3View.setVisibility(View.VISIBLE);
      part3View.setTextColor(bytesView.getTextColors());
    }

    setView(layout);

    // The back key cannot dismiss the dialog, so whoever shows it must dismiss it.
    setCancelable(false);
  }

  public TextView getMessageView() {
    return messageView;
  }

  /**
   * Updates the progress dialog with the provided values.
   * 
   * @param downloadedNew The current amount of downloaded bytes.
   * @param progressBarIndex 1 for the primary progress, any other value for the secondary progress.
   */
  public void updateProgress(final long downloadedNew, final int progressBarIndex) {
    // Replaces the earlier value rather than adding to it, so callers must pass the running total
    // of bytes.
    done = downloadedNew;

    bytesView.setText(AppServices.getInstance(getContext()).getFormatter().bytes(done).of(total).format());

    updatePercent(progressBarIndex);
  }

  private void updatePercent(final int progressBarIndex) {
    // Example: done 512 and total 2048 give 25.0, shown as "25 %". When total is zero the division
    // is skipped and the previous percent is shown again, which is 0 for a fresh dialog.
    if (total != 0) {
      double percents = 100 * (double) done / total;
      percent = AltitudeUtils.roundToInt(percents);
      percentView.setText(Integer.toString(percent) + " %");
    } else {
      percentView.setText(Integer.toString(percent) + " %");
    }

    // showing downloaded percent
    if (progressBarIndex == 1) {
      progressBar.setProgress(percent);
    } else {
      progressBar.setSecondaryProgress(percent);
    }
  }

  public void setTotal(final long totalBytes) {
    total = totalBytes;
  }

  /**
   * Resets the progress dialog.
   */
  public void reset() {
    // Clears the byte count and the primary bar only. The total, the secondary bar and the part
    // labels keep their state.
    updateProgress(0, 1);
  }

}
