package de.mirorix.framework;

import android.support.v4.app.Fragment;

import com.outdooractive.framework.dialogs.ListDialogBuilder;

/**
 * Dialog hosts whose answers go to a fragment.
 */
public final class DialogTarget {

    private DialogTarget() {
    }

    public static ListDialogBuilder.DialogHost forFragment(Fragment fragment) {
        // Dialogs go to the fragment's child fragment manager, and their answers reach the
        // fragment.
        return DialogHost.from(fragment);
    }
}
