package de.mirorix.template;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.mirorix.actions.ReaderUtils;
import de.mirorix.activities.BaseActivity;
import de.mirorix.deeplink.LinkActions;
import de.mirorix.format.AppServices;

import java.io.IOException;
import java.io.InputStream;

import template.engine.html.HtmlTemplate;

/**
 * Shows an object in a web view: the HTML page named by the subclass is read from the assets,
 * filled by {@link #fillTemplate} and loaded; links of the page go to {@link LinkActions}.
 *
 * @param <T> the type of the shown data
 */
public abstract class DetailPresenter<T> extends WebViewClient
{
    private static final String ASSET_BASE_URL = "file:///android_asset/";

    private final Context context;
    private T data;
    private boolean loaded;
    private WebView shownIn;

    protected DetailPresenter(Context context)
    {
        this.context = context;
    }

    /** The file name of the HTML page in the assets. */
    protected String getTemplateName()
    {
        // A subclass overrides either this method or getTemplateFileName. If it overrides neither,
        // loadInto throws IllegalStateException.
        return getTemplateFileName();
    }

    /** The file name of the HTML page in the assets, for subclasses that name it so. */
    protected String getTemplateFileName()
    {
        throw new IllegalStateException(getClass().getName() + " names no template");
    }

    protected abstract void fillTemplate(HtmlTemplate template, T data);

    /** Whether this presenter can show the data; others are not loaded. */
    protected boolean isSupported(T data)
    {
        return true;
    }

    /** Whether the data differs from what is shown, so the page must be built again. */
    protected boolean hasChanged(T data)
    {
        // This compares references, not equals. A new object with the same content counts as
        // changed, while a mutated object that was already shown does not.
        return !loaded || data != this.data;
    }

    /**
     * Fills the page with the data and loads it into the web view; nothing happens if the data is
     * not supported or this web view already shows it unchanged (a new view of the tab gets it).
     */
    public void loadInto(T data, WebView webView)
    {
        // Null data is never rejected as unsupported and is still loaded, so fillTemplate must
        // accept null. The same data shown in a different web view is loaded again.
        if (webView == null || (data != null && !isSupported(data)) || (!hasChanged(data) && webView == shownIn))
        {
            return;
        }
        this.data = data;
        this.loaded = true;
        this.shownIn = webView;
        HtmlTemplate template = new HtmlTemplate(readAsset(getTemplateName()));
        fillTemplate(template, data);
        // Setting this presenter as the client makes link clicks in the page reach
        // shouldOverrideUrlLoading.
        webView.setWebViewClient(this);
        // The asset base URL lets relative references in the page, such as styles and images,
        // resolve into the assets folder.
        webView.loadDataWithBaseURL(ASSET_BASE_URL, template.out(), "text/html", "UTF-8", null);
    }

    public T getData()
    {
        return data;
    }

    public Context getContext()
    {
        return context;
    }

    /** The app's services: formatters, units, distances. */
    protected AppServices getFormatters()
    {
        return AppServices.getInstance(context);
    }

    /**
     * All of these accessors return the same instance as getFormatters.
     */
    protected AppServices getFormatter()
    {
        return getFormatters();
    }

    protected AppServices getToolkit()
    {
        return getFormatters();
    }

    protected AppServices getUnits()
    {
        return getFormatters();
    }

    protected AppServices getController()
    {
        return getFormatters();
    }

    protected AppServices getApp()
    {
        return getFormatters();
    }

    protected String getString(int resId)
    {
        return context.getString(resId);
    }

    protected String localize(int resId)
    {
        return getString(resId);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Only an activity is handed to LinkActions. With any other context, returning false lets
        // the web view load the URL itself.
        if (context instanceof BaseActivity)
        {
            LinkActions.handleLink((BaseActivity) context, url);
            return true;
        }
        return false;
    }

    private String readAsset(String name)
    {
        try (InputStream in = context.getAssets().open(name))
        {
            // Templates are decoded as UTF-8. A missing or unreadable template surfaces as an
            // IllegalStateException.
            return new String(ReaderUtils.readAll(in), "UTF-8");
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Template " + name + " cannot be read", e);
        }
    }
}
