package de.mirorix.application;

import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.outdooractive.framework.util.StringUtils;

import de.mirorix.actions.AssetReader;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.deeplink.IntentRouter;
import de.mirorix.deeplink.LinkParams;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.objects.GeoGame;

import java.util.Calendar;
import java.util.Locale;

public class AppConfig2 extends ResourceSettingsBase {

    /**
     * Each nullable wrapper below stays null until its getter first reads the resource. After that
     * the cached value is returned, so a resource value is only read again after a process
     * restart, and no method in this class resets the fields.
     */
    private static Boolean     includeRegionFilter = null;
    private static Boolean     includeWhatWhereFilter = null;
    private static Boolean     enableTourFilter = null;
    private static Boolean     includeAdmob = null;
    private static Boolean     includeAudioguide = null;
    private static Boolean     includeVideoguide = null;
    private static Boolean     alternatingColors = null;
    private static Boolean     seasonalBackground = null;
    private static Boolean     enableTracing = null;
    private static Boolean     enableWeather = null;
    private static Boolean     enableAvalancheReports = null;
    private static Boolean     enableProtectedAreas = null;
    private static Boolean     enableGeogaming = null;
    private static Boolean     includeNavigation = null;
    private static Boolean     enableNavigationSpeech = null;
    private static Boolean     enableWearableConnectiq = null;
    private static String      cachedString = null;
    private static Boolean     enableWearableAndroid = null;
    private static Boolean     enableAppStoreReviews = null;
    private static Boolean     communityShareWithFriends = null;
    private static Boolean     communityCanCreateConditions = null;
    private static Boolean     communityCanCreateTours = null;
    private static Boolean     communityCanManageBaskets = null;
    private static Boolean     communityPdfLayoutOptions = null;
    private static Boolean     delegateAfterAsyncUpdates = null;
    private static Boolean     showAugmentedReality = null;
    private static Boolean     showMyMap = null;
    private static Boolean     startMapAtUserPosition = null;
    private static Boolean     twitterKeysPresent = null;
    private static Boolean     facebookIdPresent = null;
    private static Boolean     appStartMessage = null;
    private static Integer     regionTreeLevel = null;
    private static Integer     objectListPreselectedItem = null;
    private static Boolean     showAllObjects = null;
    private static String[]    additionalMedia = null;
    private static MenuItem2   navigationItems = null;
    private static MenuItem2   menuMoreItems = null;
    /**
     * Lazily created singletons behind getDefaultPrefs, getSecondaryPrefs, getProjectInfo,
     * getToolkit and getTheme; each getter constructs its object on the first call only.
     */
    private static OfflineSettings   defaultPrefs = null;
    private static MapLayerSettings secondaryPrefs = null;
    private static AppConfig   projectInfo = null;
    private static MenuLayoutSettings      toolkit = null;
    private static LayoutProvider         theme = null;
    /**
     * A separate loaded flag is needed because null is a legitimate cached result for
     * testingServer when the array has no such entry, so the null check used by the other fields
     * cannot mark it as read.
     */
    private static boolean     testingServerLoaded = false;
    private static String      testingServer = null;





    public static boolean isShowAllObjects() {
        if (showAllObjects == null)
            showAllObjects = getFlag(R.bool.show_all_objects_option_in_lists);
        return showAllObjects;
    }

    public static MapContext getDefaultPrefs()
    {
        if (defaultPrefs == null)
            defaultPrefs = new OfflineSettings();
        return defaultPrefs;
    }

    public static MapLayerFlags getSecondaryPrefs()
    {
        if (secondaryPrefs == null)
            secondaryPrefs = new MapLayerSettings();
        return secondaryPrefs;
    }


    public static AppConfig getProjectInfo()
    {
        if (projectInfo == null)
            projectInfo = new AppConfig();
        return projectInfo;
    }

    public static MenuLayoutSettings getToolkit()
    {
        if (toolkit == null)
            toolkit = new MenuLayoutSettings();
        return toolkit;
    }

    public static LayoutProvider getTheme()
    {
        // The choice is made once, so the result of isWinterSeason on the first call fixes the
        // theme until the process ends. A true result selects ThemeResources and a false result
        // selects WinterTheme.
        if (theme == null)
            theme = isWinterSeason() ? new ThemeResources() : new WinterTheme();
        return theme;
    }


