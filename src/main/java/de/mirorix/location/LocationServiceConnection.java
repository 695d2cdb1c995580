package de.mirorix.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands a {@link LocationRequest} to the {@link LocalService} once bound and takes it back on
 * unbinding.
 */
public class LocationServiceConnection implements ServiceConnection {
    private final Context context;
    private final LocationRequest request;
    private LocalService service;
    private boolean bound;

    public LocationServiceConnection(Context context, LocationRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds only for the binder of LocalService, which is handed out in the same
        // process.
        service = ((LocalService.LocalBinder) binder).getService();
        // Runs again on every reconnection. addRequest ignores a request it already holds.
        service.addRequest(request);
        bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The service is gone together with its requests, so removeRequest cannot be called here.
        service = null;
        bound = false;
    }

    public boolean isBound() {
        return bound;
    }

    public void unbind() {
        // The request is taken back before unbinding, so the tracker stops if it was the last
        // request.
        if (service != null) {
            service.removeRequest(request);
            service = null;
        }
        bound = false;
        try {
            // The binding may still be pending or waiting for the service to come back.
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            // Not registered with the context; nothing to release.
        }
    }

    public void disconnect() {
        unbind();
    }
}
