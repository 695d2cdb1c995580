/*
 * Builds a full-screen player in code rather than from a layout: a black frame holds a centred
 * VideoView with a MediaController, the path extra is parsed as a URI, and the completion listener
 * closes the activity. The playback position survives a recreation because onSaveInstanceState
 * writes it and onCreate seeks to it before start.
 */
package de.mirorix.activities;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a video file (extra "VIDEO_URI", a path on the device) full screen with the standard
 * controls; the screen closes when the video has ended.
 */
public class VideoViewActivity extends BaseActivity
{
    private static final String STATE_POSITION = "position";

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("VIDEO_URI");
        // Without a path there is nothing to play, so the activity closes before any view is
        // built; videoView then stays null, which onSaveInstanceState checks for.
        if (path == null)
        {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        // The width fills the screen and the height wraps the video, so the centre gravity places
        // the picture vertically in the middle of the black frame.
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(path));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                finish();
            }
        });
        if (savedInstanceState != null)
        {
            // Seeking before start resumes at the saved position in milliseconds; the default 0
            // plays from the beginning.
            videoView.seekTo(savedInstanceState.getInt(STATE_POSITION, 0));
        }
        videoView.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (videoView != null)
        {
            outState.putInt(STATE_POSITION, videoView.getCurrentPosition());
        }
    }
}