    public static boolean isWinterSeason()
    {
        // With seasonal backgrounds switched off, the method skips the date logic and returns true
        // at the final return.
        if (isSeasonalBackground())
        {
            // calculate, if date is between 03/15 and 11/14 (else winter background is used)
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so 1 is added to count January as 1.
            int month = calendar.get(Calendar.MONTH) + 1;
            // Worked cases: March 14 gives false and March 15 gives true; November 14 gives true
            // and November 15 gives false; December through February always reach the final false.
            int day   = calendar.get(Calendar.DAY_OF_MONTH);

            //summer months
            if (month >= 4 && month <= 10)
                return true;

            //end and start of summer
            if ( (month == 11 && day < 15) || (month == 3 && day >= 15))
                return true;

            return false;
        }
        return true;
    }

    public static String[] getCategoryIds(boolean useWinterStyle)
    {
        int resourceId = useWinterStyle ? R.string.map_content_panel_winter_category_ids : R.string.map_content_panel_category_ids;
        final String categoryIds = getString(resourceId);

        // Returns null when the content panel is disabled in AppSettings and also when the id
        // string is null or empty, so callers must null-check. A value such as "12,34" splits into
        // {"12", "34"}, and no trimming is done, so "12, 34" yields " 34" as the second id.
        if  (AppSettings.getInstance().isContentPanelEnabled() && (categoryIds != null) && categoryIds.length() > 0)
            return categoryIds.split(",");
        else return null;
    }

    public static boolean hasCategories()
    {
        String categoryIds = getString(R.string.map_content_panel_category_ids);
        if  ((categoryIds != null) && categoryIds.length() > 0)
            return true;
        else
        {
            // The default list alone is enough for true. The winter list only counts when a winter
            // map or a winter overlay is enabled in the map layer settings, so winter ids without
            // those layers give false.
            if (getSecondaryPrefs().isWinterMapEnabled() || getSecondaryPrefs().isWinterOverlayEnabled())
            {
                categoryIds = getString(R.string.map_content_panel_winter_category_ids);
                if  ((categoryIds != null) && categoryIds.length() > 0)
                    return true;
            }
        }
        return false;
    }

    public static boolean hasCategoryIdsSet()
    {
        String categoryIds = getString(R.string.map_content_panel_category_ids);
        // Unlike hasCategories, this checks only the default list and treats any value other than
        // the empty string as set, with no length, null or winter check.
        if  (!"".equals(categoryIds))
            return true;
        else return false;
    }

    public static boolean isSeasonalBackground()
    {
        if (seasonalBackground == null)
            seasonalBackground = getFlag(R.bool.seasonal_background_image);
        return seasonalBackground;
    }

    public static int getRowColor(int position) {
        if (alternatingColors == null)
            alternatingColors = (ContextCompat.getColor(getAppContext(), getTheme().getRowColorRes()) != ContextCompat.getColor(getAppContext(), getTheme().getAlternateRowColorRes()));

        return alternatingColors ? (position % 2 == 0 ? getTheme().getRowBackground() : getTheme().getAlternateRowBackground())
                : getTheme().getRowBackground();
    }


    public static boolean isIncludeRegionFilter()
    {
        if (includeRegionFilter == null)
            includeRegionFilter = getFlag(R.bool.include_regionfilter);
        return includeRegionFilter;
    }

    public static boolean isIncludeWhatWhereFilter()
    {
        if (includeWhatWhereFilter == null)
            includeWhatWhereFilter = getFlag(R.bool.include_whatwherefilter);
        return includeWhatWhereFilter;
    }

    /**
     * Turn tour filter on or off.
     */
    public static boolean isEnableTourFilter()
    {
        if (enableTourFilter == null)
            enableTourFilter = getFlag(R.bool.enable_tour_filter);
        return enableTourFilter;
    }
    public static boolean isIncludeAdmob()
    {
        if (includeAdmob == null)
            includeAdmob = getFlag(R.bool.include_admob);
        return includeAdmob;
    }

    public static boolean isIncludeAudioguide()
    {
        if (includeAudioguide == null)
            includeAudioguide = getFlag(R.bool.include_audioguide);
        return includeAudioguide;
    }

    public static boolean isIncludeVideoguide()
    {
        if (includeVideoguide == null)
            includeVideoguide = getFlag(R.bool.include_videoguide);
        return includeVideoguide;
    }

