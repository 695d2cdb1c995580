/*
 * Dialog for choosing the map type. It shows a LayerSelection preset to the group given in
 * setMapType. Both the Done button and cancelling report the view to the listener.
 */
package de.mirorix.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.maps.LayerSelection;
import de.mirorix.maps.MapLayerGroup;

public class MapTypeDialog extends DialogFragment
{
    private MapLayerGroup mapType;
    private LayerSelection mapTypeView;
    private MapTypeListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        mapTypeView = new LayerSelection(getActivity());
        // mapType must be set through setMapType before the dialog is created, because it is read
        // only here.
        mapTypeView.setMapType(mapType);
        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog).setTitle(R.string.Kartentyp_waehlen_).setView(mapTypeView)
                .setPositiveButton(R.string.Fertig, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        notifyListener();
                    }
                })
                .create();
        // Widens the dialog window to full width before it is returned and shown.
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling by back or by touching outside the dialog also reports the current selection,
        // just as Done does.
        notifyListener();
        super.onCancel(dialog);
    }

    public MapTypeDialog setMapType(MapLayerGroup type)
    {
        mapType = type;
        return this;
    }

    public MapTypeDialog setListener(MapTypeListener listener)
    {
        this.listener = listener;
        return this;
    }

    public void show(FragmentManager manager)
    {
        super.show(manager, MapTypeDialog.class.getName());
    }

    private void notifyListener()
    {
        // The whole selection view is passed, and a dialog without a listener reports nothing.
        if (listener != null) listener.onMapTypeSelected(mapTypeView);
    }

    public interface MapTypeListener
    {
        void onMapTypeSelected(LayerSelection mapTypeView);
    }
}
