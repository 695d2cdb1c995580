package de.mirorix.tools;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the collector screen to the {@link ContentCollectorService}: the screen becomes the
 * service's listener while bound.
 */
public class CollectorConnection implements ServiceConnection {
    private final CollectorListener listener;
    private ContentCollectorService service;

    public CollectorConnection(CollectorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds only for a local binder of ContentCollectorService in this process.
        service = ((ContentCollectorService.LocalBinder) binder).getService();
        service.setListener(listener);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The service keeps its listener; calls below become no-ops until it is bound again.
        service = null;
    }

    /**
     * Lets the service reset or reload the collected state (after the raffle form was sent).
     */
    public void reloadCollector() {
        if (service != null) {
            // Without a bound service the request is dropped, not queued.
            service.resetOrReload();
        }
    }

    public boolean isRaffleReached() {
        // This is false while the service is not bound.
        return service != null && service.isRaffleReached();
    }
}