    public static boolean isStartMapAtUserPosition()
    {
        if (startMapAtUserPosition == null)
            startMapAtUserPosition = getFlag(R.bool.start_map_at_user_position);
        return startMapAtUserPosition;
    }


    public static LatLng getStartPoint()
    {
        // Parsed on every call with no caching; a start point string that is not a valid number
        // makes Double.parseDouble throw NumberFormatException.
        double lat = Double.parseDouble(getString(R.string.startpoint_lat));
        double lon = Double.parseDouble(getString(R.string.startpoint_lon));
        return new LatLng(lat, lon);
    }

    public static int getZoomLevel()
    {
        return readInteger(R.integer.zoom_level, 12);
    }

    public static boolean hasTwitterKeys()
    {
        // Both the consumer key and the secret must be non-empty. A missing resource is caught and
        // cached as false, so it is not retried.
        if (twitterKeysPresent == null) {
            try {
                String twitterConsumerKey = getString(R.string.twitter_consumer_key);
                String twitterSecretKey = getString(R.string.twitter_secret_key);

                twitterKeysPresent = (twitterConsumerKey != null) && (twitterConsumerKey.length() > 0) &&
                        (twitterSecretKey != null) && (twitterSecretKey.length() > 0);
            }
            catch (Resources.NotFoundException e) {
                twitterKeysPresent = false;
                e.printStackTrace();
            }
        }
        return twitterKeysPresent;
    }

    public static boolean hasFacebookId()
    {
        if (facebookIdPresent == null)
            facebookIdPresent = getFlag(R.bool.has_facebook_id);
        return facebookIdPresent;
    }

    public static boolean hasAbRouteGuide() {
        // Matches by menu title rather than by URL, so renaming that entry's title changes the
        // result.
        return (getNavigationItems().findByTitle("A B Route Guide") != null);
    }

    public static boolean hasImpressum() {
        // These predicates search the menu from getNavigationItems for an exact URL, where a null
        // lookup means the feature is not configured. Each call walks the menu again, because the
        // answers are not cached.
        return (getNavigationItems().findByUrl("menu://impressum") != null);
    }

    public static boolean hasTrackRecorder() {
        return (getNavigationItems().findByUrl("menu://trackRecorder") != null);
    }

    public static boolean hasCommunity() {
        return (getNavigationItems().findByUrl("menu://community") != null);
    }

    public static boolean hasConditions() {
        return (getNavigationItems().findByUrl("menu://conditions") != null);
    }

    public static boolean hasSignErrorReport() {
        return (getNavigationItems().findByUrl("menu://signErrorReport") != null);
    }

    public static String getSignErrorReportUrl() {
        // Returns the matching item's title, not its URL. Guard with hasSignErrorReport, because a
        // missing item makes getTitle run on null and throw NullPointerException.
        return getNavigationItems().findByUrl("menu://signErrorReport").getTitle();
    }

    public static boolean hasTourPlanner() {
        return (getNavigationItems().findByUrl("menu://tourPlanner") != null);
    }

    public static String getTourPlannerUrl() {
        // Same contract as getSignErrorReportUrl: call it only after hasTourPlanner returned true.
        return getNavigationItems().findByUrl("menu://tourPlanner").getTitle();
    }

    public static boolean hasCommunityTools() {
        return hasTrackRecorder() || hasTourPlanner()  || hasCommunity();
    }

    public static boolean hasAltitudeCollector() {
        return (getNavigationItems().findAllByUrlPrefix("menu://altitudeCollector").size() > 0);
    }

    public static String getAltitudeCollectorSubject() {
        String title = getString(R.string.altitude_collector_subject);
        // Falls back to the title of the first altitude collector menu item when the subject
        // resource is empty.
        if (!StringUtils.isNotEmpty(title)) return getAltitudeCollectorTitle();
        return title;
    }

    public static String getAltitudeCollectorTitle() {
        // Needs at least one matching menu entry, since element 0 of the match list is read.
        return getNavigationItems().findAllByUrlPrefix("menu://altitudeCollector").get(0).getTitle();
    }

    public static int getAltitudeCollectorId() {
        int id = 500;
        MenuItem2 nav = getNavigationItems().findByUrlContaining("menu://altitudeCollector");
        if (nav != null)
        {
            final String url = nav.getUrl();
            final int pos = url.lastIndexOf('/');
            final String sub = url.substring(pos + 1);
            id = Integer.parseInt(sub);
        }
        return id;
    }

