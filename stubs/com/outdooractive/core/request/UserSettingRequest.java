// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.core.request;

import com.google.android.gms.wearable.DataMap;

/**
 * A data item under a fixed path of a {@link SettingsSession}: fill its data map, then send it;
 * remove deletes it from the watches.
 */
public class UserSettingRequest {

    private final SettingsSession session;
    private final String path;
    private final DataMap dataMap = new DataMap();

    public UserSettingRequest(SettingsSession session, String path) {
        this.session = session;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    /** The values of the request; the same map as {@link #getDataMap()}. */
    public DataMap getParams() {
        return dataMap;
    }

    public void send() {
        session.putDataItem(path, dataMap);
    }

    /** Deletes the item and clears its values. */
    public void remove() {
        session.deleteDataItem(path);
        dataMap.clear();
    }
}
