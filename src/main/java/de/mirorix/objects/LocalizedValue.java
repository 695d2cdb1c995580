package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * A text in one language ("lang" is the language code).
 */
@OAModel
public class LocalizedValue {

    /**
     * The language code is kept as sent and not checked here.
     */
    private String lang;

    private String value;

    public String getLang() {
        return lang;
    }

    public String getValue() {
        return value;
    }
}
