/*
 * Sends each event as one GET request built from the API base, project id, event name, optional
 * target id and API key. Callers only queue work: send checks the event, the app context and the
 * tracing switch on the calling thread. The single-thread executor then runs the requests in the
 * order they were queued.
 */
package de.mirorix.tracing;

import android.content.Context;

import de.mirorix.actions.DebugLog;
import de.mirorix.application.ApiConfig;
import de.mirorix.application.AppConfig;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.HttpRequest;
import de.mirorix.objects.TourOrPoi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports usage events to the web API ("tracking?event=...&id=..."), one after another on a
 * background thread, while tracing is enabled for the project. Failed reports are dropped.
 */
public class Tracker {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * tracker and one executor.
     */
    private static Tracker instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Tracker() {
    }

    public static synchronized Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    public void track(AspectX aspect) {
        send(aspect, null);
    }

    public void trackEvent(AspectX aspect) {
        send(aspect, null);
    }

    public void track(AspectX aspect, TourOrPoi target) {
        // A null target is reported without an id rather than skipped.
        send(aspect, target != null ? target.getId() : null);
    }

    public void track(AspectX aspect, String targetId) {
        send(aspect, targetId);
    }

    private void send(final AspectX aspect, final String targetId) {
        final Context context = MyApplication.getAppContext();
        if (aspect == null || context == null || !AppConfig2.isTracingEnabled()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppConfig project = AppConfig2.getProjectInfo();
                    // The target id is URL-encoded because it goes into the query string; the
                    // event name is the lower-case enum name.
                    String url = ApiConfig.getApiBase() + project.getProjectId() + "/tracking?event="
                            + aspect.getEventName()
                            + (targetId != null ? "&id=" + URLEncoder.encode(targetId, "UTF-8") : "")
                            + "&key=" + project.getApiKey();
                    HttpRequest.Response response = new HttpRequest(context).fetch(url);
                    if (!response.isSuccess()) {
                        DebugLog.logDebug(Tracker.class, "tracking " + aspect + " failed: " + response.getStatusCode());
                    }
                } catch (UnsupportedEncodingException | RuntimeException e) {
                    // Errors are caught inside the task, so a failing report is logged and the
                    // queue goes on with the next one.
                    DebugLog.logDebug(Tracker.class, "tracking " + aspect + " failed: " + e.getMessage());
                }
            }
        });
    }
}
