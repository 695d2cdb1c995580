// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.dialogs;

/**
 * An alert with message and buttons: {@link #builder()} configures one and shows it.
 */
public final class AlertDialogFragment {

    private AlertDialogFragment() {
    }

    public static ListDialogBuilder builder() {
        return ListDialogBuilder.create();
    }
}
