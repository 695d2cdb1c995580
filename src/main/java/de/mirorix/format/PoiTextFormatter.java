package de.mirorix.format;

import android.content.Context;
import android.location.Location;
import android.text.format.DateUtils;

import com.outdooractive.formatting.ElevationFormatter;
import com.outdooractive.formatting.LengthFormatter;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.framework.text.TextFormatter;
import com.outdooractive.strings.QuantityString;

import de.mirorix.actions.DateParser;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.location.DistanceCalculator;
import de.mirorix.location.LocationTracker;
import de.mirorix.objects.NextDate;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourDifficulty;
import de.mirorix.objects.TourOrPoi;

import java.util.Calendar;

/**
 * Provides functions to format text for tour and POI items.
 */
public class PoiTextFormatter {
  private Context context;
  private ElevationFormatter elevationFormatter;
  private LengthFormatter distanceFormatter;
  private TimeFormatter durationFormatter;

  /**
   * @see #create(Context)
   */
  private PoiTextFormatter(Context context) {
    this.context = context;
    this.distanceFormatter = AppServices.get(context).getLengthFormatter();
    this.elevationFormatter = AppServices.get(context).getElevationFormatter();
    this.durationFormatter = TimeFormatter.create(context);
  }

  /**
   * Factory method.
   *
   * @param context common app context
   * @return new PoiTextFormatter instance
   */
  public static PoiTextFormatter create(Context context) {
    return new PoiTextFormatter(context);
  }

  /**
   * Short description for a POI or tour.
   * Contains distance | duration | difficulty and ascent/descent for a tour.
   * Otherwise contains location and next date information for events.
   *
   * @return Short summary for POI or tour
   */
  public String summaryLine(TourOrPoi tourOrPoi, String separator) {
    // Parts are joined with " | " only when something precedes them, so missing values leave no
    // leading separator.
    String summary = "";
    if (tourOrPoi.isTour()) {
      if (tourOrPoi.getLength() > 0) {
        summary += distanceFormatter.format(tourOrPoi.getLength());
      }

      if (tourOrPoi.getTime() > 0) {
        if (StringUtils.isNotEmpty(summary)) {
          summary += " | ";
        }
        summary += durationFormatter.format2(TimeFormatter.FormatStyle.HH_MM_h, (double) tourOrPoi.getTime());
      }

      TourDifficulty difficulty = tourOrPoi.getTourDifficulty();
      if (!difficulty.equals(TourDifficulty.NONE)) {
        if (StringUtils.isNotEmpty(summary)) {
          summary += " | ";
        }
        summary += context.getString(difficulty.getNameResId());
      }

      // Ascent and descent are both shown when either is non-zero, e.g. "▲ 500 m | ▼ 0 m".
      if (tourOrPoi.getAscent() > 0 || tourOrPoi.getDescent() > 0) {
        String heightDifference =
          "▲ " + elevationFormatter.format((double) tourOrPoi.getAscent()) +
            " | ▼ " + elevationFormatter.format((double) tourOrPoi.getDescent());
        if (StringUtils.isNotEmpty(summary)) {
          // The caller's separator sits only before the elevation part; fullDescription passes
          // "\n" to put it on its own line.
          summary += separator;
        }
        summary += heightDifference;
      }
    } else if (tourOrPoi.is(OoiType.EVENT)) {
      String location = locationText(tourOrPoi);

      if (StringUtils.isNotEmpty(location)) {
        summary += location;
      }

      if (tourOrPoi.hasNextDates()) {
        if (StringUtils.isNotEmpty(summary)) {
          summary += "\n";
        }
        // The date text is passed through the styled text converter and then turned back into
        // plain text.
        summary += TextFormatter.toStyledText(nextDateText(tourOrPoi)).toString();

        String extraDates = extraDatesText(tourOrPoi);
        if (StringUtils.isNotEmpty(extraDates)) {
          summary += "\n" + extraDates;
        }
      }
    }

    return summary;
  }

  /**
   * Full description for a POI or tour.
   * Contains summary with additional information about
   * the distance, its published state
   * and whether the object is saved offline.
   *
   * @return Full description for point of interest or tour.
   */
  public String fullDescription(TourOrPoi tourOrPoi, boolean isOfflineReady) {
    String description = summaryLine(tourOrPoi, "\n");

    if (tourOrPoi.isPublished()) {
      String distance = distanceText(tourOrPoi);
      if (distance != null) {
        if (StringUtils.isNotEmpty(description)) {
          description += "\n";
        }
        description += context.getString(R.string.Entfernung__) + distance;
      }

      // "Published" is shown only for the user's own tour that has a server copy, meaning no local
      // id.
      if (AppConfig2.hasCommunity() && AppSettings.getInstance().isLoggedIn() && tourOrPoi.isOwnTour() && !tourOrPoi.hasLocalId()) {
        description += "\n" + context.getString(R.string.Veroeffentlicht);
      }
    } else if (AppConfig2.hasCommunity() && AppSettings.getInstance().isLoggedIn()) {
      description += "\n" + context.getString(R.string.Unveroeffentlicht);
    }

    if (isOfflineReady && tourOrPoi.isSavedOffline()) {
      description += "\n" + context.getString(R.string.Offline_gespeichert);
    }
    return description;
  }

