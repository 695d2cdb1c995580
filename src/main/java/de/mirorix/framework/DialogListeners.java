package de.mirorix.framework;

import android.support.v4.app.FragmentActivity;

import com.outdooractive.framework.dialogs.ListDialogBuilder;

/**
 * Dialog hosts whose answers go to an activity.
 */
public final class DialogListeners {

    private DialogListeners() {
    }

    public static ListDialogBuilder.DialogHost forActivity(FragmentActivity activity) {
        // Dialogs go to the activity's support fragment manager, and their answers reach the
        // activity.
        return DialogHost.from(activity);
    }
}
