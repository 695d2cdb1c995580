/*
 * Static entry points for sharing tours and POIs. A PDF goes through DownloadPdfActivity; a GPX
 * file is enqueued directly with DownloadManager and reported by DownloadNotificationService. Text
 * goes through TextShareHelper, and a chooser dialog adds Facebook and Twitter when the app has
 * their keys. Both downloads ask for external storage permission first, since files go to the
 * public Downloads directory.
 */
package de.mirorix.share;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.outdooractive.framework.dialog.DialogOptions;
import com.outdooractive.framework.dialog.DialogResult;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.actions.AltitudeUtils;
import de.mirorix.actions.DebugLog;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.application.ApiConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.MyApplication;
import de.mirorix.application.PermissionRequester.OnPermissionsComplete;
import de.mirorix.application.PermissionRequester.PermissionGroup;
import de.mirorix.activities.BaseActivity;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.Tracker;
import de.mirorix.views.DialogListenerAdapter;

import java.util.ArrayList;

/**
 * Utilities for sharing objects.
 */
public abstract class ShareUtils {

    /**
     * Checks if given detailed tour or poi is a tour.
     *
     * @param detailedTourOrPoi the detailed tour or poi
     * @return true if it is a tour
     */
    public static boolean isTour(DetailedTourOrPoi detailedTourOrPoi) {
        // Uses the same test as canDownloadGpx.
        return detailedTourOrPoi.is(OoiType.TOUR);
    }

    public static void sharePdf(final BaseActivity activity, final TourOrPoi tour) {
        activity.requestPermissions(PermissionGroup.EXTERNAL_STORAGE, new OnPermissionsComplete() {
            @Override
            public void onPermissionsComplete() {
                // Starts DownloadPdfActivity, which reads these three extras.
                Intent serviceIntent = new Intent(activity, DownloadPdfActivity.class);
                serviceIntent.putExtra("TOURID", tour.getId());
                serviceIntent.putExtra("TOURTITLE", tour.getTitle());
                // The length is converted to an int; DownloadPdfActivity and the layout screen use
                // it to choose the map scale.
                serviceIntent.putExtra("TOURLENGTH", AltitudeUtils.toIntLength(tour.getLength()));
                activity.startActivity(serviceIntent);
            }
        });
    }

    public static boolean canDownloadGpx(DetailedTourOrPoi detailedTourOrPoi) {
        return detailedTourOrPoi.is(OoiType.TOUR);
    }

