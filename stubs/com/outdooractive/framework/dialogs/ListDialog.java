// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.dialogs;

/**
 * A list dialog: {@link #builder()} configures one and shows it.
 */
public final class ListDialog {

    private ListDialog() {
    }

    public static ListDialogBuilder builder() {
        return ListDialogBuilder.create();
    }
}
