/*
 * Supplies marker info-window views for Google Maps: getInfoWindow chooses between the map's
 * default frame and a blank view, and the getInfoContents variants fill one shared layout with the
 * marker's title and snippet. Because that layout is reused, each call overwrites what the
 * previous marker showed.
 */
package de.mirorix.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import de.mirorix.alpregio.AmmergauerAlpen.R;

/**
 * Provides the views for marker info windows on the routing map.
 */
public class RoutingInfoWindow {

	private View emptyView;

	private LinearLayout infoView;

	private TextView titleView;

	private TextView snippetView;

	private ImageView deleteButton;

	public RoutingInfoWindow(Context context) {

		LayoutInflater inflater = LayoutInflater.from(context);
		this.emptyView = inflater.inflate(R.layout.empty_view, null);
		this.infoView = (LinearLayout) inflater.inflate(R.layout.gmap_routing_infowindow, null);
		this.titleView = (TextView) infoView.findViewById(R.id.routingInfoWindowTitle);
		this.snippetView = (TextView) infoView.findViewById(R.id.routingInfoWindowDescription);
		this.deleteButton = (ImageView) infoView.findViewById(R.id.routingInfoWindowDelete);
	}

	public View getInfoWindow(Marker marker) {

		// Returning null tells the map to draw its default frame and then ask for contents;
		// markers with a null or empty title get the blank view instead.
		if (marker.getTitle() != null && !marker.getTitle().equals("")) {
			return null;
		} else {
			return emptyView;
		}
	}

	public View getInfoContents(Marker marker) {

		return this.fillWindow(marker, View.GONE);
	}

	public View getInfoContentsForTitle(Marker marker) {

		int visibility = View.VISIBLE;
		// The title must be non-empty here; a leading space hides the delete button.
		if (marker.getTitle().charAt(0) == ' ') {
			visibility = View.GONE;
		}

		return this.fillWindow(marker, visibility);
	}

	private View fillWindow(Marker marker, int deleteButtonVisibility) {

		this.titleView.setText(marker.getTitle());
		this.snippetView.setText(marker.getSnippet());
		this.deleteButton.setVisibility(deleteButtonVisibility);

		return this.infoView;
	}
}