    public static String getContentCollectorSubject() {
        String subject = getString(R.string.content_collector_subject);
        if (subject == null || subject.trim().equals(""))
            subject = getNavigationItems().findAllByUrlPrefix("menu://collector").get(0).getTitle();
        return subject;
    }

    public static String getGeogameSubject(final String categoryId) {
        String subject = getString(R.string.geogame_subject);
        // When the subject resource is blank, the title of the geo game stored offline for
        // categoryId is used; with no such game the result is null.
        if (subject == null
            || subject.trim().equals("")) {
            final GeoGame game = OfflineDataManager.getInstance(getAppContext()).getGeoGame(categoryId);
            if (game != null)
                subject = game.getTitle();
            else subject = null;
        }
        return subject;
    }


    public static String getGeogameMailTemplate() {
        // Read from the assets on every call; hasGeogameEmail treats a null result as no template.
        return AssetReader.findAsset(getAppContext(), "geogame_sendmail.html");
    }

    public static boolean hasGeogameEmail()
    {
        return (StringUtils.isNotEmpty(getString(R.string.geogame_email_address))
                && AppConfig2.getGeogameMailTemplate() != null);
    }

    public static MenuItem2 getAutostartCollector() {
        // Returns the first collector entry in menu order whose URL query contains autostart=true,
        // or null. A query such as "autostart=true&x=1" matches, while "autostart=false" does not.
        for (MenuItem2 nav : getNavigationItems().findAllByUrlPrefix("menu://collector"))
        {
            final String params = LinkParams.getQuery(nav.getUrl());
            if (params != null && params.contains("autostart=true")) return nav;
        }
        return null;
    }


    public static MenuItem2 getNavigationItems() {
        if (navigationItems== null){
            String[] items = getResources().getStringArray(R.array.navigationItems);
            navigationItems = IntentRouter.buildMenu(getAppContext(), items);
        }
        return navigationItems;
    }

    public static boolean hasAdditionalMedia()
    {
        // The first call to getAdditionalMedia caches the array, so the second call here does not
        // read the resource again.
        return (getAdditionalMedia() != null && getAdditionalMedia().length > 0);
    }

    public static String[] getAdditionalMedia()
    {
        if (additionalMedia== null)
            additionalMedia = getResources().getStringArray(R.array.additionalMedia);
        return additionalMedia;
    }

    public static MenuItem2 getMenuMoreItems()
    {
        // Built once. The resource items come first, then four entries are each inserted at index
        // 0, so the final order is legal notice, acknowledgements, data privacy, the optional
        // audio download entry, then the resource items.
        if (menuMoreItems == null)
        {
            final String[] items = getResources().getStringArray(R.array.menuMoreItems);
            menuMoreItems = IntentRouter.buildMenu(getAppContext(), items);

            // The audio download entry is added only when additional media exist and the audio
            // guide is included.
            if (hasAdditionalMedia() && isIncludeAudioguide())
                menuMoreItems.insertItem(0, new MenuItem2(getString(R.string.download_audio_title),
                        "menu://downloadAdditionalMedia",
                        R.drawable.iconnav_btn_hinweise));

            final String lang = getProjectInfo().getLanguage2();
            final String project = getProjectInfo().getProjectId();
            // Only German keeps its own language code and every other language maps to en.
            // Example: language "fr" with project "p1" gives the portal base followed by
            // "en/app-privacy.html?key=<api key>&proj=p1&inlineScripts=true".
            final String privacyFile = String.format(Locale.ENGLISH, ApiConfig.getPortalBase() + "%s/app-privacy.html?key=" + getProjectInfo().getApiKey() + "&proj=%s&inlineScripts=true", (!lang.equals("de") ? "en" : lang), project);

            menuMoreItems.insertItem(0, new MenuItem2(getString(R.string.data_privacy), privacyFile, R.drawable.iconnav_btn_datenschutz));
            menuMoreItems.insertItem(0, new MenuItem2(getString(R.string.acknowledgements), "file://Acknowledgements.html", R.drawable.iconnav_btn_license));
            menuMoreItems.insertItem(0, new MenuItem2(getString(R.string.legal_notice), "file://impressum.html", R.drawable.iconnav_btn_info));
        }
        return menuMoreItems;
    }

