/*
 * Builds the HTML detail page of a tour by running a fixed sequence of section builders against
 * one HtmlTemplate. Each builder assigns label and value placeholders, then parses a named block
 * only when the tour has data for it, so sections with no data are left out. Dotted sub-blocks
 * such as quickfacts.difficulty, title.stageIcon or mountaineering.descent are always parsed
 * before the block named by their prefix. Some builders are private to this class; the others,
 * such as comments, weather, arrival and author, come from PoiDetailTemplate.
 */
package de.mirorix.template;

import android.content.Context;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.actions.DateUtils2;
import de.mirorix.actions.FileNameUtil;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.GameSession;
import de.mirorix.deeplink.LinkActions;
import de.mirorix.format.TimeFormatter;
import de.mirorix.objects.BelayProperties;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Difficulty;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.objects.Exposition;
import de.mirorix.objects.Meta;
import de.mirorix.objects.Mountaineering;
import de.mirorix.objects.Season;
import de.mirorix.objects.TourDifficulty;
import de.mirorix.routeguidance.RouteGuidanceLauncher;

import template.engine.html.HtmlTemplate;
import com.outdooractive.framework.util.StringUtils;
import com.outdooractive.geo.Coordinate;

import java.io.File;
import java.util.ArrayList;

public class TourTemplate extends PoiDetailTemplate {
	
	public TourTemplate(Context context) {
		super(context);
		
	}
	
	@Override
	protected String getTemplateFileName() {
		return "tourTemplate.html";
	}
	
	@Override
	protected void fillTemplate(HtmlTemplate t, DetailedTourOrPoi poi) {
		// The call order fixes the order in which blocks are parsed. For example, addBasicInfo
		// parses the title.* sub-blocks before title, and addMetaInfo runs before fillAuthor.
		addBasicInfo(poi, t);
		
		addGeoGameInfo(poi, t);
		
		fillComments(poi, t);
		
		fillActions(poi, t);
		
		addShortFacts(poi, t);
		
		fillWeather(poi, t);
		
		addLongText(poi, t);
		
		addDescriptionSection(poi, t);
		
		fillArrival(poi, t);
		
		fillAvalanche(poi, t);
		
		fillProtectedAreas(poi, t);
		
		addElevationProfile(poi, t);
		
		addStageTours(poi, t);
		
		addMountaineeringInfo(poi, t);
		
		addMetaInfo(poi, t);
		
		fillAuthor(poi, t);
		
		fillConditions(poi, t);
		
		fillMediaSpace(poi, t);
	}
	

	@Override
	protected void fillActions(DetailedTourOrPoi poi, HtmlTemplate t) {
		// The base actions are filled first; the navigation block is added only when
		// RouteGuidanceLauncher reports that this tour can be navigated.
		super.fillActions(poi, t);
		if (RouteGuidanceLauncher.canNavigate(getContext(), poi)) {
			t.assign("Navigation_der_Tour_starten",
					getString(R.string.Navigation_der_Tour_starten));
			t.assign("startguidanceLink", "startguidance://".concat(poi.getId()));
			t.parse("startguidance");
		}
	}
	
