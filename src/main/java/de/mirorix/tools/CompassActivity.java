/*
 * Places the view of a CompassLayerController, with a transparent background, in a frame layout
 * over a background image, and locks screen rotation. The controller is registered in onResume and
 * unregistered in onPause, so it is active only while the screen is in front.
 */
package de.mirorix.tools;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.outdooractive.framework.utils.ImageHelper;
import com.outdooractive.framework.views.ContentView;

import de.mirorix.actions.ScreenRotation;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.maps.CompassLayerController;
import de.mirorix.ui.FragmentContainerActivity;

/**
 * Shows a compass view on top of a background image.
 * 
 */
public class CompassActivity extends FragmentContainerActivity {

    private CompassLayerController mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitleRes(R.string.Kompass);

        ContentView rootView = inflateLayout(R.layout.compass_activity);

        ImageView imageView = (ImageView) rootView.findView(R.id.compass_background);
        ImageHelper.loadBackgroundImage(this, imageView, R.drawable.tools_kompass);

        mapView = new CompassLayerController(this);
        // Locking rotation keeps orientation changes from recreating the activity while the
        // compass is shown.
        ScreenRotation.lock(this);

        View view = mapView.getView();
        // Transparent so the background image shows through around the compass.
        view.setBackgroundColor(Color.TRANSPARENT);

        FrameLayout frameLayout = (FrameLayout) rootView.findView(R.id.compass_layer);
        frameLayout.addView(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        mapView.register();
    }

    @Override
    public void onPause() {
        super.onPause();

        mapView.unregister();
    }
}
