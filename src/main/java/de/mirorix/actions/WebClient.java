package de.mirorix.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import de.mirorix.activities.BaseActivity;
import de.mirorix.application.SslSocketHelper;
import de.mirorix.deeplink.LinkActions;

/**
 * The web view client of the web screen: shows the progress while a page loads, dims the back and
 * forward buttons when there is no page to go to, opens app links, mail and phone links outside
 * the view and resolves the app's file links to the bundled pages.
 */
public class WebClient extends SslSocketHelper.LocalAssetWebViewClient {

    private static final int ALPHA_ENABLED = 255;
    /**
     * 102 of 255 is about 40 % opacity.
     */
    private static final int ALPHA_DISABLED = 102;

    private final BaseActivity activity;
    private final ProgressBar progress;
    private final ImageButton buttonBackward;
    private final ImageButton buttonForward;
    private boolean loadInNewInstance;
    private boolean fullscreen;

    public WebClient(BaseActivity activity, ProgressBar progress, ImageButton buttonBackward, ImageButton buttonForward) {
        // The super class gets the application context, so it does not hold the activity.
        super(activity.getApplicationContext());
        this.activity = activity;
        this.progress = progress;
        this.buttonBackward = buttonBackward;
        this.buttonForward = buttonForward;
    }

    /**
     * Links leave this screen and are handled by the app's link handling, which opens a new one.
     */
    public void setLoadInNewInstance(boolean loadInNewInstance) {
        this.loadInNewInstance = loadInNewInstance;
    }

    /**
     * A full screen page keeps its progress shown until the first page has finished.
     */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        // The flag only lasts until the first page has finished.
        if (fullscreen) {
            fullscreen = false;
        }
        // The buttons are refreshed after every page, since the history changes with each one.
        updateButton(buttonBackward, view.canGoBack());
        updateButton(buttonForward, view.canGoForward());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null URL is left to the web view.
        if (url == null) {
            return false;
        }
        // These links go to other apps while the view stays on its page. Returning true stops the
        // web view from loading a scheme it cannot show.
        if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("market:")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                DebugLog.logError(getClass(), "no app for " + url);
            }
            return true;
        }
        if (url.startsWith("file-newcontroller://") || (url.startsWith("file://") && !url.startsWith("file:///android_asset/"))) {
            String path = url.replace("file-newcontroller://", "").replace("file://", "");
            int slash = path.lastIndexOf('/');
            String dir = slash >= 0 ? path.substring(0, slash).replace("/android_asset/", "") : "";
            String fileName = slash >= 0 ? path.substring(slash + 1) : path;
            view.loadUrl(AssetReader.findHtmlUrl(activity, dir, fileName));
            return true;
        }
        boolean web = url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:///android_asset/");
        // Non-web schemes go to the app's link handling, and so does every link when
        // loadInNewInstance is set. Returning false lets the view load the page itself.
        if (!web || loadInNewInstance) {
            LinkActions.handleLink(activity, url);
            return true;
        }
        return false;
    }

    private static void updateButton(ImageButton button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            // Each button needs a background drawable, whose alpha shows the state.
            button.getBackground().setAlpha(enabled ? ALPHA_ENABLED : ALPHA_DISABLED);
        }
    }
}
