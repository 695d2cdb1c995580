// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.dialogs;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog with a spinning progress indicator and a message.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    public static ProgressDialogFragment newInstance(int messageResId, boolean cancelable) {
        Bundle args = new Bundle();
        args.putInt("message", messageResId);
        args.putBoolean("cancelable", cancelable);
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        int padding = (int) (24 * inflater.getContext().getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(inflater.getContext()));
        TextView message = new TextView(inflater.getContext());
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setPadding(padding, 0, 0, 0);
        int messageResId = getArguments() != null ? getArguments().getInt("message") : 0;
        if (messageResId != 0) {
            message.setText(messageResId);
        }
        layout.addView(message);
        return layout;
    }
}
