package de.mirorix.framework;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.outdooractive.framework.dialogs.ListDialogBuilder;

/**
 * Shows dialogs for an activity or a fragment. A fragment's dialogs go to its child fragment
 * manager, so their answers reach the fragment; an activity's dialogs reach the activity.
 * Dialogs are held back while the host is finishing, detached or has saved its state.
 */
public final class DialogHost implements ListDialogBuilder.DialogHost {

    private final FragmentActivity activity;
    private final Fragment fragment;

    private DialogHost(FragmentActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static DialogHost from(Fragment fragment) {
        return new DialogHost(null, fragment);
    }

    public static DialogHost from(FragmentActivity activity) {
        return new DialogHost(activity, null);
    }

    @Override
    public boolean canShowDialog() {
        // A fragment's owner is its activity, which is null while the fragment is detached.
        FragmentActivity owner = fragment != null ? fragment.getActivity() : activity;
        if (owner == null || owner.isFinishing()) {
            return false;
        }
        if (fragment != null && (!fragment.isAdded() || fragment.isRemoving())) {
            return false;
        }
        // A fragment transaction committed after the state is saved throws, so the dialog is held
        // back instead.
        return !getDialogFragmentManager().isStateSaved();
    }

    @Override
    public FragmentManager getDialogFragmentManager() {
        // Exactly one of fragment and activity is set, by the two from methods.
        return fragment != null ? fragment.getChildFragmentManager() : activity.getSupportFragmentManager();
    }
}
