package de.mirorix.maps;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.mirorix.activities.BaseActivity;
import de.mirorix.overlay.MapItemsController;

/**
 * Handles taps on markers: the first tap opens the marker's info window, a second tap on the same
 * marker runs its info window action. The host fragment gets the first say, the items on the map
 * provide the default actions.
 */
public class MarkerClickHandler implements GoogleMap.OnMarkerClickListener, MapInfoWindow {

    public interface Listener extends MapInfoWindow {
        void onMarkerClick(Marker marker);
    }

    private final BaseActivity activity;
    private final MapItemsController itemsController;
    private final Listener listener;
    /**
     * The marker of the last tap. It is cleared when the second tap runs the action, so a third
     * tap starts over.
     */
    private Marker selected;

    public MarkerClickHandler(BaseActivity activity, MapItemsController itemsController, Listener listener) {
        this.activity = activity;
        this.itemsController = itemsController;
        this.listener = listener;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A second tap only counts while the info window is still open. If the window was closed,
        // the tap opens it again.
        if (marker.equals(selected) && marker.isInfoWindowShown()) {
            selected = null;
            onInfoWindowClick(marker);
            // True consumes the click, so the map neither recenters nor reopens the info window.
            return true;
        }
        selected = marker;
        if (listener != null) {
            listener.onMarkerClick(marker);
        }
        // the map then centers the marker and opens its info window
        return false;
    }

    @Override
    public InfoWindowOption[] getInfoWindowOptions(Marker marker) {
        // The listener's options win. The items controller is asked only when the listener gives
        // none or an empty array.
        InfoWindowOption[] options = listener != null ? listener.getInfoWindowOptions(marker) : null;
        if (options == null || options.length == 0) {
            InfoWindowOption option = itemsController.getInfoWindowOption(activity, marker);
            // The result is either null or a non-empty array.
            options = option != null ? new InfoWindowOption[]{option} : null;
        }
        return options;
    }

    /**
     * Runs the info window's action; with several actions the user chooses one.
     */
    public void onInfoWindowClick(Marker marker) {
        final InfoWindowOption[] options = getInfoWindowOptions(marker);
        if (options == null || options.length == 0) {
            return;
        }
        // A single action runs at once, without a dialog.
        if (options.length == 1) {
            options[0].run();
            return;
        }
        // Titles keep the options' order, so the dialog's index picks the matching option.
        String[] titles = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            titles[i] = options[i].getTitle();
        }
        new AlertDialog.Builder(activity)
                .setTitle(marker.getTitle())
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        options[which].run();
                    }
                })
                .show();
    }
}
