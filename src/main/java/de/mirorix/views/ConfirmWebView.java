/*
 * A WebView subclass that inflates a layout into itself holding an inner WebView and a confirm
 * button, then routes calls to them. The loading methods and setWebViewClient go to the inner web
 * view, and setOnClickListener goes to the button. The two constructors that take attributes also
 * read the button text from index 6 of the Common styleable. The context-only constructor just
 * builds the views.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import com.outdooractive.framework.views.ContentView;

/**
 * A view that displays content loaded into a web view and a confirm button.
 *
 */
public class ConfirmWebView extends WebView {

    /**
     * The inner web view from the inflated layout, which receives the loading calls; it is a
     * different object from this view.
     */
    private WebView contentView;
    private Button confirmButton;

    public ConfirmWebView(Context context) {
        super(context);
        initViews(context);
    }

    public ConfirmWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ConfirmWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        contentView.setWebViewClient(client);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        contentView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        contentView.loadUrl(url);
    }

    /**
     * <strong>This method SETS the OnClickListener of the confirm button. This is not supposed to be a proxy to add another OnClickListener!</strong>
     * 
     * @see View#setOnClickListener(android.view.View.OnClickListener)
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        confirmButton.setOnClickListener(onClickListener);
    }

    /**
     * The views must exist before the text is set, so initViews runs first. Without the attribute,
     * the button keeps the text from the layout.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        initViews(context);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, de.mirorix.library.R.styleable.Common);
        String confirmText = typedArray.getString(6);
        typedArray.recycle();

        if (confirmText != null) {
            confirmButton.setText(confirmText);
        }
    }

    private void initViews(Context context) {
        // The local ContentView wrapper has the same name as the field, so the field is assigned
        // through this.contentView.
        final ContentView contentView = ContentView.inflate(R.layout.confirm_webview, context, this);
        confirmButton = (Button) contentView.findView(R.id.confirm_button);
        this.contentView = (WebView) contentView.findView(R.id.content_webview);
    }
}
