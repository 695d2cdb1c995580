package de.mirorix.comparator;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts texts in the alphabetical order of the device language, case ignored.
 */
public class LocaleStringComparator implements Comparator<String> {

    private final Collator collator;

    public LocaleStringComparator() {
        collator = Collator.getInstance(Locale.getDefault());
        // Secondary strength: accents still count but case does not, so "Alp" and "alp" compare
        // equal.
        collator.setStrength(Collator.SECONDARY);
    }

    @Override
    public int compare(String first, String second) {
        // A null text compares like an empty text.
        return collator.compare(first != null ? first : "", second != null ? second : "");
    }
}
