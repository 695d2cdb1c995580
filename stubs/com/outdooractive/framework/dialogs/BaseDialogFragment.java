// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.outdooractive.framework.views.ContentView;

/**
 * A dialog fragment whose content is the layout of {@link #getLayoutId()}, with the title and
 * buttons given in its arguments ("title", "positive_button", "negative_button", "cancelable",
 * "fullscreen"). The positive button hands the bound content to {@link #onFilterViewBound}.
 */
public class BaseDialogFragment extends DialogFragment {

    /** Told when the user has cancelled the dialog (not when the app dismisses it). */
    public interface DismissListener {
        void onDismissed();
    }

    private DismissListener dismissListener;
    private ContentView contentView;

    public BaseDialogFragment setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    /** Layout of the dialog's content; 0 for a dialog without one. */
    protected int getLayoutId() {
        return 0;
    }

    /** Binds the inflated content; subclasses look up and fill their views here. */
    protected void initViews(ContentView contentView) {
        this.contentView = contentView;
    }

    /** Called with the content when the positive button confirms the dialog. */
    protected void onFilterViewBound(ContentView contentView) {
        this.contentView = contentView;
    }

    /** Builds the content view; the default inflates {@link #getLayoutId()}. */
    protected View createContentView(LayoutInflater inflater) {
        if (getLayoutId() == 0) {
            return null;
        }
        View view = inflater.inflate(getLayoutId(), null);
        contentView = new ContentView(view);
        initViews(contentView);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        setCancelable(args.getBoolean("cancelable", true));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getInt("title") != 0) {
            builder.setTitle(args.getInt("title"));
        }
        View view = createContentView(LayoutInflater.from(builder.getContext()));
        if (view != null) {
            builder.setView(view);
        }
        if (args.getInt("positive_button") != 0) {
            builder.setPositiveButton(args.getInt("positive_button"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onFilterViewBound(contentView);
                }
            });
        }
        if (args.getInt("negative_button") != 0) {
            builder.setNegativeButton(args.getInt("negative_button"), null);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        if (args != null && args.getBoolean("fullscreen") && getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }
}
