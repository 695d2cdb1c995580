/*
 * Builds the ski-resort page from "liftsTemplate.html" for the Skiresort of a DetailedTourOrPoi.
 * fillTemplate first fills the title and the static labels. It then adds percentage bars for each
 * slope colour and for all slopes, the base and top altitudes, a lift summary bar, and the
 * detailed lift and slope tables. The bars come from PercentageView as strings that are assigned
 * to the *Base64 variables. The table rows are plain HTML strings built by the private format
 * helpers, with all text HTML-encoded. If the resort or its general data is missing, the stat
 * sections are skipped and the altitudes show the Keine_Angabe string instead.
 */
package de.mirorix.template;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Skiresort;
import de.mirorix.views.PercentageView;

import template.engine.html.HtmlTemplate;

public class LiftsTemplate extends PoiDetailTemplate {

    public LiftsTemplate(Context context) {
        super(context);
    }

    @Override
    protected String getTemplateName() {
        return "liftsTemplate.html";
    }

    @Override
    protected void fillTemplate(HtmlTemplate detailsTemplate, DetailedTourOrPoi poi) {
        fillTitle(poi, detailsTemplate);

        Skiresort skiresort = poi.getSkiresort();

        addDifficultyStats(detailsTemplate);
        addSlopeStats(detailsTemplate, skiresort);
        addAltitudes(detailsTemplate, skiresort);
        addLiftStats(detailsTemplate, skiresort);
        addDetailedLifts(detailsTemplate, skiresort);
        addDetailedSlopes(detailsTemplate, skiresort);
    }

    /**
     * Assigns only localized labels from resources and reads no resort data, so it runs even when
     * the resort is null.
     */
    private void addDifficultyStats(HtmlTemplate detailsTemplate) {
        detailsTemplate.assign("Verteilung_Schwierigkeit__gesamt_", getString(R.string.Verteilung_Schwierigkeit__gesamt_));
        detailsTemplate.assign("leicht", getString(R.string.leicht));
        detailsTemplate.assign("mittel", getString(R.string.mittel));
        detailsTemplate.assign("schwer", getString(R.string.schwer));
        detailsTemplate.assign("alle", getString(R.string.alle));
        detailsTemplate.assign("H\u00f6henlage", getString(R.string.Hoehenlage));
        detailsTemplate.assign("Lifte_in_Betrieb__gesamt_", getString(R.string.Lifte_in_Betrieb__gesamt_));
        detailsTemplate.assign("Alle_Lifte_im_Ueberblick", getString(R.string.Alle_Lifte_im_Ueberblick));
        detailsTemplate.assign("Alle_Pisten_im_Ueberblick", getString(R.string.Alle_Pisten_im_Ueberblick));
    }

