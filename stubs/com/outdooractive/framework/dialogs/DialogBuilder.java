// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.dialogs;

/**
 * Entry point for a dialog with title, message, list and buttons: {@link #create()} gives the
 * builder that shows it.
 */
public final class DialogBuilder {

    private DialogBuilder() {
    }

    public static ListDialogBuilder create() {
        return ListDialogBuilder.create();
    }
}
