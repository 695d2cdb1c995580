/*
 * Fills the HTML template for a current-condition detail page from a DetailedTourOrPoi.
 * fillTemplate runs the section fillers in a fixed order: the header, the condition texts, the
 * weather, the sharing and delete links, the author and the related objects. Each optional section
 * assigns its placeholder values and then parses its named block. A block whose data is null is
 * therefore never parsed and does not appear on the page. Most shared sections come from helpers
 * inherited from PoiDetailTemplate.
 */
package de.mirorix.template;

import android.content.Context;

import template.engine.html.HtmlTemplate;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.actions.DateUtils2;
import de.mirorix.application.AppConfig2;
import de.mirorix.objects.DetailedTourOrPoi;

public class ConditionPageBuilder extends PoiDetailTemplate {

  public ConditionPageBuilder(Context context) {
    super(context);
  }

  @Override
  protected String getTemplateName() {
    // This is the HTML template whose named blocks the methods below assign and parse.
    return "conditionTemplate.html";
  }

  @Override
  protected void fillTemplate(HtmlTemplate tpl, DetailedTourOrPoi item) {
    addBasicInfo(item, tpl);
    addConditionDetails(item, tpl);

    fillWeather(item, tpl);
    addSharingLinks(item, tpl);

    fillAuthor(item, tpl);
    fillRelatedObjects(item, tpl);

  }

  private void addBasicInfo(DetailedTourOrPoi item, HtmlTemplate tpl) {
    fillTitleWithAltitude(item, tpl);

    fillOfflineTitle(item, tpl);

    fillPreviewImage(tpl);

    if (item.getImageId() != null) {
      // Only items with an image id get a square thumbnail assigned to the preview image.
      tpl.assign("previewImage", renderSquareThumb(item.getImageId()));
    }
    tpl.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
    tpl.assign("distance", getApp().getDistanceHelper().getDistanceFrom(item));
    fillCategoryIcon(item, tpl);
    fillFavicon(item, tpl);
    // Every title value, including the distance from the current position, is assigned before the
    // title block is parsed.
    tpl.parse("title");

    // The quickfacts block is shown only if at least one of its entries is present
    boolean showQuickfacts = false;

    if (item.getDayOfInspection() != null) {
      tpl.assign("Datum", getString(R.string.Datum));
      tpl.assign("dayOfInspection", DateUtils2.formatDate(item.getDayOfInspection()));
      // Sub-blocks are parsed before their parent quickfacts block. For example, an item with a
      // phone but no inspection date yields quickfacts.phone inside quickfacts, with no date row.
      tpl.parse("quickfacts.dayOfInspection");
      showQuickfacts = true;
    }

    if (item.getPhone() != null) {
      tpl.assign("phone", item.getPhone());
      tpl.assign("phoneLink", item.getPhoneHref());
      tpl.parse("quickfacts.phone");
      showQuickfacts = true;
    }
    // If neither a date nor a phone is present, the whole quickfacts block is left out rather than
    // shown empty.
    if (showQuickfacts) {
      tpl.parse("quickfacts");
    }

    if (item.getShortText() != null) {
      tpl.assign("shorttext", item.getShortText());
      tpl.parse("shorttext");
    }

  }

  private void addConditionDetails(DetailedTourOrPoi item, HtmlTemplate tpl) {
    tpl.assign("Aktuelle_Bedingung", getString(R.string.Aktuelle_Bedingung));
    tpl.assign("Beschreibung", getString(R.string.Beschreibung));
    String riskDescription = item.getRiskDescription();
    if (riskDescription != null) {
      tpl.assign("Aktuelle_Gefahren", getString(R.string.Aktuelle_Gefahren));
      tpl.assign("riskDescription", riskDescription);
      tpl.parse("riskDescription");
    }
    String longText = item.getLongText();
    if (longText != null) {
      tpl.assign("Beschreibung", getString(R.string.Beschreibung));
      tpl.assign("description", longText);
      tpl.parse("description");
    }

    String weatherDescription = item.getWeatherDescription();
    if (weatherDescription != null) {
      // The Wetter_Bedingung label is filled from R.string.Wetter. The conditionWeather block
      // carries the condition's own weather text, separate from fillWeather.
      tpl.assign("Wetter_Bedingung", getString(R.string.Wetter));
      tpl.assign("weather", weatherDescription);
      tpl.parse("conditionWeather");
    }

  }

  private void addSharingLinks(DetailedTourOrPoi item, HtmlTemplate tpl) {

    if (AppConfig2.isShareWithFriendsEnabled()) {
      tpl.assign("Mit_Freunden_teilen", getString(R.string.Mit_Freunden_teilen));
      tpl.assign("sharingLink", "showsharingoptions://".concat(item.getType().getName()).concat("/")
                                     .concat(item.getId()));
      tpl.parse("shareWithFriends");
    }

    if (item.isOwnContent()) {
      tpl.assign("Aktuelle_Bedingung_loeschen",
                      getString(R.string.Aktuelle_Bedingung_loeschen));
      tpl.assign("deleteobjectLink", "deleteobject://".concat(item.getId()));
      tpl.parse("mycondition");
    }

  }

}