	private void addBasicInfo(DetailedTourOrPoi poi, HtmlTemplate t) {
		
		// hasTitleImage ends true in every case except a local file URL whose file exists, and
		// only in that case is fillPreviewImage skipped. A remote image assigns previewImage and
		// still sets the flag.
		boolean hasTitleImage = false;
		boolean showSymbols = false;
		
		String title = poi.getTitle();
		// A linked geo game's title replaces the tour title in the heading.
		t.assign("title", poi.getGeoGame() != null ? poi.getGeoGame().getTitle() : title);
		
		fillOpenedState(poi, t);

		addStageTourInfo(poi, t);

		if (null != poi.getImageId()) {
			if (FileNameUtil.isFileUrl(poi.getImageId())) {
				final File f = new File(poi.getImageId().substring("file://"
						.length()));
				if (f.exists()) {
					t.assign("previewImageSource", poi.getImageId());
				} else {
					hasTitleImage = true;
				}
			} else {
				t.assign("previewImage", previewImageUrl(poi.getImageId()));
				hasTitleImage = true;
			}

		} else {
			hasTitleImage = true;
		}
		
		if (hasTitleImage) {
			fillPreviewImage(t);
		}
		
		fillCategoryName(poi, t);
		
		if (!poi.isPublished()) {
			t.assign("unpublished", getString(R.string.Unveroeffentlicht));
			t.parse("title.unpublished");
		}
		
		t.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
		t.assign("distance", getFormatters().getDistanceFormatter().format(poi));
	
		// offline indicator
		fillOfflineTitle(poi, t);
		
		//category indicator
		fillCategoryIcon(poi, t);
		
		//show star when pois highlighted
		t.assign("imageTopVisibility", visibilityOf(poi.isTop()));
		
		fillFavicon(poi, t);
		// The title block is parsed only after its sub-blocks: stageIcon in addStageTourInfo and
		// unpublished above.
		t.parse("title");
		// tour difficulty
		final TourDifficulty difficulty = poi.getTourDifficulty();
		// equals is called on the returned difficulty, so getTourDifficulty must not return null.
		if (!difficulty.equals(TourDifficulty.NONE)) {
			t.assign("Schwierigkeit", getString(R.string.Schwierigkeit));
			t.assign("difficulty", getString(difficulty.getNameResId()));
			t.assign("difficulty_color", difficulty.getHtmlColor());
			t.parse("quickfacts.difficulty");
			
			showSymbols = true;
		}

		//condition
		if (poi.getCondition() > 0) {
			t.assign("Kondition", getString(R.string.Kondition));
			t.assign("ratingCondition", ratingStarsHtml(poi.getCondition()));
			t.parse("quickfacts.condition");
			
			showSymbols = true;
		}
		
		//experience
		if (poi.getQualityOfExperience() > 0) {
			t.assign("Erlebnis", getString(R.string.Erlebnis));
			t.assign("ratingQualityOfExperience", ratingStarsHtml(poi.getQualityOfExperience()));
			t.parse("quickfacts.experience");
			
			showSymbols = true;
		}
		
		//landscape
		if (poi.getLandscape() > 0) {
			t.assign("Landschaft", getString(R.string.Landschaft));
			t.assign("ratingLandscape", ratingStarsHtml(poi.getLandscape()));
			t.parse("quickfacts.landscape");
			
			showSymbols = true;
		}
		
		//technique
		if (poi.getTechnique() > 0) {
			t.assign("Technik", getString(R.string.Technik));
			t.assign("ratingTechnique", ratingStarsHtml(poi.getTechnique()));
			t.parse("quickfacts.technique");
			
			showSymbols = true;
		}
		if (showSymbols) {
			t.parse("quickfacts");
		}

		//short text
		if (poi.getShortText() != null) {
			t.assign("shorttext", poi.getShortText());
			t.parse("shorttext");
		}
	}
	
	/**
	 * Adds the stage tour info.
	 */
	protected void addStageTourInfo(DetailedTourOrPoi poi, HtmlTemplate t) {
		// A stage tour takes precedence over a stage tour part. Both fill the same placeholder and
		// block, only with different labels.
		if (poi.isStageTour()) {
			t.assign("Etappentour", getString(R.string.Etappentour));
			t.parse("title.stageIcon");
		} else if (poi.isStageTourPart()) {
			t.assign("Etappentour", getString(R.string.Etappe));
			t.parse("title.stageIcon");
		}
	}