    private void addSlopeStats(HtmlTemplate detailsTemplate, Skiresort skiresort) {
        String bar;

        if (skiresort == null || skiresort.getGeneral() == null) {
            return;
        }

        // 70 is the width of a bar that stands for all slopes. Each colour's bar is scaled as a
        // share of it.
        int width = 70;
        int total = skiresort.getGeneral().getLengthTotal();

        int blueTotal = skiresort.getGeneral().getBlueSlopesTotal();
        if (blueTotal > 0) {
            // This is the truncated percentage of open slopes in this colour. For example, with 5
            // open out of 20, 5 / 0.2 = 25.
            int blueOpen = (int) (skiresort.getGeneral().getBlueSlopesOpen() / ((double) blueTotal / 100.0));
            // The cast applies before the multiplication, and the last division is integer
            // division. For example, with blueTotal 20 and total 80, 20 / 0.8 = 25, and 25 * 70 /
            // 100 gives 17.
            int blueWidth = (int) (blueTotal / ((double) total / 100.0)) * width / 100;

            // The foreground gradient is the colour of the slope class and the background is a
            // pale version of it. The open percentage decides how much of the bar is filled. The
            // red and black blocks below repeat this pattern with their own colours.
            bar = PercentageView.renderPercentageBarWithBackgrounds(getContext(), blueWidth, 15,
                    PercentageView.createGradient(Color.rgb(80, 149, 200), Color.rgb(65, 136, 187)),
                    PercentageView.createGradient(Color.rgb(209, 226, 238), Color.rgb(208, 223, 236)),
                    0, blueOpen, "");
            detailsTemplate.assign("blueSlopes", getFormatters().getLengthFormatter().format((double) blueTotal));
            detailsTemplate.assign("blueSlopesBase64", bar);
            detailsTemplate.assign("blueWidth", Integer.toString(blueWidth));
            // This produces, for example, "25 % " followed by the offen string.
            detailsTemplate.assign("blueSlopesOpen", Integer.toString(blueOpen).concat(" % ").concat(getString(R.string.offen)));
            detailsTemplate.parse("blueSlopes");
        }

        int redTotal = skiresort.getGeneral().getRedSlopesTotal();
        if (redTotal > 0) {
            int redOpen = (int) (skiresort.getGeneral().getRedSlopesOpen() / ((double) redTotal / 100.0));
            int redWidth = (int) (redTotal / ((double) total / 100.0)) * width / 100;

            bar = PercentageView.renderPercentageBarWithBackgrounds(getContext(), redWidth, 15,
                    PercentageView.createGradient(Color.rgb(252, 21, 21), Color.rgb(202, 27, 26)),
                    PercentageView.createGradient(Color.rgb(240, 197, 202), Color.rgb(223, 200, 204)),
                    0, redOpen, "");
            detailsTemplate.assign("redSlopes", getFormatters().getLengthFormatter().format((double) redTotal));
            detailsTemplate.assign("redSlopesBase64", bar);
            detailsTemplate.assign("redWidth", Integer.toString(redWidth));
            detailsTemplate.assign("redSlopesOpen", Integer.toString(redOpen).concat(" % ").concat(getString(R.string.offen)));
            detailsTemplate.parse("redSlopes");
        }

        int blackTotal = skiresort.getGeneral().getBlackSlopesTotal();
        if (blackTotal > 0) {
            int blackOpen = (int) (skiresort.getGeneral().getBlackSlopesOpen() / ((double) blackTotal / 100.0));
            int blackWidth = (int) (blackTotal / ((double) total / 100.0)) * width / 100;

            bar = PercentageView.renderPercentageBarWithBackgrounds(getContext(), blackWidth, 15,
                    PercentageView.createGradient(Color.rgb(177, 177, 177), Color.rgb(25, 25, 25)),
                    PercentageView.createGradient(Color.rgb(200, 206, 208), Color.rgb(208, 211, 214)),
                    0, blackOpen, "");
            detailsTemplate.assign("blackSlopes", getFormatters().getLengthFormatter().format((double) blackTotal));
            detailsTemplate.assign("blackSlopesBase64", bar);
            detailsTemplate.assign("blackWidth", Integer.toString(blackWidth));
            detailsTemplate.assign("blackSlopesOpen", Integer.toString(blackOpen).concat(" % ").concat(getString(R.string.offen)));
            detailsTemplate.parse("blackSlopes");
        }

        if (total > 0) {
            // The overall figure comes from the resort's own getOpenedSlopesPercentage, not from
            // adding up the colour values above. Its bar always has the full width of 70.
            int totalOpen = skiresort.getOpenedSlopesPercentage();

            bar = PercentageView.renderPercentageBarWithBackgrounds(getContext(), width, 15,
                    PercentageView.createGradient(Color.rgb(177, 177, 177), Color.rgb(25, 25, 25)),
                    PercentageView.createGradient(Color.rgb(209, 226, 238), Color.rgb(208, 223, 236)),
                    0, totalOpen, "");
            detailsTemplate.assign("totalSlopes", getFormatters().getLengthFormatter().format((double) total));
            detailsTemplate.assign("totalSlopesBase64", bar);
            detailsTemplate.assign("totalSlopesOpen", Integer.toString(totalOpen).concat(" % ").concat(getString(R.string.offen)));
            detailsTemplate.parse("totalSlopes");
        }
    }

