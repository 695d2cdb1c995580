/*
 * Wires a compass sensor to a small inflated view. Each compass reading updates a degree label, a
 * direction name from the app's direction provider, and the rotation of a CompassView. The
 * constructor only builds the views; readings arrive only between register and unregister, which
 * the caller has to pair.
 */
package de.mirorix.maps;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.outdooractive.compass.DirectionProvider;
import com.outdooractive.framework.sensor.CompassSensor;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.format.AppServices;

public class CompassLayerController implements CompassSensor.CompassListener {

    private View view;

    private CompassSensor layerManager;

    private DirectionProvider directionProvider;

    private CompassView compassView;
    private TextView directionText, degreesText;

    public CompassLayerController(Activity activity) {
        // Falls back to the shared sensor instance for this activity.
        this(activity, CompassSensor.getInstance(activity));
    }

    public CompassLayerController(Activity activity,
            CompassSensor layerManager) {
        directionProvider = AppServices.from(activity).getDirectionProvider();

        this.layerManager = layerManager;

        view = View.inflate(activity, R.layout.compass_layer, null);
        compassView = (CompassView) view.findViewById(R.id.compassLayerCompassView);
        directionText = (TextView) view.findViewById(R.id.compassLayerDirection);
        degreesText = (TextView) view.findViewById(R.id.compassLayerDegrees);
    }

    public CompassLayerController register() {
        layerManager.addListener(this);
        return this;
    }

    public CompassLayerController unregister() {
        layerManager.removeListener(this);
        return this;
    }

    public View getView() {
        return view;
    }

    @Override
    public void onCompassChanged(int compassDirection, float x, float y, int carDirection) {
        String directionAsString = directionProvider.getDirectionName(compassDirection);

        // A reading of 45 shows as 45°.
        degreesText.setText(Integer.toString(compassDirection) + "\u00B0");
        directionText.setText(directionAsString);
        // Negating the heading turns the rose against the device, so a heading of 90 draws it
        // rotated by -90 degrees; invalidate is needed because setCompassRotation only stores the
        // angle.
        compassView.setCompassRotation(-compassDirection);
        compassView.invalidate();
    }

}
