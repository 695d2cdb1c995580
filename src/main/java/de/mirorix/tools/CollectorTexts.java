/*
 * Holds optional texts read with Gson from the collector_texts.json asset: popup texts for a
 * completion message and a text and url pair. fromAssets returns null when the asset is missing,
 * unreadable or not valid JSON, so callers must handle null. DonePopup falls back to string
 * resources for any title or line that is null or blank, and joins its two lines with an empty
 * line between them.
 */
package de.mirorix.tools;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.mirorix.actions.AssetReader;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.OAModel;

@OAModel
public class CollectorTexts {

    private DonePopup donePopup;
    private Facebook facebook;

    public Facebook getFacebookData() { return facebook; }

    public DonePopup getPopupData() { return donePopup; }

    public static CollectorTexts fromAssets(Context context) {
        CollectorTexts collectorData = null;

        String textsFileName = AssetReader.findAsset(context, "collector_texts.json");
        if (textsFileName != null) {
            String json = AssetReader.readAsset(context, textsFileName);
            if (json != null) {
                try {
                    Gson gson = new Gson();
                    collectorData = gson.fromJson(json, CollectorTexts.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        return collectorData;
    }

    @OAModel
    public class Facebook {
        private String text;
        private String url;

        public String getText() { return text; }

        public String getUrl() { return url; }
    }

    @OAModel
    public static class DonePopup {
        private String title;
        private String line1;
        private String line2;

        public String getTitle() {
            return valueOrDefault(title, R.string.Geschafft_);
        }

        public String getMessage() {
            // Example: line1 "A" and a blank line2 give "A", two newlines, then the default second
            // line.
            return getFirstLine() + "\n\n" + getSecondLine();
        }

        private String getFirstLine() {
            return valueOrDefault(line1, R.string.Alle_notwendigen_Punkte_wurden_erreicht_);
        }

        private String getSecondLine() {
            return valueOrDefault(line2, R.string.Das_Teilnahmeformular_jetzt_abschicken_);
        }

        private static String valueOrDefault(String value, int defaultStringRes) {
            // Whitespace-only values count as missing, so "  " yields the default resource string.
            if (value == null || value.trim().length() <= 0) {
                return MyApplication.getStringById(defaultStringRes);
            }

            return value;
        }
    }
}
