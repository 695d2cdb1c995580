package de.mirorix.deeplink;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.AvalancheReportActivity;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.SettingsActivity;
import de.mirorix.activities.SkiresortActivity;
import de.mirorix.activities.WWFilterActivity;
import de.mirorix.activities.WeatherFavoritesActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.ar.AugmentedReality;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TreeType;
import de.mirorix.qrcode.QRCodeHelpActivity;
import de.mirorix.tools.AltimeterActivity;
import de.mirorix.tools.CompassActivity;
import de.mirorix.tools.EmergencyCallActivity;
import de.mirorix.tools.GeoGamingActivity;
import de.mirorix.tools.ShortcomingsDetectiveActivity;
import de.mirorix.tools.SlopeAngleActivity;
import de.mirorix.tracking.TrackingTabActivity;

import java.util.ArrayList;

public class UrlRouter {
    /**
     * Filled only by the constructor. findHandler walks it in insertion order, so a handler's
     * position here decides its priority.
     */
    private ArrayList<DeepLink> handlers = new ArrayList<DeepLink>();

    /**
     * Order matters here: moving a registration can change which handler wins a URL that two of
     * them accept. ToolLink sits between the activity routes, so it is checked after the
     * "skiresorts" route and before "signErrorReport".
     */
    public UrlRouter() {
        // The "-nonavigation" and "-newcontroller" variants are registered as separate scheme
        // handlers next to their base schemes.
        addHandler(new SchemeHandler("http"));
        addHandler(new SchemeHandler("http-nonavigation"));
        addHandler(new SchemeHandler("https"));
        addHandler(new SchemeHandler("https-nonavigation"));
        addHandler(new SchemeHandler("feed"));
        addHandler(new SchemeHandler("file"));
        addHandler(new SchemeHandler("file-newcontroller"));

        addHandler(AppLinks.main());
        addHandler(AppLinks.secondary());
        addHandler(new MarketIntentBuilder());

        // One handler instance is registered per tree type, and the same pattern repeats in the
        // blocks below.
        addHandler(new ShortcutLink(TreeType.POI));
        addHandler(new ShortcutLink(TreeType.HUT));
        addHandler(new ShortcutLink(TreeType.OFFER));
        addHandler(new ShortcutLink(TreeType.TOUR));
        addHandler(new ShortcutLink(TreeType.EVENT));

        addHandler(new ObjectLink(TreeType.POI));
        addHandler(new ObjectLink(TreeType.HUT));
        addHandler(new ObjectLink(TreeType.OFFER));
        addHandler(new ObjectLink(TreeType.CONDITION));
        addHandler(new ObjectLink(TreeType.EVENT));
        addHandler(new ObjectLink(TreeType.TOUR));

        addHandler(SnowReportLink.skiResortsLink());
        addHandler(SnowReportLink.snowReportLink());

        addHandler(TreeTypeLink.menuLink(TreeType.POI));
        addHandler(TreeTypeLink.menuLink(TreeType.HUT));
        addHandler(TreeTypeLink.menuLink(TreeType.OFFER));
        addHandler(TreeTypeLink.menuLink(TreeType.TOUR));
        addHandler(TreeTypeLink.menuLink(TreeType.SKIRESORT));
        addHandler(TreeTypeLink.menuLink(TreeType.EVENT));

        addHandler(TreeTypeLink.genericLink(TreeType.POI));
        addHandler(TreeTypeLink.genericLink(TreeType.HUT));
        addHandler(TreeTypeLink.genericLink(TreeType.OFFER));
        addHandler(TreeTypeLink.genericLink(TreeType.TOUR));
        addHandler(TreeTypeLink.genericLink(TreeType.SKIRESORT));
        addHandler(TreeTypeLink.genericLink(TreeType.EVENT));

        addHandler(TreeTypeLink.appSchemeLink(TreeType.POI));
        addHandler(TreeTypeLink.appSchemeLink(TreeType.HUT));
        addHandler(TreeTypeLink.appSchemeLink(TreeType.OFFER));
        addHandler(TreeTypeLink.appSchemeLink(TreeType.TOUR));
        addHandler(TreeTypeLink.appSchemeLink(TreeType.SKIRESORT));
        addHandler(TreeTypeLink.appSchemeLink(TreeType.EVENT));

        addHandler(TreeTypeLink.alternateSchemeLink(TreeType.POI));
        addHandler(TreeTypeLink.alternateSchemeLink(TreeType.HUT));
        addHandler(TreeTypeLink.alternateSchemeLink(TreeType.OFFER));
        addHandler(TreeTypeLink.alternateSchemeLink(TreeType.TOUR));
        addHandler(TreeTypeLink.alternateSchemeLink(TreeType.SKIRESORT));
        addHandler(TreeTypeLink.alternateSchemeLink(TreeType.EVENT));

        addHandler(new AccountLink());
        addHandler(new HelpLink());
        addHandler(new InfoIntentBuilder());
        addHandler(new GeneralTermsLink());
        addHandler(new ImprintLink());

        addHandler(new NamedListLink("memos"));
        addHandler(new NamedListLink("favourites"));
        addHandler(new RecentLink());
        addHandler(new LocalImageFiles());
        addHandler(new ProfileLink());
        addHandler(new SearchLink());
        addHandler(new MapLink());
        addHandler(new AboutLink());
        addHandler(new CommunityLink());
        addHandler(new FeedbackLink());

        // Each route maps a base name to an activity class. The overloads add a boolean flag, or a
        // title resource together with an icon value, and all of them pass these straight to the
        // ActivityRoute constructor.
        addActivityRoute("emergencyCall", EmergencyCallActivity.class);
        addActivityRoute("offlineSettings", SettingsActivity.class, true);
        addActivityRoute("trackRecorder", TrackingTabActivity.class);
        addActivityRoute("myTracks", DetailListTabActivity.class, R.string.Meine_Tracks, 13);
        addActivityRoute("qrCodeReader", QRCodeHelpActivity.class);
        addActivityRoute("skiresorts", SkiresortActivity.class, R.string.Skigebiete, -1);
        addHandler(new ToolLink());
        addActivityRoute("signErrorReport", ShortcomingsDetectiveActivity.class, true);
        addActivityRoute("compass", CompassActivity.class);
        addActivityRoute("altimeter", AltimeterActivity.class);
        addActivityRoute("slopeAngle", SlopeAngleActivity.class);
        addActivityRoute("peakFinder", AugmentedReality.class);
        addActivityRoute("geogames", GeoGamingActivity.class);
        addActivityRoute("wwFilterTest", WWFilterActivity.class);
        addActivityRoute("weatherFavourites", WeatherFavoritesActivity.class);
        addActivityRoute("avalancheReportList", AvalancheReportActivity.class);

        // The OoiLink factories register detail, list, share and navigate handlers, one per object
        // type, at the end of the list, so they are checked last.
        addHandler(OoiLink.detailLink(OoiType.TOUR));
        addHandler(OoiLink.detailLink(OoiType.POI));
        addHandler(OoiLink.detailLink(OoiType.SKIRESORT));
        addHandler(OoiLink.detailLink(OoiType.HUT));
        addHandler(OoiLink.detailLink(OoiType.OFFER));
        addHandler(OoiLink.detailLink(OoiType.EVENT));

        addHandler(OoiLink.listLink(OoiType.TOUR));
        addHandler(OoiLink.listLink(OoiType.POI));
        addHandler(OoiLink.listLink(OoiType.SKIRESORT));
        addHandler(OoiLink.listLink(OoiType.HUT));
        addHandler(OoiLink.listLink(OoiType.OFFER));
        addHandler(OoiLink.listLink(OoiType.EVENT));

        addHandler(OoiLink.shareLink(OoiType.TOUR));
        addHandler(OoiLink.shareLink(OoiType.POI));
        addHandler(OoiLink.shareLink(OoiType.SKIRESORT));
        addHandler(OoiLink.shareLink(OoiType.HUT));
        addHandler(OoiLink.shareLink(OoiType.OFFER));
        addHandler(OoiLink.shareLink(OoiType.EVENT));

        addHandler(OoiLink.navigateLink(OoiType.TOUR));
        addHandler(OoiLink.navigateLink(OoiType.POI));
        addHandler(OoiLink.navigateLink(OoiType.SKIRESORT));
        addHandler(OoiLink.navigateLink(OoiType.HUT));
        addHandler(OoiLink.navigateLink(OoiType.OFFER));
        addHandler(OoiLink.navigateLink(OoiType.EVENT));
    }

