package de.mirorix.tools;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.ui.FragmentContainerActivity;

/**
 * Shows an entry form (an HTML asset) and sends what the user entered by mail. The form submits
 * to "sendmail://submit?field=value&..."; the extra "text_template" is the mail body, whose
 * "{field}" placeholders get the form's values. The recipient ("recipient", a string resource)
 * and "subject" come from the intent. The result is OK once the mail app was opened.
 */
public class SendMailActivity extends FragmentContainerActivity {
    private static final String SUBMIT_SCHEME = "sendmail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The form's submit button needs JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Only the sendmail scheme is taken over; any other URL loads in the WebView as
                // usual.
                if (SUBMIT_SCHEME.equals(uri.getScheme())) {
                    send(uri);
                    return true;
                }
                return false;
            }
        });
        ((android.view.ViewGroup) findViewById(R.id.fragment_container)).addView(webView);
        String assetPath = getIntent().getStringExtra("assetPath");
        if (assetPath != null) {
            // A "file:" URL is used as given; anything else is a path inside the app's assets.
            webView.loadUrl(assetPath.startsWith("file:") ? assetPath : "file:///android_asset/" + assetPath);
        }
        // Leaving without a mail app being opened reports a cancel.
        setResult(RESULT_CANCELED);
    }

    private void send(Uri form) {
        String body = getIntent().getStringExtra("text_template");
        if (body == null) {
            body = "";
        }
        for (String field : form.getQueryParameterNames()) {
            String value = form.getQueryParameter(field);
            // getQueryParameter returns the decoded first value of a field. A missing value
            // empties the placeholder.
            body = body.replace("{" + field + "}", value != null ? value : "");
        }
        // placeholders the form did not fill are dropped
        body = body.replaceAll("\\{[A-Za-z0-9_]+\\}", "").trim();

        int recipientRes = getIntent().getIntExtra("recipient", 0);
        // Without a recipient resource the mail has an empty address.
        String recipient = recipientRes != 0 ? getString(recipientRes) : "";
        // SENDTO with a mailto URI offers only mail apps. The encoding keeps characters such as
        // '+' intact.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(recipient)));
        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        mail.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra("subject"));
        mail.putExtra(Intent.EXTRA_TEXT, body);
        try {
            startActivity(mail);
            // OK means only that the mail app opened, not that the mail was sent.
            setResult(RESULT_OK);
            finish();
        } catch (ActivityNotFoundException e) {
            // The form stays open, so the entries are kept for another try.
            Toast.makeText(this, R.string.Beim_Senden_der_Daten_trat_ein_Fehler_auf_, Toast.LENGTH_LONG).show();
        }
    }
}