	private void addGeoGameInfo(DetailedTourOrPoi poi, HtmlTemplate t) {
		// Both conditions are required: geogaming must be enabled in the configuration and the
		// tour must have a geo game id.
		if (AppConfig2.isGeogamingEnabled()
				&& poi.getGeoGameId() != null) {
			String geoGameId = poi.getGeoGameId();
			// The returned session is dereferenced without a check, so AppSettings must return a
			// session for any id that reaches this point.
			GameSession game = AppSettings.getGeoGame(geoGameId);

			String linkColor = "#4682B4"; //first time enter
			// btnColor holds a string resource id that is resolved into the button label further
			// down. A game that is neither running nor solved keeps this first-time label and the
			// default link color.
			int btnColor = R.string.Jetzt_am_Quiz_teilnehmen;

			if (game.isRunning()) {
				btnColor = R.string.Quiz_fortsetzen; 
			} else if (game.isSolved()) {
				// For a solved game, the label depends on whether a geogame email is configured,
				// and only in that case does the link color change.
				if (AppConfig2.hasGeogameEmail()) {
					btnColor = R.string.Zum_Gewinnspiel;
					linkColor = "green";
				} else {
					btnColor = R.string.Nochmal_spielen;
				}
				
				String solution = game.getSolution();
				// The solution block appears only for a solved game whose solution is non-empty.
				if (StringUtils.isNotEmpty(solution)) {
					String solutionText = getString(R.string.Geschafft_) + " " + getString(R.string.Die_vollstaendige_Loesung_lautet);
					t.assign("Loesung_Quiz", solutionText);

					t.assign("geogame_solution", solution);
					t.parse("geogame.solution");
				}
			}

			t.assign("Start_Quiz", getString(btnColor));

			t.assign("geogame_link_color", linkColor);
			t.assign("startgeogameLink", LinkActions
					.geoGameStartUrl(poi));
			t.parse("geogame");
		}
	}

	private void addShortFacts(DetailedTourOrPoi poi, HtmlTemplate t) {
		t.assign("Kurzinfos", getString(R.string.Kurzinfos));
		
		//length
		if (poi.getLength() > 0) {
			t.assign("Strecke", getString(R.string.Strecke));
			t.assign("shortfactsLength", getFormatters().getLengthFormatter().format(
					poi.getLength()));
			t.parse("length");
		}
		
		//duration
		if (poi.getTime() > 0) {
			t.assign("Dauer", getString(R.string.Dauer));
			t.assign("shortfactsTime", getFormatters().getTimeFormatter().format2(
					TimeFormatter.FormatStyle.HH_HOURS_MM_MINUTES,
					poi.getTime()));
			t.parse("time");
		}
		
		//elevation gain / descent
		final int ascent = poi.getAscent();
		final int descent = poi.getDescent();
		
		// Ascent and descent share one block, shown when either is positive. For example, ascent 0
		// with descent 350 still shows both values, the ascent formatted as 0.
		if (ascent > 0 || descent > 0) {
			t.assign("Aufstieg", getString(R.string.Aufstieg));
			t.assign("Abstieg", getString(R.string.Abstieg));
			t.assign("shortfactsAscent", getFormatters().getAltitudeFormatter().format(ascent));
			t.assign("shortfactsDescent", getFormatters().getAltitudeFormatter().format(descent));
			t.parse("ascentAndDescent");
		}
		
		//lowest / highest point
		final double minAltitude = poi.getMinAltitude();
		final double maxAltitude = poi.getMaxAltitude();
		
		// Both altitudes must be non-zero. For example, min 0 with max 1200 hides the block
		// entirely.
		if ((minAltitude != 0) && (maxAltitude != 0)) {
			t.assign("Niedrigster_Punkt", getString(R.string.Niedrigster_Punkt));
			t.assign("Hoechster_Punkt", getString(R.string.Hoechster_Punkt));
			t.assign("shortfactsLowestPoint", getFormatters().getAltitudeFormatter().format(minAltitude));
			t.assign("shortfactsHighestPoint", getFormatters().getAltitudeFormatter().format(maxAltitude));
			t.parse("lowestHighest");
		}
	}

	private void addLongText(DetailedTourOrPoi poi, HtmlTemplate t) {
		String content = poi.getLongText();
		// isNotEmpty rejects both null and empty text, whereas the other text fields below are
		// only checked for null.
		if (StringUtils.isNotEmpty(content)) {
			t.assign("Die_Tour", getString(R.string.Die_Tour));
			t.assign("longtext", content);
			
			t.parse("longtext");
		}
	}
	