    public static String getTestingServer() {
        if (!testingServerLoaded) {
            try
            {
                // The flag is set before reading so that a missing-entry result (null) is cached
                // too. Only a NotFoundException clears it again, which lets the next call retry.
                testingServerLoaded = true;
                final String servers[] = getResources().getStringArray(R.array.navigationItems);
                final String testingServer = IntentRouter.findEntryWithPrefix(servers, "config://TestingServer/");
                if (testingServer != null)
                    AppConfig2.testingServer = testingServer.replace("config://TestingServer/", "");
            }
            catch (Resources.NotFoundException ex) {
                testingServerLoaded = false;
                AppConfig2.testingServer = null;
                ex.printStackTrace();
            }

        }
        return testingServer;
    }

    /**
     * The API credentials of a "config://ApiCredentials/<key>/<secret>" navigation item, as
     * "ApiCredentials/<key>/<secret>", or null when the project has none.
     */
    public static String getApiCredentials() {
        // Reads the array on every call with no caching, unlike getTestingServer.
        final String[] items = getResources().getStringArray(R.array.navigationItems);
        final String entry = IntentRouter.findEntryWithPrefix(items, "config://ApiCredentials/");
        return entry != null ? entry.replace("config://", "") : null;
    }

    public static boolean isTracingEnabled() {
        if (enableTracing == null)
            enableTracing = getFlag(R.bool.enable_tracing);
        return enableTracing;
    }

    public static boolean isWeatherEnabled() {
        if (enableWeather == null)
            enableWeather = getFlag(R.bool.enable_weather);
        return enableWeather;
    }

    public static boolean isAvalancheReportsEnabled() {
        if (enableAvalancheReports == null)
            enableAvalancheReports = getFlag(R.bool.enable_avalanche_reports);
        return enableAvalancheReports;
    }

    public static boolean isProtectedAreasEnabled() {
        if (enableProtectedAreas == null)
            enableProtectedAreas = getFlag(R.bool.enable_protected_areas);
        return enableProtectedAreas;
    }

    public static boolean isGeogamingEnabled() {
        if (enableGeogaming == null)
            enableGeogaming = getFlag(R.bool.enable_geogaming);
        return enableGeogaming;
    }

    public static String getGeogameTitle() {
        // Tries the exact geogames URL first, then any URL containing "geogame", and finally falls
        // back to the Quiztouren string resource as the title.
        MenuItem2 item = getNavigationItems().findByUrl("menu://geogames");
        if (item == null)
            item = getNavigationItems().findByUrlContaining("geogame");
        return (item != null) ? item.getTitle() : getString(R.string.Quiztouren);
    }

    /**
     *  Turn navigation on or off
     */
    public static boolean isNavigationIncluded() {
        if (includeNavigation == null)
            includeNavigation = getFlag(R.bool.include_navigation);
        return includeNavigation;
    }

    /**
     * Turn text to speech engine on or off.
     */
    public static boolean isNavigationSpeechEnabled() {
        if (enableNavigationSpeech == null)
            enableNavigationSpeech = getFlag(R.bool.enable_navigation_speech_synthesizer);
        return enableNavigationSpeech;
    }

    public static boolean isWearableConnectiqEnabled() {
        if (enableWearableConnectiq == null)
            enableWearableConnectiq = getFlag(R.bool.enable_wearable_support_connectiq);
        return enableWearableConnectiq;
    }

    public static boolean isWearableAndroidEnabled() {
        if (enableWearableAndroid == null)
            enableWearableAndroid = getFlag(R.bool.enable_wearable_support_android);
        return enableWearableAndroid;
    }

    public static boolean isAppStoreReviewEnabled() {
        if (enableAppStoreReviews == null)
            enableAppStoreReviews = getFlag(R.bool.enable_app_store_review_requests);
        return enableAppStoreReviews;
    }

    public static boolean isShareWithFriendsEnabled() {
        if (communityShareWithFriends == null)
            communityShareWithFriends = getFlag(R.bool.community_enable_share_with_friends);
        return communityShareWithFriends;
    }