    private void addAltitudes(HtmlTemplate detailsTemplate, Skiresort skiresort) {
        int base = 0;
        int top = 0;

        if (skiresort != null) {
            base = skiresort.getAltitudeBase();
            top = skiresort.getAltitudeTop();
        }
        // 0 is treated as "no value". A base at exactly 0 therefore also shows the Keine_Angabe
        // string, as does a null resort, because both fields start at 0.
        if (base != 0) {
            detailsTemplate.assign("AltitudeBase", getFormatters().getAltitudeFormatter().format((double) base));
        } else {
            detailsTemplate.assign("AltitudeBase", getString(R.string.Keine_Angabe));
        }

        if (top != 0) {
            detailsTemplate.assign("AltitudeTop", getFormatters().getAltitudeFormatter().format((double) top));
        } else {
            detailsTemplate.assign("AltitudeTop", getString(R.string.Keine_Angabe));
        }
    }

    private void addLiftStats(HtmlTemplate detailsTemplate, Skiresort skiresort) {
        if (skiresort == null || skiresort.getGeneral() == null) {
            return;
        }

        int liftCount = skiresort.getGeneral().getLiftsTotal();
        int liftsOpen = skiresort.getOpenedLiftsPercentage();

        String liftsText;
        // The singular Lift string is used only for exactly one lift. Zero lifts, and two or more,
        // use the plural form, for example "0 Lifte".
        if (liftCount == 1) {
            liftsText = liftCount + " " + getString(R.string.Lift);
        } else {
            liftsText = liftCount + " " + getString(R.string.Lifte);
        }

        detailsTemplate.assign("LiftsCount", liftsText);
        detailsTemplate.assign("LiftsOpen", liftsOpen + " % " + getString(R.string.offen));

        // Unlike the slope bars, the lift bar always has the full width of 70. Only the open
        // percentage changes how much of it is filled.
        String liftsBar = PercentageView.renderPercentageBarWithBackgrounds(getContext(), 70, 15,
                PercentageView.createGradient(Color.rgb(245, 202, 102), Color.rgb(232, 130, 0)),
                PercentageView.createGradient(Color.rgb(243, 236, 199), Color.rgb(238, 223, 197)),
                0, liftsOpen, "");
        detailsTemplate.assign("LiftsBase64", liftsBar);
        detailsTemplate.parse("lifts");
    }

    private void addDetailedLifts(HtmlTemplate detailsTemplate, Skiresort skiresort) {
        if (skiresort == null || skiresort.getLiftCount() <= 0) {
            return;
        }

        String liftsHtml = "";

        // Each lift adds its rows to one string. formatLift returns an empty string for lifts it
        // skips, so they add nothing.
        for (int i = 0; i < skiresort.getLiftCount(); i++) {
            Skiresort.Lift lift = skiresort.getLift(i);

            liftsHtml += formatLift(lift);
        }

        detailsTemplate.assign("detailedLiftsContent", liftsHtml);
        detailsTemplate.parse("detailedLifts");
    }

    private void addDetailedSlopes(HtmlTemplate detailsTemplate, Skiresort skiresort) {
        if (skiresort == null || skiresort.getSlopeCount() <= 0) {
            return;
        }

        String slopesHtml = "";

        for (int i = 0; i < skiresort.getSlopeCount(); i++) {
            Skiresort.Slope slope = skiresort.getSlope(i);

            slopesHtml += formatSlope(slope);
        }

        detailsTemplate.assign("detailedSlopesContent", slopesHtml);
        detailsTemplate.parse("detailedSlopes");
    }