	private void addDescriptionSection(DetailedTourOrPoi poi, HtmlTemplate t) {
		t.assign("Beschreibung", getString(R.string.Beschreibung));
		fillSubCategories(poi, t);
		
		//directions
		String directions = poi.getDirections();
		if (directions != null) {
			t.assign("Wegbeschreibung", getString(R.string.Wegbeschreibung));
			t.assign("directions", directions);
			t.parse("directions");
		}
		
		//tip
		String tip = poi.getTip();
		if (tip != null) {
			t.assign("Tipp", getString(R.string.Tipp));
			t.assign("tip", tip);
			t.parse("tip");
		}
		
		//properties
		fillProperties(poi, t);
		
		//season
		if (poi.getSeason() != null && poi.getSeason().hasValue()) {
			t.assign("Beste_Jahreszeit", getString(R.string.Beste_Jahreszeit));
			final Season season = poi.getSeason();
			// Each month 1 to 12 gets its own season_N placeholder. For example, if hasSeason(3)
			// is true, season_3 receives a selected class with the highlight color; other months
			// get an empty string.
			for (int i = 1; i <= 12; i++) {
				String value = "";
				if (season.hasSeason(i)) {
					value = "class=\"selected\" style=\"background-color: "
							+ getHighlightColor() + ";\"";
				}
				t.assign("season_" + i, value);
			}
			fillMonthNames(t);
			t.parse("bestSeason");
		}
		
		//starting point
		String startingPoint = poi.getStartingPoint();
		if (startingPoint != null) {
			t.assign("Startpunkt", getString(R.string.Startpunkt));
			t.assign("startingPoint", startingPoint);
			t.parse("startingPoint");
		}
		
		//destination
		String destination = poi.getDestination();
		if (destination != null) {
			t.assign("Zielpunkt", getString(R.string.Zielpunkt));
			t.assign("destination", destination);
			t.parse("destination");
		}
		
		//additional information
		String additionalInformation = poi.getAdditionalInformation();
		if (additionalInformation != null) {
			t.assign("Zusaetzliche_Informationen", getString(R.string.Zusaetzliche_Informationen));
			t.assign("additionalInformation", additionalInformation);
			t.parse("additionalInformation");
		}
		
		//difficulties
		if (poi.hasNonTechniqueDifficulties()) {
			t.assign("Schwierigkeit", getString(R.string.Schwierigkeit));
			ArrayList<Difficulty> diffs = poi.getDifficulties();
			String text = "";
			// Every entry returned by getDifficulties is joined into HTML lines of the form "-
			// type: value<br />".
			for (int i = 0; i < diffs.size(); i++) {
				text += "- " + diffs.get(i).getType() + ": ";
				text += diffs.get(i).getValue() + "<br />";
			}
			t.assign("difficulties", text);
			t.parse("difficulties");
		}
		
		//equipment
		String equipment = poi.getEquipment();
		if (equipment != null) {
			t.assign("Ausruestung", getString(R.string.Ausruestung));
			t.assign("equipment", equipment);
			t.parse("equipment");
		}
		
		//safety guidelines
		String safetyGuidelines = poi.getSafetyGuidelines();
		if (safetyGuidelines != null) {
			t.assign("Sicherheitshinweise",
					getString(R.string.Sicherheitshinweise));
			t.assign("safetyGuidelines", safetyGuidelines);
			t.parse("safetyGuidelines");
		}
		
		//coordinates
		if (poi.getLatitude() != 0 && poi.getLongitude() != 0) {
			Coordinate coordinate = getFormatters().getCoordinateFormatter().toCoordinate(poi.getLatitude(),
					poi.getLongitude());
			t.assign("WGS84coordinate", coordinate.convert(
					Coordinate.Format.DECIMAL).asString());
			t.assign("UTMcoordinate", coordinate.convert(
					Coordinate.Format.UTM).asString());
			t.assign("Startpunktkoordinaten",
					getString(R.string.Startpunktkoordinaten));
			t.parse("startingPointCoordinates");
		}
	}
	
	private void addElevationProfile(DetailedTourOrPoi poi, HtmlTemplate t) {
		final ElevationProfile elevationProfile = poi.getElevationProfile();
		// The profile id serves both as the image source and as the fullscreen link target. The
		// fullscreenLink sub-block is parsed before its parent.
		if (elevationProfile != null && elevationProfile.getId() != null) {
			final String url = elevationProfile.getId();
			t.assign("elevationImage", elevationImageUrl(url));
			t.assign("elevationFullscreenLink", LinkActions.fullscreenUrl(url, poi.getTitle()));
			t.assign("Hoehenprofil", getString(R.string.Hoehenprofil));
			t.parse("elevationProfile.fullscreenLink");
			t.parse("elevationProfile");
		}
	}
	