  /**
   * Distance to the current user location. If no user location is available this returns a "not specified" text.
   *
   * @param tourOrPoi object to get distance to
   * @return a formatted string including the distance.
   */
  public String userDistanceText(TourOrPoi tourOrPoi) {
    Location poiLocation = null;
    if (tourOrPoi.hasGeolocation()) {
      poiLocation = new Location("POI");
      poiLocation.setLatitude(tourOrPoi.getLatitude());
      poiLocation.setLongitude(tourOrPoi.getLongitude());
    }
    Location currentLocation = LocationTracker.getInstance().getLastLocation();
    String distance;
    // Either location missing gives the "not specified" text instead of a distance.
    if ((currentLocation != null) && (poiLocation != null)) {
      distance = distanceFormatter.format(currentLocation.distanceTo(poiLocation));
    } else {
      distance = context.getString(R.string.Keine_Angabe);
    }

    return distance;
  }

  /**
   * Approximate distance to a tour or poi.
   *
   * @see DistanceCalculator
   */
  public String distanceText(TourOrPoi tourOrPoi) {
    float distance = DistanceCalculator.approximateDistance(tourOrPoi);
    String text;
    // Float.MAX_VALUE from the calculator means no distance could be found.
    if (distance == Float.MAX_VALUE) {
      text = context.getString(R.string.k_A_);
    } else {
      text = distanceFormatter.format(distance);
    }
    return text;
  }

  /**
   * Date and time of the next upcoming event.
   *
   * @return formatted string
   */
  public String nextDateText(TourOrPoi tourOrPoi) {
    NextDate nextDate = tourOrPoi.hasNextDates() ? tourOrPoi.getNextDates().get(0) : null;
    return dateRangeText(nextDate);
  }

  /**
   * Formatted date and time information for the next event.
   * Adds date and time values if available.
   */
  public String dateRangeText(NextDate nextDate) {
    String nextDateText = "";
    if (nextDate != null && StringUtils.isNotEmpty(nextDate.getTimeFrom()) && StringUtils.isNotEmpty(nextDate.getTimeTo())) {
      long nextDateTimeFrom = DateParser.parseToMillis(nextDate.getTimeFrom());
      long nextDateTimeTo = DateParser.parseToMillis(nextDate.getTimeTo());
      // A parse result of 0 is treated as a failure, leaving the text empty.
      if ((nextDateTimeFrom != 0) && (nextDateTimeTo != 0)) {
        Calendar start = (Calendar) Calendar.getInstance().clone();
        start.setTimeInMillis(nextDateTimeFrom);

        int startHourOfDay = start.get(Calendar.HOUR_OF_DAY);
        int startMinute = start.get(Calendar.MINUTE);

        Calendar end = (Calendar) Calendar.getInstance().clone();
        end.setTimeInMillis(nextDateTimeTo);

        int endHourOfDay = end.get(Calendar.HOUR_OF_DAY);
        int endMinute = end.get(Calendar.MINUTE);

        // A positive range from midnight to midnight or to 23:59 counts as all-day and is shown
        // without times.
        if ((nextDateTimeTo - nextDateTimeFrom) > 0 &&
          (startHourOfDay == 0) &&
          (startMinute == 0) &&
          (((endHourOfDay == 0) && (endMinute == 0)) ||
            ((endHourOfDay == 23) && (endMinute == 59)))) {
          nextDateText = DateUtils.formatDateRange(context, nextDateTimeFrom, nextDateTimeTo, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE);
        } else {
          nextDateText = DateUtils.formatDateRange(context, nextDateTimeFrom, nextDateTimeTo, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        }
      }
    }
    return nextDateText;
  }

  /**
   * Information about further events.
   * Returns an empty string if there is only one next date entry.
   *
   * @return formatted string
   */
  public String extraDatesText(TourOrPoi tourOrPoi) {
    String lessDatesText = "";
    if (tourOrPoi.hasNextDates() && (tourOrPoi.getNextDates().size() > 1)) {
      // The first date is already shown, so only the others are counted, e.g. 4 dates give "3".
      int lessDates = tourOrPoi.getNextDates().size() - 1;
      lessDatesText = QuantityString.of(context, R.plurals.next_dates_quantity, lessDates).argument(Integer.toString(lessDates)).build();
    }
    return lessDatesText;
  }

  /**
   * Uses the location text, falling back to the address town, then to an empty string.
   */
  public String locationText(TourOrPoi tourOrPoi) {
    return StringUtils.isNotEmpty(tourOrPoi.getLocation()) ? tourOrPoi.getLocation()
      : (tourOrPoi.getLocationAddress() != null) && StringUtils.isNotEmpty(tourOrPoi.getLocationAddress().getTown()) ? tourOrPoi.getLocationAddress().getTown()
      : "";
  }
}
