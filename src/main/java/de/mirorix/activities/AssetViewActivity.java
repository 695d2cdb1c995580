package de.mirorix.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.ui.FragmentContainerActivity;

/**
 * Shows a page of the app's assets: the extra "assetPath" is either the name of an asset file or
 * the HTML read from it. When the page opens the link "resultUrl", the screen ends with
 * RESULT_OK; leaving it otherwise gives RESULT_CANCELED.
 */
public class AssetViewActivity extends FragmentContainerActivity
{
    private static final String ASSET_BASE_URL = "file:///android_asset/";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String title = ActivityHelper.readHeaderText(this);
        if (title != null)
        {
            setToolbarTitle(title);
        }

        final String resultUrl = getIntent().getStringExtra("resultUrl");
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With this client, links load inside this view instead of in a browser.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // This is a prefix match, so the result URL with a query or fragment appended
                // still ends the screen.
                if (resultUrl != null && url != null && url.startsWith(resultUrl))
                {
                    // The result is set before finish so the caller receives RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                    return true;
                }
                return false;
            }
        });
        ViewGroup container = (ViewGroup) findViewById(R.id.fragment_container);
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        String asset = getIntent().getStringExtra("assetPath");
        // Without an asset, the screen closes at once with the default RESULT_CANCELED.
        if (asset == null)
        {
            finish();
        }
        else if (asset.trim().startsWith("<"))
        {
            // The asset base URL makes relative links and images in the HTML resolve against the
            // assets.
            webView.loadDataWithBaseURL(ASSET_BASE_URL, asset, "text/html", "UTF-8", null);
        }
        else
        {
            webView.loadUrl(ASSET_BASE_URL + asset);
        }
    }
}
