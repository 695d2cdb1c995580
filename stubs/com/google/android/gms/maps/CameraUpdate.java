// Stand-in for Google's map renderer (Play services maps), which needs the Play services app on a device: written from its callers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera change made by CameraUpdateFactory; GoogleMap.moveCamera and animateCamera apply it. */
public final class CameraUpdate {

    /** Computes the new camera from the current one and the map's size. */
    interface Change {
        CameraPosition apply(CameraPosition current, GoogleMap map);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition apply(CameraPosition current, GoogleMap map) {
        return change.apply(current, map);
    }
}
