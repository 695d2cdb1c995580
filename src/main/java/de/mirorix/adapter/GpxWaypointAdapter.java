/*
 * Fills a GPX waypoint row with a title and three text lines joined in one view. The lines are a
 * formatted waypoint line, the altitude, and a third line. For image waypoints the third line is
 * the photo heading, and the icon shows a thumbnail loaded by the image id. For plain waypoints it
 * is the distance from the last known device location, and the icon is hidden.
 */
package de.mirorix.adapter;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.location.LocationTracker;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXWaypoint;

import java.util.Locale;

public class GpxWaypointAdapter extends BaseFavoriteAdapter<GPXWaypoint> {

    public GpxWaypointAdapter(final Context context) {
        super(context);
    }

    @Override
    protected SnippetViewHolder<GPXWaypoint> onCreateViewHolder(final Context context, final ViewGroup parent, final int viewType) {
        return new GpxWaypointHolder(context, parent);
    }

    private class GpxWaypointHolder extends SnippetViewHolder<GPXWaypoint> {

        private ImageView iconView = (ImageView) getHolder().findView(R.id.gpxItemIcon);
        private TextView titleView = (TextView) getHolder().findView(R.id.gpxItemTitle);
        private TextView distanceView = (TextView) getHolder().findView(R.id.gpxItemDistance);

        public GpxWaypointHolder(Context context, ViewGroup parent) {
            super(R.layout.gpx_list_item, context, parent);
        }

        @Override
        public void bind(GPXWaypoint gpxWaypoint, int position) {
            String firstRow = getDataManager().getGpxWaypointFormatter().format(gpxWaypoint);

            String secondRow = getString2(R.string.Hoehe_ueber_NN__);
            // Integer.MAX_VALUE marks a missing altitude and gives the "no data" text instead of a
            // formatted value.
            if (gpxWaypoint.getAltitude() == Integer.MAX_VALUE) {
                secondRow += getString2(R.string.Keine_Angabe);
            } else {
                secondRow += getDataManager().getAltitudeFormatter().format(gpxWaypoint.getAltitude());
            }

            String thirdRow;
            // GPXImage is a GPXWaypoint subtype and is tested first. Only image waypoints show the
            // icon and a heading.
            if (gpxWaypoint instanceof GPXImage) {
                GPXImage gpxImage = (GPXImage) gpxWaypoint;
                iconView.setVisibility(View.VISIBLE);
                loadImage(gpxImage.getId(), iconView);

                thirdRow = getString2(R.string.Blickrichtung__) + " ";
                // Integer.MAX_VALUE also marks a missing heading. Otherwise a heading of 90 gives
                // "90° (" plus the direction formatter's text plus ")".
                if (gpxImage.getHeading() == Integer.MAX_VALUE)
                    thirdRow += getString2(R.string.Keine_Angabe);
                else
                    thirdRow += Integer.toString(gpxImage.getHeading())
                            + "\u00B0 (" + getDataManager().getDirectionFormatter().format(gpxImage.getHeading()) + ")";
            } else {
                iconView.setVisibility(View.GONE);
                // Only the coordinates of this Location are set and read by distanceTo; the
                // provider string is just its label.
                Location loc = new Location("POI");
                double lon = gpxWaypoint.getLongitude();
                double lat = gpxWaypoint.getLatitude();
                Location myLocation = LocationTracker.getInstance().getLastLocation();

                thirdRow = getString2(R.string.Entfernung__);
                // A longitude or latitude of exactly 0 counts as missing, as does having no
                // location fix. Android's distanceTo returns meters, which are passed to the
                // distance formatter.
                if (lon != 0 && lat != 0 && myLocation != null) {
                    loc.setLongitude(lon);
                    loc.setLatitude(lat);
                    float dist = myLocation.distanceTo(loc);
                    thirdRow += getDataManager().getDistanceFormatter().format(dist);
                } else {
                    thirdRow += getString2(R.string.Keine_Angabe);
                }
            }

            titleView.setText(gpxWaypoint.getTitle());
            // The three lines are joined with newlines into the single distance view.
            distanceView.setText(String.format(Locale.getDefault(), "%s\n%s\n%s", firstRow, secondRow, thirdRow));
        }
    }
}
