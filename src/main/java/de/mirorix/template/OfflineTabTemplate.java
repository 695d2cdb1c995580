/*
 * Fills "offlineTabTemplate.html" for the offline tab with the poi's title, its distance text and
 * two labels. It extends DetailPresenter directly, not PoiDetailTemplate. Only variables are
 * assigned and no block is parsed.
 */
package de.mirorix.template;

import android.content.Context;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.DetailedTourOrPoi;

import template.engine.html.HtmlTemplate;

public class OfflineTabTemplate extends DetailPresenter<DetailedTourOrPoi> {

    public OfflineTabTemplate(Context context) {
        super(context);
    }

    @Override
    protected String getTemplateName() {
        return "offlineTabTemplate.html";
    }

    @Override
    protected void fillTemplate(HtmlTemplate detailsTemplate, DetailedTourOrPoi poi) {
        String title = poi.getTitle();
        // If the title is null, none of the four variables is assigned.
        if (title != null) {
            detailsTemplate.assign("title", title);
            detailsTemplate.assign("distance", getFormatters().getTourFormatter().distanceText(poi));
            detailsTemplate.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
            detailsTemplate.assign("Offline_Speicherung_Beschreibung", getString(R.string.Save_Contents_Description));
        }
    }

}