    /**
     * The submenu and config prefixes are accepted without a handler. findHandler runs between the
     * two checks only when the url is not a submenu link. A null url throws.
     */
    public boolean isHandled(String url) {
        return url.startsWith("submenu://")
                || findHandler(url) != null
                || url.startsWith("config://TestingServer");
    }

    /**
     * Returns null when no handler matches, including for submenu and config URLs that isHandled
     * accepts. Callers must check for null before starting the intent.
     */
    public Intent createIntent(Context context, String title, String url) {
        Intent intent = null;

        DeepLink handler = findHandler(url);
        if (handler != null) {
            intent = handler.createIntent(context, title, url);
        }

        return intent;
    }

    /**
     * Scans linearly and returns the first match, or null when no handler accepts the url.
     */
    private DeepLink findHandler(String url) {
        for (DeepLink link : handlers) {
            if (link.isHandled(url)) {
                return link;
            }
        }

        return null;
    }

    /**
     * The type parameter only ties the Class argument to a type; these overloads just wrap
     * ActivityRoute and append it.
     */
    private <T> void addActivityRoute(String base, Class<T> type) {
        addHandler(new ActivityRoute(base, type));
    }

    private <T> void addActivityRoute(String base, Class<T> type, boolean project) {
        addHandler(new ActivityRoute(base, type, project));
    }

    private <T> void addActivityRoute(String base, Class<T> type, int title, int icon) {
        addHandler(new ActivityRoute(base, type, title, icon));
    }

    /**
     * Appends without checking for duplicates, so a later copy of a handler would never be
     * reached.
     */
    private void addHandler(DeepLink handler) {
        handlers.add(handler);
    }
}
