package de.mirorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.android.controller.ServiceController;

import de.mirorix.activities.MainActivity;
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
 * API setting pointed at it, and the app's bound services created and handed to bindService as
 * Android would, with the commands that startService sends them.
 */
public final class Host {

    public static final ApiServer SERVER;

    static {
        try {
            SERVER = ApiServer.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("mirorix.api.base", SERVER.getBaseUrl());
    }

    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    private Host() {
    }

    private static ServiceController<? extends Service> service(Class<? extends Service> type, Intent intent) {
        ServiceController<? extends Service> controller = SERVICES.get(type.getName());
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
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(type, intent).withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Creates each service and registers the binder it returns for bindService calls. */
    @SafeVarargs
    public static void bindServices(Class<? extends Service>... services) {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : services) {
            Intent intent = new Intent(app, type);
            IBinder binder = service(type, intent).get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        }
    }

    /**
     * Lets the main looper run while the app's background work finishes; its clock moves on with
     * the time that passes, so messages the app posts with a delay come due as on a device.
     */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds or the time is up. */
    public static void settleUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(50);
        }
    }

    /** Starts the app, then the screen the app's router gives for the link. */
    public static Activity open(String url, long settle) throws Exception {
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

    public static <T extends View> T find(View view, Class<T> type) {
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
