/*
 * Fills the elevation-profile HTML template for a tour or POI, and writes nothing unless the item
 * has a title. With a title it parses a title and distance block first. It then adds optional
 * length, duration and ascent/descent blocks, and always ends with a profile block that carries
 * the profile thumbnail and its image id.
 */
package de.mirorix.template;

import android.content.Context;

import template.engine.html.HtmlTemplate;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.format.TimeFormatter;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.ElevationProfile;

public class ElevationProfileTemplate extends PoiHtmlBuilder<DetailedTourOrPoi> {

	public ElevationProfileTemplate(Context context) {
		super(context);
	}

	@Override
	protected String getTemplateName() {
		return "elevationProfileTemplate.html";
	}

	@Override
	protected void fillTemplate(HtmlTemplate template, DetailedTourOrPoi poi) {

		// title
		String imageId = null;
		String title = poi.getTitle();
		// All blocks sit inside this check, so a null title leaves the template with no block
		// parsed.
		if (title != null) {
			template.assign("title", title);

			// distance
			template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
			template.assign("distance", getToolkit().getDistanceFormatter().format(poi));

			template.parse("block1");

			// length
			if (poi.getLength() > 0) {
				template.assign("Strecke", getString(R.string.Strecke));
				template.assign("length", getToolkit().getLengthFormatter().format(poi.getLength()));
				template.parse("block2");
			}

			// time
			if (poi.getTime() > 0) {
				template.assign("Dauer", getString(R.string.Dauer));
				template.assign(
						"time",
						getToolkit().getTimeFormatter().format2(
								TimeFormatter.FormatStyle.HH_HOURS_MM_MINUTES, poi.getTime()));
				template.parse("block3");
			}

			// ascent + descent
			int ascent = poi.getAscent();
			int descent = poi.getDescent();
			String ascentString = getToolkit().getAltitudeFormatter().format(ascent);
			String descentString = getToolkit().getAltitudeFormatter().format(descent);

			// Both strings are formatted first and cleared only when ascent and descent are both
			// zero, so block4 is skipped for that case; with ascent 350 and descent 0, both rows
			// still show.
			if (ascent == 0 && descent == 0) {
				ascentString = null;
				descentString = null;
			}

			if (ascentString != null && descentString != null) {
				template.assign("Aufstieg", getString(R.string.Aufstieg));
				template.assign("ascent", ascentString);
				template.assign("Abstieg", getString(R.string.Abstieg));
				template.assign("descent", descentString);
				template.parse("block4");
			}

			ElevationProfile elevationProfile = poi.getElevationProfile();
			if (elevationProfile != null) {
				imageId = elevationProfile.getId();
			}
			// Without a profile id, imageElevationProfile stays unassigned and imageId becomes an
			// empty string, yet block5 is still parsed.
			if (imageId != null) {
				String imgString = renderElevationThumb(imageId);
				template.assign("imageElevationProfile", imgString);
			} else {
				imageId = "";
			}

			template.assign("imageId", imageId);

			template.assign("Profil", getString(R.string.Profil));
			template.parse("block5");
		}
	}
}
