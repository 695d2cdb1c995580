// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.text;

import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Turns texts that may hold HTML markup (descriptions from the API) into styled text.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /** Parses HTML markup and entities; null gives an empty text. */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (html == null) {
            return new SpannableStringBuilder("");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /** Styled text of the HTML without the blank lines that block elements leave at its end. */
    public static CharSequence formatHtml(String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(fromHtml(html));
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.delete(end, text.length());
    }

    /** Styled text of a text that may hold HTML; line breaks of plain text are kept. */
    public static CharSequence format(String text) {
        if (text == null) {
            return "";
        }
        if (text.indexOf('<') < 0 && text.indexOf('&') < 0) {
            return text;
        }
        return formatHtml(text);
    }

    /** Same as {@link #format(String)}. */
    public static CharSequence toStyledText(String text) {
        return format(text);
    }
}
