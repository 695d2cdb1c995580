package de.mirorix.actions;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Joining, shortening and decoding of texts.
 */
public class TextUtils2 {

    private static final String ELLIPSIS = "\u2026";
    /**
     * An "x" marks a hex reference. Hex digits after a plain "&#" fail the decimal parse and the
     * reference is kept as written.
     */
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    private TextUtils2() {
    }

    /**
     * Joins the non-empty entries, each with the prefix, separated by the separator, e.g.
     * join([a, b], "\n", "- ") gives "- a\n- b".
     */
    public static String join(List<String> parts, String separator, String prefix) {
        StringBuilder builder = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                // Null and empty entries are skipped, but whitespace-only ones are kept. The
                // prefix goes before every entry, the separator only between entries.
                if (part == null || part.length() == 0) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(prefix).append(part);
            }
        }
        return builder.toString();
    }

    /**
     * Cuts a text longer than maxLength at the last word break (the given delimiter) before the
     * limit, or at the limit when there is none, and appends an ellipsis.
     */
    public static String truncate(String text, int maxLength, String delimiter) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        String cut = text.substring(0, maxLength);
        int pos = delimiter != null ? cut.lastIndexOf(delimiter) : -1;
        // A delimiter at index 0 is ignored, so the cut stays at the limit. Example: ("alpine hut
        // trail", 12, " ") gives "alpine hut…". The result can be maxLength + 1 chars long.
        if (pos > 0) {
            cut = cut.substring(0, pos);
        }
        return cut.trim() + ELLIPSIS;
    }

    public static String ellipsize(String text, int maxLength, String delimiter) {
        return truncate(text, maxLength, delimiter);
    }

    /**
     * Resolves XML character references and the five named entities, and trims the text.
     */
    public static String decodeText(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = NUMERIC_ENTITY.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            int codePoint;
            try {
                // Too many digits overflow int and are caught, and that reference stays as
                // written.
                codePoint = Integer.parseInt(matcher.group(2), matcher.group(1).length() > 0 ? 16 : 10);
            } catch (NumberFormatException e) {
                codePoint = -1;
            }
            // Code points beyond the Unicode range are also kept as written.
            String replacement = (codePoint >= 0 && Character.isValidCodePoint(codePoint))
                    ? new String(Character.toChars(codePoint)) : matcher.group();
            // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString()
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&").trim();
    }
}
