package de.mirorix.routing;

import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.saveoffline.OfflineStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the routes of planned tours in the app's files ("route-" + tour id).
 */
public final class RouteStore {
    private static final String PREFIX = "route-";

    // routes being edited in the tour planner, shared with the screens that load them by id
    private static final Map<String, Route> OPEN_ROUTES = new HashMap<>();

    private RouteStore() {
    }

    private static OfflineStore getStore() {
        // Each call makes a new store over the app's files directory.
        return new OfflineStore(MyApplication.getAppContext().getFilesDir());
    }

    /**
     * Until released, loadRoute hands out this route itself for the id, so changes made through
     * it reach the editor that opened it.
     */
    public static synchronized void open(String tourId, Route route) {
        // A later open for the same id replaces the earlier route.
        OPEN_ROUTES.put(tourId, route);
    }

    public static synchronized void release(String tourId) {
        OPEN_ROUTES.remove(tourId);
    }

    /**
     * The route opened for editing under the id, else the stored route of the tour; an empty
     * route if none is stored.
     */
    public static Route loadRoute(String tourId) {
        // The lock covers only the lookup; the file is read outside it.
        synchronized (RouteStore.class) {
            if (tourId != null && OPEN_ROUTES.containsKey(tourId)) {
                return OPEN_ROUTES.get(tourId);
            }
        }
        // A null id never reads a file and gives an empty route.
        String content = tourId != null ? getStore().read(PREFIX + tourId) : null;
        if (content != null) {
            try {
                return Route.fromJson(new JSONObject(content));
            } catch (JSONException e) {
                // a damaged file counts as no route
            }
        }
        // Never null: a missing or damaged file gives an empty route.
        return new Route();
    }

    public static boolean saveRoute(String tourId, Route route) {
        try {
            return getStore().write(PREFIX + tourId, route.toJson().toString());
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The stored route of a planned tour, or one made from the tour's own line.
     */
    public static Route getRouteFor(DetailedTourOrPoi tour) {
        Route route = loadRoute(tour.getId());
        if (!route.hasGeometry() && tour.hasGeometry()) {
            synchronized (RouteStore.class) {
                // The editor's open route is not given the tour's line. A new route takes it
                // instead, without way points.
                if (OPEN_ROUTES.get(tour.getId()) == route) {
                    route = new Route();
                }
            }
            route.setGeometry(tour.getGeometry(), tour.getLength());
        }
        return route;
    }
}
