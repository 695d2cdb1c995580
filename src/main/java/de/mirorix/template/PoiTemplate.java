/*
 * Builds the POI detail page by filling named blocks of poiTemplate.html from a DetailedTourOrPoi.
 * fillTemplate runs a fixed sequence of section writers: some are private here, and the rest are
 * inherited from the base classes. Each writer assigns its variables and parses its block only
 * when the data for that section exists. Sub-blocks such as address.phone are parsed before their
 * wrapping block, and a wrapper is parsed only when at least one child was. The tagCategories map
 * is built once in the constructor and read by the mountain hut section to group hut property tags
 * under German section headings.
 */
package de.mirorix.template;

import android.content.Context;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.CategoryApi;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.AppSettings;
import de.mirorix.application.GameSession;
import de.mirorix.deeplink.LinkActions;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.Link;
import de.mirorix.objects.Links;
import de.mirorix.objects.Lodging;
import de.mirorix.objects.MountainHut;
import de.mirorix.objects.Property;
import de.mirorix.objects.TreeType;
import de.mirorix.actions.DebugLog;
import de.mirorix.actions.TextUtils2;
import template.engine.html.HtmlTemplate;
import com.outdooractive.framework.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PoiTemplate extends PoiDetailTemplate {

	/**
	 * Maps a property tag to the category heading it is grouped under in the mountain hut section.
	 * Several tags share one category, and a tag missing from this map is left out of that
	 * section.
	 */
	private Map<String, String> tagCategories;

	public PoiTemplate(Context context) {
		super(context);

		// Has to run here because addMountainHutDetails reads the map without checking it for
		// null.
		initTagCategories();
	}

	@Override
	protected String getTemplateName() {
		return "poiTemplate.html";
	}

	@Override
	protected void fillTemplate(HtmlTemplate template, DetailedTourOrPoi poi) {

		addHeaderInfo(poi, template);
		addGeoGame(poi, template);
		addDescriptionAndContact(poi, template);

		fillWeather(poi, template);
		fillProtectedAreas(poi, template);
		addMountainHutDetails(poi, template);
		addLodgingClassifications(poi, template);

		fillArrival(poi, template);

		fillComments(poi, template);

		fillActions(poi, template);

		addExternalLinks(poi, template);
		fillAuthor(poi, template);

		fillConditions(poi, template);

		addAccessTours(poi, template);
		addTourRecommendations(poi, template);

		addTransitTours(poi, template);
		fillMediaSpace(poi, template);
	}

	private void addHeaderInfo(DetailedTourOrPoi poi, HtmlTemplate template) {

		fillTitleWithAltitude(poi, template);
		fillOfflineTitle(poi, template);
		fillOpenedState(poi, template);
		fillPreviewImage(template);

		// Assigned after fillPreviewImage and only when the POI has an image id, so a POI without
		// an image keeps whatever fillPreviewImage set up.
		if (poi.getImageId() != null) {
			template.assign("previewImage", renderSquareThumb(poi.getImageId()));
		}

		fillCategoryName(poi, template);
		template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
		template.assign("distance", getToolkit().getDistanceFormatter().format(poi));

		fillCategoryIcon(poi, template);
		fillFavicon(poi, template);

		template.parse("title");

		// The quickfacts wrapper is parsed only after at least one phone sub-block, so a POI with
		// neither number gets no empty container.
		boolean quickFactsShown = false;
		if (poi.getPhone() != null) {
			template.assign("phone", poi.getPhone());
			template.assign("phoneLink", poi.getPhoneHref());
			template.parse("quickfacts.phone");
			quickFactsShown = true;
		}
		if (poi.getCellPhone() != null) {
			template.assign("cellPhone", poi.getCellPhone());
			template.assign("cellPhoneLink", poi.getCellPhoneHref());
			template.parse("quickfacts.cellPhone");
			quickFactsShown = true;
		}
		if (quickFactsShown) {
			template.parse("quickfacts");
		}

		// the shorttext
		if (poi.getShortText() != null) {
			template.assign("shorttext", poi.getShortText());
			template.parse("shorttext");
		}

		// priceFrom
		if (poi.getLodging() != null) {
			String priceText = poi.getLodging().getPriceText();
			if (Strings.isNotEmpty(priceText)) {
				// Joins the localized R.string.ab text, a space and the lodging price text,
				// formatted with the device's default locale.
				template.assign("priceFrom", String.format(Locale.getDefault(), "%s %s", getString(R.string.ab), priceText));
				template.parse("priceFrom");
			}
		}

		Links links = poi.getLinks();
		if (links != null && links.hasTourismCardLinks()) {
			// Each tourism card link becomes list-item HTML, and the pieces are concatenated in
			// link order into one variable.
			String val = "";
			for (Link link : links.getTourismCardLinks()) {
				val = val.concat(listItemLinkHtml(link));
			}
			template.assign("tourismCard", val);
			template.parse("tourismCard");
		}
	}

	private void addGeoGame(DetailedTourOrPoi poi, HtmlTemplate template) {
		// GeoGame Teil

		if (!AppConfig2.isGeogamingEnabled() || poi.getGeoGame() == null)
			return;

		GeoGame game = poi.getGeoGame();
		// Progress is stored per game id, and within a game both flags are looked up by this POI's
		// id as the station.
		GameSession session = AppSettings.getGameSession(game.getId());
		boolean stationReached = session.isStationReached(poi.getId());
		boolean gameSolved = session.isGameSolved(poi.getId());
		GeoGame.Station s = game.getStationById(poi.getId());
		// A question row appears only for a station with answer choices; until the station is
		// reached, a "not yet reached" text is shown in place of the question.
		if (s != null && s.hasChoices()) {
			// question part
			template.assign("geogame_question", stationReached ? game.getQuestion(poi.getId()) : getString(R.string.Station_noch_nicht_erreicht_));
			template.parse("geogaming.question");
		}

		if (stationReached) {
			StringBuilder sb = new StringBuilder();
			// Choices are lettered from 'A', so three choices give "A: …", "B: …", "C: …". While
			// the game is unsolved, each item is wrapped in an answer link built by LinkActions.
			// Once it is solved, the links are left out and the correct choice is shown white on
			// green.
			if (s != null && s.hasChoices()) {
				char letter = 'A';
				for (GeoGame.Choice c : s.getChoices()) {
					if (!gameSolved) {
						sb.append("<a class=\"black\" href=\"").append(LinkActions.geoGameAnswerUrl(poi, s, c)).append("\" style=\"-webkit-touch-callout: none;\">");
					}
					if (c.isAnswer() && gameSolved) {
						sb.append("<li style=\"color:white; background-color:green;\">");
					} else {
						sb.append("<li>");
					}

					sb.append(String.format("%s: %s", letter, c.getChoice()));
					sb.append("</li>");
					if (!gameSolved) {
						sb.append("</a>");
					}
					letter++;
				}
			} else {
				// A station without choices, or one not found in the game, gets only a "next
				// station" link while unsolved. Once solved, the builder stays empty and the
				// answers block is skipped.
				if (!gameSolved) {
					sb.append("<ul class=\"menuepunkte\">");
					sb.append("<a class=\"black\" href=\"").append(LinkActions.geoGameAnswerUrl(poi, s, null)).append("\" style=\"-webkit-touch-callout: none;\">");
					sb.append(String.format("<li>%s</li>", getString(R.string.Zur_naechsten_Station)));
					sb.append("</a>");
					sb.append("</ul>");
				}
			}

			String answers = sb.toString();
			if (Strings.isNotEmpty(answers)) {
				template.assign("geogame_answers", answers);
				template.parse("geogaming.answers");
			}
		}

		// solution part
		if (gameSolved) {
			String solution = game.getSolution(poi.getId());
			// A null or empty solution skips the solution row even when the game is solved.
			if (solution != null && !solution.equals("")) {
				template.assign("Loesung_bisher", getString(R.string.Loesung_bisher));
				template.assign("geogame_solution", game.getSolution(poi.getId()));
				template.parse("geogaming.solution");
			}
		}

		// Parsed for every POI that reaches this point, even when no question, answers or solution
		// sub-block was filled.
		template.parse("geogaming");
	}

	private void addDescriptionAndContact(DetailedTourOrPoi poi, HtmlTemplate template) {

		// The heading label is assigned whether or not a long text exists, and the description
		// block only when it does.
		template.assign("Beschreibung", getString(R.string.Beschreibung));
		String description = poi.getLongText();
		if (description != null) {
			template.assign("description", description);
			template.parse("description");
		}

		fillSubCategories(poi, template);

		fillProperties(poi, template);

		if (poi.getBusinessHours() != null && poi.getBusinessHours().length() > 0) {
			// Geschaeftszeiten
			template.assign("Oeffnungszeiten", getString(R.string.Oeffnungszeiten));
			template.assign("businessHours", poi.getBusinessHours());
			template.parse("businessHours");
		}

		// Open months are shown only for mountain huts that report them.
		if (poi.getMountainHut() != null && poi.getMountainHut().hasOpenMonths()) {
			ArrayList<String> openMonths = poi.getMountainHut().getOpenMonths();

			// merken, welche Monate offen sind

			for (int i = 0; i < openMonths.size(); i++) {
				String s = openMonths.get(i);
				String val = "";

				// offen?
				if (s != null && s.equalsIgnoreCase("O")) {
					val = "class=\"selected\" style=\"background-color: " + getHighlightColor() + ";\"";
				}
				template.assign("openMonths_" + i, val);
			}
			fillMonthNames(template);
			template.parse("openMonths");
		}

		if (poi.getFees() != null) {
			template.assign("Preise", getString(R.string.Preise));
			template.assign("fees", poi.getFees());
			template.parse("fees");
		}

		if (poi.getLodging() != null) {
			String location = poi.getLodging().getLocation();
			if (Strings.isNotEmpty(location)) {
				template.assign("Lage", getString(R.string.Lage));
				template.assign("location", location);
				template.parse("location");
			}
		}

		if (poi.getMountainHut() != null && poi.getMountainHut().getLandlordName() != null) {
			DebugLog.logError(getClass(), "Has landlordname");
			template.assign("Kontakt", getString(R.string.Kontakt));
			template.assign("landlordName", poi.getMountainHut().getLandlordName());
			template.parse("contact");
		}

		// build address section
		String[] addressEntries = poi.getAddressStringArray();

		List<String> address = new ArrayList<>();

		String street = addressEntries[0] + " " + addressEntries[1];
		street = street.trim();
		if (Strings.isNotEmpty(street))
			address.add(street);

		String town = addressEntries[2] + " " + addressEntries[3];
		town = town.trim();
		if (Strings.isNotEmpty(town))
			address.add(town);

		String addressCombinedEntry = TextUtils2.join(address, "<br>", "");

		// Set when any of street/town, email, homepage, phone or cell phone is written, so the
		// address heading and wrapper appear only with content. Phone numbers shown here also
		// appear in the header quick facts.
		boolean hasAddress = false;
		if (addressCombinedEntry.length() > 0) {
			template.assign("streetAndTown", addressCombinedEntry);
			template.parse("address.streetAndTown");
			hasAddress = true;
		}

		String email = poi.getEmail();
		if (email != null) {
			template.assign("email", email);
			template.parse("address.email");
			hasAddress = true;
		}

		// A non-null string is expected here; an empty one just skips the homepage row.
		String urlStringEntry = poi.getHomepageString();
		if (urlStringEntry.length() > 0) {
			template.assign("homepage", urlStringEntry);
			template.parse("address.homepage");
			hasAddress = true;
		}

		if (poi.getPhone() != null) {
			template.assign("phone", poi.getPhone());
			template.assign("phoneLink", poi.getPhoneHref());
			template.parse("address.phone");
			hasAddress = true;
		}

		if (poi.getCellPhone() != null) {
			template.assign("cellPhone", poi.getCellPhone());
			template.assign("cellPhoneLink", poi.getCellPhoneHref());
			template.parse("address.cellPhone");
			hasAddress = true;
		}

		if (hasAddress)
		{
			template.assign("Adresse", getString(R.string.Adresse));
			template.parse("address");
		}

		if (poi.showBookingLink()) {
			String bookingText = poi.getBookingTitle();
			if (!Strings.isNotEmpty(bookingText))
				bookingText = getString(R.string.Buchen);
			template.assign("Buchen", bookingText.toUpperCase(Locale.getDefault()));
			template.assign("openbookingLink", "openbookingurl://".concat(poi.getBookingUrl()));

			template.parse("booking");
		}
	}

	private void addMountainHutDetails(DetailedTourOrPoi poi, HtmlTemplate template) {

		MountainHut hut = poi.getMountainHut();

		// is mountainHut data available? Else do nothing.
		if (hut == null) {
			return;
		}

		if (hut.isOfficialAvMountainHut()) {
			template.parse("mountainHut.officialAVHutLogo");
		}

		// hole HuettenCategory

		CategoryItem catItem = CategoryApi.forContext(getContext()).getRootCategory(TreeType.POI);
		if (catItem != null)
			catItem = catItem.findById(poi.getCategoryid());
		if (catItem != null) {
			template.assign("mountainHutCategory", catItem.getName());
			template.parse("mountainHut.category");
		}

		if (hut.getYearBuilt() > 0) {
			template.assign("yearBuilt", getString(R.string.Baujahr) + " " + hut.getYearBuilt());
			template.parse("mountainHut.year");
		}

		// Kategorien

		template.assign("AV_Klassifizierung", getString(R.string.AV_Klassifizierung));
		template.assign("Kategorien", getString(R.string.Kategorien));
		template.assign("Kategorie", getString(R.string.Kategorie));
		template.assign("Beschreibung_Kategorie_I", getString(R.string.Beschreibung_Kategorie_I));
		template.assign("Beschreibung_Kategorie_II", getString(R.string.Beschreibung_Kategorie_II));
		template.assign("Beschreibung_Kategorie_III", getString(R.string.Beschreibung_Kategorie_III));
		String label = hut.getClassificationLabel();
		if (label == null) {
			label = getString(R.string.k_A_);
		}

		template.assign("avclassificationLabel", label);

		// Schlafplaetze
		if (hut.hasBeds()) {
			template.assign("Schlafplaetze", getString(R.string.Schlafplaetze));

			if (hut.getBedCountRooms() > 0) {
				template.assign("Betten", getString(R.string.Anzahl_Betten));
				template.assign("bedCountRooms", Integer.toString(hut.getBedCountRooms()));
				template.parse("mountainHut.bedCount.bedCountRooms");
			}

			if (hut.getBedCountTwinRooms() > 0) {
				template.assign("Zweibettzimmer", getString(R.string.Anzahl_Betten_in_Zweibettzimmern));
				template.assign("bedCountTwinRooms", Integer.toString(hut.getBedCountTwinRooms()));
				template.parse("mountainHut.bedCount.bedCountTwinRooms");
			}

			if (hut.getBedCountCommunalBunks() > 0) {
				template.assign("Matratzenlager", getString(R.string.Matratzenlager));
				template.assign("bedCountCommunalBunks", Integer.toString(hut.getBedCountCommunalBunks()));
				template.parse("mountainHut.bedCount.bedCountCommunalBunks");
			}

			if (hut.getBedCountWinterroom() > 0) {
				template.assign("Winterraum", getString(R.string.Winterraum));
				template.assign("bedCountWinterRoom", Integer.toString(hut.getBedCountWinterroom()));
				template.parse("mountainHut.bedCount.bedCountWinterRoom");
			}

			template.parse("mountainHut.bedCount");
		}

		// all subsections

		List<Property> tempProps = new ArrayList<>();

		if (hut.isSeminarSuitable()) {
			tempProps.add(new Property("isSeminarSuitable",
					getString(R.string.fuer_Seminare_geeignet)));
			if (Strings.isNotEmpty(hut.getSeminarDesc())) {
				tempProps.add(new Property("mountainHutSeminarDescription", hut.getSeminarDesc()));
			}
		}

		if (hut.hasWinterRoom()) {
			tempProps.add(new Property("mountainHutHasWinterRoom",
					getString(R.string.Winterraum_vorhanden)));
			if (hut.winterRoomNeedsKey()) {
				tempProps.add(new Property("mountainHutWinterRoomNeedsKey",
						getString(R.string.Schluessel_erforderlich)));
			}

			if (hut.isWinterRoomHeated()) {
				tempProps.add(new Property("mountainHutWinterRoomHeated",
						getString(R.string.Winterraum_beheizt)));
			}

			if (Strings.isNotEmpty(hut.getWinterRoomDesc())) {
				tempProps.add(new Property("mountainHutWinterRoomDescription",
						hut.getWinterRoomDesc()));
			}

		}

		if (hut.hutNeedsKey()) {
			tempProps.add(new Property("mountainHutNeedsKey",
					getString(R.string.Schluessel_erforderlich)));
			if (Strings.isNotEmpty(hut.getKeyDesc())) {
				tempProps.add(new Property("mountainHutKeyDescription", hut.getKeyDesc()));
			}
		}

		// take all other tags from Property list
		if (hut.getProperties() != null) {
			tempProps.addAll(hut.getProperties());
		}

		// Gets one empty builder per distinct category. Because of this, groupedProps.get never
		// returns null for a tag that tagCategories maps.
		Map<String, StringBuilder> groupedProps = new HashMap<>();

		// init groupedProps Map for categories
		for (String tagCategory : tagCategories.values()) {
			if (!groupedProps.containsKey(tagCategory)) {
				groupedProps.put(tagCategory, new StringBuilder());
			}
		}

		// Properties with unmapped tags are dropped. Each mapped text is appended with "<br />",
		// so "Breakfast" and "HalfPension" both end up under Verpflegung as "text1<br />text2<br
		// />".
		for (Property property : tempProps) {
			String tag = property.getTag();
			String tagCategory = tagCategories.get(tag);

			if (tagCategory != null) {
				StringBuilder categoryValues = groupedProps.get(tagCategory);
				categoryValues.append(property.getText()).append("<br />");
			}
		}

		// HashMap iteration order is unspecified, and each category writes its own variables and
		// block. Categories with no text are skipped.
		for (Map.Entry<String, StringBuilder> entry : groupedProps.entrySet()) {
			if (entry.getValue().length() > 0) {
				String key = entry.getKey();
				String value = entry.getValue().toString();
				// Case strings have to match the category values in initTagCategories exactly,
				// umlauts included. Each of the ten categories there has a case; a category added
				// to the map without a case falls into default and its text is not shown.
				switch (key) {
				case "Ausstattung": {
					template.assign("Ausstattung", getString(R.string.Ausstattung));
					template.assign("propEquipment", value);
					template.parse("mountainHut.propEquipment");
					break;
				}
				case "Auszeichnungen (& Barrierefreiheit)": {
					template.assign("Auszeichnungen____Barrierefreiheit_",
							getString(R.string.Auszeichnungen____Barrierefreiheit_));
					template.assign("propAwards", value);
					template.parse("mountainHut.propAwards");
					break;
				}
				case "Zugang zur Hütte": {
					template.assign("Zugang_zur_Huette", getString(R.string.Zugang_zur_Huette));
					template.assign("propAccess", value);
					template.parse("mountainHut.propAccess");
					break;
				}
				case "Verpflegung": {
					template.assign("Verpflegung", getString(R.string.Verpflegung));
					template.assign("propCatering", value);
					template.parse("mountainHut.propCatering");
					break;
				}
				case "Freizeit": {
					template.assign("Freizeit", getString(R.string.Freizeit));
					template.assign("propSparetime", value);
					template.parse("mountainHut.propSparetime");
					break;
				}
				case "Zahlungsmöglichkeiten": {
					template.assign("Zahlungsmoeglichkeiten",
							getString(R.string.Zahlungsmoeglichkeiten));
					template.assign("propPayment", value);
					template.parse("mountainHut.propPayment");
					break;
				}
				case "Service": {
					template.assign("Service", getString(R.string.Service));
					template.assign("propService", value);
					template.parse("mountainHut.propService");
					break;
				}
				case "Anfahrt/Zustiege": {
					template.assign("Anfahrt_Zustiege", getString(R.string.Anfahrt_Zustiege));
					template.assign("propGettingThere", value);
					template.parse("mountainHut.propGettingThere");
					break;
				}
				case "Winterraum": {
					template.assign("Winterraum", getString(R.string.Winterraum));
					template.assign("propWinterroom", value);
					template.parse("mountainHut.propWinterroom");
					break;
				}
				case "Seminar": {
					template.assign("Seminar", getString(R.string.Seminar));
					template.assign("propSeminar", value);
					template.parse("mountainHut.propSeminar");
					break;
				}
				default: {
					break;
				}
				}
			}
		}
		// The Ausstattung label is assigned again here, and the mountainHut block is parsed for
		// every hut, even when none of its sub-blocks were.
		template.assign("Ausstattung", getString(R.string.Ausstattung));
		template.parse("mountainHut");
	}

	private void addLodgingClassifications(DetailedTourOrPoi poi, HtmlTemplate template) {

		Lodging lodging = poi.getLodging();
		if (lodging == null) {
			return;
		}
		String val = "";
		// Every classification with at least one property adds an <h3> title followed by a <p> of
		// property texts separated by "<br />". Classifications with a null or empty property list
		// add nothing.
		for (Lodging.Classification c : lodging.getClassifications()) {
			List<Property> props = c.getProperties();
			if (props != null && props.size() > 0) {
				val = val.concat("<h3>").concat(c.getTitle()).concat("</h3>").concat("<p>");
				for (Property p : props) {
					val = val.concat(p.getText()).concat("<br />");
				}
				val = val.concat("</p>");
			}
		}

		// The lodging block is parsed only when at least one classification added HTML.
		if (Strings.isNotEmpty(val)) {
			template.assign("Ausstattung", getString(R.string.Ausstattung));
			template.assign("classifications", val);
			template.parse("lodging");
		}

	}

	private void addExternalLinks(DetailedTourOrPoi poi, HtmlTemplate template) {

		Links links = poi.getLinks();
		// Runs only when the POI has external links; linkHtml renders each one and the results are
		// concatenated in order.
		if (links != null && links.hasExternalLinks()) {
			String val = "";

			for (Link link : links.getExternalLinks()) {
				val = val.concat(linkHtml(link));
			}

			template.assign("ExternalLinks", getString(R.string.Links));
			template.assign("externalLinks", val);
			template.parse("externalLinks");
		}
	}

	private void addTourRecommendations(DetailedTourOrPoi poi, HtmlTemplate template) {

		// A null or empty recommendation list skips the section. Otherwise the same conditionsHtml
		// helper used for access and transit tours renders it, and the list size is also written
		// as a count.
		if (poi.getTourRecommendations() == null || poi.getTourRecommendations().size() <= 0) {
			return;
		}

		template.assign("tourRecommendations", conditionsHtml(poi.getTourRecommendations()));
		template.assign("Tourempfehlungen", getString(R.string.Tourempfehlungen));
		template.assign("tourRecommendationsCount", Integer.toString(poi.getTourRecommendations().size()));
		template.parse("tourRecommendations");
	}

	private void addTransitTours(DetailedTourOrPoi poi, HtmlTemplate template) {

		// Needs a mountain hut with a non-empty transit tour list; the count variable is the list
		// size as text.
		if (poi.getMountainHut() == null || poi.getMountainHut().getTransitTours() == null
				|| poi.getMountainHut().getTransitTours().size() <= 0) {
			return;
		}

		template.assign("transitTours", conditionsHtml(poi.getMountainHut().getTransitTours()));
		template.assign("Touren_in_der_Umgebung", getString(R.string.Touren_in_der_Umgebung));
		template.assign("transitToursCount",
				Integer.toString(poi.getMountainHut().getTransitTours().size()));
		template.parse("transitTours");
	}

	private void addAccessTours(DetailedTourOrPoi poi, HtmlTemplate template) {

		// Needs a mountain hut with a non-empty access tour list; these tours are rendered and
		// counted the same way as transit tours.
		if (poi.getMountainHut() == null || poi.getMountainHut().getAccessTours() == null
				|| poi.getMountainHut().getAccessTours().size() <= 0) {
			return;
		}

		template.assign("accessTours", conditionsHtml(poi.getMountainHut().getAccessTours()));
		template.assign("Zustiege", getString(R.string.Zustiege));
		template.assign("accessToursCount",
				Integer.toString(poi.getMountainHut().getAccessTours().size()));
		template.parse("accessTours");
	}

	/**
	 * Builds the tag-to-category map read by addMountainHutDetails. The category strings here have
	 * to stay identical to the case labels in that method's switch. A tag needs an entry here to
	 * be shown; the synthetic hut tags such as mountainHutNeedsKey are listed alongside the hut's
	 * own property tags.
	 */
	private void initTagCategories() {
		// fill tagCategories Map with all tags

		tagCategories = new HashMap<>();
		tagCategories.put("ShowerAndWC", "Ausstattung");
		tagCategories.put("Families", "Ausstattung");
		tagCategories.put("suitableForTheDisabled", "Ausstattung");

		tagCategories.put("wirelessCoverage", "Service");
		tagCategories.put("luggageTransport", "Service");

		tagCategories.put("ECCard", "Zahlungsmöglichkeiten");
		tagCategories.put("Creditcard", "Zahlungsmöglichkeiten");

		tagCategories.put("accessibleByCableway", "Anfahrt/Zustiege");
		tagCategories.put("accessibleByCar", "Anfahrt/Zustiege");

		tagCategories.put("mitKindernAufHuetten", "Auszeichnungen (& Barrierefreiheit)");
		tagCategories.put("ecoLabel", "Auszeichnungen (& Barrierefreiheit)");
		tagCategories.put("soSchmeckenDieBerge", "Auszeichnungen (& Barrierefreiheit)");
		tagCategories.put("geniesserHuette", "Auszeichnungen (& Barrierefreiheit)");
		tagCategories.put("hikingfriendly", "Auszeichnungen (& Barrierefreiheit)");

		tagCategories.put("isSeminarSuitable", "Seminar");
		tagCategories.put("mountainHutSeminarDescription", "Seminar");

		tagCategories.put("mountainHutHasWinterRoom", "Winterraum");
		tagCategories.put("mountainHutWinterRoomNeedsKey", "Winterraum");
		tagCategories.put("mountainHutWinterRoomHeated", "Winterraum");
		tagCategories.put("mountainHutWinterRoomDescription", "Winterraum");

		tagCategories.put("mountainHutNeedsKey", "Zugang zur Hütte");
		tagCategories.put("mountainHutKeyDescription", "Zugang zur Hütte");

		tagCategories.put("Breakfast", "Verpflegung");
		tagCategories.put("a_la_Carte", "Verpflegung");
		tagCategories.put("HalfPension", "Verpflegung");
		tagCategories.put("FullPension", "Verpflegung");

		tagCategories.put("climbingWall", "Freizeit");
		tagCategories.put("CrossCountrySki", "Freizeit");
		tagCategories.put("SnowShoeHiking", "Freizeit");
		tagCategories.put("LudgeRuns", "Freizeit");
		tagCategories.put("Skitours", "Freizeit");
		tagCategories.put("Mountainbike", "Freizeit");
	}
}