    public static boolean canCreateCurrentConditions() {
        if (communityCanCreateConditions == null)
            communityCanCreateConditions = getFlag(R.bool.community_can_create_current_conditions);
        // Only the flag is cached. The community and conditions menu checks run on every call, so
        // both menu entries are required in addition to the flag.
        return hasCommunity() && hasConditions() && communityCanCreateConditions;
    }

    public static boolean canCreateTours() {
        if (communityCanCreateTours == null)
            communityCanCreateTours = getFlag(R.bool.community_can_create_tours);
        // Requires the community menu entry as well as the cached flag.
        return hasCommunity() && communityCanCreateTours;
    }

    public static boolean isTourPlannerEnabled() {
        // Derived only from the tour planner menu entry; no resource flag is read here.
        return hasTourPlanner();
    }

    public static boolean canAddAndDeleteBaskets() {
        if (communityCanManageBaskets == null)
            communityCanManageBaskets = getFlag(R.bool.community_can_add_and_delete_baskets);
        return communityCanManageBaskets;
    }

    public static boolean canUseExtendedPdfLayout() {
        if (communityPdfLayoutOptions == null)
            communityPdfLayoutOptions = getFlag(R.bool.community_pdf_extended_layout_options);
        return communityPdfLayoutOptions;
    }

    /**
     * Call delegate after asynchronous updates.
     */
    public static boolean isDelegateAfterAsyncUpdates() {
        if (delegateAfterAsyncUpdates == null)
            delegateAfterAsyncUpdates = getFlag(R.bool.call_delegate_after_asynchronous_updates);
        return delegateAfterAsyncUpdates;
    }

    public static boolean isAugmentedRealityShown() {
        if (showAugmentedReality == null)
            showAugmentedReality = getFlag(R.bool.show_augmented_reality);
        return showAugmentedReality;
    }

    public static boolean isMyMapShown() {
        if (showMyMap == null)
            showMyMap = getFlag(R.bool.show_my_map);
        return showMyMap;
    }

    public static int getRegionTreeLevel() {
        if (regionTreeLevel == null)
            regionTreeLevel = readInteger(R.integer.region_tree, 1);
        return regionTreeLevel;
    }

    public static int getObjectListPreselectedItem() {
        if (objectListPreselectedItem == null)
            objectListPreselectedItem = readInteger(R.integer.object_list_preselected_item, 0);
        return objectListPreselectedItem;
    }

    public static boolean hasAppStartMessage() {
        // An empty message and a missing message resource both give false, and the result is
        // cached either way.
        if (appStartMessage == null) {
            try {
                String message = getString(R.string.app_start_message);
                appStartMessage = (message != null && message.length() > 0);
            } catch (Resources.NotFoundException e) {
                appStartMessage = false;
                e.printStackTrace();
            }
        }
        return appStartMessage;
    }

    /**
     * The map content panel offers both summer and winter categories, so it is built anew when
     * the map layers change between the seasons.
     */
    public static boolean isContentPanelSwitchable() {
        final String winterIds = getString(R.string.map_content_panel_winter_category_ids);
        // True only with a non-empty winter id list and an enabled winter map or winter overlay;
        // the default list is not checked here.
        return winterIds != null && winterIds.length() > 0
                && (getSecondaryPrefs().isWinterMapEnabled() || getSecondaryPrefs().isWinterOverlayEnabled());
    }

    public static boolean isOpenedStateHidden() {
        // Read on every call, not cached like the other flags.
        return getFlag(R.bool.hide_opened_state);
    }

    public static SaveOptions getSaveOptions() {
        // Returns a new instance on each call. Its methods read flags and login state live, so a
        // login or logout takes effect at once.
        return new SaveOptions();
    }

    /**
     * Whether objects can be saved to the user's lists: offered when the project allows it, and
     * locked while list management needs a community login that is missing.
     */
    public static class SaveOptions {

        public boolean isAvailable() {
            return getFlag(R.bool.allow_save_elements);
        }

        public boolean isLocked() {
            // Locked when baskets can be managed, the community menu entry exists and the user is
            // not logged in. When basket management is off, it is never locked.
            return canAddAndDeleteBaskets() && hasCommunity() && !AppSettings.getInstance().isLoggedIn();
        }
    }

    public static boolean isPartnerPortal()
    {
        // Comparing from the constant gives false for a null portal name instead of throwing.
        String cat = getProjectInfo().getPortalName();
        return "alpenvereinaktiv".equals(cat);
    }

}
