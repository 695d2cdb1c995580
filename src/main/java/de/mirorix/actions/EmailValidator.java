package de.mirorix.actions;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address: a local part, one "@" and a domain with a dot.
 */
public class EmailValidator {

    /**
     * Labels may not start or end with "-", and the last label needs at least two letters.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9._%+\\-]+@[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}");

    private EmailValidator() {
    }

    public static boolean isValid(CharSequence email) {
        return email != null && EMAIL.matcher(email.toString().trim()).matches();
    }
}
