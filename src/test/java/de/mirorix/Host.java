package de.mirorix;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.android.controller.ServiceController;

import de.mirorix.activities.MainActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CompatibilityService;
import de.mirorix.deeplink.UrlRouter;
import de.mirorix.location.LocalService;
import de.mirorix.media.MediaPlayerService;
import de.mirorix.routeguidance.RouteGuidanceService;
import de.mirorix.saveoffline.SaveOfflineService;
import de.mirorix.tools.ContentCollectorService;
import de.mirorix.tools.GeoGamingService;
import de.mirorix.tracking.TrackRecorderService;
import webapi.ApiServer;

/**
 * The host's part under Robolectric: the web API stand-in on a free loopback port with the app's
 * API setting pointed at it, the app's bound services created and handed to bindService as
 * Android would, with the commands that startService sends them, and the syncs that the app
 * requests handed to its sync adapter.
 */
public final class Host {

    public static final ApiServer SERVER;

    static {
        try {
            // Port 0 lets the system pick a free port.
            SERVER = ApiServer.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("mirorix.api.base", SERVER.getBaseUrl());
    }

    /**
     * One controller per service class, keyed by its name.
     */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    private Host() {
    }

    private static ServiceController<? extends Service> service(Class<? extends Service> type, Intent intent) {
        ServiceController<? extends Service> controller = SERVICES.get(type.getName());
        // A controller made for an earlier test's application is replaced, so each test gets fresh
        // services.
        if (controller == null || controller.get().getApplication() != RuntimeEnvironment.getApplication()) {
            controller = Robolectric.buildService(type, intent).create();
            SERVICES.put(type.getName(), controller);
        }
        return controller;
    }

    /** Hands each intent given to startService to its service, creating the service first. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains the queue; commands that a service starts while handling one are handled in the
        // same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // Only intents naming their service class can be handled.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // The start ID is always 1.
                service(type, intent).withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** The sync handed to the app's sync adapter last, while it runs. */
    private static SyncStatusShadow.Request runningSync;
    /**
     * Atomic because the adapter reports its end from its own thread.
     */
    private static final AtomicBoolean SYNC_ENDED = new AtomicBoolean();

    /**
     * Hands each sync requested through ContentResolver.requestSync to the app's sync adapter, as
     * Android's sync manager would: one at a time, to the service whose sync adapter description
     * names the request's authority and account type, when the account manager holds the account,
     * the app's authenticator declares its type and the authority is not made unsyncable. Any other
     * request ends unrun. The adapter runs on a thread of its own; the sync is active until the
     * adapter reports its end.
     */
    @SuppressWarnings("unchecked")
    public static void runRequestedSyncs() {
        // While a sync runs, later requests wait; the call after its end records the end and goes
        // on with the next request.
        if (runningSync != null) {
            if (!SYNC_ENDED.get()) {
                return;
            }
            SyncStatusShadow.ended(runningSync);
            runningSync = null;
        }
        Application app = RuntimeEnvironment.getApplication();
        SyncStatusShadow.Request request;
        while ((request = SyncStatusShadow.nextRequest()) != null) {
            // Requests that are no longer pending are dropped without running.
            if (!SyncStatusShadow.isPending(request)) {
                continue;
            }
            ServiceInfo adapter = describedService("android.content.SyncAdapter", request.account.type, request.authority);
            if (adapter == null || describedService("android.accounts.AccountAuthenticator", request.account.type, null) == null
                    || !Arrays.asList(AccountManager.get(app).getAccountsByType(request.account.type)).contains(request.account)
                    || ContentResolver.getIsSyncable(request.account, request.authority) == 0) {
                SyncStatusShadow.ended(request);
                continue;
            }
            Intent intent = new Intent("android.content.SyncAdapter").setClassName(app, adapter.name);
            try {
                IBinder binder = service((Class<? extends Service>) Class.forName(adapter.name), intent).get().onBind(intent);
                // Set before startSync, since the adapter's thread may report the end before
                // startSync returns.
                runningSync = request;
                SYNC_ENDED.set(false);
                // the adapter takes syncs only from the system
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                        // the host sets no time limit on a sync
                    }

                    @Override
                    public void onFinished(SyncResult result) {
                        SYNC_ENDED.set(true);
                    }
                }, request.authority, request.account, request.extras);
            } catch (ClassNotFoundException | RemoteException e) {
                throw new IllegalStateException(e);
            } finally {
                // The test's own UID is restored even when startSync fails.
                ShadowBinder.setCallingUid(Process.myUid());
            }
            // At most one sync is started per call.
            return;
        }
    }

    /**
     * The app's service for the action whose description (the meta-data of the action's name)
     * names the account type and, when given, the content authority; null when there is none.
     */
    private static ServiceInfo describedService(String action, String accountType, String authority) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            Bundle meta = info.serviceInfo.metaData;
            // Services without a description for this action are skipped.
            if (meta == null || meta.getInt(action) == 0) {
                continue;
            }
            try (XmlResourceParser parser = app.getResources().getXml(meta.getInt(action))) {
                // the description is the first element
                int event;
                do {
                    event = parser.next();
                } while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT);
                // The account type must always match; the authority only when one is given.
                if (accountType.equals(attribute(parser, "accountType"))
                        && (authority == null || authority.equals(attribute(parser, "contentAuthority")))) {
                    return info.serviceInfo;
                }
            } catch (XmlPullParserException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static String attribute(XmlResourceParser parser, String name) {
        // The attribute may name a string resource, which is resolved; otherwise its literal value
        // is used.
        int id = parser.getAttributeResourceValue(ANDROID, name, 0);
        return id != 0 ? RuntimeEnvironment.getApplication().getString(id) : parser.getAttributeValue(ANDROID, name);
    }

    /** Creates each service and registers the binder it returns for bindService calls. */
    @SafeVarargs
    public static void bindServices(Class<? extends Service>... services) {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : services) {
            Intent intent = new Intent(app, type);
            IBinder binder = service(type, intent).get().onBind(intent);
            // A later bindService with an equal intent gets this binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        }
    }

    /**
     * Lets the main looper run while the app's background work finishes; its clock moves on with
     * the time that passes, so messages the app posts with a delay come due as on a device.
     */
    public static void settle(long millis) throws InterruptedException {
        // Runs by wall-clock time. Each round starts services and syncs, runs due messages, gives
        // background threads 50 ms of real time, then moves the looper clock on by 50 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            runRequestedSyncs();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Runs what the last round made due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds or the time is up. */
    public static void settleUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Checked before each 50 ms step; when the time is up it returns without failing, so
        // callers must check the condition themselves.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(50);
        }
    }

    /** Starts the app, then the screen the app's router gives for the link. */
    public static Activity open(String url, long settle) throws Exception {
        // The compatibility service must be bound before the main screen starts.
        bindServices(CompatibilityService.class);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(200);
        return start(new UrlRouter().createIntent(main, null, url), settle);
    }

    public static Activity start(Intent intent, long settle) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        settle(settle);
        return screen;
    }

    /** Starts the app with every service it binds. */
    public static MainActivity startMain() throws InterruptedException {
        bindServices(CompatibilityService.class, TrackRecorderService.class, MediaPlayerService.class,
                GeoGamingService.class, LocalService.class, ContentCollectorService.class, RouteGuidanceService.class,
                SaveOfflineService.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(300);
        return main;
    }

    /** The next screen the activity started, waiting for it (the app's link tasks run in the background). */
    public static Intent nextStarted(Activity activity, long millis) throws InterruptedException {
        return tapUntilStarted(activity, () -> { }, millis);
    }

    /** Taps until the activity starts a screen (a tap before the screen is ready does nothing) and returns it. */
    private static Intent tapUntilStarted(Activity activity, Runnable tap, long millis) throws InterruptedException {
        Intent[] started = new Intent[1];
        settleUntil(() -> {
            Intent next;
            // Drains the started screens; intents that name no component are skipped.
            while (started[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    started[0] = next;
                }
            }
            if (started[0] == null) {
                // Taps only while nothing has started yet.
                tap.run();
            }
            return started[0] != null;
        }, millis);
        if (started[0] == null) {
            throw new AssertionError("no screen started by " + activity);
        }
        return started[0];
    }

    /** The view showing exactly this text, or null. */
    public static View findText(View view, String text) {
        // Only shown views count, and only an exact match of the whole text; the first match
        // depth-first is returned.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of a menu screen's list (main menu, favourites) that shows the title and starts its screen. */
    public static Activity clickMenuRow(Activity screen, String title) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // a screen tall enough for every row
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 4000);
        View row = findText(list, title);
        // Climbs to the list's direct child, the row that takes the click.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.performClick();
        return start(nextStarted(screen, 5000), 300);
    }

    /** Taps the object with the title in a list screen once it is loaded and starts its details. */
    public static Activity clickListItem(Activity screen, String title) throws Exception {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        int[] position = {-1};
        // Waits up to 10 s for the list to load the title.
        settleUntil(() -> (position[0] = rowOf(list, title)) >= 0, 10000);
        // Clicks a freshly built row view for that position.
        list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], list.getAdapter().getItemId(position[0]));
        return start(nextStarted(screen, 5000), 300);
    }

    /** Position of the row with the title in an object list, or -1. */
    public static int rowOf(ListView list, String title) {
        // A list without an adapter gives -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Builds each row to read its title.
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.listItemTitle);
            if (text != null && text.getText().toString().equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens a tour's details as a user does: main menu "Touren", then the tour in the list; waits for its "Mehr". */
    public static Activity openTourDetails(String title) throws Exception {
        Activity details = clickListItem(clickMenuRow(startMain(), "Touren"), title);
        // Waits up to 10 s until the details screen shows "Mehr".
        settleUntil(() -> moreItem(details) != null && moreItem(details).isVisible(), 10000);
        return details;
    }

    private static MenuItem moreItem(Activity details) {
        Menu menu = shadowOf(details).getOptionsMenu();
        return menu != null ? menu.findItem(R.id.more_menu_item) : null;
    }

    /**
     * Chooses an action of the details screen as a user does: "Mehr" opens the actions as a
     * list, the entry is tapped, the list hands the choice back to the details screen.
     */
    public static void chooseDetailsAction(Activity details, int entry) throws Exception {
        // Repeats the "Mehr" tap until the actions list starts.
        Intent menu = tapUntilStarted(details, () -> details.onOptionsItemSelected(moreItem(details)), 5000);
        Activity actions = start(menu, 200);
        View tapped = findText(actions.getWindow().getDecorView(), details.getString(entry));
        if (tapped == null) {
            throw new AssertionError(details.getString(entry) + " not offered");
        }
        tapped.performClick();
        settle(100);
        // Passes the actions screen's result to the details screen as the system would when the
        // list closes.
        shadowOf(details).receiveResult(menu, shadowOf(actions).getResultCode(), shadowOf(actions).getResultIntent());
        // the action's own posts run; what it starts is left for the caller to look at
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself counts; otherwise the first match depth-first is returned.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
