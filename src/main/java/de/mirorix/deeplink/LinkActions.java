package de.mirorix.deeplink;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import de.mirorix.activities.BaseActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.FragmentDisplayActivity;
import de.mirorix.activities.RegionDetailsActivity;
import de.mirorix.activities.WeatherDetailsPagerActivity;
import de.mirorix.activities.WebViewActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppDirectories;
import de.mirorix.application.PermissionRequester;
import de.mirorix.actions.DebugLog;
import de.mirorix.actions.FileNameUtil;
import de.mirorix.actions.TextProcessor;
import de.mirorix.community.CommentActivity;
import de.mirorix.community.CommunityActions;
import de.mirorix.community.ConditionActivity;
import de.mirorix.fragments.AvalancheWarningFragment;
import de.mirorix.framework.ProgressAsyncTask;
import de.mirorix.image.GalleryHost;
import de.mirorix.image.GalleryIntents;
import de.mirorix.image.ImageLoader;
import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.Offer;
import de.mirorix.objects.Ooi;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.routeguidance.RouteGuidanceLauncher;
import de.mirorix.share.DownloadNotificationService;
import de.mirorix.share.ShareUtils;
import de.mirorix.tools.GameNavigator;
import de.mirorix.tools.GeoGamingActivity;
import de.mirorix.tools.ShortcomingsDetectiveActivity;
import de.mirorix.views.DialogFactory;

import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Holds only static helpers and keeps no state between calls.
 */
public class LinkActions {

    /**
     * handleLink takes everything before the first '/' as the image id and the rest as the title,
     * so the url argument must not contain a slash itself.
     */
    public static String fullscreenUrl(String url, String title) {
        return String.format(Locale.GERMAN, "fullscreen://%s/%s", url, decodeParam(title));
    }

    public static String showObjectUrl(TourOrPoi tourOrPoi) {
        String title = decodeParam(tourOrPoi.getTitle());
        return String.format(Locale.GERMAN, "showobject://%s/%s/%s", tourOrPoi.getType(), tourOrPoi.getId(), title);
    }

    /**
     * The offerer's numeric id is turned into text and sent through poiUrl, so tapping an offerer
     * opens it as a POI detail screen.
     */
    public static String offererUrl(Offer offer) {
        String offererId = Integer.toString(offer.getOffererId());
        String offererName = offer.getOffererName();
        return poiUrl(offererId, offererName);
    }

    /**
     * Has the same layout as showObjectUrl with the type fixed to "poi".
     */
    public static String poiUrl(String id, String title) {
        title = decodeParam(title);
        return String.format(Locale.GERMAN, "showobject://poi/%s/%s", id, title);
    }

    /**
     * handleLink sends the "region" type to RegionDetailsActivity rather than the generic details
     * screen.
     */
    public static String regionUrl(String id, String title) {
        return String.format(Locale.GERMAN, "showobject://region/%s/%s", id, decodeParam(title));
    }

    /**
     * Carries only the title, with no id; handleLink's sendfeedback branch passes it on as the
     * related object title.
     */
    public static String feedbackUrl(TourOrPoi tourOrPoi) {
        String title = decodeParam(tourOrPoi.getTitle());
        return String.format(Locale.GERMAN, "sendfeedback://%s", title);
    }

    public static String openLinkUrl(String url) {
        return url != null ? "openlink://" + url : "";
    }

    /**
     * handleLink reads the game id back as the Uri host of this string.
     */
    public static String geoGameStartUrl(DetailedTourOrPoi poi) {
        return String.format(Locale.GERMAN, "startgeogame://%s", poi.getGeoGameId());
    }

    /**
     * Picks one of three schemes. A station without choices gives "geogamenoanswer" with the
     * last-station flag and the solution. A correct choice gives "geogamecorrectanswer", which
     * also carries the choice text. A wrong choice gives "geogamewronganswer" with only the game
     * id. choice is read only when the station has choices.
     */
    public static String geoGameAnswerUrl(DetailedTourOrPoi poi, GeoGame.Station station, GeoGame.Choice choice) {
        // The station counts as the last one when the game has no next station after this POI's
        // id.
        boolean isLastStation = (poi.getGeoGame().getNextStationId(poi.getId()) == null);
        String solution = poi.getGeoGame().getSolution(poi.getId());

        if (!station.hasChoices()) {
            // laststation is written as the literal "true" or "false" because handleLink compares
            // it with equals("true").
            return String.format(Locale.GERMAN, "geogamenoanswer://%s?laststation=%s&solution=%s", poi.getGeoGameId(), isLastStation ? "true" : "false", decodeParam(solution));
        } else {
            if (choice.isAnswer()) {
                return String.format(Locale.GERMAN, "geogamecorrectanswer://%s?laststation=%s&choice=%s&solution=%s", poi.getGeoGameId(), isLastStation ? "true" : "false", decodeParam(choice.getChoice()), decodeParam(solution));
            } else {
                return String.format(Locale.GERMAN, "geogamewronganswer://%s", poi.getGeoGameId());
            }
        }
    }

