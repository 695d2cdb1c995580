package de.mirorix.sync;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches one content provider authority and asks for an upload sync of it whenever its content
 * changes.
 */
public class BasketChangeObserver extends ContentObserver {

    private final String authority;

    public BasketChangeObserver(String authority) {
        // onChange runs on the main thread.
        super(new Handler(Looper.getMainLooper()));
        this.authority = authority;
    }

    public String getAuthority() {
        return authority;
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // A null uri comes from the one-argument onChange and counts as a change here. Changes
        // under other authorities are ignored.
        if (uri == null || authority.equals(uri.getAuthority())) {
            SyncManager.requestSync(SyncManager.SyncMode.LOCAL_TO_WEB, authority);
        }
    }
}
