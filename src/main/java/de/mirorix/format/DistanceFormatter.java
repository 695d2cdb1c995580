package de.mirorix.format;

import android.content.Context;

import com.outdooractive.common.settings.UnitSettings;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.measurement.DistanceMode;
import com.outdooractive.measurement.DistanceStyle;
import com.outdooractive.measurement.MeasurementFormatter;
import com.outdooractive.measurement.MeasurementUnit;

import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.util.Locale;

/**
 * Wrapper around locale aware number and distance formatter.
 */
public class DistanceFormatter {
  private Context context;
  private MeasurementFormatter formatter;

  /**
   * Creates a new distance formatter.
   *
   * @param context Application context.
   * @param locale Locale to format numbers and distances with
   * @param unitSystem The measurement system to convert distances to
   */
  DistanceFormatter(Context context, Locale locale, MeasurementUnit unitSystem) {
    this.context = context;
    formatter = new MeasurementFormatter(context, locale, unitSystem);
  }

  /**
   * @param context Application context.
   * @return Distance formatter which uses the default locale.
   */
  public static DistanceFormatter create(Context context) {
    UnitSettings unitProvider = new UnitSettings(context);
    return new DistanceFormatter(context, Locale.getDefault(), unitProvider.getMeasurementUnit());
  }

  public String formatDistance(double distance) {
    return formatDistanceStyled(distance, DistanceStyle.STANDARD);
  }

  /**
   * Returns a formatted string which represents the given distance
   *
   * @param distance Distance to format
   * @param style Distance format style
   * @return Formatted string
   */
  public String formatDistanceStyled(double distance, DistanceStyle style) {
    // Scaled output with a threshold of 5.0 is handed to MeasurementFormatter; how the threshold
    // is applied is up to that class.
    return formatter.distance(distance).mode(DistanceMode.SCALED_DISTANCE).threshold(5.0).style(style).format();
  }

  /**
   * Returns a formatted routing instruction for the given distance with the next navigation step left out
   *
   * @param distance Distance to format
   * @return Formatted string
   */
  public String formatNavigationStep(double distance) {
    String navigationText = formatter.distance(distance)
      .mode(DistanceMode.SCALED_DISTANCE)
      .threshold(5.0)
      .style(DistanceStyle.AS_ROUTING_INSTRUCTION)
      .format();

    if (StringUtils.isNotEmpty(navigationText)) {
      // The routing-instruction template has a {next_navigation_step} placeholder, which is
      // removed here.
      return navigationText.replace("{next_navigation_step}", "");
    }
    // Returns null, not an empty string, when the formatter gives nothing.
    return null;
  }

  /**
   * Returns a formatted string which represents the given distance and the direction instruction to follow after it.
   * If the distance is small or will be covered within a few seconds, the "now" instruction is used instead.
   *
   * @param distance Distance to format
   * @param speed Current speed
   * @param direction Direction instruction inserted as next navigation step
   * @return Formatted string
   */
  public String formatNavigationInstruction(double distance, float speed, String direction) {
    // Rounded to 10 m, e.g. 14 m becomes 10 and 16 m becomes 20.
    long distanceLong = Math.round(distance / 10) * 10;
    String navigationText;
    // The distance is spoken unless it rounds to 10 m or less or is reached within 5 s at the
    // current speed, e.g. 40 m at 10 m/s is 4 s and gives "now". NaN or non-positive speed skips
    // the time test.
    if ((Float.isNaN(speed) | speed <= 0 || distance / speed > 5) && distanceLong > 10) {
      navigationText = formatter.distance(distance)
        .mode(DistanceMode.SCALED_DISTANCE)
        .threshold(10.0)
        .style(DistanceStyle.AS_ROUTING_INSTRUCTION)
        .format();
    } else {
      navigationText = context.getString(R.string.navigation_now_x);
    }

    if (StringUtils.isNotEmpty(navigationText)) {
      // The direction fills the placeholder in either the distance text or the "now" text.
      return navigationText.replace("{next_navigation_step}", direction);
    }
    return null;
  }
}
