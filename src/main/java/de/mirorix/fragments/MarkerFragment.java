/*
 * Map fragment for placing and editing markers by hand. Once the map updates, it registers itself
 * for long clicks, marker drags and info windows. A long press gives a short vibration and passes
 * the position to MarkerCallbacks unless they report the event as handled. Dragging vibrates at
 * the start and reports the moved marker at the end. Tapping a marker removes it from the map.
 * Offline store markers use the base info contents, and their single menu option sends the
 * matching TourOrPoi to the attached ItemSelectListener.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.maps.MapController;
import de.mirorix.maps.MapInfoWindow.InfoWindowOption;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.overlay.Optional;
import de.mirorix.routing.Route;

public class MarkerFragment extends BaseMapFragment implements GoogleMap.InfoWindowAdapter, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener
{
    /**
     * It may be null, and every vibration checks for that first.
     */
    private Vibrator vibrator;
    private MarkerCallbacks callbacks;
    private ItemSelectListener itemListener;

    public static MarkerFragment newInstance(Bundle arguments)
    {
        MarkerFragment mapFragment = new MarkerFragment();
        mapFragment.setArguments(arguments);
        return mapFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void onMapUpdated()
    {
        super.onMapUpdated();
        // Listeners are set on each map update, so the handlers stay attached whenever the map
        // holder changes.
        getMapHolder().setOnMapLongClickListener(this);
        getMapHolder().setOnMarkerDragListener(this);
        getMapHolder().setInfoWindowAdapter(this);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only hosts that implement ItemSelectListener get menu selections, and onDetach clears
        // the reference.
        if (context instanceof ItemSelectListener)
        {
            itemListener = (ItemSelectListener) context;
        }
    }

    @Override
    public void onDetach()
    {
        itemListener = null;
        super.onDetach();
    }

    public void setCallbacks(MarkerCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    public void setMarkerCallbacks(MarkerCallbacks callbacks)
    {
        setCallbacks(callbacks);
    }

    @Override
    public void onMapLongClick(LatLng position)
    {
        // When callbacks are missing the press still vibrates but no one is told; when isHandled
        // is true nothing happens at all.
        if (callbacks == null || !callbacks.isHandled())
        {
            if (vibrator != null)
            {
                // Vibrates for 200 milliseconds as feedback for the press.
                vibrator.vibrate(200);
            }
            if (callbacks != null)
            {
                callbacks.onLongPress(position);
            }
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker)
    {
        if (vibrator != null)
        {
            vibrator.vibrate(200);
        }
    }

    @Override
    public void onMarkerDrag(Marker marker)
    {

    }

    @Override
    public void onMarkerDragEnd(Marker marker)
    {
        // The info window is hidden before reporting, because it was opened at the old position.
        marker.hideInfoWindow();
        if (callbacks != null)
        {
            callbacks.onMarkerMoved(marker);
        }
    }

    @Override
    public void onMarkerClick(Marker marker)
    {
        // The options menu is invalidated first so it can reflect the removal; callbacks get the
        // marker before remove() is called on it.
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
            activity.supportInvalidateOptionsMenu();
        }
        if (callbacks != null)
        {
            callbacks.onMarkerRemoved(marker);
        }
        marker.remove();
    }

    @Override
    public View getInfoContents(Marker marker)
    {
        // Markers from the offline store use the base class contents; all others use the
        // info-window provider.
        if (getOfflineStore().isPoiMarker(marker))
        {
            return super.getInfoContents(marker);
        }
        return getInfoWindowProvider().getInfoContents(marker);
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
        return getInfoWindowProvider().getInfoWindow(marker);
    }

    @Override
    public InfoWindowOption[] buildMenuItems(final Marker marker)
    {
        // The button label defaults to R.string.Als_Wegpunkt_verwenden; an int resource id under
        // info_window_options in the arguments overrides it.
        int infoOptionTitleId = R.string.Als_Wegpunkt_verwenden;
        if (getArguments() != null && getArguments().containsKey("info_window_options"))
        {
            infoOptionTitleId = getArguments().getInt("info_window_options");
        }

        return new InfoWindowOption[]{
                new InfoWindowOption(getString(infoOptionTitleId), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The marker is looked up when the option is tapped rather than when the
                        // menu is built, and markers that are not a TourOrPoi are ignored.
                        Optional poiObj = getOfflineStore().getPoiForMarker(marker);
                        if (poiObj != null && poiObj.isPresent() && poiObj.get() instanceof TourOrPoi)
                        {
                            TourOrPoi poi = (TourOrPoi) poiObj.get();
                            if (itemListener != null)
                            {
                                itemListener.onItemSelected(poi);
                            }
                        }
                    }
                })
        };
    }

    public interface ItemSelectListener
    {
        void onItemSelected(TourOrPoi poi);
    }

    public interface MarkerCallbacks extends ItemSelectListener
    {
        /** A tour or point chosen on the map goes to {@link #onTourOrPoiSelected}. */
        @Override
        default void onItemSelected(TourOrPoi poi)
        {
            onTourOrPoiSelected(poi);
        }

        default void onTourOrPoiSelected(TourOrPoi poi)
        {
        }

        void onLongPress(LatLng position);
        void onMarkerMoved(Marker marker);
        boolean isHandled();
        void onMarkerRemoved(Marker marker);
    }

    /**
     * Adds map access, polyline, route and message display, and callback registration on top of
     * item selection.
     */
    public interface MapHostListener extends ItemSelectListener
    {
        boolean isReady();
        MapController getMapController();
        void showPolyline(String id, PolylineOptions polylineOptions);
        void showRoute(Route route);
        void showMessage(String text);
        void setCallbacks(MarkerCallbacks callbacks);
    }
}
