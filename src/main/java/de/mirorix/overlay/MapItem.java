package de.mirorix.overlay;

import android.content.Context;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.activities.BaseActivity;
import de.mirorix.maps.MapInfoWindow.InfoWindowOption;

import java.util.Set;

/**
 * An object the items controller can show on the map as a marker.
 */
public interface MapItem {

    /**
     * Null if the item has no position to show.
     */
    MarkerOptions toMarkerOptions(Context context);

    /**
     * Null if the item has no position. The controller then draws no marker for it and leaves it
     * out when fitting the camera.
     */
    LatLngE6 getLatLngE6();

    /**
     * Further drawings that belong to the item, or null.
     */
    Set<AdditionalData> getAdditionalData();

    /**
     * Asked by the controller for a marker this item drew.
     */
    InfoWindowOption getInfoWindowOption(BaseActivity activity, Marker marker);
}
