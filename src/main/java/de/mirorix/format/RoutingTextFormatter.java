package de.mirorix.format;

import android.content.Context;

import com.outdooractive.formatting.ElevationFormatter;
import com.outdooractive.formatting.LengthFormatter;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.maps.RouteInfo;
import de.mirorix.routing.RoutingResult;

import java.util.Locale;

/**
 * Provides functions to format text for routing data.
 */
public class RoutingTextFormatter {
  private Context context;
  private ElevationFormatter elevationFormatter;
  private LengthFormatter distanceFormatter;
  private TimeFormatter durationFormatter;

  private RoutingTextFormatter(Context context) {
    this.context = context;
    this.distanceFormatter = AppServices.get(context).getLengthFormatter();
    this.elevationFormatter = AppServices.get(context).getElevationFormatter();
    this.durationFormatter = TimeFormatter.create(context);
  }

  /**
   * Factory method.
   *
   * @param context common application context
   * @return fully initialized instance
   */
  public static RoutingTextFormatter create(Context context) {
    return new RoutingTextFormatter(context);
  }

  /**
   * Ascent and descent values for given route.
   *
   * @return formatted string for ascent and descent values
   */
  public String formatAscentDescent(RoutingResult route) {
    // Uses the default locale so the number format matches the device.
    return String.format(Locale.getDefault(),
      "▲ %s ▼ %s",
      elevationFormatter.format((double) route.getAscent()),
      elevationFormatter.format((double) route.getDescent()));
  }

  /**
   * Distance and approximate duration for given route.
   *
   * @return formatted string
   */
  public String formatNextTurn(RoutingResult route) {
    // Starts with a rightwards arrow, followed by the distance and an approximate duration.
    return "\u21A6 " + formatDistance(route) + ", " + context.getString(R.string.ca_) + " " + formatDuration(route);
  }

  /**
   * Distance of given route.
   *
   * @return formatted string
   */
  public String formatDistance(RoutingResult route) {
    return distanceFormatter.format(route.getDistance());
  }

  /**
   * Distance text for map button text.
   *
   * @see #formatMapButtonLabel(RoutingResult)
   */
  public String formatShortDistance(RoutingResult route) {
    // Uses the short distance form to fit the map button label.
    return distanceFormatter.formatShort(route.getDistance());
  }

  /**
   * Duration of given route.
   *
   * @return formatted string
   */
  public String formatDuration(RoutingResult route) {
    return durationFormatter.format2(TimeFormatter.FormatStyle.HH_h_MM_min, route.getDuration());
  }

  /**
   * Waypoint text including a count of waypoints.
   *
   * @return formatted string
   */
  public String formatWaypointCount(int tourOrPoiCount) {
    return context.getString(R.string.Wegpunkte) + " (" + tourOrPoiCount + ")";
  }

  /**
   * Includes the short distance of the route.
   *
   * @return formatted string for use in map button
   */
  public String formatMapButtonLabel(RoutingResult route) {
    return context.getString(R.string.Karte) + " (" + formatShortDistance(route) + ")";
  }

  /**
   * Text prefix for route distance.
   *
   * @return formatted string for routing information
   */
  public String formatRouteDistance(RouteInfo info) {
    return context.getString(R.string.Strecke__) + " " + distanceFormatter.format(info.getDistance());
  }

  /**
   * Text prefix for estimated route duration.
   *
   * @return formatted string
   */
  public String formatRouteDuration(RouteInfo info) {
    // The duration is rounded to a whole number before formatting, while formatDuration passes the
    // route duration unrounded.
    return context.getString(R.string.Dauer__) + " " + durationFormatter.format2(TimeFormatter.FormatStyle.HH_HOURS_MM_MINUTES, Math.round(info.getDuration()));
  }
}
