/*
 * Turns the app's file links into asset URLs and loads them, or loads any other URL unchanged,
 * into a web view with JavaScript enabled.
 */
package de.mirorix.actions;

import android.content.Context;
import android.webkit.WebView;

import de.mirorix.application.SslSocketHelper;

/**
 * Loads a page into a web view: bundled pages ("file://...", "file-newcontroller://...") from the
 * assets, anything else from the web, with JavaScript on.
 */
public class WebViewLoader {

    private final Context context;

    public WebViewLoader(Context context) {
        this.context = context;
    }

    public void load(String url, WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        // The client is set before loadUrl so it already handles the first page.
        webView.setWebViewClient(new SslSocketHelper.LocalAssetWebViewClient(context.getApplicationContext()));
        webView.loadUrl(resolve(url));
    }

    private String resolve(String url) {
        // Asset URLs and every non-file URL pass through unchanged.
        if (url.startsWith("file:///android_asset/") || !(url.startsWith("file://") || url.startsWith("file-newcontroller://"))) {
            return url;
        }
        String path = url.replace("file-newcontroller://", "").replace("file://", "");
        int slash = path.lastIndexOf('/');
        String dir = slash >= 0 ? path.substring(0, slash) : "";
        String fileName = slash >= 0 ? path.substring(slash + 1) : path;
        return AssetReader.findHtmlUrl(context, dir, fileName);
    }
}
