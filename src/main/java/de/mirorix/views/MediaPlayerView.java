/*
 * Builds a horizontal row of rewind, play and fast-forward buttons, a seek bar that takes the
 * remaining width and a time label, all created in code. Every seek bar change, whether dragged or
 * set through setProgress, rewrites the label from the position and the stored duration and is
 * passed on to the progress listener. Rewind, fast-forward and seeking stay hidden or disabled
 * until a listener for them is set, and a null listener takes them away again. Call setDuration
 * before setProgress, because the seek bar limits a position to its current maximum.
 */
package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Controls of the audio/video commentary: back, play/pause and forward buttons, a progress bar
 * the user can drag, and the played and total time. The player reports its state through
 * {@link #setDuration}, {@link #setProgress} and {@link #setPlaying}.
 */
public class MediaPlayerView extends LinearLayout
{
    /**
     * Called for every move of the bar, including those caused by setProgress, in which case
     * fromUser is false.
     */
    public interface OnProgressChangedListener
    {
        /**
         * @param progress the position in milliseconds
         * @param fromUser whether the user dragged the bar
         */
        void onProgressChanged(int progress, boolean fromUser);
    }

    private final ImageButton bwdButton;
    private final ImageButton playButton;
    private final ImageButton fwdButton;
    private final SeekBar progressBar;
    private final TextView timeView;
    private OnProgressChangedListener progressListener;
    /**
     * Read only by showTime for the total shown in the label; it changes only through setDuration.
     */
    private int duration;

    public MediaPlayerView(Context context)
    {
        this(context, null);
    }

    public MediaPlayerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        bwdButton = createButton(context, android.R.drawable.ic_media_rew);
        playButton = createButton(context, android.R.drawable.ic_media_play);
        fwdButton = createButton(context, android.R.drawable.ic_media_ff);
        progressBar = new SeekBar(context);
        timeView = new TextView(context);

        addView(bwdButton);
        addView(playButton);
        addView(fwdButton);
        // A width of 0 with weight 1 gives the bar all the width the buttons and the label leave
        // free.
        addView(progressBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(timeView);

        // seeking is offered only once a listener for it is set
        bwdButton.setVisibility(GONE);
        fwdButton.setVisibility(GONE);
        progressBar.setEnabled(false);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Because the label is updated here, setProgress needs no label update of its own.
                showTime(progress);
                if (progressListener != null)
                {
                    progressListener.onProgressChanged(progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // The duration is still 0 here, so the label starts as "0:00 / 0:00".
        showTime(0);
    }

    private static ImageButton createButton(Context context, int iconRes)
    {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconRes);
        return button;
    }

    public void setOnPlayButtonClickedListener(OnClickListener listener)
    {
        playButton.setOnClickListener(listener);
    }

    public void setOnFwdButtonClickedListener(OnClickListener listener)
    {
        fwdButton.setOnClickListener(listener);
        // The button's visibility depends only on whether a listener is set, so passing null hides
        // it again.
        fwdButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    public void setOnBwdButtonClickedListener(OnClickListener listener)
    {
        bwdButton.setOnClickListener(listener);
        bwdButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener)
    {
        this.progressListener = listener;
        progressBar.setEnabled(listener != null);
    }

    /** The length of the medium in milliseconds. */
    public void setDuration(int duration)
    {
        this.duration = duration;
        // A negative duration gives the bar a maximum of 0, for example -1 becomes 0; the label
        // still formats it as 0:00.
        progressBar.setMax(Math.max(0, duration));
        // The total in the label changes even when the bar's position does not, so the label is
        // rewritten here with the current position.
        showTime(progressBar.getProgress());
    }

    /** The played position in milliseconds. */
    public void setProgress(int position)
    {
        // The seek bar keeps the position within 0 and its maximum and reports the change with
        // fromUser false, so the listener hears programmatic moves too.
        progressBar.setProgress(position);
    }

    /** Shows the pause symbol while playing, the play symbol otherwise. */
    public void setPlaying(boolean playing)
    {
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void showTime(int position)
    {
        timeView.setText(String.format(Locale.getDefault(), "%s / %s", format(position), format(duration)));
    }

    private static String format(int millis)
    {
        // Negative times show as 0:00, and minutes are not carried over into hours: 125,432 ms
        // gives 125 s, shown as "2:05", and 3,725,000 ms is shown as "62:05".
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }
}
