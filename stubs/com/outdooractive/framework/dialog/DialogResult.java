// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.dialog;

import android.content.Intent;

import com.outdooractive.framework.dialogs.DialogUtils;

/**
 * The answer of a dialog, as an {@link Action} and the result intent.
 */
public final class DialogResult {

    private DialogResult() {
    }

    /** How a dialog was answered. */
    public enum Action {
        POSITIVE, NEGATIVE, NEUTRAL, ITEM_SELECTED, CANCELLED;

        public static Action from(DialogUtils.ResultType resultType) {
            return valueOf(resultType.name());
        }
    }

    /** Receives the answer of a dialog; returns true when it was handled. */
    public interface Listener {
        boolean onDialogResult(int requestCode, Action action, Intent data);
    }

    public static int getSelectedIndex(Intent data) {
        return DialogUtils.getSelectedIndex(data);
    }
}