	private void addStageTours(DetailedTourOrPoi poi, HtmlTemplate t) {
		// The label depends on the tour: a stage tour lists its stages, while a stage part lists
		// its parent tour. The count is the list size as a decimal string.
		if (poi.getStageTours() != null && poi.getStageTours().size() > 0) {
			t.assign("stageTours", conditionsHtml(poi.getStageTours()));
			t.assign("Etappen", poi.isStageTour() ? getString(R.string.Etappen) : getString(R.string.Etappentour));
			t.assign("stageToursCount",
					Integer.toString(poi.getStageTours().size()));
			t.parse("stageTours");
		}
	}
	
	private void addMountaineeringInfo(DetailedTourOrPoi poi, HtmlTemplate t) {
		// Each item below is parsed as a mountaineering.* sub-block only if present. The
		// mountaineering wrapper is parsed at the end whenever hasMountaineering is true, even if
		// no item matched.
		if (poi.hasMountaineering()) {
			final Mountaineering mg = poi.getMountaineering();
			t.assign("Am_Berg", getString(R.string.Am_Berg));
			// exposition
			final Exposition exposition = mg.getExposition();
			if (exposition != null) {
				t.assign("Exposition", getString(R.string.Exposition));
				t.assign("Ausrichtung_Tour", getString(R.string.Die_Ausrichtung_der_Tour_ist_in_schwarz_dargestellt_));
				t.assign("Exposition_Beschreibung", getString(R.string.Exposition_Beschreibung));
				t.assign("exposition", exposition.getImageDescription());
				t.parse("mountaineering."
						+ "exposition");
			}
			
			//risk potential
			final String pot = mg.getRiskPotentialNumber();
			if (pot != null) {
				t.assign("Gefahrenpotential", getString(R.string.Gefahrenpotential));
				t.assign("Gefahrenpotential_Teil1", getString(R.string.Gefahrenpotential_Beschreibung_Teil1));
				t.assign("Gefahrenpotential_Teil2", getString(R.string.Gefahrenpotential_Beschreibung_Teil2));
				t.assign("riskPotentialNumber", pot);
				t.parse("mountaineering."
						+ "riskPotential");
			}
			
			//wall height
			if (mg.getWallHeight() > 0) {
				t.assign("Wandhoehe", getString(R.string.Wandhoehe));
				t.assign("wallHeight", getFormatters().getAltitudeFormatter().format(mg.getWallHeight()));
				t.parse("mountaineering."
						+ "wallHeight");
			}
			
			//rope length
			if (mg.getRopelength() != null) {
				t.assign("Seillaenge", getString(R.string.Seillaenge));
				t.assign("ropelength", mg.getRopelength());
				t.parse("mountaineering."
						+ "ropelength");
			}
			
			//long extenders
			if (mg.getLongExtender() != null) {
				t.assign("Anzahl_Expressschlingen", getString(R.string.Anzahl_Expressschlingen));
				t.assign("longExtender", mg.getLongExtender());
				t.parse("mountaineering."
						+ "longExtender");
			}
			
			//belay station
			final BelayProperties belayPoiProperties = mg.getBelayStationProperties();
			if (belayPoiProperties != null && belayPoiProperties.hasValue()) {
				t.assign("Standplaetze", getString(R.string.Standplaetze));
				t.assign("belayStation",
						belayPoiProperties.getPropertyString(getContext()));
				t.parse("mountaineering."
						+ "belayStation");
			}

			//intermediate belay
			final BelayProperties intermediatePoiProperties = mg.getIntermediateBelayProperties();
			if (intermediatePoiProperties != null && intermediatePoiProperties.hasValue()) {
				t.assign("Zwischensicherung", getString(R.string.Zwischensicherung));
				t.assign("intermediateBelay",
						intermediatePoiProperties.getPropertyString(getContext()));
				t.parse("mountaineering."
						+ "intermediateBelay");
			}
			
			//way in
			if (mg.getJoinPointDuration() > 0 && mg.getJoinPointMeter() > 0) {
				t.assign("Zustieg",
						getString(R.string.Zustieg));
				t.assign("Hoehenmeter", getString(R.string.Hoehenmeter));
				t.assign("Dauer", getString(R.string.Dauer));
				t.assign("joinPointMeter", getFormatters().getAltitudeFormatter().format(
						mg.getJoinPointMeter()));
				t.assign("joinPointDuration", getFormatters().getTimeFormatter().format2(
						TimeFormatter.FormatStyle.HH_HOURS_MM_MINUTES,
						mg.getJoinPointDuration()));
				t.parse("mountaineering."
						+ "joinPoint");
			}
			
			//climbing length
			if (mg.getClimbingLengthDuration() > 0 && mg.getClimbingLengthMeter() > 0) {
				t.assign("Kletterlaenge", getString(R.string.Kletterlaenge));
				t.assign("Meter", getString(R.string.Meter));
				t.assign("Dauer", getString(R.string.Dauer));
				t.assign("climbingLengthMeter", getFormatters().getAltitudeFormatter().format(mg.getClimbingLengthMeter()));
				t.assign("climbingLengthDuration", getFormatters().getTimeFormatter().format2(
						TimeFormatter.FormatStyle.HH_HOURS_MM_MINUTES,
						mg.getClimbingLengthDuration()));
				t.parse("mountaineering." + "climbingLength");
			}
			
			//descent
			if (mg.getDescentDuration() > 0 && mg.getDescentMeter() > 0) {
				t.assign("Abstieg", getString(R.string.Abstieg));
				t.assign("Hoehenmeter", getString(R.string.Hoehenmeter));
				t.assign("Dauer", getString(R.string.Dauer));
				t.assign("descentMeter", getFormatters().getAltitudeFormatter().format(mg.getDescentMeter()));
				t.assign("descentDuration", getFormatters().getTimeFormatter().format2(
						TimeFormatter.FormatStyle.HH_HOURS_MM_MINUTES,
						mg.getDescentDuration()));
				t.parse("mountaineering." + "descent");
			}
			
			//inspection day
			if (mg.getDayOfInspection() != null) {
				t.assign("Tag_der_Begehung", getString(R.string.Tag_der_Begehung));
				t.assign("dayOfInspection", DateUtils2.formatCalendar(mg.getDayOfInspection()));
				t.parse("mountaineering."
						+ "dayOfInspection");
			}
			
			//first ascent
			if (mg.getFirstAscent() != null) {
				t.assign("Erstbegehung", getString(R.string.Erstbegehung));
				t.assign("firstAscent", mg.getFirstAscent());
				t.parse("mountaineering."
						+ "firstAscent");
			}
			
			//maintained by
			if (mg.getCreatorMaintainer() != null) {
				t.assign("Erbauer_Unterhalt_durch", getString(R.string.Erbauer_Unterhalt_durch));
				t.assign("creatorMaintainer", mg.getCreatorMaintainer());
				t.parse("mountaineering."
						+ "creatorMaintainer");
			}
			
			t.parse("mountaineering");
		}
	}
	
