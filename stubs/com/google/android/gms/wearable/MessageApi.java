// Stand-in for Google's watch link (Play services wearable), which needs a paired watch: written from its callers.
package com.google.android.gms.wearable;

/** Messages between the phone and its watches. */
public interface MessageApi {

    interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }
}
