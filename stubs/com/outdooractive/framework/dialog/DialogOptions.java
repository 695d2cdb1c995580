// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.dialog;

import com.outdooractive.framework.dialogs.ListDialogBuilder;

/**
 * The options of a dialog (title, message, items, buttons): {@link #builder()} gives the builder
 * that shows it.
 */
public final class DialogOptions {

    private DialogOptions() {
    }

    public static ListDialogBuilder builder() {
        return ListDialogBuilder.create();
    }
}
