/*
 * Renders the statistics of a recorded GPX track into an HTML template, then starts a background
 * statistics task once the page has loaded. fillTemplate casts the item to a GPX track, stores it
 * in a field, and fills the title, distance, recording and moving times, speeds and altitude
 * figures through the shared formatters; it adds optional blocks for the timestamp and the
 * elevation profile. onPageFinished reads that stored track, so it starts a TrackStatisticsTask
 * only after fillTemplate has run at least once on this instance.
 */
package de.mirorix.template;

import android.content.Context;
import android.webkit.WebView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.format.TimeFormatter;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GPXTrack;

import template.engine.html.HtmlTemplate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GpxTrackStatisticTemplate extends DetailPresenter<DetailedTourOrPoi> {

	/**
	 * Written by fillTemplate and read by onPageFinished. It stays null until an item has been
	 * filled, and while it is null no statistics task is started.
	 */
	private GPXTrack track;

	private final boolean showElevation;

	public GpxTrackStatisticTemplate(Context context) {
		// The single-argument form enables the elevation profile block.
		this(context, true);
	}

	public GpxTrackStatisticTemplate(Context context, boolean showElevation) {
		super(context);
		this.showElevation = showElevation;
	}

	@Override
	protected boolean isSupported(DetailedTourOrPoi poi) {
		// Only GPX tracks are accepted; the cast in fillTemplate relies on nothing else being
		// passed in.
		return poi instanceof GPXTrack;
	}

	@Override
	protected String getTemplateFileName() {
		return "gpxTrackStatisticTemplate.html";
	}


	@Override
	protected void fillTemplate(HtmlTemplate t, DetailedTourOrPoi poi) {
		// The track is stored before the title check, so a track without a title still starts the
		// statistics task after the page loads, even though nothing is assigned to the template.
		track = (GPXTrack) poi;
		String title = poi.getTitle();
		if (title == null) {
			return;
		}

		t.assign("title", title);
		t.assign("distance", getFormatters().getDistanceFormatter().format(poi));
		t.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));

		t.assign("Allgemein", getString(R.string.Allgemein));
		t.assign("Zeit_insgesamt", getString(R.string.Zeit_insgesamt));
		t.assign("Zeit_in_Bewegung", getString(R.string.Zeit_in_Bewegung));
		t.assign("Strecke", getString(R.string.Strecke));
		t.assign("Gesamtgeschwindigkeit", getString(R.string.Gesamtgeschwindigkeit));
		t.assign("Geschwindigkeit", getString(R.string.Geschwindigkeit));
		t.assign("Geschwindigkeit_in_Bewegung", getString(R.string.Geschwindigkeit_in_Bewegung));
		t.assign("Zeit_pro_Strecke", getString(R.string.Zeit_pro_Strecke));
		t.assign("Strecke_pro_Zeit", getString(R.string.Strecke_pro_Zeit));
		t.assign("Geschwindigkeit_max_", getString(R.string.Geschwindigkeit_max_));

		// A timestamp of 0 is treated as absent; in that case the lastModified block is never
		// parsed. Any other value is formatted in the default locale and time zone.
		long date = track.getGpsTimestampInMillis();
		if (date != 0L) {
			t.assign("lastModified", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date(date)));
			t.assign("Letzte_Aenderung", getString(R.string.Letzte_Aenderung));
			t.parse("lastModifiedBlock");
		}

		// Recording time and movement time are both passed to formatSeconds in the same
		// hours-minutes-seconds style.
		t.assign("time", getFormatters().getTimeFormatter().formatSeconds(TimeFormatter.FormatStyle.HH_MM_SS_h_m_s,
				track.getRecordingTime()));
		t.assign("timeOnMove", getFormatters().getTimeFormatter().formatSeconds(TimeFormatter.FormatStyle.HH_MM_SS_h_m_s,
				track.getMovementTime()));
		t.assign("length", getFormatters().getLengthFormatter().format(poi.getLength()));
		// Total average speed and moving average speed are each shown three ways: as a speed, as
		// time per length, and as length per time.
		t.assign("speed", getFormatters().getSpeedFormatter().format(track.getTotalAverageSpeed()));
		t.assign("timePerLength",
				getFormatters().getSpeedFormatter().formatTimePerLength(track.getTotalAverageSpeed()));
		t.assign("lengthPerTime",
				getFormatters().getSpeedFormatter().formatLengthPerTime(track.getTotalAverageSpeed()));
		t.assign("speedOnMove", getFormatters().getSpeedFormatter().format(track.getAverageSpeed()));
		t.assign("timePerLengthOnMove", getFormatters().getSpeedFormatter()
				.formatTimePerLength(track.getAverageSpeed()));
		t.assign("lengthPerTimeOnMove", getFormatters().getSpeedFormatter()
				.formatLengthPerTime(track.getAverageSpeed()));
		t.assign("maxSpeed", getFormatters().getSpeedFormatter().format(track.getMaxSpeed()));

		t.assign("Hoehe", getString(R.string.Hoehe));
		t.assign("Min_Hoehe", getString(R.string.Min_Hoehe));
		t.assign("Max_Hoehe", getString(R.string.Max_Hoehe));
		t.assign("Aufstieg", getString(R.string.Aufstieg));
		t.assign("Abstieg", getString(R.string.Abstieg));
		t.assign("minHeight", getFormatters().getAltitudeFormatter()
				.format(track.getMinAltitude()));
		t.assign("maxHeight", getFormatters().getAltitudeFormatter()
				.format(track.getMaxAltitude()));
		t.assign("ascent", getFormatters().getAltitudeFormatter().format(track.getAscent()));
		t.assign("descent", getFormatters().getAltitudeFormatter().format(track.getDescent()));

		// The profile block needs both the constructor flag and track geometry; if either is
		// missing, no elevation section appears.
		if (showElevation && poi.hasGeometry()) {
			t.parse("elevationProfile");
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (track != null) {
			// Starts the task with the track from the most recent fillTemplate call, passing an
			// empty argument array.
			new TrackStatisticsTask(view, track).start(new Void[0]);
		}
	}
}
