/*
 * Callbacks that let a running guidance drive its screen: the calculating dialog, signal and
 * off-route warnings, and map layers passed as marker and polyline options. They also cover the
 * route summary, turn distances and direction icons, and the end of navigation. The parameter
 * types match what the map getters of NextCrossing and GuidanceData supply.
 */
package de.mirorix.routeguidance;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * The screen of a running guidance.
 */
public interface GuidanceUpdateListener {
    boolean isMapReady();

    void showCalculatingDialog(boolean show);

    void showNoGpsSignal();

    void showRouteMarkers(List<MarkerOptions> markers);

    void showRoute(PolylineOptions route);

    void showRemainingPolyline(PolylineOptions polyline);

    void showTraveledPolyline(PolylineOptions polyline);

    /** Null before the first position fix. */
    void showPositionMarker(MarkerOptions marker);

    void onMapLayoutChanged();

    void showRouteSummary(GuidanceData data);

    void showOffRouteWarning(float distance);

    void showDistanceToNextTurn(float distance);

    void showDirectionIcon(TurnDirection direction);

    void showDistanceAfterNextTurn(float distance);

    void showNextDirectionIcon(TurnDirection direction);

    void onNavigationFinished();
}