    public static void shareGpx(final BaseActivity activity, final TourOrPoi tour) {
        activity.requestPermissions(PermissionGroup.EXTERNAL_STORAGE, new OnPermissionsComplete() {
            @Override
            public void onPermissionsComplete() {
                DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

                String requestUrl = ApiConfig.getGpxUrl(tour.getId());
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(requestUrl));
                request.addRequestHeader("Content-Type", "application/gpx+xml");
                request.addRequestHeader("Accept", "application/gpx+xml");
                OfflineDataManager dataMgr = OfflineDataManager.getInstance(MyApplication.getAppContext());
                request.addRequestHeader("User-Agent", dataMgr.getUserAgent());

                request.setDescription(MyApplication.getStringById(R.string.app_name));
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        tour.generateFilename().concat(".gpx"));

                // No "MIMETYPE" extra is given, so the finished notification opens the downloads
                // list instead of the file.
                Intent serviceIntent = new Intent(activity, DownloadNotificationService.class);
                // enqueue returns the download id that the service watches.
                serviceIntent.putExtra("ENQUEUE", manager.enqueue(request));
                serviceIntent.putExtra("MESSAGE_ID", R.string.Tour_GPX_heruntergeladen);
                activity.startService(serviceIntent);
            }
        });
    }

    /**
     * Shares a detailed tour or poi by uri
     *
     * @param uri the uri which is used for share
     */
    public static void shareFromUri(BaseActivity activity, String uri) {
        // The second "/"-separated segment is taken as the id; for example, "tour/123" gives
        // "123". The uri must contain at least one "/".
        DetailedTourOrPoi detailedTourOrPois = OfflineDataManager.getInstance(activity).getSavedTour(uri.split("/")[1]);
        // An object not found in local storage is only logged, and nothing is shared.
        if (detailedTourOrPois != null) {
            share(activity, detailedTourOrPois);
        } else {
            DebugLog.logError(ShareUtils.class, "Object with uri " + uri + " could not be loaded from internal storage.");
        }
    }

    /**
     * Returns true if the object can be shared online, otherwise false
     *
     * @param object the tour or POI
     */
    public static boolean canShareOnline(DetailedTourOrPoi object) {
        // Objects with a local id are excluded from online sharing.
        return AppConfig2.isShareWithFriendsEnabled() && !object.hasLocalId();
    }

    public static void share(final BaseActivity activity, final DetailedTourOrPoi tourOrPoi) {

        // The chooser appears only for public content when Facebook or Twitter is configured;
        // otherwise the text share starts directly.
        if (tourOrPoi.isPublicContent() && (AppConfig2.hasTwitterKeys() || AppConfig2.hasFacebookId())) {
            final ArrayList<String> sharingOptions = new ArrayList<>();
            // Email is always the first option; Facebook and Twitter follow only when configured.
            sharingOptions.add(activity.getString(R.string.via_Email));
            if (AppConfig2.hasFacebookId()) {
                sharingOptions.add(activity.getString(R.string.via_Facebook));
            }
            if (AppConfig2.hasTwitterKeys()) {
                sharingOptions.add(activity.getString(R.string.via_Twitter));
            }

            activity.showDialogWithCallback(DialogOptions.builder()
                    .title(getShareTitle(activity, tourOrPoi))
                    .items(sharingOptions)
                    .negativeButton(R.string.Abbrechen)
                    .cancelable(true), DialogListenerAdapter.wrap(new DialogResult.Listener() {
                @Override
                public boolean onDialogResult(int requestCode, DialogResult.Action requestResult, Intent data) {
                    // Callback for dialog options
                    if (requestResult == DialogResult.Action.ITEM_SELECTED) {
                        int position = DialogResult.getSelectedIndex(data);
                        // The choice is matched by comparing the label text with the resource
                        // strings, so the three labels must differ.
                        String option = sharingOptions.get(position);
                        if (option.equals(activity.getString(R.string.via_Email))) {
                            shareByMail(activity, tourOrPoi);
                        } else if (option.equals(activity.getString(R.string.via_Facebook))) {
                            shareViaFacebook(activity, new ShareContent(activity, tourOrPoi));
                        } else if (option.equals(activity.getString(R.string.via_Twitter))) {
                            new TwitterShareHelper(activity).share(tourOrPoi);
                        }
                    }
                    return true;
                }
            }));
        } else {
            // Non-public content, or an app without social keys, always goes to the plain text
            // share.
            shareByMail(activity, tourOrPoi);
        }
    }

    public static boolean isNavigable(DetailedTourOrPoi detailedTourOrPoi) {
        return detailedTourOrPoi.isTour() && detailedTourOrPoi.hasGeolocation();
    }

    /**
     * Shares a detailed tour or poi by mail.
     *
     * @param activity   the activity
     * @param tourOrPoi the detailedTour or detailedPoi
     */
    public static void shareByMail(Activity activity, DetailedTourOrPoi tourOrPoi) {
        // shareTourOrPoi always returns true, so every call is tracked.
        boolean shareSuccessful = new TextShareHelper(activity).shareTourOrPoi(tourOrPoi);
        if (shareSuccessful) {
            Tracker.getInstance().track(AspectX.SHARED_MAIL, tourOrPoi);
        }
    }

    /**
     * Shares a piece of content via Facebook.
     *
     * @param activity the activity
     * @param content the share content
     */
    public static void shareViaFacebook(Activity activity, ShareContent content) {
        // A new helper is created for each share.
        FacebookShareHelper shareHelper = new FacebookShareHelper(activity);
        shareHelper.shareContent(content);
    }

    private static String getShareTitle(Activity activity, DetailedTourOrPoi detailedTourOrPoi) {
        // Fallback title for types not listed below.
        int resId = R.string.Weiterempfehlen;

        switch (detailedTourOrPoi.getType()) {
            case TOUR:
                resId = R.string.Tour_weiterempfehlen;
                break;
            case SKIRESORT:
                resId = R.string.Skigebiet_weiterempfehlen;
                break;
            case POI:
                resId = R.string.POI_weiterempfehlen;
                break;
            case HUT:
                resId = R.string.Huette_weiterempfehlen;
                break;
            case LODGING:
                resId = R.string.Unterkunft_weiterempfehlen;
                break;
            case OFFER:
                resId = R.string.Angebot_weiterempfehlen;
                break;
            default:
                break;
        }

        // For example, the tour title resource followed by " ...".
        return activity.getString(resId).concat(" ...");
    }
}
