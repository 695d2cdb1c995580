// Stand-in for Google's map renderer (Play services maps), which needs the Play services app on a device: written from its callers.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
