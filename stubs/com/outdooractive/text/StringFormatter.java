// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.text;

import android.content.Context;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a text pattern (usually a string resource) with arguments in their order. Patterns may
 * hold format specifiers ("Search for %s", "%1$s"), or numbered or named braces ("{0}",
 * "{name}"); arguments left without a place are appended, separated by a space.
 */
public class StringFormatter {

    private static final Pattern BRACES = Pattern.compile("\\{[A-Za-z0-9_]*\\}");
    private static final Pattern SPECIFIER = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[sSdfcxXeEgGbBhHoaA]");

    private final String pattern;
    private final List<Object> arguments = new ArrayList<>();

    protected StringFormatter(String pattern) {
        this.pattern = pattern != null ? pattern : "";
    }

    public static StringFormatter from(Context context, int resId) {
        return new StringFormatter(context.getString(resId));
    }

    public static StringFormatter from(String pattern) {
        return new StringFormatter(pattern);
    }

    /** Adds the next argument. */
    public StringFormatter with(Object argument) {
        arguments.add(argument);
        return this;
    }

    /** Same as {@link #with(Object)}. */
    public StringFormatter put(Object argument) {
        return with(argument);
    }

    public String format() {
        if (arguments.isEmpty()) {
            return pattern;
        }
        String result;
        int used;
        Matcher specifiers = SPECIFIER.matcher(pattern);
        if (specifiers.find()) {
            try {
                result = String.format(Locale.getDefault(), pattern, arguments.toArray());
            } catch (IllegalFormatException e) {
                result = pattern;
            }
            used = arguments.size();
        } else {
            StringBuffer buffer = new StringBuffer();
            Matcher braces = BRACES.matcher(pattern);
            used = 0;
            while (braces.find()) {
                String name = braces.group();
                String inner = name.substring(1, name.length() - 1);
                Object value;
                if (inner.matches("\\d+") && Integer.parseInt(inner) < arguments.size()) {
                    value = arguments.get(Integer.parseInt(inner));
                    used = Math.max(used, Integer.parseInt(inner) + 1);
                } else if (used < arguments.size()) {
                    value = arguments.get(used++);
                } else {
                    value = name;
                }
                braces.appendReplacement(buffer, Matcher.quoteReplacement(String.valueOf(value)));
            }
            braces.appendTail(buffer);
            result = buffer.toString();
        }
        StringBuilder builder = new StringBuilder(result);
        for (int i = used; i < arguments.size(); i++) {
            builder.append(' ').append(arguments.get(i));
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return format();
    }
}
