/*
 * Shows the app's terms and conditions in a WebView and lets the user accept them. onCreateView
 * first shows only a progress view and starts TermsCheckTask, which requests the terms URL off the
 * main thread. Only an HTTP 200 answer makes the task load the page into the WebView; any other
 * outcome marks the load as failed. TermsWebViewClient keeps all link clicks out of the WebView
 * and calls updateViewState when the page finishes or errors, which swaps the progress view for
 * either the page and the accept button or an error text. Acceptance is reported to the host
 * activity when it implements GeneralTermsListener.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.ApiConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.SslSocketHelper;
import de.mirorix.framework.DialogAsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class GeneralTermsFragment extends Fragment {

    private View progressView;
    private View confirmButton;
    private View errorText;
    /**
     * Set by a failed check or a WebView error and never cleared in this class, so a later
     * onPageFinished still shows the error state.
     */
    private boolean loadFailed;
    private GeneralTermsListener termsListener;

    public interface GeneralTermsListener {
        void onGeneralTermsAccepted();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general_terms, container, false);
        progressView = view.findViewById(R.id.general_terms_progress);
        progressView.setVisibility(View.VISIBLE);
        confirmButton = view.findViewById(R.id.confirm_button);
        confirmButton.setVisibility(View.GONE);
        errorText = view.findViewById(R.id.general_terms_error_text);
        errorText.setVisibility(View.GONE);
        WebView webView = (WebView) view.findViewById(R.id.general_terms_webview);
        webView.setWebViewClient(new TermsWebViewClient(getActivity()));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (termsListener != null) {
                    termsListener.onGeneralTermsAccepted();
                }
            }
        });

        TermsCheckTask checkTask = new TermsCheckTask(webView, getTermsUrl());
        checkTask.execute();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener is only logged, and the accept button then
        // does nothing.
        if (context instanceof GeneralTermsListener) {
            termsListener = (GeneralTermsListener) context;
        } else {
            DebugLog.logError(getClass(), context.getClass().toString() + " does not implement IGeneralTermsAcceptedListener");
        }
    }

    @Override
    public void onDetach() {
        termsListener = null;
        super.onDetach();
    }

    private String getTermsUrl() {
        String lang = AppConfig2.getProjectInfo().getLanguage2();
        String projectId = AppConfig2.getProjectInfo().getProjectId();

        // Any language other than German gets the English page; for example, "fr" becomes "en".
        if (!lang.equals("de")) {
            lang = "en";
        }

        // The first %s receives the language and the second the project id. The portal base and
        // the API key are concatenated into the format string itself.
        return String.format(Locale.ENGLISH, ApiConfig.getPortalBase() + "app/%s/app-terms-and-conditions.html?key=" + AppConfig2.getProjectInfo().getApiKey() + "&proj=%s&inlineScripts=true", lang, projectId);
    }

    private class TermsWebViewClient extends SslSocketHelper.LocalAssetWebViewClient {

        public TermsWebViewClient(Context context) {
            super(context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLog.logInfo(getClass(), "loading " + url);
            // Returning true for every URL keeps the WebView on the terms page. Web links open in
            // an external app; mailto links go to a mail app if one resolves, or show a toast
            // otherwise; any other scheme is dropped.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(url));
                startActivity(viewIntent);
            } else if (url.startsWith("mailto:")) {
                Intent viewIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                if (getActivity() != null && viewIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(viewIntent);
                } else {
                    Toast.makeText(getContext(), R.string.Keine_App_zum_Versenden_von_Emails_gefunden_, Toast.LENGTH_LONG).show();
                }
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.logInfo(getClass(), "page started " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            DebugLog.logInfo(getClass(), "received error " + errorCode + ": " + description);
            loadFailed = true;
            // onPageFinished may still follow an error. It then runs updateViewState again with
            // loadFailed already set, so the error view stays.
            updateViewState(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            DebugLog.logInfo(getClass(), "page finished " + url);
            updateViewState(view);
        }
    }

    private void updateViewState(WebView view) {
        progressView.setVisibility(View.GONE);
        // With key_hide_accept set, the confirm button keeps the GONE state it was given in
        // onCreateView.
        if (getArguments() != null && getArguments().getBoolean("key_hide_accept", false)) {
            // don't change
        } else {
            confirmButton.setVisibility(loadFailed ? View.GONE : View.VISIBLE);
        }
        errorText.setVisibility(loadFailed ? View.VISIBLE : View.GONE);
        if (view != null) {
            view.setVisibility(loadFailed ? View.GONE : View.VISIBLE);
        }
    }

    private class TermsCheckTask extends DialogAsyncTask<Void, Integer> {

        private String url;
        private WebView webView;

        public TermsCheckTask(WebView webView, String url) {
            super();
            this.webView = webView;
            this.url = url;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            URL url = null;
            try {
                url = new URL(this.url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection urlConnection = null;
            // 500 stands for any local failure, either a malformed URL or an I/O error, so
            // onPostExecute treats it like any other non-200 answer.
            int status = 500;
            if (url != null) {
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    SslSocketHelper.configureSsl(getContext(), urlConnection);
                    status = urlConnection.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return  status;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            super.onPostExecute(statusCode);
            // The WebView loads the URL only after the check returned exactly 200; a redirect or
            // error code shows the error text instead.
            if (statusCode != null && statusCode == HttpURLConnection.HTTP_OK) {
                webView.loadUrl(url);
            } else {
                loadFailed = true;
                updateViewState(webView);
            }
        }
    }
}