    /**
     * Dispatches on the url prefix; order matters because the first matching branch wins. The
     * booking and openlink branches run confirmAndOpen inside the condition itself, which shows
     * its dialog and returns true. That ends the chain even though the link only opens later. Any
     * exception thrown in a branch shows the "no suitable app" toast. This includes a null url, a
     * failed parse and a missing activity.
     */
    public static void handleLink(final BaseActivity activity, String url) {
        try {
            if (url.startsWith("addcomment://")) {
                // The rest of the url after the prefix is the object id, passed on as a string
                // extra.
                String ooiId = url.replace("addcomment://", "");
                Intent intent = new Intent(activity, CommentActivity.class);
                intent.putExtra("RELATED_OBJECT", ooiId);

                // Started for a result so this request code comes back to the calling activity's
                // onActivityResult.
                activity.startActivityForResult(intent, 434);
            } else if (url.startsWith("showsharingoptions://")) {
                String shareUrl = url.replace("showsharingoptions://", "");

                ShareUtils.shareFromUri(activity, shareUrl);
            } else if (url.startsWith("deleteobject://")) {
                String reportId = url.replace("deleteobject://", "");

                CommunityActions.confirmDeleteCondition(reportId, activity);
            } else if (url.startsWith("addcondition://")) {
                String ooiId = url.replace("addcondition://", "");

                Intent intent = new Intent(activity, ConditionActivity.class);
                intent.putExtra("RELATED_OBJECT", ooiId);

                activity.startActivityForResult(intent, 432);
            } else if (url.startsWith("sendfeedback://")) {
                // The header text is the configured sign-error-report value, not the link's title.
                final String urlParam = AppConfig2.getSignErrorReportUrl();
                String title = url.replace("sendfeedback://", "");
                String param = encodeParam(title);

                Intent intent = new Intent(activity, ShortcomingsDetectiveActivity.class);
                ActivityHelper.putHeaderText(intent, urlParam);
                intent.putExtra("relatedObjectTitle", param);
                activity.startActivity(intent);
            } else if (url.startsWith("showobject://")) {
                // The url is parsed as "type/id[/title]". For "poi/42/Some Hut", type is "poi",
                // params is "42/Some Hut", index is 2, id is "42" and title is "Some Hut". For
                // "tour/7", id is "7" and title stays null. A url with no slash after the type
                // makes substring throw, and the catch shows the toast.
                String urlParam = url.replace("showobject://", "");
                String type = urlParam.substring(0, urlParam.indexOf("/"));

                String params = urlParam.substring(type.length());
                // Drops the slash that separates the type from the id.
                params = params.substring(1);
                String id;
                String title = null;

                int index = params.indexOf("/");

                if (index > -1) {
                    id = params.substring(0, index);
                } else {
                    id = params;
                }

                if (index > -1) {
                    // Only the first slash after the id splits the string, so the title keeps any
                    // later slashes.
                    title = params.substring(id.length() + 1);
                }

                if (type.equals("region")) {
                    Intent ooiDetailsIntent = new Intent(activity, RegionDetailsActivity.class);
                    putRelatedTitle(ooiDetailsIntent, title);
                    ooiDetailsIntent.putExtra("objectId", id);
                    activity.startActivity(ooiDetailsIntent);
                } else {
                    Intent ooiDetailsIntent = new Intent(activity, DetailsTabActivity.class);
                    putRelatedTitle(ooiDetailsIntent, title);
                    // OoiType.getByName maps the text type onto the object type stored in the Ooi
                    // extra.
                    ooiDetailsIntent.putExtra("ooi", new Ooi(id, OoiType.getByName(type)));
                    activity.startActivityForResult(ooiDetailsIntent, 433);
                }
            } else if (url.startsWith("oageneric://") && IntentRouter.canHandle(url)) {
                activity.startActivity(IntentRouter.createIntent(activity, url, null));
            } else if (url.startsWith("weather://fullscreen")) {
                // The part after "fullscreen/" is passed as the weather object id.
                String urlParam = url.replace("weather://fullscreen/", "");
                Intent ooiDetailsIntent = new Intent(activity, WeatherDetailsPagerActivity.class);
                ooiDetailsIntent.putExtra("OBJECT_ID", urlParam);
                activity.startActivity(ooiDetailsIntent);
            } else if (url.startsWith("avalanchewarning://fullscreen")) {
                String urlParam = url.replace("avalanchewarning://fullscreen/", "");
                if (urlParam.isEmpty()) {
                    Toast.makeText(activity, R.string.Fuer_diese_Region_liegt_kein_gültiger_Bericht_vor, Toast.LENGTH_LONG).show();
                } else {
                    Intent ooiDetailsIntent = new Intent(activity, FragmentDisplayActivity.class);
                    ooiDetailsIntent.putExtra("fragment_class", AvalancheWarningFragment.class.getName());
                    ooiDetailsIntent.putExtra("actionbar_title", activity.getString(R.string.Lawinenlagebericht));

                    // The region ids are comma-separated, so "a,b" becomes the array ["a", "b"].
                    String[] regionIds = urlParam.split(",");
                    ooiDetailsIntent.putExtra("key_avalanche_regions", regionIds);
                    activity.startActivity(ooiDetailsIntent);
                }
            } else if (confirmAndOpen(activity, url, "openbookingurl://", R.string.Weiter_zum_Anbieter)) {
                // handled: confirm and open booking url
            } else if (confirmAndOpen(activity, url, "openlink://", R.string.Externen_Link_oeffnen)) {
                // handled confirm and navigate to generic url
            } else {
                if (url.startsWith("commentgallery://")) {
                    String commentGalleryUrlParam = url.replace("commentgallery://", "");
                    String id = commentGalleryUrlParam.substring(0, commentGalleryUrlParam.indexOf("/"));
                    String imageId = commentGalleryUrlParam.substring(commentGalleryUrlParam.indexOf("/") + 1, commentGalleryUrlParam.length());

                    Intent intent = GalleryIntents.commentGalleryIntent(activity, (GalleryHost) activity, Integer.parseInt(id), Integer.parseInt(imageId));
                    if (intent != null) {
                        activity.startActivity(intent);
                        return;
                    }
                }

                // a comment gallery without intent falls through to the remaining handlers
                if (url.startsWith("continue://geogames")) {
                    activity.startActivity(new Intent(activity, GeoGamingActivity.class));
                } else if (url.startsWith("startgeogame://")) {
                    String id = Uri.parse(url).getHost();
                    GameNavigator.checkLocationAndOpen(activity, id);
                } else if (url.startsWith("geogamenoanswer://")) {
                    Uri uri = Uri.parse(url);
                    String id = uri.getHost();
                    // laststation is required: Uri returns null for an absent parameter, and
                    // calling equals on that null throws into the catch below.
                    boolean isLastStation = uri.getQueryParameter("laststation").equals("true");
                    // The solution text is re-encoded here, matching the decode applied when
                    // geoGameAnswerUrl built the link.
                    String solution = encodeParam(uri.getQueryParameter("solution"));
                    GameNavigator.submitAnswer(activity, id, isLastStation, solution);
                } else if (url.startsWith("geogamewronganswer://")) {
                    GameNavigator.showWrongAnswer(activity);
                } else if (url.startsWith("geogamecorrectanswer://")) {
                    Uri uri = Uri.parse(url);
                    String id = uri.getHost();
                    boolean isLastStation = uri.getQueryParameter("laststation").equals("true");
                    String solution = encodeParam(uri.getQueryParameter("solution"));
                    String choice = encodeParam(uri.getQueryParameter("choice"));
                    // The last station shows the full solution; any earlier station shows only the
                    // correct-answer screen.
                    if (isLastStation) {
                        GameNavigator.showFullSolution(activity, id, choice, solution);
                    } else {
                        GameNavigator.showCorrectAnswer(activity, id, choice, solution);
                    }
                } else if (url.startsWith("startguidance://")) {
                    Uri uri = Uri.parse(url);
                    String id = uri.getHost();
                    RouteGuidanceLauncher.loadAndNavigate(activity, id);
                } else if (url.startsWith("showuser://")) {
                    Uri uri = Uri.parse(url);
                    String id = uri.getHost();
                    // The profile intent is built in doInBackground off the main thread. It is
                    // started in onPostExecute, which runs back on the UI thread. start(id)
                    // supplies the user id as params[0].
                    new ProgressAsyncTask<String, Void, Intent>(activity) {
                        @Override
                        protected Intent doInBackground(String... params) {
                            return buildIntent(params);
                        }

                        @Override
                        protected void onPostExecute(Intent intent) {
                            showIntent(intent);
                        }

                        protected Intent buildIntent(String... params) {
                            return CommunityLink.profileIntent(activity, params[0]);
                        }

                        protected void showIntent(Intent intent) {
                            // Runs the base class's post-execute step before starting the
                            // activity.
                            super.onPostExecute(intent);
                            activity.startActivity(intent);
                        }
                    }.start(id);
                } else {
                    Intent intent;
                    if (url.endsWith(".pdf")) {
                        if (confirmPdfDownload(activity, url)) {
                            // open confirm dialog
                            return;
                        }

                        intent = new Intent(Intent.ACTION_VIEW);
                        final String fileName = cachePdfFromAssets(activity, url);
                        if (fileName == null)
                            return;
                        intent.setDataAndType(Uri.parse("file://" + fileName), "application/pdf");
                    } else if (url.startsWith("fullscreen://")) {
                        intent = new Intent(activity, WebViewActivity.class);
                        String title = null;
                        String fullscreenUrl = url.replace("fullscreen://", "");
                        String id;
                        int index = fullscreenUrl.indexOf("/");
                        if (index > -1) {
                            id = fullscreenUrl.substring(0, index);
                        } else {
                            id = fullscreenUrl;
                        }

                        if (index > -1) {
                            title = fullscreenUrl.substring(id.length() + 1);
                        }

                        if (!id.startsWith("{")) {
                            final ImageUrlBuilder urlBuilder = new ImageUrlBuilder(ImageUrlBuilder.ImageType.FULLSCREEN, id);

                            ImageLoader.preload(urlBuilder.getUrl());

                            intent.putExtra("url", String.format("webimage://%s", new File(ImageLoader.getCacheDirectory(activity), urlBuilder.getCacheKey()).getPath()));
                            intent.putExtra("landscape", true);
                            intent.putExtra("fullscreen", true);
                            putRelatedTitle(intent, title);
                        }
                    } else if (url.startsWith("market://")) {
                        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                        launchIntent.setData(Uri.parse(url));
                        try {
                            activity.startActivity(launchIntent);
                            return;
                        } catch (ActivityNotFoundException e) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url.replace("market://", "https://play.google.com/store/apps/")));
                        }
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        AppConfig appConfig = AppConfig2.getProjectInfo();
                        // Links in either of the project's own URI schemes get a marker extra on
                        // the VIEW intent.
                        if (url.startsWith(appConfig.getUriScheme()) || url.startsWith(appConfig.getSecondUriScheme())) {
                            intent.putExtra("mirorixIntentFilter", true);
                        }
                    }
                    // This is the one start shared by the local-PDF, fullscreen, market-fallback
                    // and generic paths.
                    activity.startActivity(intent);
                }
            }
        } catch (Exception e) {
            // Every failure in any branch ends here with the same message, whatever its cause.
            Toast.makeText(activity, R.string.Auf_Ihrem_Geraet_ist_leider_keine_geeignete_Anwendung_zum_Oeffnen_der_Datei_installiert_, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private static boolean confirmAndOpen(final BaseActivity activity, String url, String scheme, int message) {
        boolean confirmAndOpen = false;
        if (url.startsWith(scheme)) {
            confirmAndOpen = true;

            // Declared final so the anonymous callback can capture it.
            final String path = url.replace(scheme, "");

            activity.showDialogWithCallback(
                    ListDialogBuilder.create().setMessage(message).setNegativeButton(R.string.Abbrechen).setPositiveButton(R.string.ok),
                    DialogFactory.wrapCallback(new DialogUtils.ListCallback() {
                        @Override
                        public boolean onDialogResult(int requestCode, DialogUtils.ResultType resultType, Intent data) {
                            if (resultType == DialogUtils.ResultType.POSITIVE) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                                activity.startActivity(intent);
                            }

                            return false;
                        }
                    }));
        }
        return confirmAndOpen;
    }

    /**
     * No header is added when encoding gives an empty string, which includes a failed encode,
     * since encodeParam then falls back to "".
     */
    private static void putRelatedTitle(Intent intent, String extra) {
        String relatedTitle = encodeParam(extra);
        if (StringUtils.isNotEmpty(relatedTitle)) {
            ActivityHelper.putHeaderText(intent, relatedTitle);
        }
    }

    /**
     * Delegates to the TextProcessor singleton. Any exception is printed and "" is returned, so
     * the builder methods never throw here but may embed an empty title.
     */
    private static String decodeParam(String param) {
        String decodedParam = "";

        try {
            decodedParam = TextProcessor.getInstance().decode(param);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decodedParam;
    }

    /**
     * Has the same fallback as decodeParam: any exception yields "", which callers treat as no
     * value.
     */
    private static String encodeParam(String param) {
        String encodedParam = "";

        try {
            encodedParam = TextProcessor.getInstance().encode(param);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodedParam;
    }

    /**
     * Confirm PDF download and download only pdf files if url starts with "http" and starting with "http" has only one occurrence.
     */
    public static boolean confirmPdfDownload(final BaseActivity activity, final String url) {
        boolean download = false;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // url starting with http:// or https:// and ".pdf"
            if (url.endsWith(".pdf")) {
                if (url.lastIndexOf("http") == 0) {
                    // only one occurrence of "http" at index 0
                    download = true;

                    activity.showDialogWithCallback(
                            ListDialogBuilder.create().setTitle(R.string.PDF_herunterladen).setMessage(R.string.Datei_jetzt_herunterladen_).setPositiveButton(R.string.yes).setNegativeButton(R.string.no),
                            DialogFactory.wrapCallback(new DialogUtils.ListCallback() {
                                @Override
                                public boolean onDialogResult(int requestCode, DialogUtils.ResultType resultType, Intent data) {
                                    if (resultType == DialogUtils.ResultType.POSITIVE) {
                                        // Storage permission is requested first, and the download
                                        // starts only once the permission callback completes.
                                        activity.requestPermissionGroup(PermissionRequester.PermissionGroup.EXTERNAL_STORAGE, new PermissionRequester.OnPermissionsComplete() {
                                            @Override
                                            public void onPermissionsComplete() {
                                                downloadPdf(activity, url);
                                            }
                                        });
                                    }

                                    return true;
                                }
                            }));
                }
            }
        }

        return download;
    }

    /**
     * Enqueues the PDF with DownloadManager into the public Downloads folder, named after the last
     * path segment; ".../docs/map.pdf" is saved as "map.pdf". The id returned by enqueue, the
     * message resource and the MIME type are then handed to DownloadNotificationService, so the
     * service can refer to this download.
     */
    private static void downloadPdf(Activity activity, String path) {
        DebugLog.logDebug(activity.getClass(), "download pdf");
        Toast.makeText(activity, R.string.Datei_wird_heruntergeladen___, Toast.LENGTH_LONG).show();

        DownloadManager downloadManager;
        DownloadManager.Request request;
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        request = new DownloadManager.Request(Uri.parse(path));
        request.addRequestHeader("Content-Type", "application/pdf");
        request.addRequestHeader("Accept", "application/pdf");
        request.setDescription(activity.getString(R.string.app_name));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path.substring(path.lastIndexOf("/") + 1));
        long enqueue = downloadManager.enqueue(request);
        Intent downloadNotificationService = new Intent(activity, DownloadNotificationService.class);
        downloadNotificationService.putExtra("ENQUEUE", enqueue);
        downloadNotificationService.putExtra("MESSAGE_ID", R.string.Datei_heruntergeladen);
        downloadNotificationService.putExtra("MIMETYPE", "application/pdf");
        activity.startService(downloadNotificationService);
    }

    /**
     * Cache pdf file from assets to external cache directory.
     * Returns the cached file's path, or null.
     */
    private static String cachePdfFromAssets(Activity activity, String url) {
        // Uses one fixed file name, so each call replaces the previous copy. The asset path is the
        // url's file name with "/android_asset/" removed. Returns null when external storage is
        // not mounted or an IOException occurs.
        String fileName = null;
        if (AppDirectories.ExternalStorage.isMounted()) {
            try {
                File externalCacheDir = AppDirectories.ExternalStorage.getCacheDirectory(activity);
                String tmpFileName = "tmp.pdf";
                File cacheFile = new File(externalCacheDir, tmpFileName);
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }

                cacheFile.createNewFile();

                AssetManager assetManager = activity.getAssets();
                String assetsFileName = FileNameUtil.fileName(url).replace("/android_asset/", "");

                OutputStream outputStream = new FileOutputStream(cacheFile);
                InputStream inputStream = assetManager.open(assetsFileName);

                copyStream(inputStream, outputStream);
                outputStream.flush();
                outputStream.close();

                fileName = cacheFile.getAbsolutePath();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        return fileName;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only byteCount bytes because the
     * last read may be short. It does not close either stream; the caller closes the output.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        int byteCount;

        while ((byteCount = is.read(buffer)) != -1)
            os.write(buffer, 0, byteCount);

        os.flush();
    }
}