	private void addMetaInfo(DetailedTourOrPoi poi, HtmlTemplate t) {
		final Meta meta = poi.getMeta();
		// The last-modified line needs the meta, its date and the date string to all be non-null.
		// It is parsed as a sub-block of author.
		if (meta != null && meta.getDate() != null) {
			final String lastModified = meta.getDate().getLastModified();
			if (lastModified != null) {
				t.assign("Zuletzt_geaendert",
						getString(R.string.Zuletzt_geaendert));
				t.assign("am", getString(R.string.am));
				t.assign("lastModified", DateUtils2.toGermanDate(lastModified));
				t.parse("author." + "lastModified");
			}
		}
	}
	
	/**
	 * Writes one filled image per rating point, then outline images up to six in total. For
	 * example, rating 4 gives four filled and two outline images; a rating above six gives only
	 * filled images.
	 */
	private String ratingStarsHtml(int rating) {
		final StringBuilder ratingHtml = new StringBuilder();
		
		for (int i = 0; i < rating; i++) {
			ratingHtml.append("<img src=\"file:///android_asset/bewertung_grau.png\""
					+ " class=\"bewertung\" />");
		}
		
		for (int i = rating; i < 6; i++) {
			ratingHtml.append("<img src=\"file:///android_asset/bewertung_rahmen.png\""
					+ " class=\"bewertung\" />");
		}
		
		return ratingHtml.toString();
	}

}
