// Stand-in for the maker's framework library (not served by any registry): written from its callers.
// The watch link (Play services wearable) cannot run here, so the session never reaches a watch:
// connect reports false, and data items stay in this session's local data layer.
package com.outdooractive.core.request;

import android.content.Context;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.outdooractive.concurrent.tasks.Toaster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connection to the user's watches: data items are put under a path and synced, messages from
 * the watches reach the message listeners.
 */
public class SettingsSession {

    private final Context context;
    private final List<MessageApi.MessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final Map<String, DataMap> dataItems = new HashMap<>();
    private boolean connected;

    public SettingsSession(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void addMessageListener(MessageApi.MessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(MessageApi.MessageListener listener) {
        messageListeners.remove(listener);
    }

    /** Connects to the watches and reports whether that worked; without Play services it fails. */
    public void connect(Toaster.ResultListener<Boolean> listener) {
        connected = false;
        if (listener != null) {
            listener.onResult(connected);
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Puts the data under the path; it reaches the watches once they are connected. */
    public synchronized void putDataItem(String path, DataMap data) {
        dataItems.put(path, data);
    }

    public synchronized void deleteDataItem(String path) {
        dataItems.remove(path);
    }

    /** The data last put under the path, or null. */
    public synchronized DataMap getDataItem(String path) {
        return dataItems.get(path);
    }
}
