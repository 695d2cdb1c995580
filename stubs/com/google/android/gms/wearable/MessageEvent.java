// Stand-in for Google's watch link (Play services wearable), which needs a paired watch: written from its callers.
package com.google.android.gms.wearable;

/** A message from a watch: the path names the request, the data is its payload. */
public interface MessageEvent {

    String getPath();

    byte[] getData();
}
