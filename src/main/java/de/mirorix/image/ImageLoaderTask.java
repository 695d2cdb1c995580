package de.mirorix.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.outdooractive.concurrent.tasks.AsyncTaskBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the images of a generated HTML page and puts each into its img element as a data uri,
 * one by one as they arrive.
 */
public class ImageLoaderTask extends AsyncTaskBase<Void, String[], Void> {
    private final Context context;
    private final WebView view;
    private final List<PendingImage> images;

    public ImageLoaderTask(Context context, WebView view, List<PendingImage> images) {
        // Keeps the application context rather than the caller's, so the task does not hold an
        // activity.
        this.context = context.getApplicationContext();
        this.view = view;
        // A copy, so changes to the caller's list while loading do not affect the loop.
        this.images = new ArrayList<>(images);
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (PendingImage image : images) {
            // Stops before the next image once cancelled; images already published stay in the
            // page.
            if (isCancelled()) {
                break;
            }
            String url = image.getUrl();
            Bitmap bitmap = url != null ? ImageLoader.loadBitmap(url) : null;
            // Images with no source or that fail to load are skipped, so their element is never
            // made visible.
            if (bitmap != null) {
                publishProgress(new String[]{image.getHtmlId(), BitmapEncoder.encode(bitmap)});
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String[]... values) {
        // Each value is {html id, data uri}, as published in doInBackground.
        for (String[] value : values) {
            // ids and data uris contain no quotes, so they are safe inside the script string
            view.loadUrl("javascript:(function(){var e=document.getElementById('" + value[0].replace("'", "")
                    + "');if(e){e.src='" + value[1] + "';e.style.visibility='visible';}})()");
        }
    }
}
