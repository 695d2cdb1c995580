package de.mirorix.tools;

import de.mirorix.objects.TourOrPoi;

import java.util.Collection;

/**
 * Bodies of the mails the send-mail form composes. "{name}"-style placeholders are filled with the
 * form's fields of the same name (see {@link SendMailActivity}).
 */
public final class EmailTemplates {
    /**
     * {message} comes last. SendMailActivity fills these from the form and removes those left
     * unfilled.
     */
    private static final String FOOTER = "\n\n{name}\n{street}\n{zip} {city}\n{email}\n{phone}\n\n{message}";

    private EmailTemplates() {
    }

    /**
     * Lists the collected objects by title and id.
     */
    public static String buildTemplate(Collection<TourOrPoi> elements) {
        StringBuilder builder = new StringBuilder();
        if (elements != null) {
            for (TourOrPoi element : elements) {
                // Null entries and objects not collected are skipped. An empty or null collection
                // gives only the footer.
                if (element != null && element.isCollected()) {
                    // Each line reads like "- Title (id)".
                    builder.append("- ").append(element.getTitle()).append(" (").append(element.getId()).append(")\n");
                }
            }
        }
        return builder.toString() + FOOTER;
    }

    /**
     * States the meters climbed.
     */
    public static String getTextTemplate(int collectedAltitude) {
        // 850 gives "850 m" followed by the footer.
        return collectedAltitude + " m" + FOOTER;
    }

    /**
     * Names the game the entry is for.
     */
    public static String forGame(String gameId) {
        return "Quiz " + gameId + FOOTER;
    }
}
