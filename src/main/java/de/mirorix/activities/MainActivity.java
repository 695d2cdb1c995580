/*
 * Serves as the app's start screen. On a fresh launch it records install and start events, settles
 * the offline compatibility flags, offers or notifies about extra media downloads, and asks for
 * permissions before starting the data conversion. It also preloads provider data and schedules a
 * background tree update. While started, the activity is bound to CompatibilityService, whose
 * conversion events drive the progress and result dialogs through the inner connection. That
 * connection also shows the optional start message at most once. Info button and footer visibility
 * follow screen orientation, and dialog results are routed by request code.
 */
package de.mirorix.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CompatibilityService;
import de.mirorix.api.CompatibilityService.ConversionListener;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.api.CategoryApi;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.FooterConfig;
import de.mirorix.application.MenuLayoutSettings;
import de.mirorix.application.PermissionRequester.OnChecksReady;
import de.mirorix.application.PermissionRequester.PermissionChecks;
import de.mirorix.application.PermissionRequester.PermissionGroup;
import de.mirorix.community.CommunityActions;
import de.mirorix.deeplink.InfoIntentBuilder;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.framework.NotificationHelper;
import de.mirorix.image.IconDrawable;
import de.mirorix.location.LocationTracker;
import de.mirorix.objects.TreeType;
import de.mirorix.actions.UpdateChecker;
import de.mirorix.actions.DebugLog;
import de.mirorix.saveoffline.DownloadItem;
import de.mirorix.saveoffline.FileDownloadTask;
import de.mirorix.saveoffline.StorageDirectories;
import de.mirorix.tools.ContentCollectorService;
import de.mirorix.tracing.AspectX;
import de.mirorix.tracing.Tracker;
import de.mirorix.views.DialogFactory;
import com.outdooractive.config.TileCacheConfig;
import com.outdooractive.facebook.FacebookHelper;
import com.outdooractive.concurrent.tasks.AsyncTaskBase;
import com.outdooractive.concurrent.tasks.Toaster;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.DialogUtils.ListCallback;
import com.outdooractive.framework.dialogs.DialogUtils.ResultType;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.startup.StartupHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class MainActivity extends NavigationActivity
{
    private LinearLayout infoButtonLayout;
    private CategoryApi treeTypeManager;
    private View footerView;
    private OfflineDataManager regionSync;
    private MenuLayoutSettings appSettings;
    /**
     * Set when a download is started from the ask dialog or from a paused-download intent; onStop
     * pauses it.
     */
    private FileDownloadTask downloadTask;
    /**
     * Created in onCreate, bound in onStart and unbound in onStop, so the same instance and its
     * once-only flags survive stop/start cycles.
     */
    private CompatibilityConnection compatConnection;

    /**
     * Receives the service binder, registers itself as the conversion listener and turns
     * conversion events into dialogs. Whichever of connect, disconnect or conversion start comes
     * first triggers the start message; later ones skip it through startMessageShown.
     */
    private class CompatibilityConnection implements ServiceConnection, ConversionListener
    {
        private CompatibilityService compatService;
        /**
         * Fixed at construction from the launch conditions in onCreate; when false,
         * showStartMessageOnce never shows anything.
         */
        private boolean showStartMessage;
        private boolean startMessageShown;

        private CompatibilityConnection(boolean showStartMessage)
        {
            this.showStartMessage = showStartMessage;
            this.startMessageShown = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast to LocalBinder assumes the service runs in this process and returns its
            // local binder.
            compatService = ((CompatibilityService.LocalBinder) service).getService();
            if (compatService != null)
            {
                compatService.setListener(this);
                // If a conversion is already in progress when binding, the progress dialog appears
                // straight away, just as if the start event had arrived now.
                if (compatService.isConversionRunning())
                {
                    // A conversion already in progress gets the progress dialog straight away; the
                    // start message is then shown through onConversionStarted.
                    onConversionStarted();
                }
                else
                {
                    showStartMessageOnce();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            if (compatService != null)
            {
                // Detaching the listener before dropping the reference stops the service from
                // calling back into this connection after disconnect.
                compatService.setListener(null);
                compatService = null;
            }
            // A progress dialog shown for a running conversion would otherwise stay open with no
            // finish event to close it.
            dismissDialog();
            showStartMessageOnce();
        }

        @Override
        public void onConversionStarted()
        {
            showDialogAsync(R.string.Datenstruktur_wird_optimiert_, false);
            showStartMessageOnce();
        }

        @Override
        public boolean onConversionFinished(String titleRes, String message)
        {
            // A null title or message just dismisses the progress dialog and counts as consumed.
            // False is returned only when there is a result to show but the activity is not
            // resumed.
            boolean consumed = true;
            dismissDialog();
            if (titleRes != null && message != null)
            {
                if (isResumed2())
                {
                    // Request code -1 falls into the default branch of onDialogResult and is
                    // passed on to the superclass.
                    showDialogWithListener(-1, ListDialogBuilder.builder().title(titleRes)
                            .positiveButton(R.string.ok).message(message).cancelable(true));
                }
                else
                {
                    consumed = false;
                }
            }
            return consumed;
        }

        private void showStartMessageOnce()
        {
            if (!startMessageShown && showStartMessage)
            {
                showAppStartMessage();
                startMessageShown = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hideActionBar();
        DebugLog.initLogging(this);

        setContentView(R.layout.main);

        // True only on a fresh launch (no saved state), when the app has a start message and the
        // user has not turned it off. onDialogResult case 1 stores that choice.
        boolean showStartMessage = savedInstanceState == null && AppConfig2.hasAppStartMessage()
                && AppSettings.getHintSettings().isShowStartMessage();
        compatConnection = new CompatibilityConnection(showStartMessage);

        treeTypeManager = CategoryApi.getInstance(this);
        regionSync = OfflineDataManager.getInstance(this);
        if (AppConfig2.isIncludeRegionFilter())
        {
            // The region tree is only preloaded when the region filter is part of this app.
            regionSync.getUpdater().preloadRegionTree();
        }

        Resources r = getResources();
        footerView = findViewById(R.id.mainactivity_footer);
        infoButtonLayout = (LinearLayout) findViewById(R.id.mainactivity_btn_info_layout);
        appSettings = AppConfig2.getToolkit();

        // Restricted builds get neither the click handler nor the tinted icon; updateLayout
        // applies the same check before making the layout visible.
        if (appSettings.isNotRestricted())
        {
            infoButtonLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    InfoIntentBuilder builder = new InfoIntentBuilder();
                    startActivity(builder.build(MainActivity.this, getString(R.string.Mehr), ""));
                }
            });
            ImageView infoButton = (ImageView) findViewById(R.id.mainactivity_btn_info);
            if (infoButton != null)
            {
                // Accent-coloured icon whose foreground is black or white, depending on the
                // toolkit setting.
                infoButton.setImageDrawable(new IconDrawable(
                        R.drawable.btn_info_white,
                        R.color.colorAccent,
                        appSettings.shouldUseBlackInfoButton() ? R.color.oa_black : R.color.oa_white
                ));
            }
        }

        // Must run after infoButtonLayout, footerView and appSettings are assigned, because
        // updateLayout reads all three.
        updateLayout(r.getConfiguration());

        // Everything below runs only on a fresh launch, not when the activity is recreated from
        // saved state, for example after rotation.
        if (savedInstanceState == null)
        {
            new StartupHandler(this).run();

            final Tracker tracker = Tracker.getInstance();
            // Read once before it is cleared, so APP_INSTALLED is tracked only on the first launch
            // and the same value reaches the compat check, the download notification and the
            // conversion.
            final boolean firstStart = AppSettings.getAppState().isFirstStart();
            if (firstStart)
            {
                tracker.track(AspectX.APP_INSTALLED);
                AppSettings.getAppState().setFirstStart(false);
            }
            tracker.track(AspectX.APP_STARTED);

            checkOfflineCompatMode(firstStart);
            showDownloadNotification(firstStart);

            boolean needsConversion = CompatibilityService.needsConversion(this, firstStart);
            // When a conversion is needed, the optional track-recording group is requested;
            // otherwise only optional location permission is.
            PermissionGroup permGroup = needsConversion
                    ? PermissionGroup.TRACK_RECORDING_OPTIONAL
                    : PermissionGroup.LOCATION_OPTIONAL;

            checkPermissionsThen(permGroup, new OnChecksReady()
            {
                @Override
                public void onChecksReady(PermissionChecks checks)
                {
                    // The collector autostart and the GPS hint both depend on location permission.
                    // The conversion is started whether or not it was granted.
                    if (checks.hasLocationPermission())
                    {
                        loadSavedUrl();

                        if (!LocationTracker.getInstance().isGpsEnabled())
                        {
                            showGpsNotActivated();
                        }
                    }

                    CompatibilityService.startConversionIfNeeded(MainActivity.this, firstStart);
                }
            });

            // Preload provider data
            AppSettings.getProviders().getRegionProvider().preload();
            AppSettings.getProviders().getTourProvider().preload();
            AppSettings.getProviders().getCategoryProvider().preload();

            for (TreeType treeType : TreeType.values())
            {
                // Requests the tree and its categories for every TreeType, passing null for both
                // arguments of each request.
                AppSettings.getProviders().getTreeProvider(treeType).requestTree(null, null).requestCategories(null, null);
            }
            AppSettings.getUserStore().load(null);
            CommunityActions.loginToCommunity(this);

            UpdateChecker.checkForUpdate(this);

            long lastUpdate = AppSettings.getAppState().getLastUpdateCheck();
            long now = System.currentTimeMillis();
            // Full update at most every four hours. Last check 3 hours ago: no full update. Last
            // check 5 hours ago: full update, and the check time is reset to now.
            if (lastUpdate + TileCacheConfig.getInstance().hoursInMillis(4.0) < now)
            {
                new RegionTreeUpdateTask().execute(false);
                AppSettings.getAppState().setLastUpdateCheck(now);
            }
            else if (AppConfig2.isDelegateAfterAsyncUpdates())
            {
                // Between full updates, this setting still lets the top tips tree be refreshed
                // (argument true) on each fresh launch.
                new RegionTreeUpdateTask().execute(true);
            }

            // For this fixed set of package names, the landing page item is opened if the
            // navigation tree contains it.
            if (getPackageName().equals("com.outdooractive.dev") || getPackageName().equals("de.mirorix.alpregio.outdooractive")
                    || getPackageName().equals("de.mirorix.alpregio.AlpenvereinAktiv")
                    || getPackageName().equals("de.mirorix.alpregio.Skiguide")
                    || getPackageName().equals("de.mirorix.alpregio.NKBV")
                    || getPackageName().equals("de.mirorix.alpregio.AmmergauerAlpen"))
            {
                MenuItem2 about = onLayerChanged().findChild("pro_landingpage.html");
                if (about != null)
                {
                    openNavigationItem(about);
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (AppConfig2.hasFacebookId())
        {
            FacebookHelper.getInstance().activateApp(this);
        }

        if (getPackageName().equals("de.mirorix.alpregio.outdooractive"))
        {
            com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(getApplicationContext(), "YOUR_CONVERSION_ID");
        }

        // BIND_AUTO_CREATE creates the service if it is not running. The binding is released in
        // onStop.
        bindService(new Intent(this, CompatibilityService.class), compatConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop()
    {
        // The download is paused before unbinding; a paused download can later be resumed through
        // the DownloadPaused intent extra in onNewIntent.
        if (downloadTask != null)
        {
            downloadTask.pause();
        }
        unbindService(compatConnection);
        super.onStop();
    }

    private void loadSavedUrl()
    {
        // Starts ContentCollectorService with the configured autostart collector's URI and title;
        // nothing happens when none is configured.
        final MenuItem2 result = AppConfig2.getAutostartCollector();
        if (result != null)
        {
            Intent intent = new Intent(this, ContentCollectorService.class);
            intent.putExtra("collector_uri", result.getUri());
            intent.putExtra("collector_name", result.getTitle());
            startService(intent);
        }
    }

    /**
     * Every path clears the pending flag, so the check runs at most once. Only a non-first launch
     * with offline enabled and a pending check records whether old tile databases are present.
     */
    private void checkOfflineCompatMode(boolean firstStart)
    {
        if (AppConfig2.getDefaultPrefs().isOfflineEnabled() && AppSettings.getOfflineSettings().isCompatCheckPending())
        {
            if (firstStart)
            {
                AppSettings.getOfflineSettings().setCompatCheckPending(false);
            }
            else if (AppSettings.getOfflineSettings().isCompatCheckPending())
            {
                // remember whether old databases are still present
                DebugLog.logDebug(getClass(), "checkOfflineCompatMode: count old databases: "
                        + StorageDirectories.findOldTileDatabases().size());
                // useOldDatabases becomes true when at least one old tile database is found.
                AppSettings.getOfflineSettings().setUseOldDatabases(!StorageDirectories.findOldTileDatabases().isEmpty());
                AppSettings.getOfflineSettings().setCompatCheckPending(false);
            }
        }
        else
        {
            AppSettings.getOfflineSettings().setCompatCheckPending(false);
        }
    }

    private void showGpsNotActivated()
    {
        Toaster.show(this, R.string.gps_notactivated_msg);
    }

    private void showDownloadNotification(boolean firstStart)
    {
        try
        {
            // Three cases: first launch posts a notification; a later launch asks directly if
            // hints allow; otherwise an intent carrying download URLs is handled as a new intent.
            if (firstStart)
            {
                if (!AppConfig2.hasAdditionalMedia())
                {
                    // Thrown only to jump to the catch block, so a first launch without additional
                    // media posts no notification.
                    throw new Resources.NotFoundException("Array was found but is broken or empty");
                }

                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                Intent intent = new Intent(this, MainActivity.class);
                // Tapping the notification relaunches this activity with the media URLs, which
                // onNewIntent or a later showDownloadNotification turns into the ask dialog.
                intent.putExtra("DownloadUrls", AppConfig2.getAdditionalMedia());
                int title;
                // Both guides present selects the media title, audio only selects the audio title,
                // and any other case selects the video title.
                if (AppConfig2.isIncludeAudioguide() && AppConfig2.isIncludeVideoguide())
                {
                    title = R.string.Zusaetzliche_Medieninhalte;
                }
                else if (AppConfig2.isIncludeAudioguide())
                {
                    title = R.string.Zusaetzliche_Audioinhalte;
                }
                else
                {
                    title = R.string.Zusaetzliche_Videoinhalte;
                }
                // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing
                // matching PendingIntent rather than creating a second one.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification n = NotificationHelper.createNotification(getApplicationContext(), R.drawable.ic_notify_download)
                        .setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).setContentTitle(getString(title))
                        .setContentText(getString(R.string.download_now_msg)).setContentIntent(contentIntent).build();

                // The number of media URLs serves as the notification id.
                nm.notify(AppConfig2.getAdditionalMedia().length, n);
            }
            else if (AppConfig2.hasAdditionalMedia() && AppSettings.getHintSettings().isAskForDownload())
            {
                askToDownload(DownloadItem.fromUrls(AppConfig2.getAdditionalMedia()));
            }
            else if (getIntent().getStringArrayExtra("DownloadUrls") != null)
            {
                // Reached when the activity was started from the notification on a launch that is
                // not the first and the ask hint is off.
                onNewIntent(getIntent());
            }
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected FooterConfig getLayoutSettings()
    {
        return this.appSettings.getMainLayout();
    }

    @Override
    public MenuItem2 onLayerChanged()
    {
        return AppConfig2.getNavigationItems();
    }

    @Override
    protected void updateLayout(Configuration config)
    {
        super.updateLayout(config);

        final int orientation = config.orientation;

        // Landscape hides both views. Portrait shows each only when allowed and never hides them.
        // Other orientations leave visibility unchanged.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            infoButtonLayout.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
        }

        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (appSettings.isNotRestricted())
            {
                infoButtonLayout.setVisibility(View.VISIBLE);
            }
            if (getLayoutSettings().isFooterVisible())
            {
                footerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        String[] urls = intent.getStringArrayExtra("DownloadUrls");
        if (urls != null)
        {
            // The extra is removed from the activity's own intent, so a later
            // showDownloadNotification on that intent does not ask a second time.
            DownloadItem[] items = DownloadItem.fromUrls(urls);
            askToDownload(items);
            getIntent().removeExtra("DownloadUrls");
        }
        else if (intent.hasExtra("DownloadPaused"))
        {
            DownloadItem[] items = DownloadItem.fromUrls(AppConfig2.getAdditionalMedia());
            downloadTask = new FileDownloadTask(this, true);
            downloadTask.execute(items);
        }
    }

    private void askToDownload(final DownloadItem[] items)
    {

        // The Handler is bound to the calling thread's looper, so the dialog is built after the
        // current message, such as onCreate, has finished.
        Handler h = new Handler();
        h.post(new Runnable()
        {
            @Override
            public void run()
            {
                int hint;
                // The message says "continue" when a download was already started before, and
                // "start" otherwise.
                if (AppSettings.getHintSettings().isDownloadStarted())
                {
                    hint = R.string.download_audio_continue_msg;
                }
                else
                {
                    hint = R.string.download_audio_start_msg;
                }
                ListDialogBuilder dialog = ListDialogBuilder.builder().message(hint).showCheckBox(true)
                        .checkBoxText(R.string.Diesen_Hinweis_nicht_mehr_zeigen).positiveButton(R.string.Herunterladen)
                        .negativeButton(R.string.no);

                showDialogWithCallback(dialog, DialogFactory.withCallback(new ListCallback()
                {
                    @Override
                    public boolean onDialogResult(int requestCode, ResultType result, Intent data)
                    {
                        // The checkbox means "don't show again". Checked stores false, so the ask
                        // dialog is skipped on later launches.
                        boolean showAgain = !DialogUtils.isCheckBoxChecked(data);
                        AppSettings.getHintSettings().setAskForDownload(showAgain);
                        switch (result)
                        {
                            case POSITIVE:
                                downloadTask = new FileDownloadTask(MainActivity.this, true);
                                downloadTask.execute(items);
                                break;

                            case NEGATIVE:
                                // The hint toast only appears when the user declined but still
                                // wants to be asked.
                                if (showAgain)
                                {
                                    Toast.makeText(MainActivity.this, R.string.download_next_chance_hint, Toast.LENGTH_LONG)
                                            .show();
                                }
                                break;
                        }
                        return true;
                    }
                }));
            }
        });
    }

    @Override
    public boolean onDialogResult(int dialogCode, ResultType result, Intent data)
    {
        boolean consumed = true;
        // Rating dialog results are handled by UpdateChecker first; only unhandled codes reach the
        // switch.
        if (!UpdateChecker.handleRatingResult(this, dialogCode, result, data))
        {
            switch (dialogCode)
            {
                // Code 1 is the start message dialog. Only a positive answer stores the checkbox
                // state; cancelling leaves the setting unchanged.
                case 1:
                    switch (result)
                    {
                        case POSITIVE:
                            boolean showNextTime;
                            boolean dontShowAgain = DialogUtils.isCheckBoxChecked(data);
                            showNextTime = !dontShowAgain;
                            AppSettings.getHintSettings().setShowStartMessage(showNextTime);
                            break;
                    }
                    break;
                default:
                    consumed = super.onDialogResult(dialogCode, result, data);
                    break;
            }
        }
        return consumed;
    }

    private void showAppStartMessage()
    {
        String appStartText = null;

        // The start message is stored URL-encoded and decoded as UTF-8. If decoding throws, the
        // raw resource string is used.
        String messageURL = getString(R.string.app_start_message);
        try
        {
            appStartText = URLDecoder.decode(messageURL, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            appStartText = getString(R.string.app_start_message);
            e.printStackTrace();
        }

        ListDialogBuilder dialog = ListDialogBuilder.builder().message(appStartText).positiveButton(R.string.ok)
                .showCheckBox(true).cancelable(true).linkify(true)
                .checkBoxText(R.string.Diesen_Hinweis_nicht_mehr_zeigen);

        // Request code 1 routes the result to case 1 in onDialogResult.
        showDialogWithListener(1, dialog);
    }

    /**
     * Refreshes trees, dynamic menus, the region tree and geo games off the main thread. The
     * single Boolean argument selects the scope.
     */
    private class RegionTreeUpdateTask extends AsyncTaskBase<Boolean, Void, Void>
    {

        @Override
        protected Void doInBackground(Boolean... params)
        {
            return runUpdate(params);
        }

        // true: only the top tips tree, false: all trees, dynamic menus, region tree and geo games
        protected Void runUpdate(Boolean... params)
        {
            if (params[0])
            {
                if (treeTypeManager.isUpdateRequired(TreeType.TOPTIP))
                {
                    treeTypeManager.updateTree(TreeType.TOPTIP);
                }
            }
            else
            {
                for (TreeType treeType : TreeType.values())
                {
                    // CONDITION trees are excluded from the full update.
                    if (treeType != TreeType.CONDITION)
                    {
                        if (treeTypeManager.isUpdateRequired(treeType))
                        {
                            treeTypeManager.updateTree(treeType);
                        }
                    }
                }

                List<MenuItem2> dynamicMenuItems = onLayerChanged().findChildrenWithPrefix("menu://dynamicMenu/");
                for (MenuItem2 menuItem : dynamicMenuItems)
                {
                    String regionId = menuItem.getUri().replace("menu://dynamicMenu/", "");
                    regionSync.updateDynamicMenu(regionId);
                }
                long lastUpdated = System.currentTimeMillis() - AppSettings.getAppState().getLastRegionTreeUpdate();
                boolean autoUpdateRegions = AppConfig2.isIncludeRegionFilter()
                        || AppConfig2.isIncludeWhatWhereFilter();
                // The region tree is refreshed at most once a day, and only when the region or
                // what-where filter is included.
                if (autoUpdateRegions && lastUpdated >= TileCacheConfig.getInstance().daysInMillis(1.0))
                {
                    boolean updateResult = regionSync.getUpdater().updateRegionTree();
                    DebugLog.logDebug(getClass(), "updateAndSaveRegionTree: " + updateResult);
                    if (updateResult)
                    {
                        // The timestamp moves only on success, so a failed update is retried on
                        // the next full run.
                        AppSettings.getAppState().setLastRegionTreeUpdate(System.currentTimeMillis());
                    }
                }
                if (AppConfig2.isGeogamingEnabled())
                {
                    regionSync.updateGeoGames();
                }
            }
            return null;
        }
    }
}
