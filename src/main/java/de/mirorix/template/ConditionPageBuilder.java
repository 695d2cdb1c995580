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
      tpl.a("previewImage", renderSquareThumb(item.getImageId()));
    }
    tpl.a("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
    tpl.a("distance", getApp().getDistanceHelper().getDistanceFrom(item));
    fillCategoryIcon(item, tpl);
    fillFavicon(item, tpl);
    // This one-argument call enables the named block, unlike the two-argument calls that set a
    // value.
    tpl.a("title");

    // The quickfacts block is shown only if at least one of its entries is present
    boolean showQuickfacts = false;

    // Each present entry sets its value and enables its own sub-block. The parent block is enabled
    // once afterwards, so an empty quickfacts section stays hidden.
    if (item.getDayOfInspection() != null) {
      tpl.a("Datum", getString(R.string.Datum));
      tpl.a("dayOfInspection", DateUtils2.formatDate(item.getDayOfInspection()));
      tpl.a("quickfacts.dayOfInspection");
      showQuickfacts = true;
    }

    if (item.getPhone() != null) {
      tpl.a("phone", item.getPhone());
      tpl.a("phoneLink", item.getPhoneHref());
      tpl.a("quickfacts.phone");
      showQuickfacts = true;
    }
    if (showQuickfacts) {
      tpl.a("quickfacts");
    }

    if (item.getShortText() != null) {
      tpl.a("shorttext", item.getShortText());
      tpl.a("shorttext");
    }

  }

  private void addConditionDetails(DetailedTourOrPoi item, HtmlTemplate tpl) {
    tpl.a("Aktuelle_Bedingung", getString(R.string.Aktuelle_Bedingung));
    tpl.a("Beschreibung", getString(R.string.Beschreibung));
    String riskDescription = item.getRiskDescription();
    if (riskDescription != null) {
      tpl.a("Aktuelle_Gefahren", getString(R.string.Aktuelle_Gefahren));
      tpl.a("riskDescription", riskDescription);
      tpl.a("riskDescription");
    }
    String longText = item.getLongText();
    if (longText != null) {
      // This key was already set unconditionally above, so this call repeats it with the same
      // string.
      tpl.a("Beschreibung", getString(R.string.Beschreibung));
      tpl.a("description", longText);
      tpl.a("description");
    }

    String weatherDescription = item.getWeatherDescription();
    if (weatherDescription != null) {
      tpl.a("Wetter_Bedingung", getString(R.string.Wetter));
      tpl.a("weather", weatherDescription);
      tpl.a("conditionWeather");
    }

  }

  private void addSharingLinks(DetailedTourOrPoi item, HtmlTemplate tpl) {

    if (AppConfig2.isShareWithFriendsEnabled()) {
      tpl.a("Mit_Freunden_teilen", getString(R.string.Mit_Freunden_teilen));
      tpl.a("sharingLink", "showsharingoptions://".concat(item.getType().getName()).concat("/")
                                     .concat(item.getId()));
      tpl.a("shareWithFriends");
    }

    if (item.isOwnContent()) {
      tpl.a("Aktuelle_Bedingung_loeschen",
                      getString(R.string.Aktuelle_Bedingung_loeschen));
      // This delete link is offered only for the user's own content.
      tpl.a("deleteobjectLink", "deleteobject://".concat(item.getId()));
      tpl.a("mycondition");
    }

  }

}
