/*
 * Builds the DownloadManager request for a tour PDF from the tour id, title and length passed as
 * arguments. The URL is the API base plus a generatePdf path, with layout, scale, project and
 * language values appended as query parameters. The file name comes from the title, the layout
 * name and the language. The instance is retained, so the host activity can still reach it after
 * recreation.
 */
package de.mirorix.share;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.actions.DebugLog;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.ApiConfig;
import de.mirorix.application.AppConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.MyApplication;

public class PdfDownloadFragment extends Fragment {

    private String tourId;
    private String tourTitle;
    private int tourLength;
    private AppConfig settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the tour data survives recreation of the host activity.
        setRetainInstance(true);
        // The arguments must be set before the fragment is added, as DownloadPdfActivity does.
        tourId = getArguments().getString("TOURID");
        tourTitle = getArguments().getString("TOURTITLE");
        tourLength = getArguments().getInt("TOURLENGTH");
        settings = AppConfig2.getProjectInfo();
    }

    public DownloadManager.Request createDownloadRequest(PdfLayout layout) {
        String requestUrl = buildPdfUrl(layout);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(requestUrl));
        request.addRequestHeader("Content-Type", "application/pdf");
        request.addRequestHeader("Accept", "application/pdf");
        OfflineDataManager dataMgr = OfflineDataManager.getInstance(MyApplication.getAppContext());
        request.addRequestHeader("User-Agent", dataMgr.getUserAgent());
        // Authorization is sent only when API credentials are configured and an auth header is
        // available.
        if (AppConfig2.getApiCredentials() != null) {
            String basicAuth = MyApplication.getAuthHeader();
            if (basicAuth != null) {
                request.addRequestHeader("Authorization", basicAuth);
            }
        }
        request.setDescription(MyApplication.getStringById(R.string.app_name));
        // Writing to the public Downloads directory requires the external storage permission that
        // callers request first.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, buildFileName(layout));
        return request;
    }

    private String buildFileName(PdfLayout layout) {
        // Punctuation is dropped, and spaces and path-unsafe characters become dashes; for
        // example, "Berg / Tal" becomes "Berg---Tal".
        String result = tourTitle.replace(":", "").replace(",", "").replace(".", "").replace("\"", "").replace("'", "").replace(" ", "-").replaceAll("[/\\\\*?<>|]", "-");
        // Collapses dash runs: "Berg---Tal" becomes "Berg-Tal", but a run of five dashes ends up
        // as two.
        result = result.replace("---", "-").replace("--", "-");
        // For example, "Berg-Tal-" followed by the layout name, "-", the language and ".pdf".
        return result + "-" + layout.getLayoutName() + "-" + settings.getLanguage2() + ".pdf";
    }

    private String buildPdfUrl(PdfLayout layout) {
        // The first parameter is already in the base string, so every appended parameter can start
        // with "&".
        String result = ApiConfig.getBaseUrl() + "generatePdf?requestType=result";
        // The scale depends on the tour length, which is 0 when none was passed.
        result = appendQueryParam(result, "scale", layout.getScale(tourLength));
        result = appendQueryParam(result, "ids", tourId);
        result = appendQueryParam(result, "layout", layout.getLayoutName());
        result = appendQueryParam(result, "maptype", "summer");
        result = appendQueryParam(result, "workplace", settings.getProjectId());
        result = appendQueryParam(result, "blocks", layout.getBlocks());
        result = appendQueryParam(result, "language", settings.getLanguage2());
        result = appendQueryParam(result, "fallback", settings.isLanguageFallbackEnabled() ? "true" : "false");
        DebugLog.logDebug(getClass(), "Loading PDF: " + result);
        return result;
    }

    /**
     * Keys and values are joined verbatim, without URL encoding.
     */
    private String appendQueryParam(String baseUrl, String paramKey, String paramValue) {
        return baseUrl + "&" + paramKey + "=" + paramValue;
    }
}