    private String formatLift(Skiresort.Lift lift) {
        String html = "";

        // A lift is listed only if it has a non-null name that is either not blank or comes with a
        // non-zero length. For example, a name of "  " with length 0 is skipped, while "  " with
        // length 1200 is listed with a blank title.
        if (lift.getName() != null && (!lift.getName().trim().equals("") || lift.getLength() != 0)) {
            html += formatStatusRow(lift.getName(), lift.isOpened());

            // An empty description adds no row. The Length and Type rows below are always added
            // for a listed lift.
            if (!lift.getDescription().equals("")) {
                html += formatDescriptionRow(lift.getDescription());
            }

            html += formatDetailRow(getString(R.string.Laenge), getFormatters().getLengthFormatter().format((double) lift.getLength()));
            html += formatDetailRow(getString(R.string.Art), lift.getCategoryName());

            Skiresort.Lift.Operations operations = lift.getOperations();

            if (!operations.getFirstAscent().equals("")) {
                html += formatDetailRow(getString(R.string.Erste_Fahrt), operations.getFirstAscent() + " " + getString(R.string.Uhr));
            }

            if (!operations.getLastAscent().equals("")) {
                html += formatDetailRow(getString(R.string.Letzte_Fahrt), operations.getLastAscent() + " " + getString(R.string.Uhr));
            }

            // The last descent row appears only if it is not empty and differs from the last
            // ascent. For example, if both are "16:30", only the last-ascent row is shown.
            if (!operations.getLastDescent().equals("") && !operations.getLastDescent().equals(operations.getLastAscent())) {
                html += formatDetailRow(getString(R.string.Letzte_Talfahrt), operations.getLastDescent() + " " + getString(R.string.Uhr));
            }

            if (!operations.getDuration().equals("")) {
                html += formatDetailRow(getString(R.string.Fahrtdauer), operations.getDuration());
            }
        }

        return html;
    }

    private String formatSlope(Skiresort.Slope slope) {
        String html = "";

        if (slope.getName() != null && (!slope.getName().trim().equals("") || slope.getLength() != 0)) {
            html += formatStatusRow(slope.getName(), slope.isOpened());

            if (!slope.getDescription().equals("")) {
                html += formatDescriptionRow(slope.getDescription());
            }

            html += formatDetailRow(getString(R.string.Laenge), getFormatters().getLengthFormatter().format((double) slope.getLength()));

            if (!slope.getDifficulty().equals("")) {
                html += formatDetailRow(getString(R.string.Schwierigkeit), slope.getDifficulty());
            }

            // The equipment names are collected in a fixed order: Flutlicht, Beschneiung,
            // Zeitmessung. A ", " goes before every entry except the first. For example,
            // floodlight plus time measurement gives "Flutlicht-string, Zeitmessung-string".
            if (slope.hasFloodlight() || slope.hasSnowgun() || slope.hasTimeMeasurement()) {
                String equipment = "";

                if (slope.hasFloodlight()) {
                    equipment += getString(R.string.Flutlicht);
                }

                if (slope.hasSnowgun()) {
                    if (!equipment.equals("")) {
                        equipment += ", ";
                    }
                    equipment += getString(R.string.Beschneiung);
                }

                if (slope.hasTimeMeasurement()) {
                    if (!equipment.equals("")) {
                        equipment += ", ";
                    }
                    equipment += getString(R.string.Zeitmessung);
                }

                html += formatDetailRow(getString(R.string.Ausstattung), equipment);
            }
        }

        return html;
    }

    /**
     * The table has three columns. The status row spans all three with "name - Offen" or "name -
     * Geschlossen". Description and detail rows start with a 40px spacer cell so they are indented
     * under it.
     */
    private String formatStatusRow(String title, boolean isOpened) {
        String html = "";

        html += "<tr>";
        html += "<td colspan=\"3\">";
        html += htmlText(title) + " - " + htmlText(getString(isOpened ? R.string.Offen : R.string.Geschlossen));
        html += "</td>";
        html += "</tr>";

        return html;
    }

    private String formatDescriptionRow(String description) {
        String html = "";

        html += "<tr>";
        html += "<td width=\"40px\">&nbsp;</td>";
        html += "<td colspan=\"2\" style=\"color: #666666;\">";
        html += htmlText(description);
        html += "</td>";
        html += "</tr>";

        return html;
    }

    private String formatDetailRow(String name, String value) {
        String html = "";

        html += "<tr>";
        html += "<td width=\"40px\">&nbsp;</td>";
        html += "<td>" + htmlText(name) + "</td>";
        html += "<td style=\"color: #666666;\">" + htmlText(value) + "</td>";
        html += "</tr>";

        return html;
    }

    /**
     * String.valueOf turns null into the text "null", and htmlEncode escapes characters such as <
     * and &. Every value is therefore safe to embed as cell text.
     */
    private static String htmlText(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }
}
